/*
 * Answers a friend's location request by taking one location fix and sending it to the server.
 * onStartCommand enters LightedGreenRoom and asks FriendFinderLocation for a fix. A fix is passed
 * to SaveLocationAsyncTask, whose locationSaved callback ends the work. A timeout, or having no
 * enabled provider, ends it at once. Each of these ends goes through done(), which leaves the
 * green room and stops the service.
 */
package com.pelbeza.app.android.ff;

import android.app.Service;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.pelbeza.app.android.ff.util.LightedGreenRoom;
import com.pelbeza.app.android.task.SaveLocationAsyncTask;
import com.pelbeza.ff.api.model.Result;

/**
 * Answers a friend's location request: keeps the green room lit while it gets one fix and saves
 * it to the server, then stops.
 */
public class FriendFinderPullLocationService extends Service implements FriendFinderLocation.FFLocationListener,
		SaveLocationAsyncTask.SaveLocationResponder {

	static final String TAG = "PullLocationService";

	private FriendFinderApplication app;
	private FriendFinderLocation location;
	/**
	 * Set while a request is in progress, so another start command does not enter the green room a
	 * second time or restart the fix.
	 */
	private boolean working = false;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (FriendFinderApplication) getApplication();
		location = new FriendFinderLocation(this, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!working) {
			working = true;
			LightedGreenRoom.setup(this);
			LightedGreenRoom.s_enter();
			if (!location.getLocation()) {
				Log.i(TAG, "no location provider is enabled");
				done();
			}
		}
		// If the system kills the service, it is not recreated; a new request must start it again.
		return START_NOT_STICKY;
	}

	public void locationReceived(Location fix) {
		// A null fix means FriendFinderLocation's timeout fired before any provider answered.
		if (fix == null) {
			Log.i(TAG, "no location fix in time");
			done();
		} else {
			// Sends the encrypted auth token as it is stored, together with the saved phone
			// number. done() waits for locationSaved.
			new SaveLocationAsyncTask(this, app.getAuthToken(), app.getPhoneNumber(), new Geocoder(this), fix).execute();
		}
	}

	public void savingLocation() {
	}

	public void locationSaved(Result result) {
		Log.i(TAG, "location saved " + (result == null ? null : result.getResultCode()));
		done();
	}

	/**
	 * The only place that undoes s_enter. Clearing working lets a later start take a new fix.
	 */
	private void done() {
		location.cancel();
		LightedGreenRoom.s_leave();
		working = false;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
