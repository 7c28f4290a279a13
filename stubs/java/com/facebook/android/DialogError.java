/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: only the members the app calls.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
