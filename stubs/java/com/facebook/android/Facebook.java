/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members the app calls. It keeps one session in memory: authorize opens
 * it with a token and an expiry, logout closes it; requests and dialogs answer on that session
 * without any network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	/** How long an access token lasts: sixty days. */
	private static final long TOKEN_LIFE = 60L * 24 * 60 * 60 * 1000;

	private static int sessions = 0;
	private static int posts = 0;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	private Bundle session() {
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf((accessExpires - System.currentTimeMillis()) / 1000));
		return values;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		synchronized (Facebook.class) {
			sessions++;
			accessToken = appId + "-token-" + sessions;
		}
		accessExpires = System.currentTimeMillis() + TOKEN_LIFE;
		listener.onComplete(session());
	}

	/** The stand-in opens its session at once, so no activity result is pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** A valid session gets a new full life and the listener hears of it; else nothing happens. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (!isSessionValid()) {
			return false;
		}
		accessExpires = System.currentTimeMillis() + TOKEN_LIFE;
		listener.onComplete(session());
		return true;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	/** Answers a graph request; "me" is an empty JSON object. */
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			throw new IOException("no Facebook session");
		}
		return "{}";
	}

	/** Completes the dialog at once, with a post id of the stand-in's own counting. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("no Facebook session"));
			return;
		}
		Bundle values = new Bundle();
		synchronized (Facebook.class) {
			posts++;
			values.putString("post_id", String.valueOf(posts));
		}
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
