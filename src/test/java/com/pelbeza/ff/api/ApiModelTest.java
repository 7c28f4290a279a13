/*
 * Plain JUnit tests of the shared API model. They cover enum code lookups, TimeSlot's map of the
 * day's minutes and LocResult's traced-time text. They also cover LocationUtil's better-location
 * rules and address joining, OkFriend's use of the per-thread nick and blocked pools, User's
 * default image, CryptoUtil and Md5Util. The pools are keyed by the current thread's name, which
 * is why a field captures that name and the @After method removes both entries.
 */
package com.pelbeza.ff.api;

import static org.junit.Assert.*;

import com.pelbeza.ff.api.common.*;
import com.pelbeza.ff.api.model.*;
import com.pelbeza.ff.api.util.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.After;
import org.junit.Test;

public class ApiModelTest {

	/**
	 * Captured when the test instance is built, and used as the key under which the pools are
	 * filled and cleared.
	 */
	private final String thread = Thread.currentThread().getName();

	@After
	public void clearPools() {
		// Removing both entries after every test keeps one test's nicks and blocked list from
		// reaching another test that runs on a thread of the same name.
		NickNameMapPoolUtil.getPool().remove(thread);
		BlockedFriendsPoolUtil.getPool().remove(thread);
	}

	@Test
	public void enumsLookUpTheirCodes() {
		// Unknown codes differ by enum: ActionType gives null, while SubActionType gives UNKNOWN.
		assertEquals(ActionType.LOCATION, ActionType.getCode(10));
		assertNull(ActionType.getCode(0));
		assertEquals(SubActionType.LOC_REQ, SubActionType.getCode(33));
		assertEquals(SubActionType.UNKNOWN, SubActionType.getCode(-1));
		assertEquals(PermissionType.ADD, PermissionType.getCode(PermissionType.ADD.getCode()));
		// ErrorCode looks up string codes, and an unknown one gives null.
		assertEquals(ErrorCode.SUCCESS, ErrorCode.getCode("0"));
		assertEquals(ErrorCode.INSUFFICIENT_BAL, ErrorCode.getCode("AAPI_10030"));
		assertNull(ErrorCode.getCode("AAPI_00000"));
		assertEquals(Telco.MAXIS, Telco.getCode("Maxis"));
		assertEquals(ArType.MANUAL_SCHEDULE, ArType.getCode(2));
		assertEquals(TimeSlot.TIME_0905, TimeSlot.getEnum("0905"));
		// Slots are four-digit keys, so "905" is not found.
		assertNull(TimeSlot.getEnum("905"));
		assertEquals(ArCalendar.SUNDAY, ArCalendar.getEnum(7));
		assertNull(ArCalendar.getEnum(0));
		// Enum order puts MONDAY before SUNDAY, which getEnum maps from 7, so a TreeSet of days
		// starts at MONDAY.
		TreeSet<ArCalendar> days = new TreeSet<ArCalendar>(Arrays.asList(ArCalendar.SUNDAY, ArCalendar.MONDAY));
		assertEquals(ArCalendar.MONDAY, days.first());
	}

	@Test
	public void timeSlotMapRunsThroughTheDayInOrder() {
		List<String> keys = new ArrayList<String>(TimeSlot.getMap().keySet());
		// There are 24 × 60 = 1440 keys, one per minute. Index 599 is 9 × 60 + 59, giving "0959",
		// and index 600 gives "1000", so the map keeps the day's order.
		assertEquals(1440, keys.size());
		assertEquals("0000", keys.get(0));
		assertEquals("0959", keys.get(599));
		assertEquals("1000", keys.get(600));
		assertEquals("2359", keys.get(1439));
	}

	@Test
	public void tracedTimeShowsTimeForTodayAndDateOtherwise() throws Exception {
		LocResult today = new LocResult();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 9);
		cal.set(Calendar.MINUTE, 5);
		cal.set(Calendar.SECOND, 3);
		// A time on today's date reads as H:mm:ss, with no leading zero on the hour.
		today.setTracedTime(cal.getTimeInMillis());
		assertEquals("9:05:03", today.getTracedTimeStr());

