/*
 * Shows one friend's profile and location on a map, and lets the user request that friend's
 * current location. onCreate reads the Friend extra and builds the view. It then either handles a
 * push payload carried by the intent, or asks the server whether a location request is already
 * pending. Location results arrive three ways: C2DM or XMPP broadcasts registered in onResume, or
 * a polling Timer started by findFriendRequestSuccess. From receiveNotif or receiveManualNotif
 * they reach processLocationResult, and getLocationSuccess then picks which of four panels (map,
 * no-location, report-error, loading) is visible. The loadingOperation counter pairs progressOn
 * and progressOff calls so overlapping tasks share one progress bar.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.util.ImageLoader;
import com.pelbeza.app.android.ff.util.LightedGreenRoom;
import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.pelbeza.app.android.task.DeleteNotificationAsyncTask;
import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.app.android.task.LoadImageAsyncTask;
import com.pelbeza.app.android.task.SendFindFriendRequestAsyncTask;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.LocReqStatus;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.google.android.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Implements LoadImageAsyncTask.LoadImageResponder so that image loading also drives the shared
 * progress counter, through loadingImage and imageLoaded.
 */
public class ViewFriendActivity extends FriendFinderMapActivity implements
	LoadImageAsyncTask.LoadImageResponder {
	/**
	 * Extra key under which the Serializable Friend arrives in the launching intent.
	 * fireSchedulerIntent uses the same literal key when passing the friend on.
	 */
	public static final String FRIEND = "friend";
	private TextView title;
	private ProgressBar progress;
	private TextView viewFriendName;
	private TextView viewFriendMessage;
	private TextView viewFriendNumber;
	private TextView viewFriendLocation;
	private TextView viewFriendLocationTime;
	private ImageView viewFriendPhoto;
	private Button findFriend;
	private Button reportButton;
	private Button scheduleButton;

	private User user;

	private RelativeLayout noLocationContainer;
	private LinearLayout mapViewContainer;
	private RelativeLayout reportErrorContainer;
	private RelativeLayout loadingViewContainer;

	private FriendFinderApplication app;
	private Friend friend;
	// BroadcastReceiver
	private BroadcastReceiver mIntentReceiver;
	private IntentFilter mIntentFilter;
	private BroadcastReceiver xmIntentReceiver;
	private IntentFilter xmIntentFilter;

	/**
	 * Holds the last LocResult that ended in the default error branch of processLocationResult.
	 * reportError hands it to the error report screen, and it stays null until such a failure
	 * happens.
	 */
	private LocResult tempLocResult;
	/**
	 * Drives result polling. It is cancelled when a RESULT notification arrives and in onPause. A
	 * cancelled Timer cannot schedule again, so startTimer always replaces it with a new one.
	 */
	private Timer timer = new Timer();
	private Handler handler = new Handler();
	private TimerTask task;
	/**
	 * Text from the server's LocReqStatus.notification. It is shown as the body of the find-friend
	 * confirmation dialog.
	 */
	private String chargingMessage = "";
	private ProgressDialog mDialog = null;

	/**
	 * Number of operations currently holding the progress bar visible. Changed only through the
	 * synchronized progressOn and progressOff, and reset to 0 in onResume.
	 */
	private int loadingOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_friend);

		app = (FriendFinderApplication) getApplication();

		initializeBroadcastReceiver();

		// With no extras, only the layout is set. The view fields stay null and no network work
		// starts.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			friend = (Friend) extras.getSerializable(FRIEND);
			if (friend != null) {
				user = friend.getUser();
				// setUpView leaves the find button disabled. It is enabled again when the status
				// query completes, a location is shown, or a poll completes.
				setUpView();
			} 
			// A non-empty payload means the activity was opened with a notification already in
			// hand. It is handled directly, and the status query and notification deletion in the
			// else branch are skipped.
			String payload = extras.getString("payload");
			if (payload != null && payload.length() > 0) {
				receiveNotif(payload);
				
			} else {
				// Status query: the answer decides whether to resume waiting for a pending request
				// or to show the friend's cached location.
				new GenericAsyncTask<Void, Void, String>(
						new GenericAsyncTask.TaskMaster<Void, Void, String>() {

							@Override
							public String taskOperation(Void... params) {
								String results = "";
								try {
									// Path ends with the user's own phone number and then the
									// friend's msisdn. findFriend queries the same endpoint.
									String URL = "https://ff.example:18080/ffapp/api/loc/req/status/1/7/"
											+ app.getPhoneNumber() + "/"
											+ friend.getUser().getMsisdn();

									HttpHeaders requestHeaders = new HttpHeaders();
									// The auth token is kept encrypted by the application and
									// decrypted only to build this header.
									requestHeaders.add("authToken",
											CryptoUtil
													.decrypt(app.getAuthToken()));
									HttpEntity<?> requestEntity = new HttpEntity<Object>(
											requestHeaders);

									RestTemplate restTemplate = new RestTemplate(
											new HttpComponentsClientHttpRequestFactory());
									restTemplate.getMessageConverters().add(
											new StringHttpMessageConverter());

									ResponseEntity<String> responseEntity = restTemplate
											.exchange(URL, HttpMethod.GET,
													requestEntity, String.class);
									// With its default error handler RestTemplate throws
									// HttpClientErrorException for 4xx codes, so a 401 normally
									// lands in the catch below. This check covers a 401 that comes
									// back as a normal response; either way the application is
									// marked unregistered.
									if (responseEntity.getStatusCode() !=null&&
											(responseEntity.getStatusCode().value() == 401)) {
										app.setRegistered(false);
									}
									results = responseEntity.getBody();
								} catch (HttpClientErrorException ex) {
									if (ex.getStatusCode().value() == 401) {
										app.setRegistered(false);
									}
									// The status code in text form, such as "400", becomes the
									// result. taskCompleted treats "400" as the friend having
									// withdrawn permission. Other exceptions leave the result as
									// "".
									results = ex.getStatusCode().toString();
								} catch (Exception ex) {
								}
								return results;
							}

							@Override
							public void taskStarted() {
								progressOn();
							}

							@Override
							public void taskCancelled() {
							}

							@Override
							public void taskUpdated(Void... values) {

							}

							@Override
							public void taskCompleted(String res) {
								progressOff();
								// The button is enabled as soon as the status is known, whatever
								// the outcome.
								findFriend.setEnabled(true);
								if (res != null) {
									if (res.equals("400")) {
										friendChanged();
									} else {
										try {
											Gson gson = new Gson();
											LocReqStatus locReq = gson
													.fromJson(
															res,
															LocReqStatus.class);
											chargingMessage = locReq
													.getNotification();

											// isPending above 0 means a request is still
											// outstanding, so the screen returns to the loading
											// state and polling restarts. Otherwise the friend's
											// cached LocResult, if any, is shown.
											if (locReq.getIsPending() > 0) {
												findFriendRequestSuccess();
											} else if (friend.getLocResult() != null) {
												LocResult locResult = friend
														.getLocResult();
												// Degrees are scaled to microdegrees before
												// getLocationSuccess truncates them to int, for
												// example 1.5 becomes 1500000. notifId -99 means
												// there is no server notification to delete.
												getLocationSuccess(
														locResult
																.getPriceTag()
																+ " - "
																+ locResult
																		.getAddress(),
														locResult
																.getTracedTimeStr(),
														locResult
																.getLatitude() * 1E6,
														locResult
																.getLongitude() * 1E6,
														locResult
																.getAccuracy(),
														-99,
														null);
											}

										} catch (Exception e) {
										}
									}
								}
							}

						}).execute();						
				// getInt returns 0 when the key is absent, so 0 means no notification to delete.
				int notifId = extras.getInt("notifId");
				if (notifId != 0) {
					DeleteNotificationAsyncTask.DeleteNotificationResponder deleteResponder = new DeleteNotificationAsyncTask.DeleteNotificationResponder() {
	
						@Override
						public void deletingNotification() {
							progressOn();
						}
	
						@Override
						public void notificationDeleted(Result result) {
							progressOff();
						}
					};
					new DeleteNotificationAsyncTask(deleteResponder, app
							.getAuthToken(), app.getPhoneNumber(),
							notifId).execute();

				}
			}

		}
	}

	/**
	 * Sets the application-wide friendChanged flag, tells the user that permission is gone, and
	 * closes this screen.
	 */
	private void friendChanged() {
		app.setFriendChanged(true);
		Toast.makeText(this,
				"You no longer have this user's permission",
				Toast.LENGTH_LONG).show();
		this.finish();
	}


	/**
	 * Builds two receivers for ordered broadcasts; they are only registered while the activity is
	 * resumed. Each one calls abortBroadcast after handling its action, so receivers of lower
	 * priority for the same broadcast do not also get it.
	 */
	private void initializeBroadcastReceiver() {

		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i("C2DM", "Message Receiver called in view friend activity");
				if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
					receiveNotif(intent.getStringExtra("payload"));
					abortBroadcast();

				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
		mIntentFilter.addCategory("com.pelbeza.app.android.ff");
		// Priority 100 places this receiver ahead of lower-priority receivers of the C2DM
		// broadcast.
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

		xmIntentFilter = new IntentFilter();
		xmIntentFilter.addAction("com.pelbeza.app.android.ff.xmpp.receive");
		xmIntentFilter.addCategory("com.pelbeza.app.android.ff");
		xmIntentFilter.setPriority(2);

	}
	
	/**
	 * Parses a pushed Notification and acts only on the LOCATION action. RESULT stops polling and
	 * processes the result only if it came from this friend. LOC_REQ, a request for this device's
	 * location, starts the pull-location service. Any parse or lookup exception is swallowed,
	 * leaving the screen unchanged.
	 */
	private void receiveNotif (String message) {
		try {
			Gson gson = new Gson();
			Notification notif = gson.fromJson(message,
					Notification.class);

			ActionType act = ActionType.getCode(notif
					.getAction());

			switch (act) {
			case LOCATION:
				SubActionType sub = SubActionType.getCode(notif
						.getSubAction());

				switch (sub) {
				case RESULT:
					// The timer is cancelled before the sender check, so a RESULT from a different
					// sender also ends polling.
					if (timer != null) {
						timer.cancel();
					}
					
					if (notif.getSourceMsisdn().equals(friend.getUser().getMsisdn()))
					processLocationResult(notif.getMessage(),
							notif.getNotificationId());
					break;
				case LOC_REQ:
					LightedGreenRoom.setup(this);
					startPullLocationService(this);
					break;
				}
				break;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Same dispatch as receiveNotif, but for JSON fetched by polling. There is no sender check
	 * here because the polled URL already names this friend's msisdn. The Gson instance reads Date
	 * fields as numbers.
	 */
	private void receiveManualNotif(String message) {
		try {

			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Date.class,
					new JsonDeserializer<Date>() {
						public Date deserialize(JsonElement json, Type typeOfT,
								JsonDeserializationContext context)
								throws JsonParseException {
							// A Date is read from a JSON number taken as milliseconds since the
							// epoch; for example, 0 gives the epoch itself.
							return new Date(json.getAsJsonPrimitive()
									.getAsLong());
						}
					});
			Gson gson = gsonBuilder.create();
			Notification notif = gson.fromJson(message,
					Notification.class);

			ActionType act = ActionType.getCode(notif
					.getAction());

			switch (act) {
			case LOCATION:
				SubActionType sub = SubActionType.getCode(notif
						.getSubAction());

				switch (sub) {
				case RESULT:
					if (timer != null) {
						timer.cancel();
					}
					processLocationResult(notif.getMessage(),
							notif.getNotificationId());
					break;
				case LOC_REQ:
					LightedGreenRoom.setup(this);
					startPullLocationService(this);
					break;
				}
				break;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Turns the progress bar off to balance the progressOn in findFriendRequestSuccess. It then
	 * parses the LocResult and chooses the panel from its result code.
	 */
	private void processLocationResult(String message, int notifId) {
		progressOff();
		try {
			Gson gson = new Gson();
			LocResult locResult = gson.fromJson(message,
					LocResult.class);
			ErrorCode err = ErrorCode
					.getCode(locResult
							.getResultCode());

			switch (err) {
			case SUCCESS:
				// On success the application's shared friend list gets the new result too, so a
				// later visit can show it as the cached location.
				updateFriend(locResult);
				getLocationSuccess(
						locResult.getPriceTag()
								+ " - "
								+ locResult
										.getAddress(),
						locResult
								.getTracedTimeStr(),
						locResult.getLatitude() * 1E6,
						locResult.getLongitude() * 1E6,
						locResult.getAccuracy(), notifId, null);
				break;
			// A blocked request passes error type 1 (no-location panel). The coordinates are
			// passed without the 1E6 scaling.
			case BLOCKED_BY_A_PARTY:
				getLocationSuccess(
						locResult.getPriceTag()
								+ " - "
								+ locResult
										.getErrorMsg(),
						locResult
								.getTracedTimeStr(),
						locResult.getLatitude(),
						locResult.getLongitude(),
						locResult.getAccuracy(), notifId,
						new LocationResultError(1));
				break;
			// Every other code passes error type 0 (report-error panel) and keeps the result for
			// reportError.
			default:
				getLocationSuccess(
						locResult.getPriceTag()
								+ " - "
								+ locResult
										.getErrorMsg(),
						locResult
								.getTracedTimeStr(),
						locResult.getLatitude(),
						locResult.getLongitude(),
						locResult.getAccuracy(), notifId,
						new LocationResultError(0));
				tempLocResult = locResult;
				break;

			}

		} catch (Exception e) {
			// A parse failure shows a fixed message with the report-error panel. time is null, so
			// the previous time text stays; notifId -99 means nothing is deleted; tempLocResult is
			// left unchanged.
			getLocationSuccess(
					"Failed to get location", null, -1, -1, 0, -99,
					new LocationResultError(0));
		}

	}

	/**
	 * Finds the first entry in the application's friend list with the same msisdn as this screen's
	 * friend and stores the result on it. The loop variable hides the field, which is why the
	 * comparison uses this.friend.
	 */
	private void updateFriend(LocResult locResult) {
		ArrayList<Friend> friends = app.getFriends();
		if (friends != null) {
			for (Friend friend : friends) {
				if (friend.getUser()
						.getMsisdn()
						.equals(this.friend.getUser()
								.getMsisdn())) {
					friend.setLocResult(locResult);
					break;
				}
			}
		}
	}

	/**
	 * Shows both successes and failures. A null err shows the map; errorType 1 shows the
	 * no-location panel; any other type shows the report-error panel. The loading panel is hidden
	 * in every case. The text gets the friend's nick inserted by ValidationUtil, and the
	 * coordinates are truncated to int for centerMapLocation.
	 */
	private void getLocationSuccess(String result, String time, double latitude,
			double longitude, float accuracy, int notifId, LocationResultError err) {
		if (err == null) {
			this.reportErrorContainer.setVisibility(View.GONE);
			this.noLocationContainer.setVisibility(View.GONE);
			this.loadingViewContainer.setVisibility(View.GONE);
			this.mapViewContainer.setVisibility(View.VISIBLE);
		} else {
			if (err.errorType == 1) {
				this.reportErrorContainer.setVisibility(View.GONE);
				this.noLocationContainer.setVisibility(View.VISIBLE);
			} else {

				this.reportErrorContainer.setVisibility(View.VISIBLE);
				this.noLocationContainer.setVisibility(View.GONE);
			}
			this.loadingViewContainer.setVisibility(View.GONE);
			this.mapViewContainer.setVisibility(View.GONE);
		}
		
		viewFriendLocation
				.setText(ValidationUtil.insertNickToMessage(result, friend.getUser().getNick()));
		viewFriendLocation
				.setVisibility(View.VISIBLE);
		// A null time keeps whatever time text was shown before.
		if (time != null) {
			viewFriendLocationTime.setText(time);
			viewFriendLocationTime.setVisibility(View.VISIBLE);
		}

		// Undoes the "finding" label and disabled state set by findFriendRequestSuccess.
		findFriend.setText(R.string.find_friend);
		findFriend.setEnabled(true);
		centerMapLocation((int) latitude, (int) longitude,
				accuracy, true);

		// -99 marks "no notification"; any other id is deleted on the server, and the deletion has
		// its own progressOn/progressOff pair.
		if (notifId != -99) {
			DeleteNotificationAsyncTask.DeleteNotificationResponder deleteResponder = new DeleteNotificationAsyncTask.DeleteNotificationResponder() {

				@Override
				public void deletingNotification() {
					progressOn();
				}

				@Override
				public void notificationDeleted(Result result) {
					progressOff();
				}
			};
			new DeleteNotificationAsyncTask(deleteResponder,
					app.getAuthToken(),
					app.getPhoneNumber(), notifId).execute();

		}

	}

	/**
	 * Starts FriendFinderPullLocationService in answer to another user's LOC_REQ.
	 */
	private void startPullLocationService(Context context) {
		Intent serviceIntent = new Intent(context,
				FriendFinderPullLocationService.class);
		context.startService(serviceIntent);
	}

	@Override
	protected void onResume() {
		// Counts start afresh on each resume. progressOff clamps at 0, so a completion from an
		// earlier task cannot drive the count negative.
		loadingOperation = 0;
		// The third argument is the broadcast permission: only senders holding it can deliver to
		// this receiver. Registration here pairs with unregistration in onPause.
		registerReceiver(mIntentReceiver, mIntentFilter, "com.google.android.c2dm.permission.SEND", null);
		registerReceiver(xmIntentReceiver, xmIntentFilter, "com.pelbeza.app.android.ff.permission.C2D_MESSAGE", null);
		// polling stopped by onPause starts again while a result is awaited
		if (loadingViewContainer != null && loadingViewContainer.getVisibility() == View.VISIBLE)
			startTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Both receivers are registered in every onResume, so unregistering them here always
		// matches a registration.
		unregisterReceiver(mIntentReceiver);
		unregisterReceiver(xmIntentReceiver);
		// Polling stops while the activity is not in the foreground; onResume restarts it if the
		// loading panel is still visible.
		if (timer != null)
			timer.cancel();
		super.onPause();
	}

	/**
	 * Needs friend and user to be set, which onCreate guarantees by calling this only when the
	 * Friend extra is present. It binds views, chooses the photo source, wires the buttons and
	 * hands the MapView to the parent class.
	 */
	private void setUpView() {
		title = (TextView) findViewById(R.id.page_title);
		title.setText(R.string.view_friend_title);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		noLocationContainer = (RelativeLayout) findViewById(R.id.view_friend_no_location_container);
		reportErrorContainer = (RelativeLayout) findViewById(R.id.view_friend_location_error_container);
		loadingViewContainer = (RelativeLayout) findViewById(R.id.view_friend_loading_map);
		mapViewContainer = (LinearLayout) findViewById(R.id.mapview_container);

		viewFriendName = (TextView) findViewById(R.id.view_friend_name);
		viewFriendMessage = (TextView) findViewById(R.id.view_friend_message);
		viewFriendNumber = (TextView) findViewById(R.id.view_friend_number);
		viewFriendPhoto = (ImageView) findViewById(R.id.view_friend_photo);
		findFriend = (Button) findViewById(R.id.view_friend_find_button);
		viewFriendLocation = (TextView) findViewById(R.id.view_friend_location);
		viewFriendLocationTime = (TextView) findViewById(R.id.view_friend_location_time);
		scheduleButton = (Button) findViewById(R.id.scheduler_button);
		reportButton = (Button) findViewById(R.id.view_friend_report_button);

		viewFriendName.setText(user.getNick());
		viewFriendMessage.setText(user.getPersonalizedMsg());
		viewFriendNumber.setText("(" + user.getMsisdn() + ")");

		String userPictureUrl = user.getImageUrl();
		// A null contact picture id is turned into "" so the equals test below works. A non-empty
		// id loads the photo from the contact book; otherwise the server image URL is used, if
		// there is one.
		if (friend.getUser().getContactPicUri() == null) {
			friend.getUser().setContactPicUri("");
		}
		if (!friend.getUser().getContactPicUri().equals("")) {
			// load image from contact book

			new GenericAsyncTask<Void, Void, Bitmap>(
					new GenericAsyncTask.TaskMaster<Void, Void, Bitmap>() {

						@Override
						public Bitmap taskOperation(Void... params) {
							Bitmap thumbnail = null;
							try {
								// Selects the PHOTO column of the contacts Data row whose _ID
								// equals the stored id. managedQuery ties the cursor to this
								// activity's lifecycle.
								Cursor cursor = getActivity().managedQuery(
										ContactsContract.Data.CONTENT_URI,
										new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
										ContactsContract.Data._ID + "=?",
										new String[] { friend.getUser()
												.getContactPicUri() }, null);

								// With no matching row, or a missing blob that ends in the catch,
								// the result is null and the current photo stays.
								if (cursor.moveToFirst()) {

									byte[] thumbnailBytes = cursor.getBlob(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
									thumbnail = BitmapFactory.decodeByteArray(
											thumbnailBytes, 0,
											thumbnailBytes.length);
								}
							} catch (Exception e) {
							}
							return thumbnail;
						}

						@Override
						public void taskStarted() {
						}

						@Override
						public void taskCancelled() {
						}

						@Override
						public void taskUpdated(Void... values) {
						}

						@Override
						public void taskCompleted(Bitmap res) {
							if (res != null) {
								viewFriendPhoto.setImageBitmap(res);
							}
						}

					}).execute();
		} else {
			if (userPictureUrl != null && !userPictureUrl.equals("")) {
				// The view is tagged with the URL it is meant to display before the loader is
				// called.
				viewFriendPhoto.setTag(userPictureUrl);
				ImageLoader loader = ImageLoader
						.getInstance(getApplicationContext());
				loader.DisplayImage(userPictureUrl, this, viewFriendPhoto);
			}
		}

		findFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				findFriend();
			}
		});

		reportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportError();
			}
		});

		scheduleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fireSchedulerIntent();
			}
		});
		
		// The scheduler button is disabled only when both the automatic and the manual scheduler
		// features are 0.
		if (app.getAutoSchedulerFeature()==0 
				&& app.getManualSchedulerFeature()==0) {
			scheduleButton.setEnabled(false);
		}

		MapView mapView = (MapView) findViewById(R.id.mapview);
		setMapView(mapView);

		// The find button starts disabled until some later step enables it.
		findFriend.setEnabled(false);
	}

	/**
	 * Runs the status query again to get the current charging message, then asks the user to
	 * confirm through showFindFriendDialog. A "400" closes the screen through friendChanged. A
	 * modal ProgressDialog is shown here instead of the progress counter.
	 */
	private void findFriend() {
		new GenericAsyncTask<Void, Void, String>(
				new GenericAsyncTask.TaskMaster<Void, Void, String>() {

					@Override
					public String taskOperation(Void... params) {
						String results = "";
						try {
							String URL = "https://ff.example:18080/ffapp/api/loc/req/status/1/7/"
									+ app.getPhoneNumber() + "/"
									+ friend.getUser().getMsisdn();

							HttpHeaders requestHeaders = new HttpHeaders();
							requestHeaders.add("authToken",
									CryptoUtil.decrypt(app
											.getAuthToken()));
							HttpEntity<?> requestEntity = new HttpEntity<Object>(
									requestHeaders);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(
									new StringHttpMessageConverter());

							ResponseEntity<String> responseEntity = restTemplate
									.exchange(URL, HttpMethod.GET,
											requestEntity, String.class);

							if (responseEntity.getStatusCode() !=null&&
									(responseEntity.getStatusCode().value() == 401)) {
								app.setRegistered(false);
							}
							results = responseEntity.getBody();
						} catch (HttpClientErrorException ex) {
							if (ex.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							results = ex.getStatusCode().toString();
						} catch (Exception ex) {
						}
						return results;
					}

					@Override
					public void taskStarted() {
						 mDialog = ProgressDialog.show(getActivityAsContext(),
						 "",
						 "Loading...");
					}

					@Override
					public void taskCancelled() {
					}

					@Override
					public void taskUpdated(Void... values) {

					}

					@Override
					public void taskCompleted(String res) {						
						if (mDialog != null) {
							mDialog.dismiss();
						}
						if (res != null) {
							if (res.equals("400")) {
								friendChanged();
							} else {
							try {
								Gson gson = new Gson();
								LocReqStatus locReq = gson.fromJson(res,
										LocReqStatus.class);
								chargingMessage = locReq.getNotification();

								// The dialog appears only if the status parsed. Otherwise the user
								// sees a toast, and chargingMessage keeps its previous value.
								showFindFriendDialog();
							} catch (Exception e) {
								Toast.makeText(getActivityAsContext(),
										"Error occured, Please try again",
										Toast.LENGTH_SHORT).show();
							}
							}
						}
					}

				}).execute();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Confirmation sends the find request. Success moves to the loading state and starts polling;
	 * a null result or any other code goes to failedFindFriend, which enables the button again.
	 * Cancelling does nothing.
	 */
	private void showFindFriendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.find_friend)
				.setMessage(chargingMessage)
				.setPositiveButton(R.string.find_friend_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SendFindFriendRequestAsyncTask.SendFindFriendRequestResponder sendFindResponder = new SendFindFriendRequestAsyncTask.SendFindFriendRequestResponder() {

									@Override
									public void sendingRequest() {
										// The button is disabled while the request is in flight so
										// a second request cannot be sent. requestSent's
										// progressOff balances this progressOn.
										progressOn();
										findFriend.setEnabled(false);
									}

									@Override
									public void requestSent(Result result) {
										progressOff();
										if (result != null) {
											ErrorCode err = ErrorCode
													.getCode(result
															.getResultCode());

											switch (err) {
											case SUCCESS:
												findFriendRequestSuccess();
												break;
											default:
												failedFindFriend();
											}

										} else {
											failedFindFriend();
										}
									}

								};

								new SendFindFriendRequestAsyncTask(
										sendFindResponder, app.getAuthToken(),
										app.getPhoneNumber(),
										user.getMsisdn()).execute();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns the activity itself, for use inside anonymous classes where this refers to the inner
	 * object.
	 */
	private Activity getActivity() {
		return this;
	}

	private Context getActivityAsContext() {
		return this;
	}

	/**
	 * Opens the error report with the last failed LocResult, which may be null, under request code
	 * 1.
	 */
	private void reportError() {
		Intent i = new Intent(this, ErrorReportActivity.class);
		i.putExtra(
				"location", tempLocResult);
		startActivityForResult(i, 1);
	}
	
	private void fireSchedulerIntent() {
		Intent i = new Intent(this, SchedulerActivity.class);
		i.putExtra(
				"friend", this.friend);
		startActivity(i);
	}

	/**
	 * Synchronized increment: the bar is visible while at least one operation is in progress.
	 */
	private synchronized void progressOn() {
		loadingOperation++;
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the bar only when the count reaches 0, and clamps it there. Example: two tasks on
	 * gives 2, one off leaves 1 and the bar stays visible, the second off gives 0 and hides it,
	 * and a stray extra off gives -1, which is reset to 0.
	 */
	private synchronized void progressOff() {
		loadingOperation--;
		if (loadingOperation <= 0) {
			progress.setVisibility(View.INVISIBLE);
			loadingOperation = 0;
		}
	}

	@Override
	public void loadingImage() {
		progressOn();
	}

	@Override
	public void imageLoaded(Bitmap result) {
		progressOff();
		viewFriendPhoto.setImageBitmap(result);
	}

	protected void failedFindFriend() {
		findFriend.setEnabled(true);
		Toast.makeText(this, R.string.common_error,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * When request code 1 (the error report) returns, whatever its result code, the no-location
	 * panel is shown and the others are hidden.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			noLocationContainer.setVisibility(View.VISIBLE);
			mapViewContainer.setVisibility(View.GONE);
			reportErrorContainer.setVisibility(View.GONE);
			loadingViewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Enters the waiting state: the loading panel is shown, the button reads "finding" and is
	 * disabled, and polling begins. Its progressOn stays open until processLocationResult calls
	 * progressOff.
	 */
	private void findFriendRequestSuccess() {
		progressOn();
		startTimer();
		this.noLocationContainer.setVisibility(View.GONE);
		this.mapViewContainer.setVisibility(View.GONE);
		this.reportErrorContainer.setVisibility(View.GONE);
		this.loadingViewContainer.setVisibility(View.VISIBLE);
		this.findFriend.setEnabled(false);
		this.findFriend.setText(R.string.finding_friend);
	}

	/**
	 * Replaces any running timer, because a cancelled Timer cannot schedule new tasks. The first
	 * poll comes after 15000 ms, then one every 5000 ms (at 15 s, 20 s, 25 s and so on) until the
	 * timer is cancelled.
	 */
	private void startTimer() {
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		task = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread. The Handler, created along with the
				// activity, moves tryGetResult onto the main thread, where it can start the task
				// and touch views.
				handler.post(new Runnable() {

					@Override
					public void run() {
						tryGetResult();
					}
				});

			}

		};
		timer.schedule(task, 15000L, 5000L);
	}

	/**
	 * One poll: it fetches the latest LOCATION/RESULT notification from this friend to this user
	 * and passes any non-empty body to receiveManualNotif. Each completion also enables the find
	 * button again.
	 */
	private void tryGetResult() {
		Log.i("find friend", "manual get called");

		new GenericAsyncTask<Void, Void, String>(
				new GenericAsyncTask.TaskMaster<Void, Void, String>() {

					@Override
					public String taskOperation(Void... params) {
						String results = "";
						try {
							// Path order is friend's msisdn, own phone number, action code, then
							// sub-action code.
							String URL = "https://ff.example:18080/ffapp/api/notification/getinfo/1/7/"
									+ friend.getUser().getMsisdn()
									+ "/"
									+ app.getPhoneNumber() + "/"
									+ ActionType.LOCATION.getCode() + "/"
									+ SubActionType.RESULT.getCode();

							HttpHeaders requestHeaders = new HttpHeaders();
							requestHeaders.add("authToken",
									CryptoUtil.decrypt(app
											.getAuthToken()));
							HttpEntity<?> requestEntity = new HttpEntity<Object>(
									requestHeaders);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(
									new StringHttpMessageConverter());

							ResponseEntity<String> responseEntity = restTemplate
									.exchange(URL, HttpMethod.GET,
											requestEntity, String.class);

							if (responseEntity.getStatusCode() !=null&&
									(responseEntity.getStatusCode().value() == 401)) {
								app.setRegistered(false);
							}
							results = responseEntity.getBody();
						} catch (HttpClientErrorException ex) {
							if (ex.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							// Unlike the status query, HTTP errors yield "" here, so taskCompleted
							// ignores them and the next tick tries again.
							results = "";
						} catch (Exception ex) {
						}
						return results;
					}

					@Override
					public void taskStarted() {
						progressOn();
					}

					@Override
					public void taskCancelled() {
					}

					@Override
					public void taskUpdated(Void... values) {

					}

					@Override
					public void taskCompleted(String res) {
						progressOff();				
						findFriend.setEnabled(true);
						if (res != null && !res.equals("")) {
							try {
								receiveManualNotif(res);
							} catch (Exception e) {
							}
						}
					}

				}).execute();
	}

	/**
	 * Carries the failure kind to getLocationSuccess: 1 selects the no-location panel, and any
	 * other value selects the report-error panel.
	 */
	private class LocationResultError {
		public int errorType;

		public LocationResultError(int type) {
			this.errorType = type;
		}

	}
}
