/*
 * Loads the user's blocked friends by reusing the friend-loading task with a different endpoint
 * and element type. The responder, the callbacks and the protected fields are inherited. This
 * class overrides doInBackground to request BlockedFriend[] and getUrl to build the block-list
 * path, and the array still reaches friendLoaded because a BlockedFriend[] is a Friend[]. Each
 * returned friend is matched against the phone's contacts before delivery.
 */
package com.pelbeza.app.android.task;

import android.app.Activity;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.app.android.ff.util.ContactUtil;
import com.pelbeza.ff.api.common.ChannelType;
import com.pelbeza.ff.api.model.BlockedFriend;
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
 * Load block list task
 *
 */
public class LoadBlockListAsyncTask extends LoadFriendAsyncTask {

	public LoadBlockListAsyncTask(LoadFriendResponder responder, Activity activity, 
			String msisdn, String authToken, FriendFinderApplication app) {
		super(responder, activity, msisdn, authToken, app);
	}
	
	/**
	 * The narrower return type is allowed because BlockedFriend is a subtype of Friend, which the
	 * loop below also relies on.
	 */
	@Override
	protected BlockedFriend[] doInBackground(Void... params) {
		BlockedFriend[] body;
		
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
			
			// perform request for blocked friends
			ResponseEntity<BlockedFriend[]> ent = 
					restTemplate.exchange(URL, HttpMethod.GET, requestEntity, BlockedFriend[].class);
			
			if(ent.getStatusCode() != null && ent.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			// Unlike the base class, this task does not replace a null body with an empty array,
			// so the responder gets null both for an empty reply and for a failure.
			body = ent.getBody();
			
			if(body != null) {
				// search against local phone book for display name and image
				for(Friend friend : body) {
					// Matches each friend's user against the device contacts, using the Activity
					// held by the base class.
					ContactUtil.mapUserToContact(act, friend.getUser());
				}
			}
			
		} catch(HttpClientErrorException hce) {
			if(hce.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			body = null;
			
		} catch(Exception e) {
			e.printStackTrace();
			body = null;
		}
		
		return body;
	}

	@Override
	protected String getUrl() {
		// Built from the msisdn field when the request starts, so the path ends with the number
		// given to the constructor, or with the text "null" if it was null.
		String URL = "https://ff.service.example:18080/ffapp/api/friend/block/1/"
				+ ChannelType.ANDROID.getCode()
				+ "/"
				+ msisdn;
		// return URL
		return URL;
	}
	
}
