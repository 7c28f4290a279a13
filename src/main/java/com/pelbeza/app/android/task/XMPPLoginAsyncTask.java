/*
 * Opens a Smack XMPP connection and logs in on a background thread. The responder is told before
 * the attempt and handed the connection afterwards, or null if the attempt failed.
 */
package com.pelbeza.app.android.task;

import android.os.AsyncTask;
import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Connects to the backend's XMPP server and logs in with the phone number and password.
 */
public class XMPPLoginAsyncTask extends AsyncTask<Void, Void, XMPPConnection> {

	private static final String HOST = "xmpp.example";
	private static final int PORT = 5222;

	private LoginXMPPResponder responder;
	private String username;
	private String password;

	public XMPPLoginAsyncTask(LoginXMPPResponder responder, String username, String password) {
		this.responder = responder;
		this.username = username;
		this.password = password;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts.
		responder.loggingInXMPP();
	}

	@Override
	protected XMPPConnection doInBackground(Void... params) {
		// The service name given is the host itself, so logins are made as users of that domain.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(HOST, PORT, HOST));
		try {
			connection.connect();
			connection.login(username, password);
			return connection;
		} catch (XMPPException e) {
			Log.e("XMPPLogin", "XMPP login failed " + e.getLocalizedMessage());
			// A failed login can leave the socket open, so it is closed here before null is
			// returned.
			if (connection.isConnected()) {
				connection.disconnect();
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute(XMPPConnection connection) {
		// Called even with null, so the responder can drop any old connection. XMPPLoggedIn
		// follows only on success.
		responder.setConnection(connection);
		if (connection != null) {
			responder.XMPPLoggedIn();
		}
	}

	public interface LoginXMPPResponder {
		void loggingInXMPP();

		void setConnection(XMPPConnection connection);

		void XMPPLoggedIn();
	}
}
