/*
 * Checks the app's first start under Robolectric. The main screen must hand over to the
 * verification screen and finish, and asking for verification with an empty number field must show
 * an alert.
 */
package com.pelbeza.app.android.ff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void newInstallOpensVerificationAndAnEmptyNumberShowsItsDialog() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the SIM serial is set; the line number and subscriber id stay at the shadow's
		// defaults.
		shadowOf(tm).setSimSerialNumber("8960123456789");

		// setup() drives the activity through create, start, post-create, resume and visible, so
		// its start-up logic has run before the next started intent is read.
		FriendFinderActivity main = Robolectric.buildActivity(FriendFinderActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(VerificationInitialActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// The verification screen is built from the very intent the main screen started, so any
		// extras that intent carried reach it.
		VerificationInitialActivity verification = Robolectric.buildActivity(VerificationInitialActivity.class, next)
				.setup().get();
		EditText phone = (EditText) verification.findViewById(R.id.verify_phone);
		phone.setText("");
		verification.findViewById(R.id.verify_request).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please enter your mobile phone number.", shadowOf(dialog).getMessage().toString());
	}
}
