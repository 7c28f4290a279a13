/*
 * Connects or disconnects the user's Facebook account with a single button. A saved access token
 * and expiry are restored from the application object into the Facebook client at start, and the
 * button label follows whether that session is valid. With no valid session, a click starts the
 * SDK's authorize flow asking for publish_stream and saves the new token and expiry on success.
 * Otherwise it logs out on a background task and clears the saved values; onActivityResult
 * forwards to authorizeCallback so the authorize flow can finish.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelbeza.app.android.task.GenericAsyncTask;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookSettingActivity extends Activity {
	
	private final static String TAG = "facebook";
	
	private FriendFinderApplication app;
	
	//Facebook 
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private Button connectButton;
	private String fbAccessToken;
	private long fbAccessExpires;
	
	// Loading
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		setContentView( R.layout.setting_facebook );
		
		app = (FriendFinderApplication) getApplication();
		
		fbAccessToken = app.getFacebookAccessToken();
		fbAccessExpires = app.getFacebookAccessExpires();
		
		// An empty token or an expiry of 0 counts as nothing saved and is not passed on; these are
		// the values a successful logout stores.
		if (!fbAccessToken.equals("")) {
			facebook.setAccessToken(fbAccessToken);
		}
		
		if (fbAccessExpires != 0) {
			facebook.setAccessExpires(fbAccessExpires);
		}
		
		setUpViews();
		
		// The label is switched to disconnect only here; otherwise it keeps the layout's text.
		if (facebook.isSessionValid()) {
			connectButton.setText(R.string.facebook_disconnect);
		}
	}
	
	private void setUpViews() {
		
		connectButton = (Button) findViewById(R.id.setting_facebook_connect_button);
				
		// With the feature off the button is disabled, but it still gets its click listener below.
		if (app.getFacebookFeature() != 1) {
			connectButton.setEnabled(false);
		}
        
        connectButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				authorizeFB();
			}
		});
	}
	
	private void authorizeFB() {
		
		if (!facebook.isSessionValid()) {
			facebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
		        
				public void onComplete(Bundle values) {
					Log.i(TAG, "Successfully connected to facebook");
					
					// Token and expiry go to the application object, from which onCreate reads
					// them the next time this screen opens.
					app.setFacebookAccessToken(facebook.getAccessToken());
					app.setFacebookAccessExpires(facebook.getAccessExpires());
					
					connectButton.setText(R.string.facebook_disconnect);
					
					Toast.makeText(getActivityAsContext(), R.string.facebook_connect_success, Toast.LENGTH_SHORT).show();
					
				}
		
				// Errors are only logged and cancel does nothing, so the label and saved values
				// stay as they were.
				public void onFacebookError(FacebookError error) {
					Log.i(TAG, error.getLocalizedMessage());
				}
		
				public void onError(DialogError e) {
					Log.i(TAG, e.getLocalizedMessage());
				}
		
				public void onCancel() {
					
				}
			});
		} else {
			new GenericAsyncTask<Void, Void, String>( new GenericAsyncTask.TaskMaster<Void, Void, String>() {

				@Override
				public String taskOperation( Void... params ) {
					
					String result = "SUCCESS";
					
					try {
						// Logout makes a network call, so it runs in taskOperation off the UI
						// thread; a URL or IO exception turns the result into "FAILED".
						facebook.logout(getActivityAsContext());
					} catch (MalformedURLException e) {
						Log.i(TAG, e.getLocalizedMessage());
						result = "FAILED";
					} catch (IOException e) {
						Log.i(TAG, e.getLocalizedMessage());
						result = "FAILED";
					}
					
					return result;
					
				}
				
				@Override
				public void taskStarted() {
					
					mProgressDialog = setProgressDialog("Logging Out ...");
					
				}
				
				@Override
				public void taskCancelled() {
				}

				@Override
				public void taskUpdated(Void... values) {
					
				}
				
				@Override
				public void taskCompleted(String res) {
					
					mProgressDialog.dismiss();
					
					// On "FAILED" the saved token, expiry and label stay as they are, and no
					// message is shown.
					if (res.equals("SUCCESS")) {
						app.setFacebookAccessExpires(0);
						app.setFacebookAccessToken("");
						
						connectButton.setText(R.string.facebook_connect);
						
						Toast.makeText(getActivityAsContext(), R.string.facebook_disconnect_success, Toast.LENGTH_SHORT).show();
					}
					
				}
			}).execute();
		}

		
	}
	
	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	    super.onActivityResult( requestCode, resultCode, data );
	    
	    // Forwarding the result lets the SDK finish the authorize flow started in authorizeFB and
	    // call its DialogListener.
	    facebook.authorizeCallback(requestCode, resultCode, data);
    }
	
	private ProgressDialog setProgressDialog(String message) {
        
        return ProgressDialog.show(this, "", message, true);
        
	}
	
	/**
	 * Returns the activity itself, for use as a Context inside anonymous listeners, where this
	 * refers to the listener.
	 */
	private Context getActivityAsContext() {
		return this;
	}	
}
