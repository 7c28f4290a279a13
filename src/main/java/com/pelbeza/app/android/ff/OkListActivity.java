/*
 * Shows the signed-in user's "ok" friend list in a filterable ListView and lets the user act on
 * each entry. The list is reloaded through LoadOkListAsyncTask on every resume, on the refresh
 * menu item and after each successful change; this activity implements LoadFriendResponder so that
 * loading task can report its start and its result. Tapping a row opens a dialog that depends on
 * the friend's blocked flag, offering remove permission plus either block or unblock; each choice
 * runs an async task whose responder shows a toast. All task callbacks share the loadingOperation
 * counter, which keeps the progress bar visible until every started operation has reported back.
 */
package com.pelbeza.app.android.ff;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbeza.app.android.ff.adapter.FriendFinderListAdapter;
import com.pelbeza.app.android.ff.util.CommonConstant;
import com.pelbeza.app.android.task.LoadFriendAsyncTask;
import com.pelbeza.app.android.task.LoadOkListAsyncTask;
import com.pelbeza.app.android.task.RemovePermissionAsyncTask;
import com.pelbeza.app.android.task.SendBlockAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.BlockResult;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.OkFriend;
import com.pelbeza.ff.api.model.Result;

import java.util.ArrayList;
import java.util.Arrays;

public class OkListActivity extends ListActivity implements LoadFriendAsyncTask.LoadFriendResponder {
	/**
	 * Handed to the adapter once in setUpViews, so friendLoaded refills this same object in place
	 * and then calls forceReload rather than assigning a new list.
	 */
	private ArrayList<Friend> okFriend;
	private ListView list;
	private TextView title;
	private ProgressBar progress;
	private EditText search;
	private FriendFinderListAdapter ffAdapter;

	private FriendFinderApplication app;

