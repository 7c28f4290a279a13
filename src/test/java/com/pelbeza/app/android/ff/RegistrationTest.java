/*
 * Checks first registration under Robolectric: after register() the main activity must show its
 * three tabs and a hidden badge, and the server's user record must match the values sent. The
 * password and token are checked by decrypting the server's and the app's stored copies with
 * CryptoUtil.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Test
	public void newNumberIsVerifiedBySmsAndOpensTheTabs() {
		FriendFinderActivity main = register("60121000001", "89601000001", "502121000001");
		FriendFinderApplication app = (FriendFinderApplication) main.getApplication();

		TabHost tabs = main.getTabHost();
		assertFalse(main.isFinishing());
		for (String tab : new String[] { "Friends", "Contacts", "Me" }) {
			// Each tab's content Intent carries the extra "parent" with the value "tab".
			assertEquals("tab", shadowOf(shadowOf(tabs).getSpecByTag(tab)).getContentAsIntent().getStringExtra("parent"));
		}
		idleUntil("the badge count", () -> main.findViewById(R.id.notification_badge).getVisibility() == View.INVISIBLE);

		User saved = server().users.get("60121000001");
		assertEquals("89601000001", saved.getSsno());
		assertEquals("502121000001", saved.getImsi());
		// The push registration id is "c2dm-" followed by the number.
		assertEquals("c2dm-60121000001", saved.getC2dmRegId());
		// The server keeps the password encrypted, and the app keeps its auth token encrypted, so
		// each side is decrypted before being compared with the other's plain copy.
		assertEquals(app.getPassword(), CryptoUtil.decrypt(saved.getPwd()));
		assertEquals(8, app.getPassword().length());
		assertEquals(server().tokens.get("60121000001"), CryptoUtil.decrypt(app.getAuthToken()));
	}
}
