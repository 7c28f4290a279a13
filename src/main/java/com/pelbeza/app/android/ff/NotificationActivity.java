/*
 * Shows the user's notification list and acts on taps, on pushed messages and on menu commands.
 * Loads run through async tasks whose responder callbacks call progressOn and progressOff, which
 * share the loadingOperation counter so the progress bar hides only after the last load ends.
 * Pushed messages arrive through two priority broadcast receivers that are registered in onResume
 * and unregistered in onPause. Each message that parses reloads the list, and a location request
 * also starts the pull location service. A tapped notification is routed by action and sub-action
 * to a permission dialog, to a friend load followed by ViewFriendActivity, or only to a log line.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.adapter.NotificationListAdapter;
import com.pelbeza.app.android.ff.util.LightedGreenRoom;
import com.pelbeza.app.android.task.DeleteNotificationAsyncTask;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.app.android.task.LoadFriendAsyncTask;
import com.pelbeza.app.android.task.LoadNotificationAsyncTask;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.model.Permission;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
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
 * The activity is itself the LoadNotificationAsyncTask responder, so loadingNotification and
 * notificationLoaded below are that task's start and finish callbacks.
 */
public class NotificationActivity extends ListActivity implements LoadNotificationAsyncTask.LoadNotificationResponder {
	private FriendFinderApplication app;
	private ProgressBar progress;
	/**
	 * Number of loads in flight: progressOn adds one, progressOff takes one away, and onResume
	 * resets it to zero.
	 */
	private int loadingOperation;
	private TextView title;
	
	// Broadcast receivers
	private IntentFilter mIntentFilter;
	/**
	 * The m pair handles the push RECEIVE action and the xm pair handles the XMPP receive action;
	 * both are built once in onCreate and registered on each resume.
	 */
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter xmIntentFilter;
	private BroadcastReceiver xmIntentReceiver;
	
	private ListView list;
	private NotificationListAdapter nAdapter;
	/**
	 * The same list instance backs nAdapter, so notificationLoaded clears and refills it in place
	 * rather than replacing it, then calls forceReload.
	 */
	private ArrayList<Notification> notifications = new ArrayList<Notification>();
	/**
	 * The progress dialog from the friend-loading responders is kept in a field so their
	 * friendLoaded callback can dismiss it.
	 */
	private Dialog dialog;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
        
        app = ((FriendFinderApplication) getApplication());
        setUpView();
        
        Bundle extras = getIntent().getExtras();
		// A launch intent carrying a non-empty "payload" extra is handled the same way as a pushed
		// message.
		if (extras != null) {
			// Check for payload
			String message = extras.getString("payload");
			if (message != null && message.length() > 0) {
				receiveNotif(message);
			}
		} 
        
