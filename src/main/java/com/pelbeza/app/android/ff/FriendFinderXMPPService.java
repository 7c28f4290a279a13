/*
 * Runs as a sticky background service that, once the app's checks pass and the device has a
 * connected network, starts an XMPPLoginAsyncTask with the stored phone number and password. As
 * that task's responder, setConnection receives the connection and attaches a chat-message
 * listener. Each message body is posted to a Handler and sent on as an ordered broadcast limited
 * to this app's package. The shared connection field is written by setConnection and read by
 * tryConnecting, letGo and onDestroy. Close callbacks trigger another connection attempt, so
 * deliberate shutdowns go through letGo, which detaches the listener first.
 */
package com.pelbeza.app.android.ff;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelbeza.app.android.task.XMPPLoginAsyncTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * XMPP background service for Friend Finder
 */
public class FriendFinderXMPPService extends Service implements XMPPLoginAsyncTask.LoginXMPPResponder,
		ConnectionListener {

	/**
	 * Action of the broadcast built in processMessage; receivers register for it and read the body
	 * from the "message" extra.
	 */
	public static final String XMPP_BROADCAST_RECEIVE = "com.pelbeza.app.android.ff.xmpp.receive";

	/**
	 * Assigned in onCreate, which Android runs before onStartCommand, so securityCheck and
	 * tryConnecting can rely on it.
	 */
	private FriendFinderApplication app;

	/**
	 * Stays null until setConnection runs; tryConnecting treats null the same as a disconnected
	 * connection.
	 */
	private Connection connection = null;

	static final String TAG = "XMPPService";

	/**
	 * Built during field initialisation, so it is bound to the thread that constructs the service
	 * and runs posted work there.
	 */
	private Handler mHandler = new Handler();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A failed check stops the service instead of connecting.
		if (securityCheck()) {
			Log.i(TAG, "Friend Finder XMPP Service started");
			tryConnecting();
		} else {
			stopSelf();
		}

		// START_STICKY lets the system restart the service after it is killed, which runs these
		// checks again.
		return START_STICKY;
	}

	private void tryConnecting() {
		// With no active or connected network nothing happens here; a later start or close
		// callback is what calls this again.
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().isConnected()) {
				if (connection == null) {
					new XMPPLoginAsyncTask(this, app.getPhoneNumber(), app
							.getPassword()).execute();
				} else {
					// A connection that is still connected is kept, so a repeated start does not
					// log in a second time.
					if (!connection.isConnected())
						new XMPPLoginAsyncTask(this, app.getPhoneNumber(), app
								.getPassword()).execute();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		app = (FriendFinderApplication) this.getApplication();
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelbeza.app.android.task.XMPPLoginAsyncTask.LoginXMPPResponder#setConnection
	 * (org.jivesoftware.smack.XMPPConnection)
	 */
	public synchronized void setConnection(XMPPConnection connection) {
		// An earlier connection is let go, so that only one delivers messages.
		if (this.connection != null && this.connection != connection)
			letGo(this.connection);
		this.connection = connection;
		if (connection != null) {
			// Add a packet listener to get messages sent to us
			connection.addConnectionListener(this);
			// Only chat-type messages pass this filter, which is what makes the cast to Message
			// below hold.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					Message message = (Message) packet;
					// Messages without a body are dropped without a broadcast.
					if (message.getBody() != null) {
						// The bare address drops the resource part, e.g. "a@host/phone" becomes
						// "a@host"; it is used only in the log line.
						String fromName = StringUtils.parseBareAddress(message
								.getFrom());
						Log.i(TAG, "Got text [" + message.getBody()
								+ "] from [" + fromName + "]");
						final String mess = message.getBody();
						// The body is copied to a final local and posted, so processMessage runs
						// on the Handler's thread rather than the thread delivering packets.
						mHandler.post(new Runnable() {
							public void run() {

								processMessage(mess);
							}
						});
					}
				}
			}, filter);
		}
	}

	/**
	 * Security check to confirm if service can go ahead: Airplane mode is off,
	 * Sim is not changed, Phone number is verified and registered
	 * 
	 * @return true if the service may run
	 */
	private Boolean securityCheck() {

		// Checks run in this order and the first failing one decides; all four must pass to return
		// true.
		if (app.isAirplaneModeOn(this)) {
			return false;
		} else if (app.isSimChanged()) {
			return false;
		} else if (!app.isVerified()) {
			return false;
		} else if (!app.isRegistered()) {
			return false;
		} else {
			return true;
		}
	}

	private void processMessage(String message) {

		Intent intent = new Intent();
		intent.setAction(XMPP_BROADCAST_RECEIVE);
		// Setting the package keeps the broadcast within this app's own receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("message", message);
		// Receivers are called one at a time in priority order, and the null permission means none
		// is required of them.
		sendOrderedBroadcast(intent, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "Friend Finder XMPP Service destroyed");
		// The connection is still null if no login ever completed, so there may be nothing to
		// release.
		if (connection != null)
			letGo(connection);

		super.onDestroy();
	}

	/** Disconnects without the close reaching this service, which would log in again. */
	private void letGo(Connection connection) {
		connection.removeConnectionListener(this);
		if (connection.isConnected())
			connection.disconnect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients can only start this service, not bind to it.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelbeza.app.android.task.XMPPLoginAsyncTask.LoginXMPPResponder#
	 * loggingInXMPP()
	 */
	public void loggingInXMPP() {
		Log.i(TAG, "logging in XMPP");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelbeza.app.android.task.XMPPLoginAsyncTask.LoginXMPPResponder#
	 * XMPPLoggedIn()
	 */
	public void XMPPLoggedIn() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
	 */
	public void connectionClosed() {
		Log.i(TAG, "XMPP connection closed");
		Log.i(TAG, "XMPP reconnect after closed");
		// tryConnecting starts a new login only if the network is up and the connection is not
		// connected.
		tryConnecting();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java
	 * .lang.Exception)
	 */
	public void connectionClosedOnError(Exception e) {
		Log.e(TAG, "XMPP connection closed on error " + e.getLocalizedMessage());
		Log.i(TAG, "XMPP reconnect after error");
		// Error closes follow the same reconnect path as normal closes.
		tryConnecting();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.ConnectionListener#reconnectingIn(int)
	 */
	public void reconnectingIn(int seconds) {
		// Only logged; new logins come from the close callbacks.
		Log.i(TAG, "XMPP connection reconnecting in " + seconds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.ConnectionListener#reconnectionFailed(java.lang
	 * .Exception)
	 */
	public void reconnectionFailed(Exception e) {
		Log.i(TAG, "XMPP connection reconnectionfailed");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.ConnectionListener#reconnectionSuccessful()
	 */
	public void reconnectionSuccessful() {
		Log.i(TAG, "XMPP connection reconnection successful");
	}
}
