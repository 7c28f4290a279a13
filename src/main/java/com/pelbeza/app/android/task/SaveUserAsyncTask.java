/*
 * Saves a user on the server. It settles the password, serializes the User to JSON with Gson,
 * posts it as a plain string and parses the string reply into a Result with the same Gson
 * instance. The responder hears savingUser on the UI thread before the request and userSaved
 * afterwards. userSaved receives null if any step inside the try throws.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.pelbeza.ff.api.util.PassPhraseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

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

public class SaveUserAsyncTask extends AsyncTask<Void, Void, Result> {

	private SaveUserResponder responder;
	private String authToken;
	private User user;
	/**
	 * Plain-text password. An empty string means one is generated in doInBackground.
	 */
	private String password;

	public SaveUserAsyncTask(SaveUserResponder responder, User user, String password, String authToken) {
		this.responder = responder;
		this.user = user;
		this.authToken = authToken;
		this.password = password;
	}	
	
    @Override
    protected Result doInBackground(Void... params) {
    	// password must not be null, because this check sits outside the try. An empty value is
    	// replaced by PassPhraseUtil.getNext(8) before encryption.
    	if (password.equals("")) {
    		password = PassPhraseUtil.getNext(8);
    	}
    	
    	Result result;
    	try {
    		// Only the encrypted form is placed on the User that gets sent.
    		user.setPwd(CryptoUtil.encrypt(password));
    		user.setChannelId(7);
    		user.setServiceId(1);
    		// Serialize dates as epoch milliseconds
    		GsonBuilder builder = new GsonBuilder();
    		// A Date holding 1,000 ms past the epoch is written as the number 1000, not as a
    		// formatted string.
    		builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
    			@Override
    			public JsonElement serialize(final Date date, final Type typeOft, final JsonSerializationContext context) {
    				return new JsonPrimitive(date.getTime());
    			}
    		});
    		final Gson gson = builder.create();
    		String json = gson.toJson(user);
    		
    		final String URL = "https://backend.example:18080/ffapp/api/user/sou";
    		// Set the Content-Type header
		    HttpHeaders headers = new HttpHeaders();
		    headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			// The body is already a JSON string, so Content-Type is set explicitly to label it as
			// JSON.
			headers.setContentType(new MediaType("application", "json"));
			HttpEntity<String> requestEntity = new HttpEntity<String>(json, headers);
			
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
			ResponseEntity<String> res = restTemplate.exchange(URL, HttpMethod.POST, requestEntity, String.class);
			// Gson returns null for a null or empty reply body, so userSaved can receive null even
			// when no exception occurred.
			result = gson.fromJson(res.getBody(), Result.class);
			
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("test", "error : " + e1.getCause());
			result = null;
		}
		return result;
	}

    @Override
    protected void onPostExecute(Result result) {
    	responder.userSaved(result);
    }
    
	@Override
	protected void onPreExecute() {
		responder.savingUser();
	}
    
    public interface SaveUserResponder {
    	void savingUser();
    	void userSaved(Result result);
    }
}
