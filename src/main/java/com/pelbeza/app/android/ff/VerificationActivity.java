package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.pelbeza.app.android.task.SaveUserAsyncTask;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;

/**
 * Base of the verification screens: the number being verified, the dialogs both show, and the
 * steps after a successful verification (C2DM registration, then login with the server).
 */
public class VerificationActivity extends Activity implements SaveUserAsyncTask.SaveUserResponder {

	/** Google account that sends the app's push messages. */
	public static final String C2DM_SENDER = "friendfinder.push@example.com";

	protected String msisdn;
	/** Serial number of the SIM the number is verified on. */
	protected String imsi;
	protected String password = "";
	protected String C2DMId;
	protected FriendFinderApplication app;
	protected Dialog mDialog;

	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FriendFinderApplication) getApplication();
	}

	protected ProgressDialog setProgressDialog(String message) {
		return ProgressDialog.show(this, "", message, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String message;
		switch (id) {
		case 0:
			message = "Please enter your mobile phone number.";
			break;
		case 1:
			message = "Please enter the verification code.";
			break;
		case 2:
			message = "The verification code is wrong. Please try again.";
			break;
		case 4:
			message = "Unable to look up your number. Please try again.";
			break;
		case 5:
			message = getString(R.string.common_error);
			break;
		case 7:
			message = getString(R.string.invalid_number);
			break;
		case 9:
			message = getString(R.string.null_c2dm);
			break;
		case 10:
			message = getString(R.string.no_connection_verification);
			break;
		case 13:
			message = "No SIM card found. Please insert a SIM card to verify your number.";
			break;
		default:
			return null;
		}
		return new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ok, null).create();
	}

	/**
	 * Keeps the verified number and asks Google's push service for a registration id; the
	 * screen's REGISTRATION receiver then logs in.
	 */
	protected void verifySuccess(boolean verified) {
		app.setPhoneNumber(msisdn);
		app.setSimSerial(imsi);
		app.setVerified(verified);

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		registration.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registration.putExtra("sender", C2DM_SENDER);
		startService(registration);
	}

	/**
	 * Registers the verified user with the server.
	 */
	protected void login() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		user = new User();
		user.setMsisdn(msisdn);
		user.setSsno(imsi);
		user.setImsi(tm.getSubscriberId());
		user.setTelco(app.getTelco());
		user.setC2dmRegId(C2DMId);
		user.setC2dmSenderId(C2DM_SENDER);
		new SaveUserAsyncTask(this, user, password == null ? "" : password, app.getAuthToken()).execute();
	}

	public void savingUser() {
		mDialog = setProgressDialog("Registering...");
	}

	public void userSaved(Result result) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (result == null) {
			showDialog(10);
		} else if (ErrorCode.getCode(result.getResultCode()) != ErrorCode.SUCCESS) {
			showDialog(5);
		} else {
			// the task encrypted the password it sent, generated when there was none
			app.setPassword(CryptoUtil.decrypt(user.getPwd()));
			app.setAuthToken(result.getAuthToken());
			app.setRegistered(true);
			app.setAuthenticated(true);
			startActivity(new Intent(this, FriendFinderActivity.class));
			finish();
		}
	}
}
