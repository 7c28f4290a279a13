package com.pelbeza.app.android.ff;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelbeza.ff.api.common.TelcoFeatureType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Friend Finder application: the state saved across starts (phone number, credentials, flags,
 * telco features, Facebook session, promo choices) and the state kept while it runs (friends,
 * changed flags, the user's profile).
 */
public class FriendFinderApplication extends Application {

	private static final String PREFS = "FriendFinder";

	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String PASSWORD = "password";
	private static final String AUTH_TOKEN = "authToken";
	private static final String SIM_SERIAL = "simSerial";
	private static final String VERIFIED = "verified";
	private static final String REGISTERED = "registered";
	private static final String AUTHENTICATED = "authenticated";
	private static final String TELCO = "telco";
	private static final String FEATURE = "feature.";
	private static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	private static final String FACEBOOK_ACCESS_EXPIRES = "facebookAccessExpires";
	private static final String SMS_SENDER = "smsSender";
	private static final String DEFAULT_PROMO = "defaultPromo";
	private static final String PERSONALIZED_PROMO = "personalizedPromo";
	private static final String XMPP_BACKGROUND = "xmppBackground";

	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private boolean friendChanged = true;
	private boolean contactChanged = true;
	private User user;

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/** SUBSCRIBER **/

	public String getPhoneNumber() {
		return prefs().getString(PHONE_NUMBER, "");
	}

	public void setPhoneNumber(String phoneNumber) {
		put(PHONE_NUMBER, phoneNumber);
	}

	/**
	 * The password rests encrypted; this answers it plain, or "" when none is saved.
	 */
	public String getPassword() {
		String password = prefs().getString(PASSWORD, "");
		return password.equals("") ? "" : CryptoUtil.decrypt(password);
	}

	public void setPassword(String password) {
		put(PASSWORD, CryptoUtil.encrypt(password));
	}

	/**
	 * The auth token as it rests, encrypted: callers decrypt it for the authToken header.
	 */
	public String getAuthToken() {
		return prefs().getString(AUTH_TOKEN, null);
	}

	public void setAuthToken(String authToken) {
		put(AUTH_TOKEN, CryptoUtil.encrypt(authToken));
	}

	/**
	 * Keeps the serial of the SIM the number was verified on.
	 */
	public void setSimSerial(String simSerial) {
		put(SIM_SERIAL, simSerial);
	}

	/**
	 * True when a number was verified on a SIM other than the one in the phone now.
	 */
	public boolean isSimChanged() {
		String saved = prefs().getString(SIM_SERIAL, null);
		if (saved == null) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return !saved.equals(tm.getSimSerialNumber());
	}

	public boolean isVerified() {
		return prefs().getBoolean(VERIFIED, false);
	}

	public void setVerified(boolean verified) {
		put(VERIFIED, verified);
	}

	public boolean isRegistered() {
		return prefs().getBoolean(REGISTERED, false);
	}

	public void setRegistered(boolean registered) {
		put(REGISTERED, registered);
	}

	public void setAuthenticated(boolean authenticated) {
		put(AUTHENTICATED, authenticated);
	}

	public boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * XMPP background notifications are on unless the preference turns them off.
	 */
	public boolean isAllowXMPPBackground() {
		return prefs().getBoolean(XMPP_BACKGROUND, true);
	}

	/** TELCO AND FEATURES **/

	public String getTelco() {
		return prefs().getString(TELCO, "");
	}

	public void setTelco(String telco) {
		put(TELCO, telco);
	}

	/**
	 * Saves the telco's features, keyed by TelcoFeatureType code, each 1 (on) or 0 (off).
	 */
	public void setFeatures(Map<String, Integer> features) {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, Integer> feature : features.entrySet()) {
			editor.putInt(FEATURE + feature.getKey(), feature.getValue());
		}
		editor.commit();
	}

	private int getFeature(TelcoFeatureType type) {
		return prefs().getInt(FEATURE + type.getCode(), 0);
	}

	public int getFriendFeature() {
		return getFeature(TelcoFeatureType.FRIEND);
	}

	public int getContactsFeature() {
		return getFeature(TelcoFeatureType.CONTACTS);
	}

	public int getMeFeature() {
		return getFeature(TelcoFeatureType.ME);
	}

	public int getAutoSchedulerFeature() {
		return getFeature(TelcoFeatureType.AR_AUTO_SCHEDULE);
	}

	public int getManualSchedulerFeature() {
		return getFeature(TelcoFeatureType.AR_MANUAL_SCHEDULE);
	}

	public int getFacebookFeature() {
		return getFeature(TelcoFeatureType.FACEBOOK);
	}

	public int getManualVerificationFeature() {
		return getFeature(TelcoFeatureType.MANUAL_SMS_VERIFICATION);
	}

	/** FACEBOOK **/

	public String getFacebookAccessToken() {
		return prefs().getString(FACEBOOK_ACCESS_TOKEN, "");
	}

	public void setFacebookAccessToken(String token) {
		put(FACEBOOK_ACCESS_TOKEN, token);
	}

	public long getFacebookAccessExpires() {
		return prefs().getLong(FACEBOOK_ACCESS_EXPIRES, 0);
	}

	public void setFacebookAccessExpires(long expires) {
		prefs().edit().putLong(FACEBOOK_ACCESS_EXPIRES, expires).commit();
	}

	/** VERIFICATION SMS SENDER **/

	public String getvSMSSender() {
		return prefs().getString(SMS_SENDER, "");
	}

	public void setvSMSSender(String sender) {
		put(SMS_SENDER, sender);
	}

	/** SCHEDULER PROMOS **/

	public boolean canShowDefaultPromo() {
		return prefs().getBoolean(DEFAULT_PROMO, true);
	}

	public void setDefaultPromo(boolean show) {
		put(DEFAULT_PROMO, show);
	}

	public boolean canShowPersonalizedPromo() {
		return prefs().getBoolean(PERSONALIZED_PROMO, true);
	}

	public void setPersonalizedPromo(boolean show) {
		put(PERSONALIZED_PROMO, show);
	}

	/** IN MEMORY **/

	/**
	 * The list the Friends adapter keeps: setFriends and clearFriends change it in place.
	 */
	public ArrayList<Friend> getFriends() {
		return friends;
	}

	public void setFriends(Friend[] result) {
		friends.clear();
		friends.addAll(Arrays.asList(result));
	}

	public void clearFriends() {
		friends.clear();
	}

	public Friend getFriendFromMsisdn(String msisdn) {
		for (Friend friend : friends) {
			if (friend.getUser() != null && friend.getUser().getMsisdn().equals(msisdn)) {
				return friend;
			}
		}
		return null;
	}

	public boolean isFriendChanged() {
		return friendChanged;
	}

	public void setFriendChanged(boolean friendChanged) {
		this.friendChanged = friendChanged;
	}

	public void setContactChanged(boolean contactChanged) {
		this.contactChanged = contactChanged;
	}

	/**
	 * Not getUser: Context has that name since Android 14, for its UserHandle.
	 */
	public User getAppUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
