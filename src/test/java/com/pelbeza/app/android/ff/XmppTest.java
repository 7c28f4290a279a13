/*
 * Checks the app's XMPP path under Robolectric against a real prosody server on local port 5222
 * and the backend reached through the Harness helpers. A one-time class setup starts prosody only
 * when nothing answers on that port. One test follows a freshly registered user from opening the
 * activity through the XMPP login, two server-sent messages and a reconnect. The other checks that
 * the service stops itself without connecting when airplane mode is on or the app is unverified.
 * Both tests read the service's private connection field by reflection, so renaming that field
 * makes connectionOf throw IllegalStateException.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {

	/** The backend's XMPP server: Debian's prosody with stubs/xmpp, started when not running. */
	@BeforeClass
	public static void prosody() throws Exception {
		// A server that is already listening is reused as it is, whether an earlier run or someone
		// else started it.
		if (!listening()) {
			// mkdirs returns false without an error when the directory already exists, so repeated
			// runs are fine.
			new File("/tmp/ff-prosody").mkdirs();
			// The launched process must exit with status 0. The port is then polled because the
			// server may not accept connections yet when the launcher returns.
			Process start = new ProcessBuilder("prosody", "-D", "--config", "stubs/xmpp/prosody.cfg.lua").inheritIO().start();
			assertEquals(0, start.waitFor());
			// Waits up to 20 seconds in 100 ms steps. If the port never opens, the assertion below
			// fails with its message instead of the setup hanging.
			long end = System.currentTimeMillis() + 20000;
			while (!listening() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		}
		assertTrue("prosody is not listening on 5222", listening());
	}

	/**
	 * Probes by opening a TCP connection and closing it at once. Any failure, such as a refused
	 * connection, counts as not listening.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null while the service has not set its connection. A missing field is rethrown as
	 * IllegalStateException, so the test fails loudly rather than passing on a null.
	 */
	private static XMPPConnection connectionOf(FriendFinderXMPPService service) {
		try {
			Field field = FriendFinderXMPPService.class.getDeclaredField("connection");
			field.setAccessible(true);
			return (XMPPConnection) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The null check lets this be polled before the service has created its connection.
	 */
	private static boolean loggedIn(XMPPConnection connection) {
		return connection != null && connection.isAuthenticated();
	}

	/**
	 * Counts the app's broadcasts carrying the service's receive action since the last
	 * clearBroadcastIntents. Callers therefore clear first and then compare against an exact
	 * count.
	 */
	private static long xmppBroadcasts() {
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> FriendFinderXMPPService.XMPP_BROADCAST_RECEIVE.equals(i.getAction())).count();
	}

	@Test
	public void theServerSendsByChatToTheLoggedInAppAndTheServiceLogsInAgain() throws Exception {
		// a number of its own each run: the XMPP server may still hold an earlier run's account
		String me = String.format("6012%07d", System.currentTimeMillis() % 10000000);
		register(me, "896" + me, "502" + me);
		FriendFinderApplication app = (FriendFinderApplication) app();

		// Earlier started-service intents are dropped, so the next one taken is the one the opened
		// activity started.
		shadowOf(app).clearStartedServices();
		open(FriendFinderActivity.class, null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FriendFinderXMPPService.class.getName(), start.getComponent().getClassName());
		// The service is built from the very intent the activity sent. It is then taken through
		// create and onStartCommand by hand.
		FriendFinderXMPPService service = Robolectric.buildService(FriendFinderXMPPService.class, start)
				.create().startCommand(0, 1).get();
		idleUntil("the XMPP login", () -> loggedIn(connectionOf(service)));
		idleUntil("the backend sees the app", () -> server().xmpp.available(me));

		// Clearing here makes the counts below cover only the permission request and the location
		// request.
		shadowOf(app).clearBroadcastIntents();
		String asker = serverUser("60171001602", "Ali", null);
		friends(me, token(), "60171001602", asker);
		// Exactly one XMPP broadcast after the friends call shows that the permission request
		// arrived by chat.
		idleUntil("the permission request", () -> xmppBroadcasts() == 1);
		// Started services are cleared just before the location request, so the wait below matches
		// the pull-location service it starts and not an earlier one.
		shadowOf(app).clearStartedServices();
		findFriend(asker, "60171001602", me);
		idleUntil("the location request", () -> {
			Intent next = shadowOf(app).peekNextStartedService();
			return next != null && next.getComponent().getClassName().equals(FriendFinderPullLocationService.class.getName());
		});
		// Together these show that both messages came over XMPP: no push is left waiting for the
		// number and the app posted no notification.
		assertEquals(2, xmppBroadcasts());
		assertEquals(0, waitingPushes(me).length);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// Dropping the first connection must produce a new, authenticated connection object, which
		// is checked by identity.
		XMPPConnection first = connectionOf(service);
		first.disconnect();
		idleUntil("the new login", () -> connectionOf(service) != first && loggedIn(connectionOf(service)));
		XMPPConnection last = connectionOf(service);
		// onDestroy is called directly. The three-second wait gives any pending reconnect time to
		// replace the field, which the assertSame then rules out.
		service.onDestroy();
		long end = System.currentTimeMillis() + 3000;
		idleUntil("three seconds", () -> System.currentTimeMillis() > end);
		assertSame("no login after the service is destroyed", last, connectionOf(service));
		assertFalse(last.isConnected());
	}

	@Test
	public void aFailedSecurityCheckStopsTheServiceWithoutConnecting() throws Exception {
		register("60121001701", "89660121001701", "50260121001701");
		FriendFinderApplication app = (FriendFinderApplication) app();
		// With airplane mode on, the service must stop itself while its connection field is still
		// null.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		FriendFinderXMPPService plane = Robolectric.buildService(FriendFinderXMPPService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(plane).isStoppedBySelf());
		assertNull(connectionOf(plane));

		// Airplane mode is switched back off, so that only the unverified flag can make the second
		// service stop.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		app.setVerified(false);
		FriendFinderXMPPService unverified = Robolectric.buildService(FriendFinderXMPPService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(unverified).isStoppedBySelf());
		assertNull(connectionOf(unverified));
	}
}
