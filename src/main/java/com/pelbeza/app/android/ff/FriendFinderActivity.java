/*
 * Shows a three-tab screen (Friends, Contacts, Me) only after a check of airplane mode, SIM
 * change, verification and registration; a failed verification or registration check, or a changed
 * SIM in a known state, sends the user to verification and finishes the activity. JSON push
 * payloads arrive through the launch intent or through two ordered broadcast receivers. They may
 * mark friend and contact data as changed or start a location pull service, and then the unread
 * notification count is fetched into a badge. onResume registers the receivers and onPause
 * unregisters them, so the two must stay paired; other screens drive a shared spinner through
 * progressOn and progressOff.
 */
package com.pelbeza.app.android.ff;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelbeza.app.android.ff.util.LightedGreenRoom;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class FriendFinderActivity extends TabActivity
{
	/**
	 * Its token and expiry are loaded from the application in onResume and written back after a
	 * successful extension.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	private TabHost tabHost;
	private TabHost.TabSpec spec;
	private Intent intent;
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver xmIntentReceiver;
	private IntentFilter xmIntentFilter;
	private FriendFinderApplication app;
	/**
	 * Replaced by each SIM wait; onPause cancels whichever instance is current, which also drops a
	 * pending SIM recheck.
	 */
	private Timer timer = new Timer();
	private TimerTask task;
	private Handler handler = new Handler();
	/**
	 * Set by initializeTabs so that a delayed SIM recheck does not add the tabs a second time.
	 */
	private Boolean tabInitialized = false;
	/**
	 * Reset in onResume and limits SIM-unknown waits to four per resume: the counts 0 to 3
	 * schedule a wait, and once it reaches 4 no further wait is scheduled.
	 */
	private int simNotReadyTryCount = 0;
	private ImageView notification;
	private ProgressBar progress;
	private TextView notifText;
	private LinearLayout notifBadge;
	/**
	 * Number of progressOn calls not yet matched by progressOff; reset to zero in onResume.
	 */
	private int loadingOperation;
	/**
	 * Guards beginVerification so that the verification screen is started and this activity
	 * finished at most once.
	 */
	private boolean gone = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (FriendFinderApplication) getApplication();
		
		// Must run before any receiveNotif call, because the count refresh that follows writes to
		// the badge views looked up here.
		setUpView();

		// security check
		if(securityCheck())
		{
			//init tabs
			initializeTabs();
		}
		
		//get notification
		Bundle extras = getIntent().getExtras();
		// A payload extra on the launch intent is handled like a pushed message; a missing or
		// empty payload is skipped.
		if (extras != null)
		{
			String message = extras.getString("payload");
			if (message != null && message.length() > 0)
			{
				receiveNotif(message);
			}
		}
				
		// The receivers are only built here; onResume, which follows onCreate, registers them.
		initializeBroadcastReceiver();
	}
	
	private void setUpView()
	{
		notification = (ImageView)findViewById(R.id.notification_button);
		progress = (ProgressBar)findViewById(R.id.progressBar1);
		
		notifText = (TextView)findViewById(R.id.notification_badge_text);
		notifBadge = (LinearLayout)findViewById(R.id.notification_badge);
		
		// Swaps the image to show a pressed state; returning false leaves the event unconsumed, so
		// the click listener below still fires.
		notification.setOnTouchListener(new View.OnTouchListener()
		{	
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				
				if(action == MotionEvent.ACTION_DOWN)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.notification_sel));
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.notification2));
				}
				
				return false;
			}
		});
		
		notification.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				startNotification();
			}
		});
	}

	/*
	 * onCreate() > process (receiving notification when app not running) > onResume()
	 * onPause() > process > onResume() (receiving notification when coming back)
	 */
	private void initializeBroadcastReceiver()
	{
		// abortBroadcast stops this ordered broadcast from reaching lower-priority receivers, so
		// while the activity is registered the message is handled here alone.
		mIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				Log.i("C2DM", "Message Receiver called in main activity");
				if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
				{
					receiveNotif(intent.getStringExtra("payload"));
					abortBroadcast();
				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
		mIntentFilter.addCategory("com.pelbeza.app.android.ff");
		// Priority 100 puts this receiver ahead of receivers of the same broadcast that have a
		// lower priority.
		mIntentFilter.setPriority(100);
		
		xmIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				Log.w("XMPP", "XMPP Message Receiver called");
				if ("com.pelbeza.app.android.ff.xmpp.receive".equals(action))
				{
					receiveNotif(intent.getStringExtra("message"));
					abortBroadcast();
				}
			}
		};

		xmIntentFilter = new IntentFilter();
		xmIntentFilter.addAction("com.pelbeza.app.android.ff.xmpp.receive");
		xmIntentFilter.addCategory("com.pelbeza.app.android.ff");
		xmIntentFilter.setPriority(2);
	}

	/**
	 * Any exception during parsing or dispatch sets notif to null, and the count is then not
	 * refreshed. A null message makes Gson return null, so the getAction call throws and is caught
	 * here. Action and subaction pairs other than those handled below are ignored, but the count
	 * is still refreshed for them.
	 */
	private void receiveNotif(String message)
	{
		Notification notif = null;
		try
		{
			Gson gson = new Gson();
			notif = gson.fromJson(message, Notification.class);
			ActionType act = ActionType.getCode(notif.getAction());
			
			switch(act)
			{
				case PERMISSION:
					SubActionType subType = SubActionType.getCode(notif.getSubAction());
					switch(subType)
					{
						case ACCEPTED:
						case REMOVED:
							// Flags both lists as stale and announces the change with an
							// app-specific broadcast action.
							app.setFriendChanged(true);
							app.setContactChanged(true);
							
							Intent intent = new Intent();
							intent.setAction("com.pelbeza.app.android.ff.BROADCAST");
							sendBroadcast(intent);
							break;
					}
					break;
				case LOCATION:
					SubActionType sub = SubActionType.getCode(notif.getSubAction());
					switch(sub)
					{
						case LOC_REQ :
							// Set up with this activity as context before the pull location
							// service is started.
							LightedGreenRoom.setup(this);
							startPullLocationService(this);
							break;
					}
					break;
			}
		}
		catch (Exception e)
		{
			notif = null;
		}
		
		if(notif != null)
		{
			getNotifCount();
		}
	}
	
	private void startPullLocationService(Context context)
	{
		Intent serviceIntent = new Intent(context, FriendFinderPullLocationService.class);
		context.startService(serviceIntent);
	}
	
	private void startNotification()
	{
		Intent intent = new Intent(this, NotificationActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		// Both counters start afresh on every resume, so each resume allows four more SIM waits
		// and an empty spinner count.
		simNotReadyTryCount = 0;
		loadingOperation = 0; 
		
		// Each receiver accepts broadcasts only from senders that hold the given permission.
		registerReceiver(mIntentReceiver, mIntentFilter, "com.google.android.c2dm.permission.SEND", null);
		registerReceiver(xmIntentReceiver, xmIntentFilter, "com.pelbeza.app.android.ff.permission.C2D_MESSAGE", null);
		
		if(app.isAllowXMPPBackground())
		{
			Intent intent = new Intent(this,FriendFinderXMPPService.class);
			startService(intent);
		}

		
		// security check
		if(securityCheck())
		{
			// A null tabHost means the check failed in onCreate or in an earlier resume, so the
			// tabs are built now that it passes.
			if(tabHost == null)
			{
				initializeTabs();
			}
		}
		
		if(app.getFacebookFeature() == 1)
		{
			String accessToken = app.getFacebookAccessToken();
			long accessExpires = app.getFacebookAccessExpires();

			// An empty token string or a zero expiry means nothing was stored, and the client
			// keeps its current value.
			if(!accessToken.equals("")) 
			{
				facebook.setAccessToken(accessToken);
			}

			if(accessExpires != 0)
			{
				facebook.setAccessExpires(accessExpires);
			}

			// On success the new token and expiry are written back to the application; errors are
			// only logged.
			facebook.extendAccessTokenIfNeeded(this, new Facebook.ServiceListener()
			{
				@Override
				public void onFacebookError(FacebookError e)
				{
					Log.i("facebook", e.getLocalizedMessage());
				}

				@Override
				public void onError(Error e)
				{
					Log.i("facebook", e.getLocalizedMessage());
				}

				@Override
				public void onComplete(Bundle values)
				{
					app.setFacebookAccessToken(facebook.getAccessToken());
					app.setFacebookAccessExpires(facebook.getAccessExpires());
					
					Log.i("facebook", "Successfully connected to facebook");
				}
			});
		}
		
		getNotifCount();
		// Cancels the status bar notification with id 0 while this screen is showing.
		clearNotifManager();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// A cancelled Timer cannot schedule again, which is why waitForSimToGetReady creates a new
		// one each time.
		if(timer != null)
		{
			timer.cancel();
		}
		
		unregisterReceiver(mIntentReceiver);
		unregisterReceiver(xmIntentReceiver);
		
		super.onPause();
	}
	
	/**
	 * The shared intent field is reassigned for each tab, and each tab activity receives a
	 * "parent" extra of "tab".
	 */
	private void initializeTabs()
	{
		tabHost = getTabHost();

		//Friends
		intent = new Intent().setClass(this, FriendActivity.class);
		intent.putExtra("parent", "tab");
		addTab("Friends", R.drawable.friends, intent);

		//Contacts
		intent = new Intent().setClass(this, ContactActivity.class);
		intent.putExtra("parent", "tab");
		addTab("Contacts", R.drawable.contacts, intent);

		//Me
		intent = new Intent().setClass(this, MeActivity.class);
		intent.putExtra("parent", "tab");
		addTab("Me", R.drawable.me, intent);

		getTabWidget().setStripEnabled(true);
		
		tabInitialized = true;
	}

	/**
	 * The label serves as both the tab tag and its visible title; a drawableId of 0 leaves the
	 * icon unset.
	 */
	private void addTab(String label, int drawableId, Intent intent)
	{
		spec = tabHost.newTabSpec(label);
		
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		if(drawableId != 0 )
		{
			icon.setImageResource(drawableId);
		}
		
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	/**
	 * Returns true only when airplane mode is off, the SIM is unchanged, and the user is verified
	 * and registered. With airplane mode on it returns false without redirecting. A changed SIM in
	 * a known state clears authentication and registration before redirecting, while an unknown
	 * state schedules a delayed recheck.
	 */
	public Boolean securityCheck()
	{		
		Boolean result = false;

		// Check if airplane mode is on
		if (app.isAirplaneModeOn(this))
		{
			result = false;
		}
		else
		{
			// Check whether the SIM card has changed
			if (app.isSimChanged())
			{
				// check simstate
				TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
				int simState = telephonyManager.getSimState();
	
				if (simState != TelephonyManager.SIM_STATE_UNKNOWN)
				{
					// user change sim card, need to reverify
					app.setAuthenticated(false);
					app.setRegistered(false);
					
					beginVerification();
				}
				else
				{
					if(simNotReadyTryCount < 4)
					{
						simNotReadyTryCount++; // to avoid looping call
						waitForSimToGetReady();
					}
				}
			}
			else if (!app.isVerified())
			{
				// not verified
				beginVerification();
			}
			else if (!app.isRegistered())
			{
				// not registered
				beginVerification();
			}
			else
			{
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * After 3000 ms the timer thread posts to the handler, which was created on the UI thread, and
	 * the recheck then runs there. The dialog is cancelable, so the user can dismiss it before
	 * then. The recheck can schedule another wait until simNotReadyTryCount reaches 4.
	 */
	private void waitForSimToGetReady()
	{
		final ProgressDialog smDialog = ProgressDialog.show(this, "", "Checking SIM Card", true, true);

		timer = new Timer();
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (smDialog != null)
								{
									smDialog.dismiss();
								}

								if (securityCheck() && !tabInitialized)
								{
									initializeTabs();
								}
							}
						});
					}
				});
			}
		};

		timer.schedule(task, 3000);
	}
	
	/**
	 * Sends a GET with page size 1, page 7 and the phone number in the path, plus a decrypted
	 * authToken header. Any exception yields "", which hides the badge. In taskCompleted a trimmed
	 * numeric result other than "0" is shown: for example " 3\n" becomes "3" and the badge
	 * appears, while "0" hides it. A null result leaves the badge unchanged.
	 */
	private void getNotifCount()
	{
		GenericAsyncTask<Void, Void, String> task = new GenericAsyncTask<Void, Void, String>(new GenericAsyncTask.TaskMaster<Void, Void, String>()
		{
			@Override
			public void taskStarted()
			{
			}

			@Override
			public void taskUpdated(Void... params)
			{

			}

			@Override
			public String taskOperation(Void... params)
			{
				String s = "";
				try
				{
					int pageItemSize = 1;
					int displayPage = 7;
					String URL = "https://ff-server.example:18080/ffapp/api/" + "notification/getcount/" + pageItemSize + "/" + displayPage + "/" + app.getPhoneNumber();
					
					HttpHeaders requestHeaders = new HttpHeaders();
					requestHeaders.add("authToken", CryptoUtil.decrypt(app.getAuthToken()));
					HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

					RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
					restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
					ResponseEntity<String> responseEntity = restTemplate.exchange(URL, HttpMethod.GET, requestEntity, String.class);
					
					s = responseEntity.getBody();
				}
				catch(Exception ex)
				{
					
				}
				
				return s;
			}

			@Override
			public void taskCompleted(String results)
			{
				if(results != null)
				{
					if(!results.equals(""))
					{
						results = results.trim();
						
						if(isNumeric(results) && !results.equals("0"))
						{
							//show badge
							notifText.setText(results);
							notifBadge.setVisibility(View.VISIBLE);
						}
						else
						{
							notifBadge.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						notifBadge.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void taskCancelled()
			{
			}
		});

		task.execute();
	}
	
	/**
	 * parseDouble also accepts decimals, so "2.5" counts as numeric.
	 */
	private Boolean isNumeric(String string)
	{
		try
		{
			Double.parseDouble(string);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		
		return true;
	}
	
	//notification
	private void clearNotifManager()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	/**
	 * The spinner hides only when the count falls to zero or below; after two progressOn calls and
	 * one progressOff the count is 1 and the spinner stays visible.
	 */
	public void progressOn()
	{
		loadingOperation++;
		
		if(progress != null)
		{
			progress.setVisibility(View.VISIBLE);
		}
	}
	
	public void progressOff()
	{
		loadingOperation--;
		
		if(loadingOperation <=0)
		{
			if(progress != null)
			{
				progress.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Synchronized together with the gone flag, so repeated failed checks from onCreate, onResume
	 * or a SIM recheck start the verification screen only once.
	 */
	private synchronized void beginVerification()
	{
		if(!gone)
		{
			gone = true;
			
			Intent intent = new Intent(this, VerificationInitialActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
