/*
 * Posts a BlockInfo to a block endpoint in the background and passes the BlockResult to a
 * responder on the UI thread. The BlockInfo holds one source msisdn, a list of target msisdns and
 * a blocked value. The URL comes from getUrl and the request fields are protected, so a subclass
 * can send the same body to another path by overriding getUrl. Any exception yields null.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;

import com.pelbeza.ff.api.model.BlockInfo;
import com.pelbeza.ff.api.model.BlockResult;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SendBlockAsyncTask extends AsyncTask<Void, Void, BlockResult> {

	private SendBlockResponder responder;
	
	protected String authToken;
	protected String sourceMsisdn;
	protected ArrayList<String> targetMsisdn;
	/**
	 * Copied unchanged into isBlocked; this class does not interpret the value itself.
	 */
	protected int blocked;

	public SendBlockAsyncTask(SendBlockResponder responder, String authToken, 
			int blocked, String sourceMsisdn, ArrayList<String> targetMsisdn) {
		this.responder = responder;
		this.sourceMsisdn = sourceMsisdn;
		this.targetMsisdn = targetMsisdn;
		this.authToken = authToken;
		this.blocked = blocked;
	}	
	
	@Override
	protected BlockResult doInBackground(Void... params) {
		BlockResult result = null;
		try {
			// getUrl is looked up during the background run, so a subclass override applies to
			// every request this method sends.
			String URL = getUrl();
			
			BlockInfo block = new BlockInfo();
			block.setServiceId(1);
			block.setChannelId(7);
			block.setSourceMsisdn(sourceMsisdn);
			block.setTargetMsisdnList(targetMsisdn);
			block.setIsBlocked(blocked);
		
		    HttpHeaders headers = new HttpHeaders();
		    headers.add("authToken", CryptoUtil.decrypt(authToken));
			headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
			HttpEntity<BlockInfo> requestEntity = new HttpEntity<BlockInfo>(block, headers);

			// Create a new RestTemplate instance
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
			ResponseEntity<BlockResult> res = restTemplate.exchange(URL, HttpMethod.POST, requestEntity, BlockResult.class);
			result = res.getBody();
		} catch (Exception e1) {
			result = null;
		}
		return result;
	}

	/**
	 * Default endpoint, used unless a subclass overrides this method.
	 */
	protected String getUrl() {
		return "https://backend.example:18080/ffapp/api/permit/boub";
	}
	
    @Override
	protected void onPostExecute(BlockResult result) {
    	// The callbacks keep their unblocking names whatever blocked holds. The result is null on
    	// any failure.
    	responder.friendUnBlocked(result);
    }
    
	@Override
	protected void onPreExecute() {
		responder.unBlockingFriend();
	}
    
    public interface SendBlockResponder {
    	void unBlockingFriend();
    	void friendUnBlocked(BlockResult result);
    }
}
