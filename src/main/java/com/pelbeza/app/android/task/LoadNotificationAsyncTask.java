/*
 * Fetches the user's notifications as raw JSON text and parses them with a custom Gson instance
 * before passing them to a responder. onPreExecute calls loadingNotification. doInBackground reads
 * the body as a String, and Gson then turns it into Notification[] using a deserializer that reads
 * each Date from a number. onPostExecute calls notificationLoaded on the UI thread. Any failure,
 * including a 401, yields null and changes no application state.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;

import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Load notification task
 *
 */
public class LoadNotificationAsyncTask extends AsyncTask<Void, Void, Notification[]> {

	/**
	 * Load notification responder
	 *
	 */
	public interface LoadNotificationResponder {
		
		/**
		 * Notify loading notification
		 */
		void loadingNotification();
		
		/**
		 * Notify notification loaded
		 * @param notifications
		 */
		void notificationLoaded(Notification[] notifications);
	}
	
	private LoadNotificationResponder responder;
	private String msisdn;
	private String authToken;
	
	public LoadNotificationAsyncTask(LoadNotificationResponder responder, 
			String msisdn, String authToken) {
		this.responder = responder;
		this.msisdn = msisdn;
		this.authToken = authToken;
	}

	@Override
	protected Notification[] doInBackground(Void... params) {
		Notification[] notifications = null;
		
		try {
			String URL = "https://ff.service.example:18080/ffapp/api/notification/getinfo/1/7/"
					+ msisdn;
			
			// prepare headers
			HttpHeaders headers = new HttpHeaders();
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			
			HttpEntity<?> requestEntity =
					new HttpEntity<Object>(headers);
			
			RestTemplate restTemplate = new RestTemplate(
					new HttpComponentsClientHttpRequestFactory());
			// The body is read as plain text, so the Gson instance built below does the JSON
			// parsing rather than a message converter.
			restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
			
			// get response from server
			ResponseEntity<String> ent = 
					restTemplate.exchange(URL, HttpMethod.GET, requestEntity, String.class);
			
			String json = ent.getBody();
			
			// build gson object with Date deserializer
			GsonBuilder builder = new GsonBuilder();
			// Dates are read as epoch milliseconds, so a value of 1500 becomes a Date 1.5 seconds
			// after the epoch; a non-numeric date makes parsing throw, and the catch turns that
			// into a null result.
			builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

				@Override
				public Date deserialize(JsonElement json, Type typeOfT,
						JsonDeserializationContext context)
						throws JsonParseException {
					return new Date(json.getAsJsonPrimitive().getAsLong());
				}
				
			});
			// Built for each request; the registered adapter applies to any Date field reached
			// while parsing.
			Gson gson = builder.create();

			// deserialize response from server with gson
			notifications = gson.fromJson(json, Notification[].class);
			
		} catch(Exception e) {
		}
		
		// return notification
		return notifications;
	}
	
	@Override
	protected void onPostExecute(Notification[] result) {
		
		// Receives null when the request or parsing failed, and otherwise whatever Gson produced.
		responder.notificationLoaded(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify responder that notification are loading
		responder.loadingNotification();
	}

}
