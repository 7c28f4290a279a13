package com.pelbeza.app.android.ff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.model.LocRequest;
import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.model.Permission;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.pelbeza.ff.server.FriendFinderServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the user, the phone and the network around the app: the server stand-in, the SIM, SMS
 * arrival and Google's push service, and waits for the app's background work.
 */
public class Harness {

	static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();

	static FriendFinderServer server() {
		try {
			return FriendFinderServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts a SIM with this line number, serial and subscriber id in the phone. */
	static void phone(String msisdn, String simSerial, String subscriberId) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(msisdn == null ? null : "+" + msisdn);
		shadowOf(tm).setSimSerialNumber(simSerial);
		shadowOf(tm).setSubscriberId(subscriberId);
		shadowOf(tm).setSimState(simSerial == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
	}

	/** Runs the main looper until the condition holds: background tasks post back to it. */
	static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static void clickPositive(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Told of every screen opened: the start prints them. */
	static Consumer<Activity> onScreen = screen -> { };

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	/** Opens the screen the intent names, as the system would. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.put(controller.get(), controller);
		onScreen.accept(controller.get());
		return controller.get();
	}

	/** The user turns the screen off and on again: it pauses and resumes. */
	static void pauseAndResume(Activity screen) {
		controllers.get(screen).pause().resume();
	}

	/** The user leaves the screen: it pauses and stops. */
	static void close(Activity screen) {
		controllers.remove(screen).pause().stop();
	}

	/** The next screen the activity started, opened; a finishing screen closes first. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		ActivityController<?> controller = controllers.remove(from);
		if (controller != null && from.isFinishing()) {
			controller.pause().stop().destroy();
		}
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	static String get(String path) {
		try {
			InputStream in = new URL("https://127.0.0.1:" + FriendFinderServer.PORT + path).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			in.close();
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a request to the server as a user with the token (or none); answers the body. */
	static String call(String method, String path, String token, String contentType, String body) {
		try {
			java.net.HttpURLConnection http = (java.net.HttpURLConnection) new URL("https://127.0.0.1:"
					+ FriendFinderServer.PORT + "/ffapp/api/" + path).openConnection();
			http.setRequestMethod(method);
			if (token != null) {
				http.setRequestProperty("authToken", token);
			}
			if (body != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", contentType);
				http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
				in.close();
			}
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers another user with the server as its phone would; answers its token. */
	static String serverUser(String msisdn, String nick, String message) {
		server();
		String form = "serviceId=1&channelId=7&telco=Maxis&isRetry=1&msisdn=" + msisdn;
		call("POST", "msisdnauth/req", null, "application/x-www-form-urlencoded", form);
		call("POST", "msisdnauth/verify", null, "application/x-www-form-urlencoded", "msisdn=" + msisdn
				+ "&verificationCode=" + latestCode(msisdn));
		User user = new User();
		user.setMsisdn(msisdn);
		user.setSsno("896" + msisdn);
		user.setNick(nick);
		user.setPersonalizedMsg(message);
		user.setPwd(CryptoUtil.encrypt("secret"));
		String saved = call("POST", "user/sou", null, "application/json", GSON.toJson(user));
		return GSON.fromJson(saved, Result.class).getAuthToken();
	}

	/** A permission request of the type from the source, as its phone would send it. */
	static String permit(String token, PermissionType type, String source, String target, int notificationId) {
		Permission permission = new Permission();
		permission.setServiceId(1);
		permission.setChannelId(7);
		permission.setSourceMsisdn(source);
		permission.setTargetMsisdn(target);
		permission.setPermissionType(type.getCode());
		permission.setNotificationId(notificationId);
		return GSON.fromJson(call("POST", "permit", token, "application/json", GSON.toJson(permission)), Result.class)
				.getResultCode();
	}

	static Notification[] notifications(String msisdn, String token) {
		return GSON.fromJson(call("GET", "notification/getinfo/1/7/" + msisdn, token, null, null), Notification[].class);
	}

	/** b asks to see a, and a grants it: a becomes b's friend. */
	static void friends(String a, String aToken, String b, String bToken) {
		assertEquals("0", permit(bToken, PermissionType.ADD, b, a, -1));
		Notification ask = notifications(a, aToken)[0];
		assertEquals("0", permit(aToken, PermissionType.OK, a, b, ask.getNotificationId()));
	}

	/** The content intent of a main screen tab. */
	static Intent tab(FriendFinderActivity main, String tag) {
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/** The rows of a list, less its header. */
	static int rows(android.widget.ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	static void toast(String text) {
		idleUntil("the toast " + text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** The intent that opens a friend's screen. */
	static Intent viewFriend(String msisdn, String nick) {
		User user = new User();
		user.setMsisdn(msisdn);
		user.setNick(nick);
		com.pelbeza.ff.api.model.Friend friend = new com.pelbeza.ff.api.model.Friend();
		friend.setUser(user);
		return new Intent(app(), ViewFriendActivity.class).putExtra("friend", friend);
	}

	/** Test code alone switches the billing stand-in to paid, to reach the success path. */
	static void billingPaid(boolean paid) {
		try {
			java.lang.reflect.Field field = com.pelbeza.ff.server.Billing.class.getDeclaredField("paid");
			field.setAccessible(true);
			field.setBoolean(null, paid);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's own token, as its requests carry it. */
	static String token() {
		return CryptoUtil.decrypt(((FriendFinderApplication) app()).getAuthToken());
	}

	/** The newest SMS the server sent to the number. */
	static Map<?, ?> latestSms(String msisdn) {
		Map<?, ?>[] all = GSON.fromJson(get("/ffapp/test/sms/" + msisdn), Map[].class);
		return all[all.length - 1];
	}

	/** The verification code in the newest SMS to the number. */
	static String latestCode(String msisdn) {
		String text = (String) latestSms(msisdn).get("message");
		return text.substring(text.indexOf('[') + 1, text.indexOf(']'));
	}

	/** The newest SMS the server sent to the number, as the phone gets it. */
	static void deliverLatestSms(String msisdn) {
		Map<?, ?> sms = latestSms(msisdn);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu((String) sms.get("shortCode"), (String) sms.get("message")) });
		app().sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU from the sender with the text in UCS2. */
	static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(sender.length());
		pdu.write(0x81);
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS2
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	/** The push messages the server queued for the number, taken from Google's push service. */
	static String[] waitingPushes(String msisdn) {
		return GSON.fromJson(get("/ffapp/test/push/" + msisdn), String[].class);
	}

	/** Google's push service, which holds the permission the app asks of it, hands the message to the phone. */
	static void pushArrives(String payload) {
		shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The source's phone asks for the target's location, as SendFindFriendRequestAsyncTask does. */
	static String findFriend(String token, String source, String target) {
		LocRequest request = new LocRequest();
		request.setServiceId(1);
		request.setChannelId(7);
		request.setSourceMsisdn(source);
		request.setTargetMsisdn(target);
		return call("POST", "loc/findfren/req", token, "application/json", GSON.toJson(request));
	}

	/** Google's push service answers the app's registration request with an id. */
	static void c2dmRegistered(String registrationId) {
		Intent request;
		do {
			request = shadowOf(app()).getNextStartedService();
			assertNotNull("no C2DM registration requested", request);
		} while (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction()));
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", registrationId);
		app().sendOrderedBroadcast(registration, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the number on the verification screen and asks for verification. */
	static void requestVerification(VerificationInitialActivity screen, String msisdn) {
		((EditText) screen.findViewById(R.id.verify_phone)).setText(msisdn);
		screen.findViewById(R.id.verify_request).performClick();
	}

	/**
	 * Asks for the number's verification on the screen and confirms it: the next screen waits for
	 * the SMS, whose sender the server named.
	 */
	static VerificationContinuedActivity codeRequested(VerificationInitialActivity initial, String msisdn) {
		requestVerification(initial, msisdn);
		idleUntil("the confirm dialog", () -> latestDialog() != null && latestDialog().isShowing()
				&& message(latestDialog()).contains("+" + msisdn));
		System.out.println("  (dialog) " + message(latestDialog()) + " -> OK");
		clickPositive(latestDialog());
		VerificationContinuedActivity continued = next(initial, VerificationContinuedActivity.class);
		idleUntil("the SMS short code", () -> !((FriendFinderApplication) continued.getApplication()).getvSMSSender().equals(""));
		return continued;
	}

	/**
	 * Registers a new number through the screens, SMS and push played as the network would,
	 * and answers the main screen it ends on.
	 */
	static FriendFinderActivity register(String msisdn, String simSerial, String subscriberId) {
		server();
		phone(msisdn, simSerial, subscriberId);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		FriendFinderActivity launched = open(FriendFinderActivity.class, launcher);
		VerificationContinuedActivity continued = codeRequested(next(launched, VerificationInitialActivity.class), msisdn);
		FriendFinderApplication app = (FriendFinderApplication) continued.getApplication();
		deliverLatestSms(msisdn);
		idleUntil("the verification", app::isVerified);
		c2dmRegistered("c2dm-" + msisdn);
		idleUntil("the registration", app::isRegistered);
		return next(continued, FriendFinderActivity.class);
	}
}
