/*
 * Shows the user's own profile screen with name, status, friend counts, photo, a hide-location
 * checkbox and a map of the current position, and lets the user share that position on Facebook.
 * Each onResume calls loadUser, which fetches the profile over REST on a background task and asks
 * FriendFinderLocation for a fix. The fix arrives in locationReceived, which centres the map,
 * reverse-geocodes the fix into the shared loc field, and reports the outcome to the server
 * through sendFindMeHistory. Sharing runs postFB, startSharing, shareLocation and shareSuccess in
 * that order, using the Facebook session rebuilt in onResume and the loc and locationString
 * fields. When the me feature flag is not 1, only a placeholder layout is set and setUpViews never
 * runs, so the view fields stay null.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.task.GenericAsyncTask;
import com.pelbeza.app.android.task.HideOnOffAsyncTask;
import com.pelbeza.app.android.task.LoadImageAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.FBHistory;
import com.pelbeza.ff.api.model.Loc;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.pelbeza.ff.api.util.LocationUtil;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Implements the image callbacks (loadingImage, imageLoaded) for LoadImageAsyncTask and the fix
 * callback (locationReceived) for FriendFinderLocation.
 */
public class MeActivity extends FriendFinderMapActivity implements LoadImageAsyncTask.LoadImageResponder,
		FriendFinderLocation.FFLocationListener {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; DIALOG_HIDE_ON is offered
	 * while the box is unchecked, asking to start hiding.
	 */
	static final int DIALOG_HIDE_ON = 0;

	static final int DIALOG_HIDE_OFF = 1;

	static final int DIALOG_CONNECT_FACEBOOK = 2;

	private FriendFinderApplication app;

	private RelativeLayout hide;

	private CheckBox hideCheck;

	private Button shareButton;

	private LinearLayout mapContainer;

	private RelativeLayout okList;

	private RelativeLayout blockList;

	private TextView name;

	private TextView status;

	private TextView okCount;

	private TextView blockCount;

	private TextView locationText;

	private ImageView photo;

	private ProgressBar photoProgress;

	/**
	 * Starts as the application's cached user and is replaced by the server copy once loadUser
	 * parses a response; fillUpView and loadPicture read it.
	 */
	private User user;

	private Geocoder geocoder;

	/**
	 * Written by the geocode task on a background thread; stays null if geocoding failed, and
	 * shareLocation then falls back to the label text.
	 */
	private Loc loc;

	/**
	 * Rebuilt on every onResume, so any session state comes only from the token and expiry the
	 * application saved.
	 */
	Facebook facebook;

	/**
	 * Last fix handed to locationReceived; null when the request produced no fix.
	 */
	private Location location;

	/**
	 * Set only when the launch intent carries extra "parent" equal to "tab"; otherwise null, which
	 * is why every progressOn and progressOff call is guarded.
	 */
	private FriendFinderActivity parent = null;

	/**
	 * Cleared when each profile fetch starts and set only after a profile parses, so hide-checkbox
	 * clicks do nothing until then.
	 */
	private Boolean doneLoading = false;

	/**
	 * Indeterminate dialog shown while startSharing fetches the Facebook name; dismissed in
	 * taskCompleted.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Address text from the last successful geocode, sent with the share history record; remains
	 * "" if no geocode has succeeded yet.
	 */
	private String locationString = "";

	private FriendFinderLocation locationservice;

	static final String TAG = "me";

	/**
	 * Reads the launch extras to find a tab host, then builds the views only when the me feature
	 * is on.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FriendFinderApplication) getApplication();

		// Created before the feature check so onPause can always call cancel on it, even when the
		// feature is disabled.
		locationservice = new FriendFinderLocation(this, this, 30000, false);

		if (app.getMeFeature() == 1) {
			setContentView(R.layout.me);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String parentString = extras.getString("parent");
				if (parentString != null) {
					if (parentString.equals("tab")) {
						// getParent returns the hosting activity; the cast assumes a tab launch
						// always comes from a FriendFinderActivity.
						parent = (FriendFinderActivity) this.getParent();
					}
				}
			}

			geocoder = new Geocoder(this);
			user = app.getAppUser();
			setUpViews();
		} else {
			setContentView(R.layout.disabled);
		}
	}

	/**
	 * Starts two independent flows at once: an async profile fetch and a location request whose
	 * answer comes back through locationReceived. Touches locationText and mapContainer, so
	 * setUpViews must have run first.
	 */
	private void loadUser() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Read on the UI thread and captured as final so the background task can append it as the
		// last URL segment.
		final String imsi = tm.getSimSerialNumber();

		new GenericAsyncTask<Void, Void, String>(
				new GenericAsyncTask.TaskMaster<Void, Void, String>() {

					// Clearing the flag here blocks hide toggles while a refresh is in flight,
					// even if an earlier load had succeeded.
					@Override
					public void taskStarted() {
						if (parent != null) {
							parent.progressOn();
						}
						doneLoading = false;
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(String result) {
						if (parent != null) {
							parent.progressOff();
							parent.securityCheck();
						}
						// taskOperation returns null on a client error and "EXC" on any other
						// exception; those markers, an empty body and "400" are all rejected.
						// Parse failures are swallowed, leaving the old user shown and doneLoading
						// false.
						if (result != null && !result.equals("400")
								&& !result.equals("") && !result.equals("EXC")) {
							GsonBuilder builder = new GsonBuilder();
							// Dates arrive as epoch milliseconds, so a value such as 1000 becomes
							// one second after the epoch.
							builder.registerTypeAdapter(Date.class,
									new JsonDeserializer<Date>() {
										@Override
										public Date deserialize(JsonElement json,
												Type typeOfT,
												JsonDeserializationContext context)
												throws JsonParseException {
											return new Date(json
													.getAsJsonPrimitive()
													.getAsLong());
										}
									});
							Gson gson = builder.create();
							try {
								User res = gson.fromJson(result, User.class);
								if (res != null) {
									// Stored both locally and in the application so other screens
									// read the refreshed profile.
									user = res;
									app.setUser(res);

									doneLoading = true;
									fillUpView();
								}
							} catch (Exception e) {
							}
						}
					}

					@Override
					public String taskOperation(Void... params) {
						String result = null;
						try {
							// The path ends with the phone number and then the SIM serial, after
							// the fixed segments shown.
							String URL = "https://app-server.example:18080/ffapp/api/user/me/1/7/"
									+ app.getPhoneNumber() + "/" + imsi;

							HttpHeaders headers = new HttpHeaders();
							// The token is kept encrypted in the application and decrypted for
							// each request header.
							headers.add("authToken", CryptoUtil.decrypt(app
									.getAuthToken()));
							headers.setContentEncoding(ContentCodingType.ALL);
							headers.setAccept(Collections
									.singletonList(new MediaType("application",
											"json", Charset.defaultCharset())));
							HttpEntity<?> requestEntity = new HttpEntity<Object>(
									headers);

							// The body is read as a raw string, so JSON parsing with the custom
							// Date rule happens later in taskCompleted.
							RestTemplate restTemplate = new RestTemplate(true);
							restTemplate.getMessageConverters().add(
									new StringHttpMessageConverter());

							ResponseEntity<String> res = restTemplate
									.exchange(URL, HttpMethod.GET,
											requestEntity, String.class);

							// A 401 marks the device as unregistered. With the default error
							// handler a 4xx normally throws instead, and the catch below applies
							// the same rule.
							if (res.getStatusCode() != null) {
								if (res.getStatusCode().value() == 401) {
									app.setRegistered(false);
								}
							}

							result = res.getBody();
						} catch (HttpClientErrorException e) {
							if (e.getStatusCode().value() == 401) {
								Log.e("Load Friend", "Unauthorized");
								app.setRegistered(false);
							}

							result = null;
						} catch (Exception e) {
							e.printStackTrace();
							// Distinct marker so taskCompleted can tell a transport failure apart
							// from a real body.
							result = "EXC";
						}

						return result;
					}

					@Override
					public void taskCancelled() {

					}

				}).execute();

		// Locate current location
		locationText.setVisibility(View.VISIBLE);
		// Shown at once; the map stays hidden until a fix arrives and locationReceived shows it.
		locationText.setText("Locating user...");
		mapContainer.setVisibility(View.GONE);

		// A false return is treated as location being switched off: the user is told, and the
		// label keeps saying so.
		if (!locationservice.getLocation()) {
			Toast.makeText(this.getActivityAsContext(),
					"Please enable location service", Toast.LENGTH_SHORT)
					.show();
			locationText.setText("Location is disabled");

		}

	}

	private Context getActivityAsContext() {
		return this;
	}

	/**
	 * Called by the location service and possibly off the UI thread, so all view changes go
	 * through runOnUiThread. A null fix is reported as a timeout with code "1".
	 */
	public void locationReceived(Location locs) {
		location = locs;
		if (location != null) {
			runOnUiThread(new Runnable() {

				public void run() {
					double dlat = location.getLatitude();
					double dlon = location.getLongitude();
					// The map takes microdegrees, for example 3.139 degrees becomes about 3139000
					// after the int cast.
					int lat = (int) (dlat * 1E6);
					int lon = (int) (dlon * 1E6);
					mapContainer.setVisibility(View.VISIBLE);
					centerMapLocation(lat, lon, location.getAccuracy(), true);
				}
			});

			// Geocoder can block on network I/O, so the lookup runs in a background task; the
			// share button stays disabled until an address is known.
			new GenericAsyncTask<Void, Void, Loc>(
					new GenericAsyncTask.TaskMaster<Void, Void, Loc>() {

						@Override
						public void taskStarted() {
							runOnUiThread(new Runnable() {
								public void run() {
									shareButton.setEnabled(false);
								}
							});
						}

						@Override
						public void taskUpdated(Void... values) {

						}

						@Override
						public void taskCompleted(final Loc l) {
							// An exception from getAddress and a null result both collapse to "",
							// which selects the failure branch.
							String addr = "";
							try {

								addr = LocationUtil.getAddress(l);

							} catch (Exception e) {

								// Suppress exception
							}
							if (addr == null) {
								addr = "";
							}
							if (!addr.equals("")) {
								final String address = addr;

								runOnUiThread(new Runnable() {
									public void run() {
										locationString = address;
										locationText.setText(address);
										locationText.setVisibility(View.VISIBLE);
										shareButton.setEnabled(true);
										// Success is logged with code "0" together with the Loc
										// and its address.
										sendFindMeHistory(l, address, "0");
									}
								});

							} else {
								locationText
										.setText("Unable to get address information");
								shareButton.setEnabled(false);

								// No usable address: logged with code "2" and no coordinates.
								sendFindMeHistory(null, null, "2");
							}

						}

						@Override
						public Loc taskOperation(Void... params) {
							Loc loc = null;
							try {
								// Also stored in the field so a later share can reuse the full
								// geocoded record.
								MeActivity.this.loc = geocode(location);
								loc = MeActivity.this.loc;

							} catch (Exception e) {
								// Suppress exception
							}
							return loc;
						}

						@Override
						public void taskCancelled() {

						}

					}).execute();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					mapContainer.setVisibility(View.INVISIBLE);
					locationText.setText("Failed to get Location - Timed out");

					shareButton.setEnabled(false);

					// No fix: logged with code "1".
					sendFindMeHistory(null, null, "1");
				}
			});

		}
	}

	/**
	 * Posts a lookup record and ignores the reply. Callers pass "0" for success, "1" for no fix
	 * and "2" for no address; "0" maps to SUCCESS and any other code to GET_LOC_FAILED, while the
	 * raw code goes in as the external result code.
	 */
	private void sendFindMeHistory(final Loc loc, final String address,
			final String resultCode) {
		new GenericAsyncTask<Void, Void, Result>(
				new GenericAsyncTask.TaskMaster<Void, Void, Result>() {

					@Override
					public void taskStarted() {
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(Result result) {
					}

					@Override
					public Result taskOperation(Void... params) {

						Result result = null;
						try {
							String URL = "https://app-server.example:18080/ffapp/api/loc/findme/add";

							LocResult lres = new LocResult();
							// Same fixed channel and service ids as the share history record built
							// in shareSuccess.
							lres.setChannelId(7);
							lres.setServiceId(1);
							lres.setExtResultCode(resultCode);
							lres.setPriceTag("RM0.00");

							lres.setSourceMsisdn(app.getPhoneNumber());
							// Source and target are both the user's own number, since this lookup
							// is of themselves.
							lres.setTargetMsisdn(app.getPhoneNumber());
							lres.setProvider("app");

							// Coordinates and address are added only when both exist; the failure
							// paths pass nulls and send neither.
							if (loc != null && address != null) {
								lres.setAddress(address);
								lres.setLatitude(loc.getLatitude());
								lres.setLongitude(loc.getLongitude());
							}

							if (resultCode.equals("0")) {
								lres.setResultCode(ErrorCode.SUCCESS.getCode());
							} else {
								String errorResCode = ErrorCode.GET_LOC_FAILED
										.getCode();
								lres.setResultCode(errorResCode);
							}

							HttpHeaders headers = new HttpHeaders();
							headers.add("authToken", CryptoUtil.decrypt(app
									.getAuthToken()));
							headers.setAccept(Collections
									.singletonList(new MediaType("application",
											"json")));

							HttpEntity<LocResult> requestEntity = new HttpEntity<LocResult>(
									lres, headers);

							// The Gson converter writes LocResult as the JSON body and reads the
							// reply into a Result.
							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(
									new GsonHttpMessageConverter());

							ResponseEntity<Result> res = restTemplate.exchange(
									URL, HttpMethod.POST, requestEntity,
									Result.class);
							if (res.getStatusCode() != null) {
								if (res.getStatusCode().value() == 401) {
									app.setRegistered(false);
								}
							}

							result = res.getBody();

						} catch (HttpClientErrorException e) {
							if (e.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							result = null;
						} catch (Exception e) {
							result = null;
						}

						return result;
					}

					@Override
					public void taskCancelled() {
					}

				}).execute();
	}

	/**
	 * Skips a null or empty image URL; LoadImageAsyncTask reports back through loadingImage and
	 * imageLoaded.
	 */
	private void loadPicture() {
		if (user != null) {
			String userPictureUrl = user.getImageUrl();
			if (userPictureUrl != null) {
				if (!userPictureUrl.equals("")) {
					new LoadImageAsyncTask(this, userPictureUrl).execute();
				}
			}
		}
	}

	/**
	 * Cancels the pending location request so no fix is delivered after the screen is left.
	 */
	protected void onPause() {
		locationservice.cancel();
		super.onPause();
	}

	/**
	 * Refreshes the profile and location every time the screen becomes visible. Sharing stays
	 * disabled and the label hidden until a new address arrives.
	 */
	protected void onResume() {
		super.onResume();
		if (app.getMeFeature() == 1) {
			shareButton.setEnabled(false);
			locationText.setVisibility(View.INVISIBLE);

			loadUser();

			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			if (app.getFacebookFeature() == 1) {
				String fbAccessToken = app.getFacebookAccessToken();
				long fbAccessExpires = app.getFacebookAccessExpires();

				// An empty token or a zero expiry means nothing was saved, so each is applied only
				// when set.
				if (!fbAccessToken.equals("")) {
					facebook.setAccessToken(fbAccessToken);
				}

				if (fbAccessExpires != 0) {
					facebook.setAccessExpires(fbAccessExpires);
				}

				// Extension is attempted only with both values saved; on success the new token and
				// expiry are persisted back to the application for the next resume.
				if (!fbAccessToken.equals("") && fbAccessExpires != 0) {
					facebook.extendAccessTokenIfNeeded(this,
							new Facebook.ServiceListener() {
								@Override
								public void onFacebookError(FacebookError e) {
									Log.i("facebook", e.getLocalizedMessage());
								}

								@Override
								public void onError(Error e) {
									Log.i("facebook", e.getLocalizedMessage());
								}

								@Override
								public void onComplete(Bundle values) {
									app.setFacebookAccessToken(facebook
											.getAccessToken());
									app.setFacebookAccessExpires(facebook
											.getAccessExpires());
									Log.i("facebook",
											"Successfully extended connection to facebook");
								}

							});
				}
			} else {
				// With the Facebook feature off, the share button is hidden rather than disabled.
				shareButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Asks for at most one address and copies its fields together with the fix's raw values into a
	 * new Loc. An empty list still returns a Loc with nothing set, while a null list or an
	 * IOException returns null.
	 */
	private Loc geocode(Location location) {
		try {
			List<Address> addr = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);

			if (addr != null) {
				Loc loc = new Loc();
				for (Address address : addr) {
					loc.setMsisdn(app.getPhoneNumber());
					loc.setServiceId(1);
					loc.setAccuracy(location.getAccuracy());
					loc.setAdminArea(address.getAdminArea());
					loc.setAltitude(location.getAltitude());
					loc.setBearing(location.getBearing());
					loc.setCountryCode(address.getCountryCode());
					loc.setCountryName(address.getCountryName());
					loc.setFeatureName(address.getFeatureName());
					loc.setLatitude(location.getLatitude());
					loc.setLocality(address.getLocality());
					loc.setLongitude(location.getLongitude());
					loc.setPostalCode(address.getPostalCode());
					loc.setPremises(address.getPremises());
					loc.setProvider(location.getProvider());
					loc.setSpeed(location.getSpeed());
					loc.setSubAdminArea(address.getSubAdminArea());
					loc.setSubLocality(address.getSubLocality());
					loc.setSubThoroughfare(address.getSubThoroughfare());
					loc.setThoroughfare(address.getThoroughfare());
					loc.setTracedTime(location.getTime());
				}
				return loc;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inflates the menu only when the feature is on, but returns true either way.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (app.getMeFeature() == 1) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	/**
	 * Refresh reruns the full profile and location load. Settings starts for a result, so its
	 * return also passes through onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh_menu:
			loadUser();
			break;
		case R.id.settings_menu:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivityForResult(intent, 0);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Binds every view and click handler; it must run before onResume or loadUser touch any view
	 * field.
	 */
	private void setUpViews() {
		shareButton = (Button) findViewById(R.id.me_share_button);
		hide = (RelativeLayout) findViewById(R.id.me_hide_layout);
		hideCheck = (CheckBox) findViewById(R.id.me_hide);
		mapContainer = (LinearLayout) findViewById(R.id.me_mapview_container);
		okList = (RelativeLayout) findViewById(R.id.me_ok_list);
		blockList = (RelativeLayout) findViewById(R.id.me_block_list);
		name = (TextView) findViewById(R.id.me_name);
		status = (TextView) findViewById(R.id.me_message);
		okCount = (TextView) findViewById(R.id.me_ok_count);
		blockCount = (TextView) findViewById(R.id.me_block_count);
		locationText = (TextView) findViewById(R.id.me_location);
		photo = (ImageView) findViewById(R.id.me_photo);
		photoProgress = (ProgressBar) findViewById(R.id.me_photo_loading);

		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postFB();
			}
		});

		mapContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				expandMap();
			}
		});

		okList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fireOkList();
			}
		});

		blockList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fireBlockList();
			}
		});

		// Clicking the row forwards to the checkbox, so both go through the same handler below.
		hide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideCheck.performClick();
			}
		});

		hideCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// performClick has already flipped the box before this listener runs, so toggling
				// back restores the state from before the click. The box then changes only when a
				// dialog succeeds or is cancelled.
				hideCheck.toggle();
				if (doneLoading) {
					// Checked means currently hidden, so a click offers to turn hiding off, and
					// unchecked offers to turn it on.
					if (hideCheck.isChecked()) {
						showDialog(DIALOG_HIDE_OFF);
					} else {
						showDialog(DIALOG_HIDE_ON);
					}
				}
			}
		});

		// Hands the map to the superclass, which centerMapLocation then draws on.
		setMapView((MapView) findViewById(R.id.mapview));

	}

	private void expandMap() {
		Intent intent = new Intent(this, MyLocationMapActivity.class);
		startActivity(intent);
	}

	/**
	 * Without a valid session the user is sent toward Facebook settings; otherwise sharing starts
	 * at once.
	 */
	private void postFB() {
		if (!facebook.isSessionValid()) {
			showDialog(DIALOG_CONNECT_FACEBOOK);
		} else {
			startSharing();
		}
	}

	/**
	 * Fetches the Graph "me" profile name in the background; any failure yields "", and
	 * shareLocation then uses the displayed name instead.
	 */
	private void startSharing() {
		new GenericAsyncTask<Void, Void, String>(
				new GenericAsyncTask.TaskMaster<Void, Void, String>() {

					@Override
					public void taskStarted() {
						mDialog = setProgressDialog("Loading...");
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(String result) {
						if (mDialog != null) {
							mDialog.dismiss();
						}

						shareLocation(result);
					}

					@Override
					public String taskOperation(Void... params) {
						String name = "";
						try {
							JSONObject json = new JSONObject(
									facebook.request("me"));

							name = json.getString("name");

						} catch (Exception e) {
						}
						return name;
					}

					@Override
					public void taskCancelled() {
					}

				}).execute();
	}

	private void shareLocation(String name) {
		if (name == null) {
			name = "";
		}
		if (name.equals("")) {
			// Falls back to whatever the name view shows, which is the nick or the phone number
			// set by fillUpView.
			name = name + this.name.getText();
		}

		String addr;

		// Prefers the geocoded record; otherwise takes whatever text the location label currently
		// shows.
		if (loc != null) {
			addr = LocationUtil.getAddress(loc);
		} else {
			// Get location from the view
			addr = locationText.getText().toString();
		}

		// JSONObject.quote escapes the caption, so quotes in a name or address keep the JSON
		// valid, for example name Ana and address Main St give "Ana Checked in Main St".
		String s = "{\"name\":\"Friend Finder Application\","
				+ "\"href\":\"http://www.telco.example/main.asp\","
				+ "\"caption\":" + JSONObject.quote(name + " Checked in " + addr) + ","
				+ "\"description\":\" Hi! I am using Friend Finder. Join me In my Friend Finder circle! \",\"media\":[{\"type\":\"image\",\"src\":\"https://app-server.example:18080/ffapp/image/ff-icon/fficon1_fb.jpg\",\"href\":\"http://www.telco.example/main.asp\"}]}";

		Bundle params = new Bundle();
		params.putString("message", "");
		params.putString("attachment", s);
		params.putString(
				"action_links",
				"[{\"text\":\"Download FriendFinder\",\"href\":\"https://play.google.com/store/apps/details?id=com.pelbeza.app.android.ff\"}]");

		try {

			// Opens the SDK's feed dialog with the attachment; errors are only logged.
			facebook.dialog(this, "stream.publish", params,
					new Facebook.DialogListener() {
						@Override
						public void onFacebookError(FacebookError e) {
							Log.i(TAG, e.getLocalizedMessage());
						}

						@Override
						public void onError(DialogError e) {
							Log.i(TAG, e.getLocalizedMessage());
						}

						@Override
						public void onComplete(Bundle values) {
							String postId = values.getString("post_id"); // POST
																			// ID
							Log.i(TAG,
									"Successfully posted to facebook wall");

							// Only a returned post_id counts as shared; closing without posting
							// leads to no toast and no history record.
							if (postId != null) {
								shareSuccess();
							}
						}

						@Override
						public void onCancel() {
						}
					});
		} catch (Exception e) {
			Log.e("facebook", "facebook exception ");
		}
	}

	/**
	 * Indeterminate, with an empty title, shown at once and returned so the caller can dismiss it.
	 */
	private ProgressDialog setProgressDialog(String message) {
		return ProgressDialog.show(this, "", message, true);
	}

	/**
	 * Confirms with a toast, then posts a share record whose reply is ignored. The address is
	 * locationString, the last successfully geocoded text, not the label.
	 */
	private void shareSuccess() {
		Toast.makeText(MeActivity.this, "Location shared to Facebook!",
				Toast.LENGTH_SHORT).show();
		new GenericAsyncTask<Void, Void, Result>(
				new GenericAsyncTask.TaskMaster<Void, Void, Result>() {

					@Override
					public void taskStarted() {
					}

					@Override
					public void taskUpdated(Void... values) {
					}

					@Override
					public void taskCompleted(Result result) {
					}

					@Override
					public Result taskOperation(Void... params) {

						Result result = null;
						try {
							String URL = "https://app-server.example:18080/ffapp/api/fb/shareloc/add";

							FBHistory fbh = new FBHistory();
							fbh.setChannelId(7);
							fbh.setServiceId(1);
							fbh.setProvider("app");
							fbh.setResultCode(ErrorCode.SUCCESS.getCode());
							fbh.setSourceMsisdn(app.getPhoneNumber());
							fbh.setAddress(locationString);

							HttpHeaders headers = new HttpHeaders();
							headers.add("authToken", CryptoUtil.decrypt(app
									.getAuthToken()));
							headers.setAccept(Collections
									.singletonList(new MediaType("application",
											"json")));

							HttpEntity<FBHistory> requestEntity = new HttpEntity<FBHistory>(
									fbh, headers);

							RestTemplate restTemplate = new RestTemplate(
									new HttpComponentsClientHttpRequestFactory());
							restTemplate.getMessageConverters().add(
									new GsonHttpMessageConverter());

							ResponseEntity<Result> res = restTemplate.exchange(
									URL, HttpMethod.POST, requestEntity,
									Result.class);
							if (res.getStatusCode() != null) {
								if (res.getStatusCode().value() == 401) {
									app.setRegistered(false);
								}
							}

							result = res.getBody();

						} catch (HttpClientErrorException e) {
							if (e.getStatusCode().value() == 401) {
								app.setRegistered(false);
							}
							result = null;
						} catch (Exception e) {
							result = null;
						}

						return result;
					}

					@Override
					public void taskCancelled() {
					}

				}).execute();
	}

	/**
	 * Forwards results carrying data to the Facebook SDK so its authorization flow can finish;
	 * results without data skip it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	private void fireOkList() {
		Intent intent = new Intent(this, OkListActivity.class);
		startActivity(intent);
	}

	private void fireBlockList() {
		Intent intent = new Intent(this, BlockListActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses the nickname, falling back to the phone number when it is null or empty.
	 */
	private void fillUpView() {
		String nick;
		if (user.getNick() == null) {
			nick = "";
		} else {
			nick = user.getNick();
		}

		if (nick.equals("")) {
			nick = user.getMsisdn();
		}

		name.setText(nick);
		status.setText(user.getPersonalizedMsg());
		String friendText = "Friend";
		// Plural only above one: 0 gives "0 Friend", 1 gives "1 Friend", 2 gives "2 Friends".
		if (user.getOkListCount() > 1) {
			friendText += "s";
		}
		okCount.setText(user.getOkListCount() + " " + friendText);
		friendText = "Friend";
		if (user.getBlockListCount() > 1) {
			friendText += "s";
		}
		blockCount.setText(user.getBlockListCount() + " " + friendText);
		// isShowLocation 1 means visible, so the box, which means hidden, is unchecked.
		if (user.getIsShowLocation() == 1) {
			hideCheck.setChecked(false);
		} else {
			hideCheck.setChecked(true);
		}

		loadPicture();
	}

	/**
	 * Clears the old bitmap and shows the spinner before the download, then calls System.gc.
	 */
	public void loadingImage() {
		if (parent != null) {
			parent.progressOn();
		}
		photoProgress.setVisibility(View.VISIBLE);
		photo.setImageBitmap(null);
		System.gc();
	}

	/**
	 * Hides the spinner and shows the downloaded bitmap, with postInvalidate scheduling a redraw.
	 */
	public void imageLoaded(Bitmap result) {
		if (parent != null) {
			parent.progressOff();
		}

		photoProgress.setVisibility(View.GONE);

		photo.setImageBitmap(result);
		photo.postInvalidate();
	}

	/**
	 * Builds the three managed dialogs; Activity creates each id once and reuses it on later
	 * showDialog calls.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_HIDE_ON:
			AlertDialog.Builder hideOn = new AlertDialog.Builder(this);
			hideOn.setTitle(R.string.turn_on_hide_title)
					.setMessage(R.string.turn_on_hide_message)
					.setPositiveButton(R.string.hide_me,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Flag 1 asks the server to hide the user. The responder
									// disables both controls while the task runs and re-enables
									// them when it ends.
									new HideOnOffAsyncTask(
											new HideOnOffAsyncTask.HideOnOffResponder() {

												public void modifyingHide() {

													if (parent != null) {
														parent.progressOn();
													}
													hide.setEnabled(false);
													hideCheck
															.setEnabled(false);
												}

												public void hideModified(
														Result result) {

													if (parent != null) {
														parent.progressOff();
													}
													hide.setEnabled(true);
													hideCheck.setEnabled(true);
													// Only a SUCCESS code changes the checkbox; a null
													// result or any other code leaves it unchanged.
													if (result != null) {
														ErrorCode err = ErrorCode
																.getCode(result
																		.getResultCode());

														switch (err) {
														case SUCCESS:
															hideSuccess();
															break;
														default:
															// todo handle exception
															break;
														}
													}
												}
											}, app.getAuthToken(),
											app.getPhoneNumber(), 1, app)
											.execute();
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.cancel_hide,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling keeps the box unchecked, matching the state
									// before the click.
									hideCheck.setChecked(false);
								}
							});
			dialog = hideOn.create();
			break;
		case DIALOG_HIDE_OFF:
			AlertDialog.Builder hideOff = new AlertDialog.Builder(this);
			hideOff.setTitle(R.string.turn_off_hide_title)
					.setMessage(R.string.turn_off_hide_message)
					.setPositiveButton(R.string.turn_off,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Flag 0 asks the server to show the user again; a SUCCESS
									// reply unchecks the box through unHideSuccess.
									new HideOnOffAsyncTask(
											new HideOnOffAsyncTask.HideOnOffResponder() {

												public void modifyingHide() {

													if (parent != null) {
														parent.progressOn();
													}
													hide.setEnabled(false);
													hideCheck
															.setEnabled(false);
												}

												public void hideModified(
														Result result) {

													if (parent != null) {
														parent.progressOff();
													}
													hide.setEnabled(true);
													hideCheck.setEnabled(true);
													if (result != null) {
														ErrorCode err = ErrorCode
																.getCode(result
																		.getResultCode());

														switch (err) {
														case SUCCESS:
															unHideSuccess();
															break;
														default:
															// todo handle exception
															break;
														}
													}

												}
											}, app.getAuthToken(),
											app.getPhoneNumber(), 0, app)
											.execute();

								}
							}).setNegativeButton(R.string.cancel_turn_off,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling keeps the box checked, since hiding stays on.
									hideCheck.setChecked(true);
								}
							});
			dialog = hideOff.create();
			break;

		case DIALOG_CONNECT_FACEBOOK:
			AlertDialog.Builder conFB = new AlertDialog.Builder(this);
			conFB.setTitle(R.string.share_location)
					.setMessage(R.string.facebook_not_connected)
					.setPositiveButton(R.string.go_to_setting,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the Facebook settings screen; on return, onResume
									// rebuilds the session from the saved token.
									goToFBSetting();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			dialog = conFB.create();
			break;
		default:
			break;
		}

		return dialog;
	}

	private void goToFBSetting() {
		Intent intent = new Intent(this, FacebookSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Called only after the server confirms hiding, so the checked state always follows the
	 * server.
	 */
	private void hideSuccess() {
		hideCheck.setChecked(true);
		Toast.makeText(this, R.string.hide_on_success, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Called only after the server confirms unhiding, clearing the box and confirming with a
	 * toast.
	 */
	private void unHideSuccess() {
		hideCheck.setChecked(false);
		Toast.makeText(this, R.string.hide_off_success, Toast.LENGTH_SHORT)
				.show();
	}
}
