/*
 * Asks the server to remove one notification and reports the result to a responder. The
 * constructor sets the fields once. doInBackground posts them as form fields with the decrypted
 * token header and parses the JSON Result, while onPreExecute and onPostExecute call
 * deletingNotification and notificationDeleted on the UI thread. Unlike the permission and hide
 * tasks, a 401 here changes no application state, and every failure yields null.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;

import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Delete notification task
 *
 */
public class DeleteNotificationAsyncTask extends AsyncTask<Void, Void, Result> {

	/**
	 * Delete notification responder
	 *
	 */
	public interface DeleteNotificationResponder {
		
		/**
		 * Notify deleting notification
		 */
		void deletingNotification();
		
		/**
		 * Notify notification deleted
		 * @param result
		 */
		void notificationDeleted(Result result);
	}
	
	private String targetMsisdn;
	private int notificationId;
	private String authToken;
	private DeleteNotificationResponder responder;
	
	public DeleteNotificationAsyncTask(DeleteNotificationResponder responder, String authToken, 
			String targetMsisdn, int notificationId) {
		this.responder = responder;
		this.targetMsisdn = targetMsisdn;
		this.notificationId = notificationId;
		this.authToken = authToken;
	}

	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		
		try {
			String URL = "https://ff.service.example:18080/ffapp/api/notification/remove";
			
			// populate param map
			MultiValueMap<String, String> param = new LinkedMultiValueMap<String, String>();
			
			// populate service id
			param.add("serviceId", "1");
			
			// populate channel id
			param.add("channelId", "7");
			
			// populate target msisdn
			param.add("targetMsisdn", String.valueOf(targetMsisdn));
			
			// String.valueOf turns the int into its decimal text, so 42 is sent as "42"; for the
			// msisdn above, a null reference would be sent as the text "null".
			param.add("notificationId", String.valueOf(notificationId));
			
			HttpHeaders headers = new HttpHeaders();
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			
			HttpEntity<MultiValueMap<String, String>> requestEntity =
					new HttpEntity<MultiValueMap<String, String>>(param, headers);
			
			RestTemplate restTemplate = new RestTemplate(
					new HttpComponentsClientHttpRequestFactory());
			// The form converter lets the MultiValueMap body be written as form fields, and the
			// Gson converter parses the JSON reply into Result; both are added after the
			// template's default converters.
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			
			// post to server
			ResponseEntity<Result> res = restTemplate.exchange(URL, HttpMethod.POST, 
					requestEntity, Result.class);
			
			// A null body from the server passes through unchanged, so notificationDeleted can
			// receive null on success as well as on failure.
			result = res.getBody();
			
		} catch(HttpClientErrorException hce) {
			
		} catch(Exception e) {
			
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		// Runs on the UI thread after doInBackground and gets null whenever the request or parsing
		// failed.
		responder.notificationDeleted(result);
	}
	
	@Override
	protected void onPreExecute() {
		responder.deletingNotification();
	}

}
