/*
 * The backend's XMPP part of the Friend Finder server stand-in, with Smack: it creates each saved
 * user's account on the XMPP server (stubs/xmpp), keeps the user in its own account's roster to
 * see the user's presence, and sends a notification as a chat message to a user who is available.
 * When no XMPP server answers, it does nothing and the server pushes by C2DM alone.
 */
package com.pelbeza.ff.server;

import com.pelbeza.ff.api.common.Constants;

import java.util.Properties;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XmppBackend {

	private final String host;
	private final int port;
	private final String account;
	private final String password;
	private XMPPConnection connection;

	XmppBackend(Properties settings) {
		host = settings.getProperty("xmpp.host");
		port = Integer.parseInt(settings.getProperty("xmpp.port"));
		account = settings.getProperty("xmpp.account");
		password = settings.getProperty("xmpp.password");
	}

	/**
	 * The backend's roster, logged in (its account made first) when no login is up; null when no
	 * XMPP server answers.
	 */
	private Roster roster() {
		if (connection == null || !connection.isAuthenticated()) {
			try {
				createAccount(account, password);
				XMPPConnection login = connect();
				login.login(account, password);
				connection = login;
			} catch (XMPPException e) {
				return null;
			}
		}
		return connection.getRoster();
	}

	private XMPPConnection connect() throws XMPPException {
		XMPPConnection opened = new XMPPConnection(new ConnectionConfiguration(host, port, host));
		opened.connect();
		return opened;
	}

	/** Creates the account unless the XMPP server has it already. */
	private void createAccount(String user, String pwd) throws XMPPException {
		XMPPConnection opened = connect();
		try {
			opened.getAccountManager().createAccount(user, pwd);
		} catch (XMPPException exists) {
			// the account stays as it is
		} finally {
			opened.disconnect();
		}
	}

	/** A saved user gets its account and a place in the backend's roster, once. */
	synchronized void saved(String msisdn, String pwd) {
		Roster roster = roster();
		String jid = msisdn + "@" + host;
		if (roster != null && roster.getEntry(jid) == null) {
			try {
				createAccount(msisdn, pwd);
				roster.createEntry(jid, msisdn, null);
			} catch (XMPPException e) {
				// the user gets C2DM alone
			}
		}
	}

	/** Whether the user's presence is available, as the backend's roster sees it. */
	public synchronized boolean available(String msisdn) {
		Roster roster = roster();
		return roster != null && Constants.XMPP_ACC_PRESENCE_AVAILABLE.equals(
				roster.getPresence(msisdn + "@" + host).getType().name());
	}

	/** Sends the body as a chat message to an available user; false when the user is not. */
	synchronized boolean send(String msisdn, String body) {
		if (!available(msisdn)) {
			return false;
		}
		Message message = new Message(msisdn + "@" + host, Message.Type.chat);
		message.setBody(body);
		connection.sendPacket(message);
		return true;
	}
}
