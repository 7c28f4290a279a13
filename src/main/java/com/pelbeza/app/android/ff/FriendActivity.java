/*
 * Shows the user's friends in a searchable list, keeps it current, and uploads the device
 * location. It works only when the application's friend feature value is 1. onCreate builds the
 * views and starts a first load. onResume registers a broadcast receiver, requests a location fix
 * and reloads the friends. LoadFriendAsyncTask reports back through loadingFriend and
 * friendLoaded, which store the result in the application and redraw the adapter. A long press
 * leads through two dialogs to RemoveFriendAsyncTask, and a successful removal reloads the list.
 * When the screen sits inside the tab activity, progress and tab switching are handed to that
 * parent.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.adapter.FriendFinderListAdapter;
import com.pelbeza.app.android.ff.util.ImageLoader;
import com.pelbeza.app.android.task.LoadFriendAsyncTask;
import com.pelbeza.app.android.task.RemoveFriendAsyncTask;
import com.pelbeza.app.android.task.SaveLocationAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.Result;

/**
 * Acts as the listener for location fixes, for the location-save task and for the friend-load
 * task, so those tasks report progress and results back into this screen.
 */
public class FriendActivity extends Activity implements FriendFinderLocation.FFLocationListener,
		SaveLocationAsyncTask.SaveLocationResponder, LoadFriendAsyncTask.LoadFriendResponder {

	/**
	 * This is the only id that onCreateDialog builds a dialog for; any other id gets null.
	 */
	private static final int DIALOG_NO_CONNECTION = 1;
	private FriendFinderLocation locationService;
	private FriendFinderApplication app;
	private EditText search;
	private FriendFinderListAdapter ffAdapter;
	private ListView list;

	private TextView noFriend;
	private RelativeLayout noConnection;
	private Button retryConnection;

	private IntentFilter mIntentFilter;
	private BroadcastReceiver mIntentReceiver;
	
	/**
	 * This is non-null only when the activity was started with the extra "parent" set to "tab".
	 * Every progress, security or tab call is guarded by this null check.
	 */
	private FriendFinderActivity parent = null;
	/**
	 * Limits the automatic switch to tab 1 on an empty list to once per activity instance, so the
	 * user can come back to this tab.
	 */
	private Boolean redirected = false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FriendFinderApplication) getApplication();
		locationService = new FriendFinderLocation(this, this);

		// When the value is not 1, only the disabled layout is set. The views, adapter, receiver
		// and filter stay null, so onResume, onPause and the menu repeat this check before
		// touching them.
		if (app.getFriendFeature() == 1) {
			setContentView(R.layout.friend);

			// parent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String parentString = extras.getString("parent");
				if (parentString != null && parentString.equals("tab")) {
					parent = (FriendFinderActivity) getParent();
				}
			}

			setUpViews();

			// Clearing the image cache is best effort here; any failure is ignored so the screen
			// still opens.
			try {
				ImageLoader.getInstance(this).clearCache();
			} catch (Exception e) {
			}

			initializeBroadcastListener();
		} else {
			setContentView(R.layout.disabled);
		}

	}

	@Override
	protected void onResume() {
		if (app.getFriendFeature() == 1) {
			// The receiver is registered before refreshData, so a broadcast arriving during the
			// load is still caught. onPause unregisters it under the same condition so the two
			// calls stay paired.
			registerReceiver(mIntentReceiver, mIntentFilter);
			refreshData();
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (app.getFriendFeature() == 1) {
			unregisterReceiver(mIntentReceiver);
		}

		super.onPause();
	}

	private void initializeBroadcastListener() {
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("com.pelbeza.app.android.ff.BROADCAST".equals(action)) {
					// Setting the changed flag makes friendLoaded replace the stored list even
					// when the new result has the same length.
					app.setFriendChanged(true);
					reloadFriend();
				}
			}
		};

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.pelbeza.app.android.ff.BROADCAST");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (app.getFriendFeature() == 1) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.settings_menu:
			Intent intent = new Intent(FriendActivity.this,
					SettingActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.refresh_menu:
			// A manual refresh also clears cached images and forces the list to be replaced, as
			// the broadcast does.
			app.setFriendChanged(true);
			ImageLoader.getInstance(this).clearCache();
			reloadFriend();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void setUpViews() {
		View header = getLayoutInflater().inflate(
				R.layout.friends_list_header, null);

		noFriend = (TextView) findViewById(R.id.text);
		noConnection = (RelativeLayout) findViewById(R.id.connection_problem);
		retryConnection = (Button) findViewById(R.id.connection_problem_retry);
		list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				Friend friend = (Friend) list.getItemAtPosition(position);
				viewFriend(friend);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v,
					int position, long id) {
				try {
					if (list.getAdapter() != null) {
						Friend friend = (Friend) list.getItemAtPosition(position);
						// Any exception from this lookup, for example on a position that holds no
						// Friend, is swallowed. The long press is still reported as consumed.
						removePermissionDialog(friend.getUser().getMsisdn());
					}
				} catch (Exception e) {

				}

				return true;
			}

		});
		retryConnection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadFriend();
			}
		});

		header.setOnClickListener(null);
		// The header is added before setAdapter, which list views on older platforms require. From
		// here on, list positions are offset by one.
		list.addHeaderView(header);

		search = (EditText) findViewById(R.id.friends_list_search_bar);

		// The adapter is built over the application's friend collection, and forceReload later
		// redraws it from that shared state.
		ffAdapter = new FriendFinderListAdapter(app.getFriends(), this);
		list.setAdapter(ffAdapter);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke re-filters the adapter with the full current text.
				ffAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
		// Position 0 is the header, so selecting 1 starts the list at the first friend.
		list.setSelection(1);
		
		// The list is loaded here and again in onResume, so a first start runs two load tasks.
		reloadFriend();
	}

	private void viewFriend(Friend friend) {
		Intent intent = new Intent(this, ViewFriendActivity.class);
		intent.putExtra("friend", friend);
		startActivity(intent);
	}

	private void refreshData() {
		// A false return only triggers the toast. The friends are reloaded either way.
		if (!locationService.getLocation()) {
			Toast.makeText(this, R.string.location_service_is_disabled,
					Toast.LENGTH_SHORT).show();
		}
		reloadFriend();
	}

	private void reloadFriend() {
		new LoadFriendAsyncTask(this, this, app.getPhoneNumber(),
				app.getAuthToken(), app).execute();
	}

	@Override
	public void locationReceived(Location location) {
		// Each location fix starts its own save task, using the current auth token and phone
		// number.
		new SaveLocationAsyncTask(this, app.getAuthToken(),
				app.getPhoneNumber(), new Geocoder(this), location).execute();
	}

	@Override
	public void savingLocation() {
		if (parent != null) {
			// These progress calls are posted with runOnUiThread, unlike the ones in loadingFriend
			// and friendLoaded, which call the parent directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.progressOn();
				}
			});
		}
		
	}

	@Override
	public void locationSaved(Result result) {
		if (parent != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.progressOff();
				}
			});
		}
	}

	@Override
	public void loadingFriend() {
		if (parent != null) {
			parent.progressOn();
		}
	}
	
	@Override
	public void friendLoaded(Friend[] result) {
		if (parent != null) {
			parent.progressOff();
			parent.securityCheck();
		}

		// A null result is treated as a connection failure, an empty array as having no friends,
		// and anything else as the list to show.
		if (result != null) {
			int count = 0;
			if (app.getFriends() != null) {
				count = app.getFriends().size();
			}

			if (result.length != 0) {
				// The stored list is kept when nothing flagged a change and the length matches.
				// For example, with 5 stored, 5 returned and the flag false, the adapter is only
				// redrawn. With 6 returned, or with the flag set, the result replaces the stored
				// list.
				if (!app.isFriendChanged() && result.length == count) {
					ffAdapter.forceReload();
					noConnection.setVisibility(View.GONE);
					noFriend.setVisibility(View.GONE);
				} else {
					// The flag is reset before storing, so the next load with an equal count
					// reuses the list.
					app.setFriendChanged(false);
					app.setFriends(result);

					ffAdapter.forceReload();
					noConnection.setVisibility(View.GONE);
					noFriend.setVisibility(View.GONE);
				}
			} else {
				app.clearFriends();
				ffAdapter.forceReload();
				noConnection.setVisibility(View.GONE);
				noFriend.setVisibility(View.VISIBLE);
				
				// With no friends, the tab host is moved once to tab index 1.
				if (parent != null && !redirected) {
					redirected = true;
					parent.getTabHost().setCurrentTab(1);
				}
			}
		} else {
			// On failure the stored friends are cleared, so the list shows nothing behind the
			// no-connection panel.
			app.clearFriends();
			ffAdapter.forceReload();
			noFriend.setVisibility(View.GONE);
			noConnection.setVisibility(View.VISIBLE);
		}
	}

	private void removePermissionDialog(final String msisdn) {
		final CharSequence[] items = { "Remove Friend" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an Option");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 is the only item, so picking it always opens the confirmation.
				switch (item) {
				case 0:
					createRemoveDialog(msisdn);
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_CONNECTION:
			AlertDialog.Builder noconnect = new AlertDialog.Builder(this);
			noconnect
					.setTitle(R.string.no_connection_problem_title)
					.setMessage(R.string.no_connection_problem)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
			dialog = noconnect.create();
			break;
		}

		return dialog;
	}

	private void createRemoveDialog(final String msisdn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Remove " + msisdn + "?");
		builder.setMessage(R.string.remove_friend_confirmation);
		builder.setPositiveButton("Remove",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new RemoveFriendAsyncTask(
								new RemoveFriendAsyncTask.RemovePermissionResponder() {
									@Override
									public void removingFriend() {
										if (parent != null) {
											parent.progressOn();
										}
									}

									@Override
									public void friendRemoved(Result result) {
										if (parent != null) {
											parent.progressOff();
										}

										try {
											if (result != null) {
												// The numeric result code is mapped to an ErrorCode.
												// Only SUCCESS counts as success, a null result
												// shows nothing, and exceptions are dropped.
												ErrorCode err = ErrorCode
														.getCode(result
																.getResultCode());
												switch (err) {
												case SUCCESS:
													cancelPermissionSuccess(true);
													break;
												default:
													cancelPermissionSuccess(false);
												}
											}
										} catch (Exception e) {
										}
									}
								}, app.getAuthToken(), app.getPhoneNumber(),
								msisdn, app).execute();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void cancelPermissionSuccess(Boolean success) {
		if (success) {
			Toast.makeText(this, R.string.cancel_permission_success,
					Toast.LENGTH_SHORT).show();
			// The friend-changed flag is not set here. The reload replaces the list only because
			// its length now differs, for example 4 stored and 3 returned.
			app.setContactChanged(true);
			reloadFriend();
		} else {
			Toast.makeText(this, R.string.cancel_permission_failed,
					Toast.LENGTH_SHORT).show();
		}
	}
}
