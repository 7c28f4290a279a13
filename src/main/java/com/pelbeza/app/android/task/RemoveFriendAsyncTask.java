/*
 * Builds a permission record of the DEL_REQ type for a source and a target msisdn and posts it to
 * the permit endpoint off the UI thread. The server's Result is then handed to a responder. As
 * AsyncTask arranges, the responder hears removingFriend on the UI thread before the request and
 * friendRemoved after it. Any failure gives the responder null, and a 401 status also clears the
 * registered flag on the shared FriendFinderApplication.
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

public class RemoveFriendAsyncTask extends AsyncTask<Void, Void, Result> {

	private RemovePermissionResponder responder;
	private String authToken;
	private String sourceMsisdn;
	private String targetMsisdn;
	/**
	 * Used only to mark the user as no longer registered when the server answers 401.
	 */
	private FriendFinderApplication app;

	public RemoveFriendAsyncTask(RemovePermissionResponder responder, String authToken, 
			String sourceMsisdn, String targetMsisdn, FriendFinderApplication app) {
		this.responder = responder;
		this.sourceMsisdn = sourceMsisdn;
		this.targetMsisdn = targetMsisdn;
		this.authToken = authToken;
		this.app = app;
	}	
	
	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		try {
			final String URL = "https://backend.example:18080/ffapp/api/permit";
			
			Permission permission = new Permission();
			permission.setSourceMsisdn(sourceMsisdn);
			permission.setTargetMsisdn(targetMsisdn);
			permission.setServiceId(1);
			permission.setChannelId(7);
			// RemovePermissionAsyncTask posts the same body to the same URL with DEL_OK. The
			// permission type is therefore the only thing that tells the server which delete
			// action is meant.
			permission.setPermissionType(PermissionType.DEL_REQ.getCode());
			
		    HttpHeaders headers = new HttpHeaders();
		    // The token is stored encrypted and is decrypted just before it goes into the header.
		    // A decryption failure falls into the generic catch and yields null.
		    headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			HttpEntity<Permission> requestEntity = new HttpEntity<Permission>(permission, headers);

			// Create a new RestTemplate instance
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			ResponseEntity<Result> res = restTemplate.exchange(URL, HttpMethod.POST, requestEntity, Result.class);
			if (res.getStatusCode() != null) {
				if (res.getStatusCode().value() == 401) {
					app.setRegistered(false);
				}
			}
			result = res.getBody();
		} catch (HttpClientErrorException e1) {
			if (e1.getStatusCode().value() == 401) {
				app.setRegistered(false);
			}
			result = null;
		} catch (Exception e1) {
			result = null;
		}
		return result;
	}

    @Override
    protected void onPostExecute(Result result) {
    	// Runs on the UI thread with null on any failure, so friendRemoved must accept null.
    	responder.friendRemoved(result);
    }
    
	@Override
	protected void onPreExecute() {
		responder.removingFriend();
	}
    
    public interface RemovePermissionResponder {
    	void removingFriend();
    	void friendRemoved(Result result);
    }
}
