package com.pelbeza.app.android.ff;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets a location fix from the enabled providers within a time limit and hands it to its
 * listener: the first fix, or null when the time runs out.
 */
public class FriendFinderLocation implements LocationListener {

	public interface FFLocationListener {
		void locationReceived(Location location);
	}

	private static final long DEFAULT_TIMEOUT = 30000L;

	private final LocationManager locationManager;
	private final FFLocationListener listener;
	private final long timeout;
	private final boolean keepListening;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean listening = false;

	private final Runnable timeUp = new Runnable() {
		public void run() {
			if (listening) {
				cancel();
				listener.locationReceived(null);
			}
		}
	};

	public FriendFinderLocation(Context context, FFLocationListener listener) {
		this(context, listener, DEFAULT_TIMEOUT, false);
	}

	/**
	 * @param keepListening false stops at the first fix; true goes on handing fixes until cancel
	 */
	public FriendFinderLocation(Context context, FFLocationListener listener, long timeout, boolean keepListening) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
		this.timeout = timeout;
		this.keepListening = keepListening;
	}

	/**
	 * Asks every enabled provider for updates.
	 * @return false when no provider is enabled
	 */
	public boolean getLocation() {
		cancel();
		List<String> enabled = new ArrayList<String>();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				enabled.add(provider);
			}
		}
		if (enabled.isEmpty()) {
			return false;
		}
		listening = true;
		for (String provider : enabled) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		handler.postDelayed(timeUp, timeout);
		return true;
	}

	public void cancel() {
		listening = false;
		handler.removeCallbacks(timeUp);
		locationManager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		if (!listening) {
			return;
		}
		if (!keepListening) {
			cancel();
		}
		listener.locationReceived(location);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
