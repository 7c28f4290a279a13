/*
 * Shows the street name of a tapped map point in a short toast. Each tap starts a new
 * GenericAsyncTask whose taskOperation reverse-geocodes the point through geocode and whose
 * taskCompleted shows the result, while the other callbacks do nothing. One Geocoder, built from
 * the constructor's context, serves every tap.
 */
package com.pelbeza.app.android.ff;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.pelbeza.app.android.task.GenericAsyncTask;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;

public class TestOverlay extends Overlay {

	Geocoder geocoder;
	Context context;
	
	public TestOverlay(Context context) {
		super();
		this.context = context;
		geocoder = new Geocoder(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return super.onTouchEvent(e, mapView);
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mp) {
		
		// Final copy so the anonymous callback can read the tapped point.
		final GeoPoint point = pt;
		GenericAsyncTask<Void, Void, Address> fetchGeoTask = new GenericAsyncTask<Void, Void, Address>(
				new GenericAsyncTask.TaskMaster<Void, Void, Address>() {

					@Override
					public void taskUpdated(Void... update) {
					}

					@Override
					public void taskStarted() {					
					}

					@Override
					public void taskCompleted(Address result) {
						if (result != null) {
							// Concatenation turns a null thoroughfare into the text "null" instead
							// of throwing.
							String addr = "" + result.getThoroughfare();
							Toast.makeText(context, addr, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void taskCancelled() {
					}

					@Override
					public Address taskOperation(Void... params) {
						Address result = null;
						try { 
							result = geocode(point);
						} catch (Exception e) {
							// Any failure leaves result null, so taskCompleted shows nothing.
							Log.i("test", "exception " + e.getLocalizedMessage());
							e.printStackTrace();
						} 
						return result;
					}
				});
		fetchGeoTask.execute();
		// The return value comes from the base overlay, not from the lookup.
		return super.onTap(pt, mp);
	}

	private Address geocode(GeoPoint pt) {

		// Microdegree ints become degrees, e.g. 37422006 gives about 37.422.
		double lat = pt.getLatitudeE6() / 1E6f;
		double longt = pt.getLongitudeE6() / 1E6f;
		Address address = null;
		try {
			// Asks for at most one match, and a null or empty list leaves address null.
			List<Address> addr = geocoder.getFromLocation(lat, longt, 1);
			if (addr != null) {
				// only the first result is used
				for (Address a : addr) {
					address = a;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return address;
	}
}
