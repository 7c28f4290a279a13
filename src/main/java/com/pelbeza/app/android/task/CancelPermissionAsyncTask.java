/*
 * Sends a request to cancel a permission between two numbers and reports the server's Result to a
 * responder. onPreExecute calls cancellingPermission on the UI thread. doInBackground then POSTs a
 * Permission of type DEL_PENDING as JSON with the decrypted token header, and onPostExecute hands
 * the parsed Result to permissionCancelled. A 401 reply, whether returned or thrown, marks the
 * application unregistered, and any failure leaves the result null.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.model.Permission;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Cancel permission task
 *
 */
public class CancelPermissionAsyncTask extends AsyncTask<Void, Void, Result> {
	
	/**
	 * Cancel permission responder
	 *
	 */
	public interface CancelPermissionResponder {
		
		/**
		 * Notify cancelling permission
		 */
		void cancellingPermission();
		
		/**
		 * Notify permission already cancelled
		 * @param result
		 */
		void permissionCancelled(Result result);
	}

	/**
	 * Receives both callbacks; it must be non-null because onPreExecute and onPostExecute call it
	 * without a check.
	 */
	private CancelPermissionResponder responder;
	private String sourceMsisdn;
	private String targetMsisdn;
	private String authToken;
	/**
	 * Used only to clear the registered flag when the server answers 401.
	 */
	private FriendFinderApplication app;
	
	public CancelPermissionAsyncTask(CancelPermissionResponder responder, String authToken, 
			String sourceMsisdn, String targetMsisdn, FriendFinderApplication app) {
		this.responder = responder;
		this.sourceMsisdn = sourceMsisdn;
		this.targetMsisdn = targetMsisdn;
		this.authToken = authToken;
		this.app = app;
	}

	@Override
	protected Result doInBackground(Void... args) {
		Result result = null;
		
		try {
			
			String URL = "https://ff.service.example:18080/ffapp/api/permit";
			
			// prepare permission
			Permission permission = new Permission();
			
			// set source msisdn
			permission.setSourceMsisdn(sourceMsisdn);
			
			// set target msisdn
			permission.setTargetMsisdn(targetMsisdn);
			
			// set serviceId
			permission.setServiceId(1);
			
			// set channel ID
			permission.setChannelId(7);
			
			// set del pending
			permission.setPermissionType(PermissionType.DEL_PENDING.getCode());
			
			// prepare headers
			HttpHeaders headers = new HttpHeaders();
			// The stored token is passed through CryptoUtil.decrypt on every request, so the field
			// holds the encrypted form; if decryption throws, the generic catch returns null and
			// no request is sent.
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			
			HttpEntity<Permission> requestEntity =
					new HttpEntity<Permission>(permission, headers);
			
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			
			ResponseEntity<Result> res = restTemplate.exchange(
					URL, HttpMethod.POST, requestEntity, Result.class);
			
			// A returned 401 marks the app unregistered, but the body is still read and handed to
			// the responder.
			if(res.getStatusCode() != null && res.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			result = res.getBody();
			
		} catch(HttpClientErrorException hce) {
			// A 4xx reply raised as an exception skips the body read, so the result stays null;
			// only a 401 also changes registration.
			if(hce.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
		} catch(Exception e) {
			
		}
		
		// return result
		return result;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		// notify responder that permission have been cancelled
		responder.permissionCancelled(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify responder permission is cancelling...
		responder.cancellingPermission();
	}
	
}
