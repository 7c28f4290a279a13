/*
 * Loads the user's ok-list friends by reusing the friend-loading task with a different element
 * type and URL. The inherited onPreExecute and onPostExecute still call loadingFriend and
 * friendLoaded, so the OkFriend[] reaches the responder typed as Friend[]. Each entry's user is
 * matched against the device contacts, and a 401 clears the application's registered flag.
 */
package com.pelbeza.app.android.task;

import android.app.Activity;
import android.util.Log;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.app.android.ff.util.ContactUtil;
import com.pelbeza.ff.api.common.ChannelType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.OkFriend;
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
 * Load OK list by other task
 *
 */
public class LoadOkListAsyncTask extends LoadFriendAsyncTask {

	public LoadOkListAsyncTask(LoadFriendResponder responder, Activity activity,
			String msisdn, String authToken, FriendFinderApplication app) {
		super(responder, activity, msisdn, authToken, app);
	}
	
	/**
	 * The narrower return type is allowed because OkFriend is a subtype of Friend, which the loop
	 * below also relies on.
	 */
	@Override
	protected OkFriend[] doInBackground(Void... params) {
		OkFriend[] body;
		
		try {
			String URL = getUrl();
			
			// build headers
			HttpHeaders headers = new HttpHeaders();
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			
			HttpEntity<?> requestEntity =
					new HttpEntity<Object>(headers);
			
			// build rest template
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			
			// perform request for friends
			ResponseEntity<OkFriend[]> ent = 
					restTemplate.exchange(URL, HttpMethod.GET, requestEntity, OkFriend[].class);
			
			if(ent.getStatusCode() != null && ent.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			// A null body is passed on as null rather than turned into an empty array, so the
			// responder cannot tell an empty reply from a failure.
			body = ent.getBody();
			
			if(body != null) {
				// search against local phone book for display name and image
				for(Friend friend : body) {
					ContactUtil.mapUserToContact(act, friend.getUser());
				}
			}

		} catch(HttpClientErrorException hce) {
			// Only a thrown 401 is logged; other client errors and all other exceptions return
			// null without a log entry.
			if(hce.getStatusCode().value() == 401){
				Log.e("Load Ok Friend" ,"Unauthorized") ;
				app.setRegistered(false);
			}

			body = null;

		} catch(Exception e) {
			body = null;
			
		}
		
		// return body
		return body;
	}

	@Override
	protected String getUrl() {
		// Same shape as the base URL but with a different resource segment; msisdn is read when
		// the request starts.
		String URL = "https://ff.service.example:18080/ffapp/api/friend/ok/1/"
				+ ChannelType.ANDROID.getCode()
				+ "/"
				+ msisdn;
		// return URL
		return URL;
	}
}