        //Create IntentFilter from C2DM Receiver
    	initializeBroadcastReceiver();
    }
    
	// Register C2DM BroadcastReceiver. IntentFilter with High Priority so the Notification Activity would handle it
	private void initializeBroadcastReceiver() {
        // Initiate Intent Reception
    	mIntentReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	String action = intent.getAction();
    	        Log.w("C2DM", "Message Receiver called");
    	        // abortBroadcast only affects ordered broadcasts: it stops receivers of lower
    	        // priority from also getting this message once the activity has handled it.
    	        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
    	        	receiveNotif(intent.getStringExtra("payload"));
    				abortBroadcast();
    	        }
    	    }
    	};
    	
    	// Initiate IntentFilter
    	mIntentFilter = new IntentFilter();
    	mIntentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
    	mIntentFilter.addCategory("com.pelbeza.app.android.ff");
    	// In an ordered broadcast, higher priority receivers run first, so with 100 this receiver
    	// handles the push before lower-priority ones while the activity is showing.
    	mIntentFilter.setPriority(100);
    	
    	xmIntentReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    	    	String action = intent.getAction();
    	        Log.w("XMPP", "XMPP Message Receiver called");
    	        if ("com.pelbeza.app.android.ff.xmpp.receive".equals(action)) {
    	        	receiveNotif(intent.getStringExtra("message"));
    				abortBroadcast();
    	        }
    	    }
    	};
    	
    	// Initiate IntentFilter
    	xmIntentFilter = new IntentFilter();
    	xmIntentFilter.addAction("com.pelbeza.app.android.ff.xmpp.receive");
    	xmIntentFilter.addCategory("com.pelbeza.app.android.ff");
    	// The XMPP filter uses priority 2, so it only needs to outrank receivers below that value.
    	xmIntentFilter.setPriority(2);
	}
	
	private void receiveNotif(String message) {
		// If notification can be parsed as Location Request trigger backgroound pull location service.
		Notification notif = null;
		// A null message makes Gson return null, and a malformed one throws; either way the code
		// inside the try throws, the catch clears notif, and no reload happens.
		try {
			Gson gson = new Gson();
			notif = gson.fromJson(message, Notification.class);
			ActionType act = ActionType.getCode(notif.getAction());
			switch (act) {
			case LOCATION:
				SubActionType sub = SubActionType.getCode(notif.getSubAction());
				switch (sub) {
				case LOC_REQ:
					LightedGreenRoom.setup(this);
					
					// Begin the pull location service
					startPullLocationService(this);
					break;
				}
				break;
			}
		} catch (Exception e) {
			notif = null;
		}
		
		// Every message that parses reloads the list, so a location request both starts the
		// service and refreshes the notifications.
		if (notif != null) {
			reloadNotification();
		}
	}
	
	// Begin pull location service
	private void startPullLocationService(Context context) {
		Intent serviceIntent = new Intent(context,
			FriendFinderPullLocationService.class);
		context.startService(serviceIntent);
	}
	
    /**
     * Resetting the counter first gives each visible session a fresh progressOn/progressOff
     * balance before reloadNotification starts a new load. The third argument to registerReceiver
     * means only senders holding that permission can deliver to the receiver. The null handler
     * runs onReceive on the main thread.
     */
    @Override
    protected void onResume() {
    	// Used to counter synchronisation that progressbar only clears if all loading is finished.
    	loadingOperation = 0;
    	
    	// Retrieve notification alerts.
    	reloadNotification();

    	// Register broadcast receivers
        registerReceiver(mIntentReceiver, mIntentFilter, "com.google.android.c2dm.permission.SEND", null);
        registerReceiver(xmIntentReceiver, xmIntentFilter, "com.pelbeza.app.android.ff.permission.C2D_MESSAGE", null);
        
    	super.onResume();
    }
    
    /**
     * Unregistering here pairs with the registration in onResume, so while the activity is paused
     * pushes are left to other receivers.
     */
    @Override
    protected void onPause() {
    	// Unsubscribe broadcast receivers.
    	unregisterReceiver(mIntentReceiver);
    	unregisterReceiver(xmIntentReceiver);
    	super.onPause();
    }
    
    // Creates menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.notification_menu, menu);
      return true;
    }
    
    /**
     * The method returns true for the refresh and clear items; any other item's result comes from
     * the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
		case R.id.refresh_menu:
			reloadNotification();
			break;
		case R.id.clear_menu:
			clearNotification();
			break;
		default:
			// Fall back to the default handling for other items
			isSuccess = super.onOptionsItemSelected(item);
		}
		return isSuccess;
	}  
    
    private void setUpView() {
    	progress = (ProgressBar) findViewById(R.id.progressBar1);
    	title = (TextView) findViewById(R.id.page_title);
    	title.setText(R.string.notification_title);
		list = (ListView) findViewById(android.R.id.list);
		nAdapter = new NotificationListAdapter(notifications, this);
		list.setAdapter(nAdapter);
		
		// The tapped row view is passed along so a later successful grant can clear that view's
		// click listener.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Notification item = (Notification) parent.getAdapter().getItem(position);
				fireListListener(view, item);
			}
		});
    }
    
    /**
     * Only PERMISSION and LOCATION lead to actions. PERMISSION/REQUEST opens the grant dialog, and
     * PERMISSION/ACCEPTED loads friends and then opens the friend by notification id.
     * LOCATION/RESULT flags the friends as changed, loads them, and opens the friend with the
     * result payload. Every other type only writes a log line.
     */
    @SuppressWarnings("incomplete-switch")
	private void fireListListener(View view, Notification item) {
    	ActionType type = ActionType.getCode(item.getAction());
    	switch(type) {
    	case UNKNOWN:
    		Log.i("test", "unknown, " + type.getDescription());
    		break;
    	case MSISDN_AUTH:
    		Log.i("test", "Msisdn auth, " + type.getDescription());
    		break;
    	case USER:
    		Log.i("test", "user, " + type.getDescription());
    		break;
    	case CONTACT:
    		Log.i("test", "Contact, " + type.getDescription());
    		break;
    	case PERMISSION:
        	SubActionType subType = SubActionType.getCode(item.getSubAction());
        	switch(subType) {
        	case REQUEST:
    			createPermissionDialog(view, item.getNotificationId(), item.getSourceMsisdn());
        		break;
        	case ACCEPTED:
        		processFriendAccept(item);
        		break;
        	}
    		break;
        case FRIEND:
        	Log.i("test", "Friend, " + type.getDescription());
    		break; 
    	case LOCATION:
    		Log.i("test", "Location, " + type.getDescription());
    		SubActionType sub = SubActionType.getCode(item.getSubAction());
    		switch(sub) {
    		case RESULT:
    			app.setFriendChanged(true);
    			processLocationResult(item);
    			break;
    		}
    		break;
    	case NOTIFICATION:
    		Log.i("test", "notification, " + type.getDescription());
    		break;
    	case C2DM_MT:
    		Log.i("test", "C2DM, " + type.getDescription());
    		break;
    	case XMPP_MT:
    		Log.i("test", "xmpp, " + type.getDescription());
    		break;
    	case SMS_MT:
    		Log.i("test", "sms_mt, " + type.getDescription());
    		break;
    	}
    }
    
    // Load Friend before launch friend activity.
    private void processFriendAccept(final Notification notif) {
    	// Friends are reloaded before navigating so that getFriendFromMsisdn can find the sender.
    	// A null result closes the dialog and leaves the user on this screen.
    	new LoadFriendAsyncTask(new LoadFriendAsyncTask.LoadFriendResponder() {
			public void loadingFriend() {
				progressOn();
				dialog = ProgressDialog.show(getClassAsContext(), "",
						"Loading...", true);
			}
			
			public void friendLoaded(Friend[] result) {
				dialog.dismiss();
				progressOff();
				if (result != null) {
					app.setFriends(result);
					// Start view activity
					fireViewFriendIntent(notif.getSourceMsisdn(), notif.getNotificationId());
				}
			}
			
		}, this, app.getPhoneNumber(), app.getAuthToken(), app).execute();
    }
    
    // Load Friend before launch friend activity.
    private void processLocationResult(final Notification notif) {
    	// This does the same as processFriendAccept, but hands the whole notification on so the
    	// location result can be read from it.
    	new LoadFriendAsyncTask(new LoadFriendAsyncTask.LoadFriendResponder() {
			public void loadingFriend() {
				progressOn();
				dialog = ProgressDialog.show(getClassAsContext(), "",
						"Loading...", true);
			}
			
			public void friendLoaded(Friend[] result) {
				dialog.dismiss();
				progressOff();
				if (result != null) {
					app.setFriends(result);
					// Start view activity
					fireViewFriendIntent(notif);
				}
			}
			
		}, this, app.getPhoneNumber(), app.getAuthToken(), app).execute();
    }
    
    /**
     * The notification's message holds LocResult JSON, and its target msisdn picks the friend. The
     * notification is then serialized again as the "payload" extra. If no friend matches, nothing
     * is started.
     */
    private void fireViewFriendIntent(Notification notif) {
    	String message = notif.getMessage();
		Gson gson = new Gson();
    	LocResult result = gson.fromJson(message, LocResult.class);
		
    	String notifJson = gson.toJson(notif);
    	
    	Friend friend = app.getFriendFromMsisdn(result.getTargetMsisdn());
    	if (friend != null) {
			Intent intent = new Intent(this, ViewFriendActivity.class);
			intent.putExtra("payload", notifJson);
			intent.putExtra("friend", friend);
			
			startActivity(intent);
    	}
    }
    
    /**
     * This overload passes the notification id instead of a payload, and it also starts nothing
     * when no friend has that msisdn.
     */
    private void fireViewFriendIntent(String msisdn, int id) {
		Friend friend = app.getFriendFromMsisdn(msisdn);
		if (friend != null) {
			Intent intent = new Intent(this, ViewFriendActivity.class);
			intent.putExtra("friend", friend);
			intent.putExtra("notifId", id);
			
			startActivity(intent);
		}
    }
    
    /**
     * progressOn and progressOff are synchronized, so the increment and the visibility change
     * happen as one step.
     */
    private synchronized void progressOn() {
    	loadingOperation++;
		progress.setVisibility(View.VISIBLE);
    }
    
    private synchronized void progressOff() {
    	loadingOperation--;
    	// For example, two loads raise the count to 2; the first finish drops it to 1 and the bar
    	// stays, and the second drops it to 0 and hides it. Using "<= 0" also hides the bar when a
    	// load started before onResume's reset finishes and takes the count to -1.
    	if (loadingOperation <= 0) {
    		progress.setVisibility(View.INVISIBLE);
    	}
    }
    
	/**
	 * If friends are cached, notifications load at once. Otherwise they load only after the
	 * friends load returns a non-null result, because the second task is started from inside
	 * friendLoaded.
	 */
	private void reloadNotification() {
		if (app.getFriends() != null) {
			app.setContactChanged(true);
			// Retrieve notification alerts.
	    	new LoadNotificationAsyncTask(this, app.getPhoneNumber(), app.getAuthToken()).execute();
		} else {
			new LoadFriendAsyncTask(new LoadFriendAsyncTask.LoadFriendResponder() {
				public void loadingFriend() {
					progressOn();
				}
				
				public void friendLoaded(Friend[] result) {
					progressOff();
					if (result != null) {
						app.setFriends(result);
						// Retrieve notification alerts.
				    	new LoadNotificationAsyncTask(getThisAsNotifResponder(), app.getPhoneNumber(), app.getAuthToken()).execute();
					}
				}
				
			}, this, app.getPhoneNumber(), app.getAuthToken(), app).execute();
		}
	}
	
	/**
	 * On a non-null result the activity shows a toast and finishes. On null it shows a failure
	 * toast and stays. This task takes the token before the phone number.
	 */
	private void clearNotification() {
		new DeleteNotificationAsyncTask(new DeleteNotificationAsyncTask.DeleteNotificationResponder() {
			
			public void notificationDeleted(Result result) {
				progressOff();
				if (result != null) {
					Toast.makeText(getClassAsContext(), "Notification Cleared", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getClassAsContext(), "Unable to clear notification", Toast.LENGTH_LONG).show();
				}
			}
			
			public void deletingNotification() {
				progressOn();
			}
		}, app.getAuthToken(), app.getPhoneNumber(), -1).execute();
	}
	
	/**
	 * These helpers return the activity from inside anonymous classes, where this would refer to
	 * the inner object.
	 */
	private LoadNotificationAsyncTask.LoadNotificationResponder getThisAsNotifResponder() {
		return this;
	}
	private Context getClassAsContext() {
		return this;
	}

	public void loadingNotification() {
        progressOn();
	}

	/**
	 * A null result empties the list instead of keeping old rows, and forceReload runs in both
	 * cases.
	 */
	public void notificationLoaded(Notification[] result) {
		progressOff();
		if (result != null) {
			notifications.clear();
			notifications.addAll(Arrays.asList(result));
		} else {
			notifications.clear();
		}
		nAdapter.forceReload();
	}
	/**
	 * These fields hold the dialog's target for the click listener to read when the user answers.
	 * Opening another dialog first overwrites them.
	 */
	private View tempView;
	private String tempMsisdn;
	private int tempNotifId;
	private void createPermissionDialog(View view, int notifId, String msisdn) {
		final CharSequence[] items = { "Grant Permission", "Not Now" };
		tempView = view;
		tempMsisdn = msisdn;
		tempNotifId = notifId;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an Option");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 is "Grant Permission". "Not Now" and dismissing the dialog do nothing.
				switch (item) {
				case 0:
					grantPermission(tempView, tempNotifId, tempMsisdn);
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * taskStarted and taskCompleted bracket the shared progress counter. Only a result whose code
	 * maps to SUCCESS changes anything; other codes or a null result only hide progress.
	 */
	private void grantPermission(final View view, final int notificationID, final String msisdn) {
		new GenericAsyncTask<Void, Void, Result>(new GenericAsyncTask.TaskMaster<Void, Void, Result>() {

			@Override
			public void taskStarted() {
				progressOn();
			}

			@Override
			public void taskUpdated(Void... values) {
				// Do Nothing
			}

			@Override
			public void taskCancelled() {
				// Do Nothing
			} 

			@Override
			public void taskCompleted(Result result) {
				progressOff();
				if (result != null) {
					ErrorCode code = ErrorCode.getCode(result.getResultCode());
					switch(code) {
					case SUCCESS:
						view.setOnClickListener(null);
						grantPermissionSuccess();
						break;
					}
				}
			}

			@Override
			public Result taskOperation(Void... params) {
				Result result = null;
				try {
					String URL = "https://app.example:18080/ffapp/api/permit";
					// Send permission
					Permission permission = new Permission();
					permission.setChannelId(7);
					permission.setServiceId(1);
					permission.setSourceMsisdn(app.getPhoneNumber());
					permission.setTargetMsisdn(msisdn);
					permission.setPermissionType(PermissionType.OK.getCode());
					permission.setNotificationId(notificationID);
					
					// Request
					HttpHeaders headers = new HttpHeaders();
					// The app stores the token encrypted, so it is decrypted before it goes into
					// the authToken header.
					headers.add("authToken", CryptoUtil.decrypt(app.getAuthToken()));
					headers.setAccept(Collections.singletonList(new MediaType("application",
							"json")));
					HttpEntity<Permission> requestEntity = new HttpEntity<Permission>(
							permission, headers);

					// RestTemplate
					RestTemplate restTemplate = new RestTemplate(
							new HttpComponentsClientHttpRequestFactory());
					// The Gson converter is added so the Permission body is written as JSON and
					// the response body is read into a Result.
					restTemplate.getMessageConverters().add(
							new GsonHttpMessageConverter());

					// Execute service
					ResponseEntity<Result> res = restTemplate.exchange(URL,
							HttpMethod.POST, requestEntity, Result.class);
					//Check if HTTP Code is 401
					if (res.getStatusCode() != null && res.getStatusCode().value() == 401) {
						app.setRegistered(false);
					}

					result = res.getBody();
				} catch (HttpClientErrorException e) {
					if (e.getStatusCode().value() == 401) {
						app.setRegistered(false);
					}
					// A client error and any other exception both return null, so taskCompleted
					// skips the success branch.
					result = null;
				} catch (Exception e) {
					// Failure leaves the result null
				}
				return result;
			}

		}).execute();
	}
	/**
	 * The toast confirms the grant, and reloadNotification refreshes the list so it shows the
	 * server's current notifications.
	 */
	private void grantPermissionSuccess() {
		// Inform user permission is granted and refresh notification list
		Toast.makeText(this, R.string.grant_success,
				Toast.LENGTH_SHORT).show();
		 reloadNotification();
	}
}
