/*
 * Shows the device's own position on a map. onCreate builds a FriendFinderLocation with this
 * activity as both context and listener. onResume asks it for a location and shows a progress bar
 * while waiting, and onPause cancels the request. locationReceived hides the bar and centres the
 * map on the fix.
 */
package com.pelbeza.app.android.ff;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;

/**
 * Show the user's current location
 *
 */
public class MyLocationMapActivity extends FriendFinderMapActivity implements FriendFinderLocation.FFLocationListener {

	private FriendFinderLocation locationservice;
	private ProgressBar progress;
	private TextView title;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_location);
        
        locationservice = new FriendFinderLocation(this,this,30000L,false);
        setUpView();
    }
    
    private void setUpView(){
    	
    	title = (TextView)findViewById(R.id.page_title);
    	title.setText(R.string.my_location_title);
    	progress = (ProgressBar)findViewById(R.id.progressBar1);
    	
    	setMapView((MapView)findViewById(R.id.mapview));
    	setZoom(16);
    }
    
    @Override
	protected void onPause() {
		locationservice.cancel();
		super.onPause();
	}
    
    @Override
	protected void onResume() {
		// A false result is reported as location services being off, and the progress bar is not
		// shown.
		if (!locationservice.getLocation())
			Toast.makeText(this, "Please enable location service",
					Toast.LENGTH_SHORT).show();
		else
			loadOn();
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelbeza.app.android.ff.FriendFinderMapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelbeza.app.android.ff.FriendFinderLocation.FFLocationListener#locationReceived
	 * (android.location.Location)
	 */
	public void locationReceived(Location location) {
		final Location locs = location;
		if (locs != null) {
			// The view changes are run through runOnUiThread, whichever thread delivers the fix.
			runOnUiThread(new Runnable() {

				public void run() {
					loadOff();
					double dlat = locs.getLatitude();
					double dlon = locs.getLongitude();
					// Degrees become integer microdegrees, e.g. 51.5074 gives 51507400 and -0.1278
					// gives -127800; the cast truncates toward zero.
					int lat = (int) (dlat * 1E06);
					int lon = (int) (dlon * 1E06);

					// The fix's accuracy, in metres, goes to the map along with the position.
					centerMapLocation(lat, lon,locs.getAccuracy(),true);
				}
			});
		}
	}

	private void loadOn() {
		progress.setVisibility(View.VISIBLE);
	}

	private void loadOff() {
		// INVISIBLE hides the bar but keeps its space in the layout.
		progress.setVisibility(View.INVISIBLE);
	}
}
