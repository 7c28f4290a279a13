/*
 * Runs the second step of phone-number verification: it asks the server to send a verification SMS
 * for the number, then waits for that code by SMS or by manual entry and posts it back to the
 * server. onCreate takes the number and IMSI from the launching intent and, if both are present,
 * starts the request together with an expiry timer; if either is missing it goes back to the
 * number-entry screen. The SMS receiver accepts messages only from the sender address that the
 * request response stored in the app, and either route into verificationReceived leads to the same
 * server check. A second receiver handles push-registration broadcasts and calls login once it
 * gets a non-empty registration id.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.Result;

import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class VerificationContinuedActivity extends 
VerificationActivity
{	
	/**
	 * Replaced in startTimer and cancelled in onDestroy, editMsisdn and when verification starts,
	 * so no pending expiry can fire after any of these.
	 */
	private Timer timer = new Timer();	
	private TimerTask task;
	/**
	 * Created on the main thread when the activity is built, so Runnables posted to it run there;
	 * the timer task uses it because TimerTask.run executes on the Timer's own thread.
	 */
	private Handler handler = new Handler();
		
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mIntentReceiver;
	
	private IntentFilter cIntentFilter;
	private BroadcastReceiver cIntentReceiver;
	
	private LinearLayout manualVerificationWrapper;
	private Button editButton, sendManualButton;
	private TextView verifyHeader;
	private EditText manualCode;
	
	/**
	 * Intent extras override the inherited msisdn and imsi only when they are non-empty. The
	 * receivers are built here so that onResume has objects to register.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_continued);
		Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	String msisdnTemp = extras.getString("msisdn");
        	if(msisdnTemp != null && msisdnTemp.length() > 0)
        	{
        		msisdn = msisdnTemp;
        	}
        	String imsiTemp = extras.getString("imsi");
        	if(imsiTemp != null && imsiTemp.length() > 0)
        	{
        		imsi = imsiTemp;
        	}
        }
		initializeBroadcastReceiver();
		setUpView();
	
		// Normalising null to "" lets the equals checks run; a missing number or IMSI sends the
		// user back to the edit screen instead of starting a request.
		if(imsi == null) { imsi = ""; }
		if(msisdn == null) { msisdn = ""; }
		if(imsi.equals("") || msisdn.equals(""))
		{
			editMsisdn();
		}
		else
		{
			requestVerification();
			startTimer();
		}
	}
	
    @Override
    protected void onResume()
    {
		super.onResume();
        // Registration in onResume and removal in onPause keep both receivers active only while
        // the activity is in the foreground, and keep the calls paired, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        this.registerReceiver(cIntentReceiver, cIntentFilter);
		this.registerReceiver(mIntentReceiver, mIntentFilter);
    }
    
    @Override
    protected void onPause()
    {
		super.onPause();
        this.unregisterReceiver(cIntentReceiver);
		this.unregisterReceiver(mIntentReceiver);
    }

    @Override
    protected void onDestroy()
    {
		// Stops the ten-minute task so that it cannot post the expiry dialog to a destroyed
		// activity.
		if(timer != null) { timer.cancel(); }
		super.onDestroy();
    }
    
    private void setUpView()
    {
    	manualVerificationWrapper = (LinearLayout) findViewById(R.id.manual_verification_wrapper);
    	editButton = (Button) findViewById(R.id.verify_edit_button);
    	sendManualButton = (Button) findViewById(R.id.verify_send_manual_button);
    	verifyHeader = (TextView) findViewById(R.id.verify_header_text);
    	manualCode = (EditText) findViewById(R.id.verify_manual_code);
    	
    	verifyHeader.setText("Verify +" + msisdn);
    	
    	editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMsisdn();
			}
    	});
    	
    	sendManualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendManualVerification();
			}
    	});
    	
    	// Returning true consumes every editor action, but only IME_ACTION_SEND submits the typed
    	// code.
    	manualCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        if (actionId == EditorInfo.IME_ACTION_SEND) {
    	            sendManualVerification();
    	        }
    	        return true;
    	    }
    	});
    	
    	// The manual-entry area stays visible only when the app's feature value is exactly 1.
    	if(app.getManualVerificationFeature() != 1)
    	{
    		manualVerificationWrapper.setVisibility(View.GONE);
    	}
    }
        
	// Shows the session-expired dialog after ten minutes without verification
	private void startTimer()
	{
		// A fresh Timer is needed each time because a cancelled Timer throws IllegalStateException
		// when asked to schedule again.
		timer = new Timer();
		task = new TimerTask()
		{
			public void run()
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						showDialog(11);
					}
				});
			}
		};
		timer.schedule(task, 600000L);
	}
	
	private void sendManualVerification()
	{
		// An empty field is not sent to the server; verificationReceived shows dialog 1 instead.
		verificationReceived(manualCode.getText().toString());
	}
	
    @Override
    public void onBackPressed()
    {
    	// The back key is ignored, so the user leaves this screen through the edit button or the
    	// expiry dialog instead.
    	return;		
    }
    
    private void initializeBroadcastReceiver()
    {
		// Parses only the first PDU, so the code must be in the first part of the message. The
		// sender must equal the short code saved by requestVerification, and the body must contain
		// VERIFICATION-CODE.
		mIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if("android.provider.Telephony.SMS_RECEIVED".equals(action))
				{
					 Bundle bundle = intent.getExtras();
					 if(bundle != null)
					 {
						 Object[] pdus = (Object[]) bundle.get("pdus");
						 SmsMessage[] messages = new SmsMessage[pdus.length];
						 messages[0] = SmsMessage.createFromPdu((byte[])pdus[0]);
						 String sender = messages[0].getOriginatingAddress();
						 if(sender.equals(app.getvSMSSender()))
						 {
							 String body = messages[0].getMessageBody();
							 if(body.contains("VERIFICATION-CODE"))
							 {
								 // SMS_RECEIVED is an ordered broadcast here, so aborting it keeps
								 // receivers of lower priority from getting the verification
								 // message.
								 this.abortBroadcast();
								 // The code is enclosed in square brackets in the SMS body
								 String verificationCode = body.substring(body.indexOf("[") + 1,body.indexOf("]"));
								 verificationReceived(verificationCode);
							 }
						 }
					 }
				}
			}
		};
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		mIntentFilter.setPriority(28);
		
		// A missing or empty registration id shows dialog 9; any other value triggers the
		// inherited login().
		cIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if("com.google.android.c2dm.intent.REGISTRATION".equals(action))
				{
					C2DMId = intent.getStringExtra("registration_id");
					if(C2DMId == null) { C2DMId = ""; }
					if(C2DMId.equals(""))
					{
						showDialog(9);
					}
					else
					{
						login();	
					}		
				}
			}
		};
		
		cIntentFilter = new IntentFilter();
		cIntentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
		// Only broadcasts carrying this category match the filter.
		cIntentFilter.addCategory("com.pelbeza.app.android.ff");
		cIntentFilter.setPriority(100);
	}
	
	private void editMsisdn()
	{
		// Cancels the expiry timer, passes the current number so the edit screen receives it, and
		// finishes this activity so it is not left on the back stack.
		if(timer != null) { timer.cancel(); }
		Intent editMsisdnIntent = new Intent(this, VerificationInitialActivity.class);
		editMsisdnIntent.putExtra("msisdn", msisdn);
		startActivity(editMsisdnIntent);
		finish();
	}
	
	private void requestVerification()
	{
		// The POST runs in taskOperation off the UI thread; any exception leaves the sentinel
		// "EXC" as the result, which taskCompleted turns into dialog 10.
		GenericAsyncTask<Void, Void, String> gat = new GenericAsyncTask<Void, Void, String>(
				new GenericAsyncTask.TaskMaster<Void, Void, String>() {
					@Override
					public String taskOperation(Void... arg0) {
						String response = "EXC";
						try {
							final String URL = "https://server.example:18080/ffapp/api/msisdnauth/req";
							MultiValueMap<String, String> param = new LinkedMultiValueMap<String, String>();
							param.add("serviceId", "1");
							param.add("channelId", "7");
							param.add("msisdn", msisdn);
							param.add("telco", app.getTelco());
							param.add("isRetry", "1");
							HttpHeaders headers = new HttpHeaders();
							HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(
									param, headers);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
							restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

							ResponseEntity<String> res = restTemplate.exchange(
									URL, HttpMethod.POST, requestEntity, String.class);

							response = res.getBody();
						} catch (Exception e) {
						}
						return response;
					}
					
					@Override
					public void taskStarted() {

					}

					@Override
					public void taskCancelled() {

					}

					@Override
					public void taskUpdated(Void... progress) {

					}

					@Override
					public void taskCompleted(String result) {
						// An "EXC" result shows dialog 10; an empty result or one containing
						// "ERROR" shows dialog 5; anything else is taken as the SMS sender
						// address.
						if(result == null) { result = ""; }
						try
						{
							if(!result.equals("EXC"))
							{
								if(result.equals("") || (result.indexOf("ERROR") != -1))
								{
									showDialog(5);
								}
								else
								{
									// For a response "sender=12345", the text after the first "="
									// gives "12345"; with no "=", indexOf returns -1 and the whole
									// string is kept.
									String shortCode = result.substring(result.indexOf("=") + 1);
									app.setvSMSSender(shortCode);
								}
							}
							else
							{
								showDialog(10);
							}
						}
						catch(Exception e)
						{
							showDialog(10);
						}
					}
				});
		gat.execute();
	}
	
	private void verificationReceived(final String vcode)
	{
		// The local final copy lets the background task read the number as it was when the code
		// was submitted.
		final String msisdn = this.msisdn;
		if(vcode.equals("")) { showDialog(1); return; }
		GenericAsyncTask<Void, Void, Result> gat = new GenericAsyncTask<Void, Void, Result>(
				new GenericAsyncTask.TaskMaster<Void, Void, Result>() {
					@Override
					public Result taskOperation(Void... arg0) {
						// Stays null if the request throws or the body is empty, and taskCompleted
						// shows dialog 10 for null.
						Result result = null;
						try {
							final String URL = "https://server.example:18080/ffapp/api/msisdnauth/verify";
							MultiValueMap<String, String> param = new LinkedMultiValueMap<String, String>();
							param.add("serviceId", "1");
							param.add("channelId", "7");
							param.add("msisdn", msisdn);				
							param.add("verificationCode", vcode);
							HttpHeaders headers = new HttpHeaders();
							HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(
									param, headers);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
							restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

							ResponseEntity<Result> res = restTemplate.exchange(
									URL, HttpMethod.POST, requestEntity, Result.class);

							result = res.getBody();
						} catch (Exception e) {
						}
						return result;
					}
					
					@Override
					public void taskStarted() {
						// Cancelling the timer here stops the expiry dialog from appearing while
						// the code is being checked or after the result arrives.
						mDialog = setProgressDialog("Verifying...");
						if(timer != null) { timer.cancel(); }
					}

					@Override
					public void taskCancelled() {

					}

					@Override
					public void taskUpdated(Void... progress) {

					}

					@Override
					public void taskCompleted(Result result) {
						if(mDialog != null && mDialog.isShowing())
						{
							mDialog.dismiss();
						}
						if(result != null)
						{
							try
							{
								// Only a SUCCESS code leads to verifySuccess(true); any other code
								// shows dialog 2, and an exception while mapping the code shows
								// dialog 5.
								ErrorCode err = ErrorCode.getCode(result.getResultCode());
								switch(err)
								{
									case SUCCESS:
										verifySuccess(true);
										break;
									default:
										showDialog(2);
								}
							}
							catch(Exception e)
							{
								showDialog(5);
							}
						}
						else
						{
							showDialog(10);
						}
					}
				});
		gat.execute();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids the parent activity builds take precedence; this class adds only dialog 11, and any
		// other id the parent leaves null stays null.
		Dialog dialog = super.onCreateDialog(id);
		if(dialog == null)
		{
			switch(id)
			{
				case 11:
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The dialog cannot be cancelled, so after the session expires the user can
					// only confirm, which returns to the number-entry screen.
					builder.setMessage(R.string.session_expired)
						   .setCancelable(false)
						   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   editMsisdn();
							   }
						   });
					dialog =  builder.create();
					break;
				default:
					dialog = null;
					break;
			}
		}
		return dialog;
	}
}
