/*
 * Decides whether a new Loc reading should replace the current best one by weighing age, accuracy
 * and provider, and joins a Loc's address fields into one comma-separated line. The public methods
 * are static and share no state; validValue drops fields that are null, empty or contain a
 * question mark.
 */
package com.pelbeza.ff.api.util;

import com.pelbeza.ff.api.model.Loc;

public class LocationUtil {
	
	/**
	 * 120000, compared against the difference of the two getTracedTime values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Loc location, Loc currentBestLocation) {
		boolean isBetter;
	    if (currentBestLocation == null) {
	        isBetter = true;
	    } else {
	        // Positive when the new reading is later; a gap beyond two minutes in either direction
	        // decides the result without looking at accuracy.
	        long timeDelta = location.getTracedTime() - currentBestLocation.getTracedTime();
	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	        boolean isNewer = timeDelta > 0;
	        
	        if (isSignificantlyNewer) {
	        	isBetter = true;
	        } else if (isSignificantlyOlder) {
	        	isBetter = false;
	        } else {
		        // A larger accuracy value counts as worse; the cast drops any fraction, so new
		        // 50.7 against current 30 gives a delta of 20.
		        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		        boolean isLessAccurate = accuracyDelta > 0;
		        boolean isMoreAccurate = accuracyDelta < 0;
		        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		        
		        // A newer reading that is less accurate still wins, but only when it is within 200
		        // worse and comes from the same provider; two null providers count as the same.
		        isBetter = isMoreAccurate
		        		|| (isNewer && !isLessAccurate)
		        		|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	        }
	    }
	    return isBetter;
	}
	
	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	//Address
	public static String getAddress(Loc loc) {
		String address = null;
		try {
			StringBuffer sb = new StringBuffer();
			boolean isFirst = true;
			if (LocationUtil.validValue(loc.getThoroughfare())) {
				isFirst = false;
				sb.append(loc.getThoroughfare());
			}
			if (LocationUtil.validValue(loc.getSubLocality())) {
				if (isFirst) {
					isFirst = false;
					sb.append(loc.getSubLocality());
				} else {
					sb.append(", " + loc.getSubLocality());
				}
			}
			if (LocationUtil.validValue(loc.getLocality())) {
				if (isFirst) {
					sb.append(loc.getLocality());
				} else {
					sb.append(", " + loc.getLocality());
				}
				// Admin area is skipped when it contains the locality, so locality "Springfield"
				// with admin area "Springfield County" gives only "Springfield".
				if (LocationUtil.validValue(loc.getAdminArea()) && !loc.getAdminArea().equals(loc.getLocality()) 
						&& loc.getAdminArea().indexOf(loc.getLocality()) == -1) {
					sb.append(", " + loc.getAdminArea());
				}
			} else {
				if (LocationUtil.validValue(loc.getAdminArea())) {
					if (isFirst) {
						sb.append(loc.getAdminArea());
					} else {
						sb.append(", " + loc.getAdminArea());
					}
				}
			}
			address = sb.toString();
		} catch (Exception e) {}
		return address;
	}
	
	private static boolean validValue(String value) {
		return (value != null && value.length() > 0 && value.indexOf("?") == -1);
	}
}
