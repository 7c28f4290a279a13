/*
 * Fetches the user's friend list, matches each friend against the device's contacts and hands the
 * array to a responder. onPreExecute calls loadingFriend. doInBackground then performs an
 * authenticated GET on the URL from getUrl and parses the JSON into Friend[], and onPostExecute
 * calls friendLoaded on the UI thread. Subclasses reuse the protected fields and override getUrl
 * and doInBackground to load other lists. A 401 clears the application's registered flag.
 */
package com.pelbeza.app.android.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.app.android.ff.util.ContactUtil;
import com.pelbeza.ff.api.common.ChannelType;
import com.pelbeza.ff.api.model.Friend;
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
 * Load friend task
 *
 */
public class LoadFriendAsyncTask extends AsyncTask<Void, Void, Friend[]> {
	
	/**
	 * Load friend responder
	 *
	 */
	public interface LoadFriendResponder {
		
		/**
		 * Notify loading friend
		 */
		void loadingFriend();
		
		/**
		 * Notify friends loaded
		 * @param friends
		 */
		void friendLoaded(Friend[] friends);
	}
	
	/**
	 * Private, so subclasses reach it only through the inherited onPreExecute and onPostExecute.
	 */
	private LoadFriendResponder responder;
	/**
	 * Passed to ContactUtil so friends can be looked up in the device contacts; subclasses use it
	 * the same way.
	 */
	protected Activity act;
	protected String msisdn;
	protected String authToken;
	protected FriendFinderApplication app;
	
	public LoadFriendAsyncTask(LoadFriendResponder responder, Activity activity, 
			String msisdn, String authToken, FriendFinderApplication app) {
		this.responder = responder;
		this.msisdn = msisdn;
		this.authToken = authToken;
		this.app = app;
		this.act = activity;
	}
	
	@Override
	protected Friend[] doInBackground(Void... params) {
		Friend[] body;
		
		try {
			String URL = getUrl();
			
			// build headers
			HttpHeaders headers = new HttpHeaders();
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			// Marks the bodyless GET as plain text; the subclasses do not set this header.
			headers.setContentType(MediaType.TEXT_PLAIN);
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			
			HttpEntity<?> requestEntity =
					new HttpEntity<Object>(headers);
			
			// build rest template
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			
			// perform request for friends
			ResponseEntity<Friend[]> ent = 
					restTemplate.exchange(URL, HttpMethod.GET, requestEntity, Friend[].class);
			
			// A returned 401 still reaches the body read below, so friends may be delivered while
			// the app is marked unregistered.
			if(ent.getStatusCode() != null && ent.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			body = ent.getBody();
			
			// A successful reply with no body becomes an empty array, so the responder can tell it
			// apart from a failure, which returns null.
			if(body != null) {
				// search against local phone book for display name and image
				for(Friend friend : body) {
					ContactUtil.mapUserToContact(act, friend.getUser());
				}
				
			} else {
				// call from server but body is null, return empty array
				body = new Friend[0];
			}
			
		} catch(HttpClientErrorException hce) {
			// Thrown client errors return null; only a 401 is logged and clears registration.
			if(hce.getStatusCode().value() == 401){
				Log.e("Load Friend","Unauthorized ");
				app.setRegistered(false);
			}
			
			body = null;
			
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Load Friend","Exception in loading friend ");
			body = null;
		}
		
		// return body
		return body;
	}
	
	/**
	 * Subclasses override this to change the endpoint; the path joins fixed segments, the Android
	 * channel code and the msisdn, read at call time.
	 */
	protected String getUrl() {
		String URL = "https://ff.service.example:18080/ffapp/api/friend/find/1/"
				+ ChannelType.ANDROID.getCode()
				+ "/"
				+ msisdn;
		// return URL
		return URL;
	}
	
	@Override
	protected void onPostExecute(Friend[] result) {
		// notify responder friends have been loaded
		responder.friendLoaded(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify responder friends are loading...
		responder.loadingFriend();
	}

}