	/**
	 * Number of operations started but not yet reported back: progressOn adds one, progressOff
	 * subtracts one, and onResume resets it to 0.
	 */
	private int loadingOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ok);
		this.app = (FriendFinderApplication) getApplication();
		okFriend = new ArrayList<Friend>();

		this.setUpViews();
	}

	@Override
	protected void onResume() {
		// Starting from zero means the reload below brings the count to 1 and its result brings it
		// back to 0, hiding the bar whatever count was left from before the pause.
		loadingOperation = 0;
		this.reloadOkList();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.refresh_menu:
			this.reloadOkList();
			break;
		case R.id.settings_menu:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivityForResult(intent, 0);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Settings closes this screen as well by returning CommonConstant.LOGOUT; requestCode is
		// not checked and any other result is ignored.
		if (resultCode == CommonConstant.LOGOUT) {
			this.finish();
		}
	}

	private void setUpViews() {
		title = (TextView) findViewById(R.id.page_title);
		progress = (ProgressBar) findViewById(R.id.progressBar1);

		// The header takes list position 0 and is added before setAdapter, which older Android
		// versions require for addHeaderView.
		View header = getLayoutInflater().inflate(
				R.layout.friends_list_header, null);
		list = (ListView) findViewById(android.R.id.list);

		title.setText(R.string.me_ok_list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position counts the header, so position 1 is the first friend; the cast assumes
				// every non-header item is an OkFriend.
				OkFriend ok = (OkFriend) list.getItemAtPosition(position);
				// Only 0 means not blocked; any other value opens the dialog that offers
				// unblocking.
				if (ok.getIsBlocked() == 0) {
					createOkDialog(view, ok.getUser().getMsisdn());
				} else {
					createOkBlockedDialog(view, ok.getUser().getMsisdn());
				}
			}
		});

		// Setting even a null listener marks the header clickable, so taps on it are consumed
		// there and never reach onItemClick and its OkFriend cast.
		header.setOnClickListener(null);

		list.addHeaderView(header);

		search = (EditText) findViewById(R.id.friends_list_search_bar);

		ffAdapter = new FriendFinderListAdapter(okFriend, this);

		list.setAdapter(ffAdapter);

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on each keystroke; the adapter's Filter does the matching, and an empty
				// string is passed through like any other text.
				ffAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Index 1 is the first row after the header at 0, so the list opens with the first friend
		// selected.
		list.setSelection(1);
	}

	/**
	 * Must be paired with one progressOff per operation; the bar shows as soon as any operation is
	 * running.
	 */
	private synchronized void progressOn() {
		loadingOperation++;
		progress.setVisibility(View.VISIBLE);
	}

	private synchronized void progressOff() {
		loadingOperation--;
		// Using <= keeps the bar hidden when more progressOff than progressOn calls arrive, e.g. a
		// task still running when onResume reset the count to 0 reports back, leaving -1.
		if (loadingOperation <= 0)
			progress.setVisibility(View.INVISIBLE);
	}

	private void reloadOkList() {
		// Each call starts a separate task, so tapping refresh twice raises the count to 2 and the
		// bar stays until both results arrive.
		new LoadOkListAsyncTask(this, this, this.app.getPhoneNumber(),
				this.app.getAuthToken(), app).execute();
	}

	@Override
	public void loadingFriend() {
		progressOn();
	}

	@Override
	public void friendLoaded(Friend[] result) {
		progressOff();
		// The cast runs before the null check; a null array casts without error, but a non-null
		// array must really be an OkFriend[] at runtime.
		OkFriend[] friends = (OkFriend[]) result;

		if (result != null) {

			// Clearing before addAll replaces the entries instead of appending duplicates on every
			// reload.
			okFriend.clear();
			okFriend.addAll(Arrays.asList(friends));

			ffAdapter.forceReload();

			list.setSelection(1);

		} else {
			// A null result empties the list, so a failed load shows no rows rather than stale
			// ones.
			okFriend.clear();
			ffAdapter.forceReload();
		}
	}

	private void createOkDialog(View view, final String msisdn) {
		// The choice index passed to onClick matches these positions: 0 removes permission, 1
		// blocks.
		final CharSequence[] items = { "Remove Permission", "Block User" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msisdn);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					RemovePermissionAsyncTask task = new RemovePermissionAsyncTask(
							new RemovePermissionAsyncTask.RemovePermissionResponder() {

								@Override
								public void removingPermission() {
									progressOn();
								}

								@Override
								public void permissionRemoved(Result result) {
									progressOff();
									if (result != null) {
										try {
											// A code other than SUCCESS, a null result and any
											// exception thrown while reading or mapping the code
											// all end in the same error toast.
											ErrorCode err = ErrorCode
													.getCode(result
															.getResultCode());
											switch (err) {
											case SUCCESS:
												removeSuccess();
												// Reloading after success shows the server-side
												// change; the reload raises the progress count
												// again.
												reloadOkList();
												break;

											default:
												failedWithError();
											}
										} catch (Exception e) {
											failedWithError();
										}
									} else {
										failedWithError();
									}
								}
							}, app.getAuthToken(), app.getPhoneNumber(), msisdn);

					task.execute();
					break;
				case 1:
					// The block task takes a list of numbers; here it holds only the tapped
					// friend.
					ArrayList<String> block = new ArrayList<String>();
					block.add(msisdn);

					// the int argument selects the action: 1 blocks, 0 unblocks
					SendBlockAsyncTask taskB = new SendBlockAsyncTask(
							new SendBlockAsyncTask.SendBlockResponder() {

								// These callbacks are named for unblocking but also report the
								// block action started with argument 1 below.
								@Override
								public void unBlockingFriend() {
									progressOn();
								}

								@Override
								public void friendUnBlocked(BlockResult result) {
									progressOff();
									if (result != null) {
										try {
											ErrorCode err = ErrorCode
													.getCode(result
															.getResultCode());
											switch (err) {
											case SUCCESS:
												blockSuccess();
												reloadOkList();
												break;

											default:
												failedWithError();
											}
										} catch (Exception e) {
											failedWithError();
										}
									} else {
										failedWithError();
									}
								}
							}, app.getAuthToken(), 1, app.getPhoneNumber(),
							block);

					taskB.execute();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createOkBlockedDialog(View view, final String msisdn) {
		final CharSequence[] items = { "Remove Permission", "Un-Block User" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msisdn);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					RemovePermissionAsyncTask task = new RemovePermissionAsyncTask(
							new RemovePermissionAsyncTask.RemovePermissionResponder() {

								@Override
								public void removingPermission() {
									progressOn();
								}

								@Override
								public void permissionRemoved(Result result) {
									progressOff();
									if (result != null) {
										try {
											ErrorCode err = ErrorCode
													.getCode(result
															.getResultCode());
											switch (err) {
											case SUCCESS:
												removeSuccess();
												reloadOkList();
												break;

											default:
												failedWithError();
											}
										} catch (Exception e) {
											failedWithError();
										}
									} else {
										failedWithError();
									}
								}
							}, app.getAuthToken(), app.getPhoneNumber(), msisdn);

					task.execute();
					break;
				case 1:
					ArrayList<String> unblockList = new ArrayList<String>();
					unblockList.add(msisdn);

					// The same task as blocking, but the action argument below is 0, so this
					// unblocks the single number in unblockList.
					SendBlockAsyncTask taskB = new SendBlockAsyncTask(
							new SendBlockAsyncTask.SendBlockResponder() {

								@Override
								public void unBlockingFriend() {
									progressOn();
								}

								@Override
								public void friendUnBlocked(BlockResult result) {
									progressOff();
									if (result != null) {
										try {
											ErrorCode err = ErrorCode
													.getCode(result
															.getResultCode());
											switch (err) {
											case SUCCESS:
												// Apart from the 0 action, the only difference from
												// the block responder is this toast text.
												unBlockSuccess();
												reloadOkList();
												break;

											default:
												failedWithError();
											}
										} catch (Exception e) {
											failedWithError();
										}
									} else {
										failedWithError();
									}
								}
							}, app.getAuthToken(), 0, app.getPhoneNumber(),
							unblockList);

					taskB.execute();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void blockSuccess() {
		Toast toast = Toast.makeText(this, "Successfully Blocked User",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	private void unBlockSuccess() {
		Toast toast = Toast.makeText(this, "Successfully Un-Blocked User",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	private void removeSuccess() {
		Toast toast = Toast.makeText(this, "Successfully Removed Permission",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Shared failure feedback for every action in this activity, using a string resource rather
	 * than the literal text the success toasts use.
	 */
	protected void failedWithError() {
		Toast toast = Toast.makeText(this, R.string.common_error,
				Toast.LENGTH_SHORT);
		toast.show();
	}
}
