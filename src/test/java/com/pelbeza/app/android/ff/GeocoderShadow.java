/*
 * Replaces Geocoder in Robolectric tests, so reverse geocoding answers from the static street and
 * locality a test sets, with a fixed admin area and country code.
 */
package com.pelbeza.app.android.ff;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The geocoding service for a test: every Geocoder the app makes answers the street set here
 * (none when null).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

	static String street = null;
	static String locality = "Kuala Lumpur";

	@Implementation
	protected static boolean isPresent() {
		// Always true, so code that checks Geocoder.isPresent goes on to geocode.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// maxResults is ignored, and the single address returned echoes back the coordinates that
		// were asked for.
		List<Address> found = new ArrayList<Address>();
		if (street != null) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			address.setThoroughfare(street);
			address.setLocality(locality);
			address.setAdminArea("Wilayah Persekutuan");
			address.setCountryCode("MY");
			found.add(address);
		}
		return found;
	}
}
