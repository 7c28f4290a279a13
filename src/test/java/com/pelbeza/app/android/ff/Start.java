/*
 * Runs the single start test from a main method and prints every screen as a text outline of its
 * visible views, ending with the loaded main screen and the tabs it has.
 */
package com.pelbeza.app.android.ff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: starts the server stand-in and registers a number (the first argument) through the
 * app's screens from its launcher, as a user does, printing what each screen shows. Run by the README's start command (not a test: surefire leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// An empty or missing argument leaves ff.number unset, so start falls back to its default
		// number; the exit code is 0 only when the test passed.
		if (args.length > 0 && args[0].length() > 0) {
			System.setProperty("ff.number", args[0]);
		}
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * Invisible views are skipped together with their whole subtree. Button is checked before
	 * TextView because a Button is a TextView, and a TextView with empty text prints nothing. Only
	 * ViewGroups recurse, and their children keep the same indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println(indent + "[" + edit.getHint() + ": " + edit.getText() + "]");
		} else if (view instanceof Button) {
			System.out.println(indent + "<" + ((Button) view).getText() + ">");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	@Test
	public void start() {
		String number = System.getProperty("ff.number", "60123456789");
		System.out.println("Registering " + number + " (SIM, SMS and push played by the harness)");
		// Hands print to the harness as its onScreen callback, so the screens reached during
		// registration get printed.
		Harness.onScreen = Start::print;
		// The two other identity numbers are built by prefixing the number, so each number gets
		// its own.
		FriendFinderActivity main = Harness.register(number, "896" + number, "502" + number);
		// Waits until the badge is hidden or its count text is filled in, so the printout shows
		// the loaded state.
		Harness.idleUntil("the notification count", () -> main.findViewById(R.id.notification_badge).getVisibility() != View.VISIBLE
				|| ((TextView) main.findViewById(R.id.notification_badge_text)).getText().length() > 0);
		System.out.println("=== " + main.getClass().getSimpleName() + " after loading");
		print(main.getWindow().getDecorView(), "  ");
		for (String tab : new String[] { "Friends", "Contacts", "Me" }) {
			// Only tabs the TabHost actually has are printed.
			if (shadowOf(main.getTabHost()).getSpecByTag(tab) != null) {
				System.out.println("  [tab] " + tab);
			}
		}
	}
}
