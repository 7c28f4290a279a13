/*
 * Sends the user's hidden setting to the server and reports the parsed Result to a responder. A
 * HideInfo carrying the msisdn and the isHidden value is posted as JSON with the decrypted token
 * header. onPreExecute calls modifyingHide before the request, and onPostExecute calls
 * hideModified afterwards. A 401, returned or thrown, marks the application unregistered, and any
 * failure delivers null.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;

import com.pelbeza.app.android.ff.FriendFinderApplication;
import com.pelbeza.ff.api.model.HideInfo;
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
 * Hide on off task
 *
 */
public class HideOnOffAsyncTask extends AsyncTask<Void, Void, Result> {
	
	/**
	 * Hide on off responder
	 *
	 */
	public interface HideOnOffResponder {
		
		/**
		 * Notify modifying hide
		 */
		void modifyingHide();
		
		/**
		 * Notify hide modified
		 * @param result
		 */
		void hideModified(Result result);
	}

	private HideOnOffResponder responder;
	private String sourceMsisdn;
	private String authToken;
	/**
	 * Sent unchanged as the HideInfo isHidden value; this class applies no range check to it.
	 */
	private int isHidden;
	/**
	 * Touched only to clear the registered flag after a 401.
	 */
	private FriendFinderApplication app;

	public HideOnOffAsyncTask(HideOnOffResponder responder, String authToken, 
			String sourceMsisdn, int isHidden, FriendFinderApplication app) {
		this.responder = responder;
		this.sourceMsisdn = sourceMsisdn;
		this.authToken = authToken;
		this.isHidden = isHidden;
		this.app = app;
	}

	@Override
	protected Result doInBackground(Void... args) {
		Result result = null;
		
		try {
			
			String URL = "https://ff.service.example:18080/ffapp/api/loc/hof";
			
			// prepare hide info
			HideInfo hide = new HideInfo();
			
			// set serviceId
			hide.setServiceId(1);
			
			// set channel ID
			hide.setChannelId(7);
			
			// set msisdn
			hide.setMsisdn(sourceMsisdn);
			
			// set isHidden
			hide.setIsHidden(isHidden);
			
			// prepare headers
			HttpHeaders headers = new HttpHeaders();
			// Decrypts the stored token for the header; if decryption throws, the generic catch
			// leaves the result null and no request is made.
			headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			
			HttpEntity<HideInfo> requestEntity =
					new HttpEntity<HideInfo>(hide, headers);
			
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			
			ResponseEntity<Result> res = restTemplate.exchange(
					URL, HttpMethod.POST, requestEntity, Result.class);
			
			// A returned 401 still lets the body be read, so the responder may get a Result while
			// the app is marked unregistered.
			if(res.getStatusCode() != null && res.getStatusCode().value() == 401){
				app.setRegistered(false);
			}
			
			result = res.getBody();
			
		} catch(HttpClientErrorException hce) {
			// Thrown client errors skip the body, so the result is null; only a 401 changes
			// registration.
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
		// notify responder that hide have been set
		responder.hideModified(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify responder hide is modifying...
		responder.modifyingHide();
	}

}
