/*
 * Reverse-geocodes a device Location into a Loc record, posts it to the location endpoint in the
 * background and passes the server's Result to a responder. Inside doInBackground, geocode runs
 * first and fills the loc field, and the network call happens only if that Loc is not null. The
 * responder can receive three kinds of outcome: the server's Result, a Result with code "11" when
 * the upload itself throws, or null when no address is found or an earlier step fails.
 */
package com.pelbeza.app.android.task;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.pelbeza.ff.api.model.Loc;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SaveLocationAsyncTask extends AsyncTask<Void, Void, Result> {

	private SaveLocationResponder responder;
	private String authToken;
	private Location location;
	private Geocoder geocoder;
	private String msisdn;
	/**
	 * Filled by doInBackground from geocode. It is null before the task runs and stays null when
	 * no address is found.
	 */
	private Loc loc;

	public SaveLocationAsyncTask(SaveLocationResponder responder, String authToken, String msisdn, 
			Geocoder geocoder, Location location) {
		this.responder = responder;
		this.geocoder = geocoder;
		this.location = location;
		this.msisdn = msisdn;
		this.authToken = authToken;
	}	
	
	@Override
	protected Result doInBackground(Void... params) {
		try {
			loc = geocode();
			if (loc != null) {		
				final String URL = "https://backend.example:18080/ffapp/api/loc/sou";
			    HttpHeaders headers = new HttpHeaders();
			    headers.add("authToken", CryptoUtil.decrypt(authToken));
				headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
				HttpEntity<Loc> requestEntity = new HttpEntity<Loc>(loc, headers);

				RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
				// The inner try separates an upload failure, which is reported as a Result, from
				// token or geocoding failures, which the outer catch turns into null.
				try {
					ResponseEntity<Result> res = restTemplate.exchange(URL, HttpMethod.POST, requestEntity, Result.class);
					return res.getBody();
				} catch (Exception e1) {
					// Report a failed upload with result code "11"
					Result failed = new Result();
					failed.setResultCode("11");
					return failed;
				}
			} else {
				return null;
			}
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Asks the Geocoder for at most one address at the location's coordinates and copies
	 * coordinates, accuracy, speed, bearing, provider and address fields into a new Loc. An
	 * IOException, a null list or an empty list all lead to the final return of null. With a limit
	 * of 1 the loop runs at most once; if more addresses came back, each pass would overwrite the
	 * same fields and the last address would win.
	 */
	private Loc geocode() {
		try {
			List<Address> addr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addr != null && !addr.isEmpty()) {
				Loc loc = new Loc();
				for (Address address : addr) {
					loc.setMsisdn(msisdn);
					loc.setServiceId(1);
					loc.setChannelId(7);
					loc.setAccuracy(location.getAccuracy());
					loc.setAdminArea(address.getAdminArea());
					loc.setAltitude(location.getAltitude());
					loc.setBearing(location.getBearing());
					loc.setCountryCode(address.getCountryCode());
					loc.setCountryName(address.getCountryName());
					loc.setFeatureName(address.getFeatureName());
					loc.setLatitude(location.getLatitude());
					loc.setLocality(address.getLocality());
					loc.setLongitude(location.getLongitude());
					loc.setPostalCode(address.getPostalCode());
					loc.setPremises(address.getPremises());
					loc.setProvider(location.getProvider());
					loc.setSpeed(location.getSpeed());
					loc.setSubAdminArea(address.getSubAdminArea());
					loc.setSubLocality(address.getSubLocality());
					loc.setSubThoroughfare(address.getSubThoroughfare());
					loc.setThoroughfare(address.getThoroughfare());
				}
				return loc;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
    @Override
	protected void onPostExecute(Result result) {
    	// Runs on the UI thread, so locationSaved must tell null apart from a Result carrying code
    	// "11".
    	responder.locationSaved(result);
    }
    
	@Override
	protected void onPreExecute() {
		responder.savingLocation();
	}
    
    public interface SaveLocationResponder {
    	void savingLocation();
    	void locationSaved(Result result);
    }
}
