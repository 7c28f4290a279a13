/*
 * Drives the app's location features end to end under Robolectric, against the test server and
 * push queue reached through the static Harness helpers, with GeocoderShadow standing in for
 * address lookup. Each test registers a phone, creates server-side friends, and then either feeds
 * a GPS fix into the shadowed LocationManager with fix() or posts a friend's fix to the server
 * with serverFix(). Push payloads stay queued on the server until deliverPushes() or
 * notificationText() hands them to the app, so a test chooses whether a screen or the status bar
 * receives a result. Billing is switched on inside some tests and reset after each one, and the
 * geocoded street is reset before each one.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.User;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class LocationTest {

	/**
	 * Runs before every test: the geocoder street is restored, because
	 * meTabShowsProfileFixAndHidesTheUser sets it to null and to another street, and GPS is
	 * switched back on, because friendsTabSavesTheOwnFixAndShowsFriendsLocations turns it off.
	 */
	@Before
	public void gps() {
		GeocoderShadow.street = "Jalan Ampang";
		gpsOn(true);
	}

	@After
	public void unpaid() {
		// Several tests turn billing on part way through, so it is set back to unpaid after each
		// test.
		billingPaid(false);
	}

	private static LocationManager locations() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void gpsOn(boolean on) {
		// The network provider is switched off in both cases, so GPS is the only provider that can
		// be enabled and gpsOn(false) leaves no provider on at all.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** The phone gets a GPS fix. */
	private static void fix(double latitude, double longitude) {
		// The fix carries 20 m accuracy and the current wall-clock and elapsed-realtime stamps, so
		// it reads as a fresh reading.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(location);
		// The main looper is idled so that listeners and the geocoding started by the simulated
		// fix run before fix() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's phone sends its fix, as SaveLocationAsyncTask does. */
	private static void serverFix(String msisdn, String token, double latitude, double longitude, String street) {
		// The number and street are pasted into the JSON unescaped, so they must contain no double
		// quotes. The locality is always Petaling Jaya, which is why the friend rows and results
		// below end in ", Petaling Jaya".
		String loc = "{\"serviceId\":1,\"channelId\":7,\"msisdn\":\"" + msisdn + "\",\"provider\":\"gps\",\"latitude\":" + latitude
				+ ",\"longitude\":" + longitude + ",\"accuracy\":15.0,\"thoroughfare\":\"" + street
				+ "\",\"locality\":\"Petaling Jaya\"}";
		call("POST", "loc/sou", token, "application/json", loc);
	}

	/** The push messages waiting for the number reach the phone; the last one. */
	private static String deliverPushes(String msisdn) {
		// Every waiting push is delivered in order and the last one is returned, so the result is
		// null when nothing is waiting.
		String payload = null;
		for (String each : waitingPushes(msisdn)) {
			payload = each;
			pushArrives(payload);
		}
		return payload;
	}

	private static LocResult locResult(String payload) {
		// The push is parsed twice: first as a Notification, and then its message, which is itself
		// a JSON string, as a LocResult.
		return GSON.fromJson(GSON.fromJson(payload, com.pelbeza.ff.api.model.Notification.class).getMessage(), LocResult.class);
	}

	/** With no screen open, the pushed message is posted in the status bar: its text. */
	private static String notificationText(String payload) {
		// The notification is read back under id 0, so this only works while that id holds the one
		// just posted.
		pushArrives(payload);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
	}

	/** Find: the charge is shown, the user confirms and the screen waits. */
	private static void requestLocation(ViewFriendActivity screen) {
		View find = screen.findViewById(R.id.view_friend_find_button);
		idleUntil("the status", find::isEnabled);
		find.performClick();
		// Clicking Find first shows a confirmation dialog that states the RM0.30 charge. The
		// request goes out only after the positive button is clicked, and then the loading map
		// appears.
		idleUntil("the charging dialog", () -> latestDialog().isShowing() && message(latestDialog()).contains("RM0.30"));
		clickPositive(latestDialog());
		idleUntil("the wait", () -> screen.findViewById(R.id.view_friend_loading_map).getVisibility() == View.VISIBLE);
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void friendsTabSavesTheOwnFixAndShowsFriendsLocations() {
		// The user asks for the friend's location before the friend's fix reaches the server, so
		// that fix is what the Friends list later shows.
		FriendFinderActivity main = register("60121000601", "89660121000601", "50260121000601");
		String friend = serverUser("60171000602", "Farid", null);
		friends("60171000602", friend, "60121000601", token());
		billingPaid(true);
		findFriend(token(), "60121000601", "60171000602");
		serverFix("60171000602", friend, 3.1579, 101.7116, "Jalan Sultan Ismail");

		FriendActivity screen = open(FriendActivity.class, tab(main, "Friends"));
		fix(3.139, 101.6869);
		// The phone's own fix is saved under the user's number with the street from
		// GeocoderShadow, not the street passed to serverFix.
		idleUntil("the own fix saved", () -> server().bestFixes.containsKey("60121000601"));
		assertEquals("Jalan Ampang", server().bestFixes.get("60121000601").getThoroughfare());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Two rows are awaited, and the friend is read from position 1.
		idleUntil("the friend", () -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Jalan Sultan Ismail, Petaling Jaya", text(row, R.id.friends_location));
		assertFalse(text(row, R.id.friends_location_time).isEmpty());

		// Once GPS is off, reopening the Friends tab shows the location-disabled toast instead of
		// waiting for a fix.
		gpsOn(false);
		open(FriendActivity.class, tab(main, "Friends"));
		assertEquals(screen.getString(R.string.location_service_is_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLocationRequestStartsThePullServiceWhichSavesOneFixAndStops() {
		register("60121000801", "89660121000801", "50260121000801");
		FriendFinderActivity main = open(FriendFinderActivity.class, null);
		String asker = serverUser("60171000802", "Ali", null);
		friends("60121000801", token(), "60171000802", asker);
		billingPaid(true);
		// Here the friend asks for the user's location, and the server's reply holds result code
		// "0".
		assertTrue(findFriend(asker, "60171000802", "60121000801").contains("\"0\""));

		// Services started during registration are cleared, so the next started service must come
		// from the delivered push.
		shadowOf(app()).clearStartedServices();
		deliverPushes("60121000801");
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(FriendFinderPullLocationService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run the started Intent by itself, so the service is built from it
		// by hand and given one start command before the fix arrives.
		FriendFinderPullLocationService service = Robolectric.buildService(FriendFinderPullLocationService.class, started)
				.create().startCommand(0, 1).get();
		fix(3.139, 101.6869);
		idleUntil("the service stopped", () -> shadowOf(service).isStoppedBySelf());
		// Entering the green room from the test must give a count of 1, which the assertion
		// message takes to mean the service has left it. The test then leaves again, so the count
		// is back where it was.
		assertEquals("the service left the green room", 1, com.pelbeza.app.android.ff.util.LightedGreenRoom.s_enter());
		com.pelbeza.app.android.ff.util.LightedGreenRoom.s_leave();

		String[] askerPushes = waitingPushes("60171000802");
		// The asker's last waiting push is the result, carrying the geocoded street followed by
		// "Kuala Lumpur, Wilayah Persekutuan".
		LocResult located = locResult(askerPushes[askerPushes.length - 1]);
		assertEquals("0", located.getResultCode());
		assertEquals("Jalan Ampang, Kuala Lumpur, Wilayah Persekutuan", located.getAddress());
		main.finish();
	}

	@Test
	public void viewFriendFindsUnpaidThenPaidAndReportsAnError() {
		FriendFinderActivity main = register("60121000701", "89660121000701", "50260121000701");
		String friend = serverUser("60171000702", "Gina", "out");
		friends("60171000702", friend, "60121000701", token());

		ViewFriendActivity screen = open(ViewFriendActivity.class, viewFriend("60171000702", "Gina"));
		assertEquals("Gina", text(screen.getWindow().getDecorView(), R.id.view_friend_name));
		assertEquals("(60171000702)", text(screen.getWindow().getDecorView(), R.id.view_friend_number));
		View find = screen.findViewById(R.id.view_friend_find_button);
		// The first request is made while billing is unpaid, which is the default set by the
		// @After method.
		requestLocation(screen);

		serverFix("60171000702", friend, 3.1579, 101.7116, "Jalan Sultan Ismail");
		String unpaid = deliverPushes("60121000701");
		LocResult unpaidResult = locResult(unpaid);
		assertEquals(ErrorCode.INSUFFICIENT_BAL.getCode(), unpaidResult.getResultCode());
		// An unpaid result carries -1 for latitude, longitude, accuracy and traced time, and a
		// null address.
		assertEquals(-1, unpaidResult.getLatitude(), 0);
		assertEquals(-1, unpaidResult.getLongitude(), 0);
		assertEquals(-1, unpaidResult.getAccuracy(), 0);
		assertNull(unpaidResult.getAddress());
		assertEquals(-1, unpaidResult.getTracedTime());
		idleUntil("the unpaid result", () -> screen.findViewById(R.id.view_friend_location_error_container).getVisibility() == View.VISIBLE);
		assertEquals("RM0.30 - Insufficient balance to find Gina.", text(screen.getWindow().getDecorView(), R.id.view_friend_location));
		assertEquals(View.GONE, screen.findViewById(R.id.view_friend_location_time).getVisibility());

		// An error report screen opened with no Intent fails to send and stays open.
		ErrorReportActivity noResult = open(ErrorReportActivity.class, null);
		((EditText) noResult.findViewById(R.id.report_edit)).setText("wrong place");
		noResult.findViewById(R.id.report_submit).performClick();
		idleUntil("the failure", () -> "Failed to Send Report. Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(noResult.isFinishing());

		screen.findViewById(R.id.view_friend_report_button).performClick();
		// The report button opens ErrorReportActivity for a result, and only that Intent lets the
		// report be sent.
		Intent report = shadowOf(screen).getNextStartedActivityForResult().intent;
		ErrorReportActivity reportScreen = open(ErrorReportActivity.class, report);
		((EditText) reportScreen.findViewById(R.id.report_edit)).setText("wrong place");
		reportScreen.findViewById(R.id.report_submit).performClick();
		idleUntil("the report", () -> "Report Sent".equals(ShadowToast.getTextOfLatestToast()));
		// The comment reaches the server form-encoded, so the space becomes "+".
		assertEquals("wrong+place", server().errorReports.get(server().errorReports.size() - 1).getComments());
		assertTrue(reportScreen.isFinishing());

		billingPaid(true);
		requestLocation(screen);
		assertFalse(find.isEnabled());
		// The Find button stays disabled during the wait. After a pause and resume, the paid
		// result still reaches the screen even though its push is never delivered.
		pauseAndResume(screen);
		serverFix("60171000702", friend, 3.1480, 101.7000, "Jalan Tun Razak");
		String[] paidPushes = waitingPushes("60121000701"); // lost: the screen polls
		idleUntil("the paid result", () -> screen.findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE);
		assertEquals("RM0.30 - Jalan Tun Razak, Petaling Jaya", text(screen.getWindow().getDecorView(), R.id.view_friend_location));
		MapView map = (MapView) screen.findViewById(R.id.mapview);
		// The map center is held in micro-degrees, so latitude 3.1480 becomes 3,148,000 and
		// longitude 101.7000 becomes 101,700,000, each allowed to be off by 1.
		assertEquals(3148000, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(101700000, map.getMapCenter().getLongitudeE6(), 1);

		close(screen);
		close(main);
		// With every screen closed, the same results become status-bar text. The unpaid one names
		// the friend by number, because the nickname was known only to the open screen.
		assertEquals("RM0.30 - Jalan Tun Razak, Petaling Jaya", notificationText(paidPushes[paidPushes.length - 1]));
		assertEquals("RM0.30 - Insufficient balance to find 60171000702.", notificationText(unpaid));
	}

	@Test
	public void hiddenOrBlockingFriendsAndLostGrantsAreRefused() {
		register("60121000901", "89660121000901", "50260121000901");
		String friend = serverUser("60171000902", "Hani", null);
		friends("60171000902", friend, "60121000901", token());
		// The friend hides itself on the server before the user asks, so the request ends with the
		// no-location view.
		call("POST", "loc/hof", friend, "application/json", "{\"serviceId\":1,\"channelId\":7,\"msisdn\":\"60171000902\",\"isHidden\":1}");

		ViewFriendActivity screen = open(ViewFriendActivity.class, viewFriend("60171000902", "Hani"));
		requestLocation(screen);
		deliverPushes("60121000901");
		idleUntil("the refusal", () -> screen.findViewById(R.id.view_friend_no_location_container).getVisibility() == View.VISIBLE);

		// Deleting the grant makes the next ViewFriendActivity close itself with a toast.
		assertEquals("0", permit(friend, PermissionType.DEL_OK, "60171000902", "60121000901", -1));
		ViewFriendActivity lost = open(ViewFriendActivity.class, viewFriend("60171000902", "Hani"));
		idleUntil("the closing", lost::isFinishing);
		assertEquals("You no longer have this user's permission", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meTabShowsProfileFixAndHidesTheUser() {
		FriendFinderActivity main = register("60121001001", "89660121001001", "50260121001001");
		friends("60121001001", token(), "60171001002", serverUser("60171001002", "Ian", null));
		String other = serverUser("60171001003", "Jo", null);
		friends("60121001001", token(), "60171001003", other);

		MeActivity me = open(MeActivity.class, tab(main, "Me"));
		View screen = me.getWindow().getDecorView();
		idleUntil("the profile", () -> text(screen, R.id.me_name).equals("60121001001"));
		assertEquals("2 Friends", text(screen, R.id.me_ok_count));
		// The blocked count uses the singular label "Friend" even for zero.
		assertEquals("0 Friend", text(screen, R.id.me_block_count));
		fix(3.139, 101.6869);
		idleUntil("the address", () -> text(screen, R.id.me_location).equals("Jalan Ampang, Kuala Lumpur, Wilayah Persekutuan"));
		MapView map = (MapView) me.findViewById(R.id.mapview);
		assertEquals(new GeoPoint(3139000, 101686900).getLatitudeE6(), map.getMapCenter().getLatitudeE6(), 1);
		// The server's find-me history records extended result code "0" for a fix with an address,
		// "2" when the geocoder finds no street, and "1" when no fix arrives.
		idleUntil("the find-me history", () -> !server().findMeHistory.isEmpty()
				&& "0".equals(server().findMeHistory.get(server().findMeHistory.size() - 1).getExtResultCode()));

		me.findViewById(R.id.me_hide_layout).performClick();
		clickPositive(latestDialog());
		idleUntil("hidden", () -> me.getString(R.string.hide_on_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server().hidden.contains("60121001001"));
		// While the user is hidden, a friend's request is still accepted with "0", but the push it
		// produces carries BLOCKED_BY_A_PARTY.
		assertTrue(findFriend(other, "60171001003", "60121001001").contains("\"0\""));
		String[] pushes = waitingPushes("60171001003");
		assertTrue(pushes[pushes.length - 1].contains(ErrorCode.BLOCKED_BY_A_PARTY.getCode()));
		me.findViewById(R.id.me_hide_layout).performClick();
		clickPositive(latestDialog());
		idleUntil("shown", () -> me.getString(R.string.hide_off_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server().hidden.contains("60121001001"));

		GeocoderShadow.street = null;
		MeActivity noAddress = open(MeActivity.class, tab(main, "Me"));
		fix(3.14, 101.69);
		idleUntil("no address", () -> text(noAddress.getWindow().getDecorView(), R.id.me_location).equals("Unable to get address information"));
		idleUntil("the find-me history", () -> "2".equals(server().findMeHistory.get(server().findMeHistory.size() - 1).getExtResultCode()));

		MeActivity noFix = open(MeActivity.class, tab(main, "Me"));
		// No fix is fed in, so the looper is advanced 31 seconds to run past the location timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		idleUntil("no fix", () -> text(noFix.getWindow().getDecorView(), R.id.me_location).equals("Failed to get Location - Timed out"));
		idleUntil("the find-me history", () -> "1".equals(server().findMeHistory.get(server().findMeHistory.size() - 1).getExtResultCode()));

		me.findViewById(R.id.me_mapview_container).performClick();
		// The new street is set before the map screen opens, and its toast later shows that
		// street.
		GeocoderShadow.street = "Jalan Bukit Bintang";
		MyLocationMapActivity myLocation = next(me, MyLocationMapActivity.class);
		fix(3.1466, 101.7108);
		MapView big = (MapView) myLocation.findViewById(R.id.mapview);
		assertEquals(3146600, big.getMapCenter().getLatitudeE6(), 1);

		big.layout(0, 0, 480, 480);
		long now = SystemClock.uptimeMillis();
		// A down at (240, 240) and an up at (250, 250) on the 480×480 map act as a tap near the
		// center.
		big.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 240, 0));
		big.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 250, 0));
		idleUntil("the street toast", () -> "Jalan Bukit Bintang".equals(ShadowToast.getTextOfLatestToast()));
	}
}