		LocResult old = new LocResult();
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2011-03-05 21:00");
		old.setTracedTime(date.getTime());
		// A time on another day reads as MMM dd yyyy in the default locale.
		assertEquals(new SimpleDateFormat("MMM dd yyyy").format(date), old.getTracedTimeStr());
		// Setting -1 afterwards changes getTracedTime, but the text still shows the earlier date.
		old.setTracedTime(-1L);
		assertEquals(-1L, old.getTracedTime());
		assertEquals(new SimpleDateFormat("MMM dd yyyy").format(date), old.getTracedTimeStr());
	}

	private Loc loc(long time, float accuracy, String provider) {
		Loc loc = new Loc();
		loc.setTracedTime(time);
		loc.setAccuracy(accuracy);
		loc.setProvider(provider);
		return loc;
	}

	@Test
	public void betterLocationRules() {
		// The current fix is at 10000000 ms with accuracy 50 from gps. Shifts of 200000 ms count
		// as much newer or older, while shifts of 1000 ms do not.
		long now = 10000000L;
		Loc current = loc(now, 50, "gps");
		// Any fix is better than no current fix.
		assertTrue(LocationUtil.isBetterLocation(current, null));
		// Being 200 seconds newer wins even with accuracy 900 from another provider. Being 200
		// seconds older loses even with accuracy 1.
		assertTrue("much newer", LocationUtil.isBetterLocation(loc(now + 200000, 900, "network"), current));
		assertFalse("much older", LocationUtil.isBetterLocation(loc(now - 200000, 1, "gps"), current));
		// A slightly older fix still wins when it is more accurate (10 against 50).
		assertTrue("more accurate", LocationUtil.isBetterLocation(loc(now - 1000, 10, "network"), current));
		assertTrue("newer, as accurate", LocationUtil.isBetterLocation(loc(now + 1000, 50, "network"), current));
		// At accuracy 150, being 100 worse, a newer fix wins only when its provider matches.
		assertTrue("newer, a little less accurate, same provider", LocationUtil.isBetterLocation(loc(now + 1000, 150, "gps"), current));
		assertFalse("newer, less accurate, other provider", LocationUtil.isBetterLocation(loc(now + 1000, 150, "network"), current));
		// At accuracy 400, a fix loses even though it is newer and from the same provider.
		assertFalse("newer, far less accurate", LocationUtil.isBetterLocation(loc(now + 1000, 400, "gps"), current));
		assertFalse("older, less accurate", LocationUtil.isBetterLocation(loc(now - 1000, 60, "gps"), current));
	}

	@Test
	public void addressJoinsTheValidParts() {
		Loc loc = new Loc();
		loc.setThoroughfare("Jalan Ampang");
		// The "?" sub-locality is left out. When the admin area equals the locality it appears
		// only once, and with no locality the admin area stands alone.
		loc.setSubLocality("?");
		loc.setLocality("Kuala Lumpur");
		loc.setAdminArea("Wilayah Persekutuan");
		assertEquals("Jalan Ampang, Kuala Lumpur, Wilayah Persekutuan", LocationUtil.getAddress(loc));
		loc.setAdminArea("Kuala Lumpur");
		assertEquals("Jalan Ampang, Kuala Lumpur", LocationUtil.getAddress(loc));
		Loc noLocality = new Loc();
		noLocality.setAdminArea("Selangor");
		assertEquals("Selangor", LocationUtil.getAddress(noLocality));
	}

	@Test
	public void friendsTakeNickAndBlockedMarkFromTheirThreadsPool() {
		Map<String, String> nicks = new HashMap<String, String>();
		nicks.put("60123456789", "Ali");
		// The nick and blocked list are filed under this thread's name. setUser then replaces
		// "old" with "Ali" and marks the friend blocked.
		NickNameMapPoolUtil.getPool().put(thread, nicks);
		BlockedFriendsPoolUtil.getPool().put(thread, Arrays.asList("60123456789"));

		User user = new User();
		user.setMsisdn("60123456789");
		user.setNick("old");
		OkFriend friend = new OkFriend();
		friend.setUser(user);
		assertEquals("Ali", friend.getUser().getNick());
		assertEquals(Constants.INT_TRUE, friend.getIsBlocked());

		User other = new User();
		other.setMsisdn("60199999999");
		other.setNick("Abu");
		// A number in neither pool keeps its own nick and gets 0 for blocked.
		OkFriend plain = new OkFriend();
		plain.setUser(other);
		assertEquals("Abu", plain.getUser().getNick());
		assertEquals(0, plain.getIsBlocked());
	}

	@Test
	public void userImageUrlFallsBackToTheSetting() {
		User user = new User();
		// An empty image URL falls back to the default picture URL, which comes from settings
		// outside this test.
		user.setImageUrl("");
		assertEquals("https://ff.example:18080/ffapp/image/default.jpg", user.getImageUrl());
		user.setImageUrl("https://ff.example:18080/ffapp/image/a.jpg");
		assertEquals("https://ff.example:18080/ffapp/image/a.jpg", user.getImageUrl());
	}

	@Test
	public void cryptoRoundTripsAndRejectsForeignText() {
		// Encrypting changes the text and decrypting restores it. Null decrypts to null, and text
		// that was never encrypted throws IllegalArgumentException.
		String secret = CryptoUtil.encrypt("pass word");
		assertNotEquals("pass word", secret);
		assertEquals("pass word", CryptoUtil.decrypt(secret));
		assertNull(CryptoUtil.decrypt(null));
		try {
			CryptoUtil.decrypt("not encrypted");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// getNext returns a string of exactly the length asked for.
		assertEquals(8, PassPhraseUtil.getNext(8).length());
	}

	@Test
	public void md5AndSignature() throws Exception {
		// "abc" gives the well-known MD5 digest as lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.encode("abc"));
		// The key, call id and secret are joined with no separators: k, 1 and s give
		// api_key=kcall_id=1s.
		assertEquals("api_key=kcall_id=1s", Md5Util.getSignatureFormat("k", "1", "s"));
	}
}
