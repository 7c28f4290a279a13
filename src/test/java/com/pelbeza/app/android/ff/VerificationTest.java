/*
 * Covers phone-number verification. It checks manual code entry, the session timer of
 * VerificationContinuedActivity, numbers and SIM states the app refuses, the server's limit on
 * code requests, recognising an already registered SIM without a new SMS, and falling back to
 * verification when the token is refused or the SIM changes. Tests call server() before setting
 * the phone identities with phone, then drive the screens and read codes and sent SMS back from
 * the server.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

	private VerificationContinuedActivity waitingForCode(String msisdn) {
		server();
		phone(msisdn, "896" + msisdn, "502" + msisdn);
		// Requests a code from the initial screen and returns the screen that then waits for it.
		return codeRequested(open(VerificationInitialActivity.class, null), msisdn);
	}

	private void sendCode(VerificationContinuedActivity screen, String code) {
		((EditText) screen.findViewById(R.id.verify_manual_code)).setText(code);
		screen.findViewById(R.id.verify_send_manual_button).performClick();
	}

	@Test
	public void manualCodeEntryChecksTheCode() {
		VerificationContinuedActivity screen = waitingForCode("60171000002");
		assertEquals("Verify +60171000002", ((TextView) screen.findViewById(R.id.verify_header_text)).getText().toString());
		sendCode(screen, "");
		assertEquals("Please enter the verification code.", message(latestDialog()));

		String code = latestCode("60171000002");
		// Whichever of the two fixed codes differs from the real one is sent, so the code is
		// always wrong; a real code of "0000" gets "1111".
		sendCode(screen, code.equals("0000") ? "1111" : "0000");
		idleUntil("the wrong code dialog", () -> message(latestDialog()).startsWith("The verification code is wrong"));

		FriendFinderApplication app = (FriendFinderApplication) screen.getApplication();
		sendCode(screen, code);
		// The right code marks the app verified and stores the number without the plus sign shown
		// in the header.
		idleUntil("the verification", app::isVerified);
		assertEquals("60171000002", app.getPhoneNumber());
	}

	/** Whether the screen's session timer was cancelled: a cancelled Timer takes no more tasks. */
	private static boolean timerCancelled(VerificationContinuedActivity screen) throws Exception {
		// Reads the private timer field by reflection. A do-nothing task is scheduled 600000 ms
		// (ten minutes) ahead so it cannot run during the test, and Timer.schedule throws
		// IllegalStateException once the timer has been cancelled.
		Field field = VerificationContinuedActivity.class.getDeclaredField("timer");
		field.setAccessible(true);
		try {
			((Timer) field.get(screen)).schedule(new TimerTask() {
				public void run() {
				}
			}, 600000L);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void theSessionTimerEndsWithTheScreen() throws Exception {
		// Without a msisdn extra the screen finishes at once, and its timer is already cancelled.
		VerificationContinuedActivity noNumber = open(VerificationContinuedActivity.class, null);
		assertTrue(noNumber.isFinishing());
		assertTrue(timerCancelled(noNumber));

		server();
		phone("60121000007", "89660121000007", "50260121000007");
		ActivityController<VerificationContinuedActivity> waiting = Robolectric.buildActivity(VerificationContinuedActivity.class,
				new Intent(app(), VerificationContinuedActivity.class).putExtra("msisdn", "60121000007").putExtra("imsi", "89660121000007"))
				.setup();
		// With the extras given, running the screen through pause, stop and destroy cancels the
		// timer.
		waiting.pause().stop().destroy();
		assertTrue(timerCancelled(waiting.get()));
	}

	@Test
	public void numbersTheAppCannotVerifyShowTheirDialogs() {
		server();
		phone("60161000003", "89660161000003", "50260161000003");
		VerificationInitialActivity screen = open(VerificationInitialActivity.class, null);
		requestVerification(screen, "60161000003");
		idleUntil("the telco dialog", () -> latestDialog() != null
				&& message(latestDialog()).equals("This version of FriendFinder app only supports Maxis mobile number."));

		// A malformed number is refused with the invalid_number message, and a null SIM serial
		// gives the no-SIM dialog.
		requestVerification(screen, "012-345");
		assertEquals(((Context) screen).getString(R.string.invalid_number), message(latestDialog()));

		TelephonyManager tm = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber(null);
		requestVerification(screen, "60121000003");
		assertTrue(message(latestDialog()).startsWith("No SIM card found"));
	}

	@Test
	public void tooManyCodeRequestsShowTheServerError() {
		server();
		phone("60121000006", "89660121000006", "50260121000006");
		// Five requests for this number go straight to the server first, and the screen's own
		// request then ends in the common error dialog.
		for (int i = 0; i < 5; i++) {
			call("POST", "msisdnauth/req", null, "application/x-www-form-urlencoded", "msisdn=60121000006&telco=Maxis");
		}
		open(VerificationContinuedActivity.class, new Intent(app(), VerificationContinuedActivity.class)
				.putExtra("msisdn", "60121000006").putExtra("imsi", "89660121000006"));
		idleUntil("the server error", () -> latestDialog() != null
				&& app().getString(R.string.common_error).equals(message(latestDialog())));
	}

	@Test
	public void aUserRegisteredOnThisSimIsRecognisedWithoutSms() {
		register("60121000004", "89660121000004", "50260121000004");
		// Counts the SMS already sent to this number, then clears the "FriendFinder" preferences
		// so the app has to verify again.
		int sent = GSON.fromJson(get("/ffapp/test/sms/60121000004"), Object[].class).length;
		FriendFinderApplication app = (FriendFinderApplication) app();
		app.getSharedPreferences("FriendFinder", Context.MODE_PRIVATE).edit().clear().commit();

		VerificationInitialActivity screen = open(VerificationInitialActivity.class, null);
		requestVerification(screen, "60121000004");
		idleUntil("the verification", app::isVerified);
		c2dmRegistered("c2dm-again");
		idleUntil("the registration", app::isRegistered);
		next(screen, FriendFinderActivity.class);
		// Verifying the same SIM sends no further SMS, and the new push registration id reaches
		// the server.
		assertEquals(sent, GSON.fromJson(get("/ffapp/test/sms/60121000004"), Object[].class).length);
		assertEquals("c2dm-again", server().users.get("60121000004").getC2dmRegId());
	}

	@Test
	public void aRefusedTokenOrAnotherSimSendsTheUserBackToVerification() {
		FriendFinderActivity main = register("60121000005", "89660121000005", "50260121000005");
		FriendFinderApplication app = (FriendFinderApplication) main.getApplication();
		Intent meTab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("Me")).getContentAsIntent();

		MeActivity me = open(MeActivity.class, meTab);
		TextView name = (TextView) me.findViewById(R.id.me_name);
		idleUntil("the profile", () -> name.getText().toString().equals("60121000005"));

		// Changing the server's token for this user makes the next Me load fail, which clears
		// registration; a new main screen then goes to verification.
		server().tokens.put("60121000005", "another install's token");
		open(MeActivity.class, meTab);
		idleUntil("the refusal", () -> !app.isRegistered());
		FriendFinderActivity again = open(FriendFinderActivity.class, null);
		next(again, VerificationInitialActivity.class);

		// Registration is forced back on while the phone reports a different SIM serial; the main
		// screen again goes to verification and clears registration.
		app.setRegistered(true);
		phone("60121000005", "89660129999999", "50260121000005");
		FriendFinderActivity otherSim = open(FriendFinderActivity.class, null);
		next(otherSim, VerificationInitialActivity.class);
		assertFalse(app.isRegistered());
	}
}
