/*
 * Drives the settings screens end to end under Robolectric against the harness server. It covers
 * the OK list and block list reached from the Me screen, editing the account with a photo upload,
 * the privacy and FacebookSettingActivity screens with location sharing, and the status rules of
 * HttpRestUtil. Each test starts from Harness.register, which returns the main
 * FriendFinderActivity. It then opens screens with open or follows them with next, and waits with
 * idleUntil until background work shows in the views or in server() state. The Gallery provider
 * and addressKnown supply the picture and the location fix the app would otherwise get from the
 * phone.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.model.OkFriend;
import com.pelbeza.ff.api.model.User;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * GeocoderShadow is installed for every test in the class, but only the privacy test sets its
 * street before an address is looked up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class SettingsTest {

	/** The phone's picture gallery: every picture is the file set here. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself, so the test can only
		 * reach it here; it must be set before the app queries the provider.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, projection, selection and sort order and always returns a single row
		 * whose only column "_data" holds path. Any image URI the app resolves under this
		 * authority therefore maps to the same file.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * The tests never write to the gallery: insert returns no URI, and delete and update
		 * report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Scans positions from 1 upward, so position 0 is never matched. It clicks the first row whose
	 * friend has the given msisdn, then picks entry item of the dialog that click opened; in these
	 * tests entry 0 removes the permission and entry 1 toggles the block. The test fails when no
	 * row matches.
	 */
	private static void chooseOn(ListView list, String msisdn, int item) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((OkFriend) list.getItemAtPosition(i)).getUser().getMsisdn().equals(msisdn)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				shadowOf((AlertDialog) latestDialog()).clickOnItem(item);
				return;
			}
		}
		fail(msisdn + " not listed");
	}

	/**
	 * Same scan as chooseOn but without clicking; null means the msisdn is no longer listed, which
	 * the removal check relies on.
	 */
	private static OkFriend okRow(ListView list, String msisdn) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			OkFriend ok = (OkFriend) list.getItemAtPosition(i);
			if (ok.getUser().getMsisdn().equals(msisdn)) {
				return ok;
			}
		}
		return null;
	}

	@Test
	public void okListRemovesBlocksAndUnblocksAndTheBlockListUnblocks() {
		FriendFinderActivity main = register("60121001101", "89660121001101", "50260121001101");
		String me = token();
		friends("60121001101", me, "60171001102", serverUser("60171001102", "Kamal", null));
		friends("60121001101", me, "60171001103", serverUser("60171001103", "Lina", null));
		friends("60121001101", me, "60171001104", serverUser("60171001104", "Mona", null));

		MeActivity meScreen = open(MeActivity.class, tab(main, "Me"));
		meScreen.findViewById(R.id.me_ok_list).performClick();
		OkListActivity ok = next(meScreen, OkListActivity.class);
		ListView list = (ListView) ok.findViewById(android.R.id.list);
		// All three friendships made above must be loaded before any row is chosen.
		idleUntil("the OK list", () -> rows(list) == 3);

		// Entry 1 blocks a friend who is not blocked; choosing the same entry again unblocks, as
		// the two toasts show.
		chooseOn(list, "60171001102", 1);
		toast("Successfully Blocked User");
		// The row count stays 3 because blocking marks the friend with getIsBlocked 1 instead of
		// dropping it from the list.
		idleUntil("the blocked mark", () -> rows(list) == 3 && okRow(list, "60171001102").getIsBlocked() == 1);
		View blockedRow = list.getAdapter().getView(1, null, list);
		assertNotNull(blockedRow.findViewById(R.id.friends_blocked_holder));

		chooseOn(list, "60171001102", 1);
		toast("Successfully Un-Blocked User");
		idleUntil("the unblocked mark", () -> okRow(list, "60171001102").getIsBlocked() == 0);

		// Entry 0 removes the permission, so this friend leaves the list and okRow returns null.
		chooseOn(list, "60171001103", 0);
		toast("Successfully Removed Permission");
		idleUntil("the removal", () -> rows(list) == 2 && okRow(list, "60171001103") == null);

		((EditText) ok.findViewById(R.id.friends_list_search_bar)).setText("Mo");
		// Typing in the search bar filters rows by name, leaving one match.
		idleUntil("the filter", () -> rows(list) == 1);

		// The friend blocked through the filtered list becomes the only row of BlockListActivity;
		// unblocking it there with entry 0 empties that list.
		chooseOn(list, "60171001104", 1);
		toast("Successfully Blocked User");
		meScreen.findViewById(R.id.me_block_list).performClick();
		BlockListActivity blocked = next(meScreen, BlockListActivity.class);
		ListView blockedList = (ListView) blocked.findViewById(android.R.id.list);
		idleUntil("the block list", () -> rows(blockedList) == 1);
		blockedList.performItemClick(blockedList.getAdapter().getView(1, null, blockedList), 1, 0);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		toast("Successfully Un-Blocked User");
		idleUntil("the empty block list", () -> rows(blockedList) == 0);
	}

	@Test
	public void accountSettingsEditTheProfileAndUploadAPhoto() throws Exception {
		FriendFinderActivity main = register("60121001201", "89660121001201", "50260121001201");
		MeActivity meScreen = open(MeActivity.class, tab(main, "Me"));
		shadowOf(meScreen).clickMenuItem(R.id.settings_menu);
		SettingActivity settings = next(meScreen, SettingActivity.class);
		ListView choices = (ListView) settings.findViewById(R.id.settings_list);
		// A null view is enough because the click goes by position; position 0 opens the account
		// settings.
		choices.performItemClick(null, 0, 0);
		AccountSettingActivity account = next(settings, AccountSettingActivity.class);
		View save = account.findViewById(R.id.setting_account_save_button);
		// The save button stays disabled until the profile has loaded, so the fields are only
		// filled in after that.
		idleUntil("the profile", save::isEnabled);

		((EditText) account.findViewById(R.id.setting_account_firstname)).setText("Nur");
		((EditText) account.findViewById(R.id.setting_account_lastname)).setText("Aziz");
		((EditText) account.findViewById(R.id.setting_account_nick)).setText("Nurul");
		((EditText) account.findViewById(R.id.setting_account_pm)).setText("busy");
		save.performClick();
		toast("Successfully Saved profile");
		// server().users is keyed by msisdn. The SIM number given to register is still on the
		// saved user, so saving the profile kept it.
		User saved = server().users.get("60121001201");
		assertEquals("Nurul", saved.getNick());
		assertEquals("busy", saved.getPersonalizedMsg());
		assertEquals("89660121001201", saved.getSsno());

		// A real 64x48 JPEG is written with javax.imageio so the app gets a decodable file.
		// Gallery is registered under the "media" authority so it answers the content URI handed
		// back below.
		File picture = File.createTempFile("photo", ".jpg");
		picture.deleteOnExit();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", picture);
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");

		// A fresh AccountSettingActivity is opened, and it waits for its own profile load before
		// the photo is tapped.
		AccountSettingActivity again = open(AccountSettingActivity.class, new Intent(app(), AccountSettingActivity.class));
		idleUntil("the profile", again.findViewById(R.id.setting_account_save_button)::isEnabled);
		again.findViewById(R.id.setting_account_photo).performClick();
		// Tapping the photo starts a chooser for a result; receiveResult then plays the user
		// picking the gallery image.
		Intent chooser = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(again).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		toast("Photo Uploaded Succesfully");
		String url = server().users.get("60121001201").getImageUrl();
		// The stored image URL starts with the server's image path followed by the msisdn and a
		// dash. The part after the host is fetched to check that the server kept some bytes.
		assertTrue(url, url.startsWith("https://ff.example:18080/ffapp/image/60121001201-"));
		assertTrue(get(url.substring("https://ff.example:18080".length())).length() > 0);
		ImageView photo = (ImageView) again.findViewById(R.id.setting_account_photo);
		// The ImageView only holds a BitmapDrawable once the uploaded picture is shown.
		idleUntil("the new picture", () -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	/** The Me screen gets a fix and its address: the Share button, enabled. */
	private static View addressKnown(MeActivity me) {
		// The fix is fed only after the name text is non-empty, that is, after the profile has
		// loaded.
		idleUntil("the profile", () -> ((TextView) me.findViewById(R.id.me_name)).getText().length() > 0);
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(3.139);
		fix.setLongitude(101.6869);
		fix.setTime(System.currentTimeMillis());
		// locationReceived is called directly, so no location provider is involved; the fix
		// carries the current time.
		me.locationReceived(fix);
		View share = me.findViewById(R.id.me_share_button);
		// Share becomes enabled once the fix has been turned into an address through the geocoder.
		idleUntil("the address", share::isEnabled);
		return share;
	}

	@Test
	public void privacyAndFacebookSettingsAndSharingFromMe() {
		FriendFinderActivity main = register("60121001301", "89660121001301", "50260121001301");
		// The settings screen is opened without an intent. Entry 1 of its list leads to
		// PrivacySettingActivity, and only that navigation is checked.
		SettingActivity settings = open(SettingActivity.class, null);
		ListView choices = (ListView) settings.findViewById(R.id.settings_list);
		choices.performItemClick(null, 1, 1);
		next(settings, PrivacySettingActivity.class);

		// Set before any Me screen resolves the fix, so the shared address begins with this
		// street.
		GeocoderShadow.street = "Jalan Ampang";
		MeActivity meScreen = open(MeActivity.class, tab(main, "Me"));
		// Sharing while not connected shows the not-connected dialog instead; its positive button
		// leads to the connect screen.
		addressKnown(meScreen).performClick();
		assertEquals(meScreen.getString(R.string.facebook_not_connected), message(latestDialog()));
		clickPositive(latestDialog());
		FacebookSettingActivity facebook = next(meScreen, FacebookSettingActivity.class);
		TextView connect = (TextView) facebook.findViewById(R.id.setting_facebook_connect_button);
		assertEquals(facebook.getString(R.string.facebook_connect), connect.getText().toString());
		// The connect click flips the label at once, with no wait.
		connect.performClick();
		assertEquals(facebook.getString(R.string.facebook_disconnect), connect.getText().toString());
		FriendFinderApplication app = (FriendFinderApplication) facebook.getApplication();

		// A new Me screen shares again, now connected, and the share reaches server().shares; the
		// last entry is the newest.
		addressKnown(open(MeActivity.class, tab(main, "Me"))).performClick();
		idleUntil("the share", () -> !server().shares.isEmpty());
		assertEquals("Jalan Ampang, Kuala Lumpur, Wilayah Persekutuan", server().shares.get(server().shares.size() - 1).getAddress());

		// Disconnecting happens in the background and is waited for; it leaves an empty access
		// token in the application.
		connect.performClick();
		idleUntil("the disconnection", () -> facebook.getString(R.string.facebook_connect).equals(connect.getText().toString()));
		assertEquals("", app.getFacebookAccessToken());

		// With the feature map replaced by one entry set to 0, a newly opened connect screen has
		// its button disabled.
		app.setFeatures(java.util.Collections.singletonMap("6", 0));
		FacebookSettingActivity off = open(FacebookSettingActivity.class, null);
		assertFalse(off.findViewById(R.id.setting_facebook_connect_button).isEnabled());
	}

	@Test
	public void httpRestUtilKeepsItsStatusRules() throws Exception {
		register("60121001501", "89660121001501", "50260121001501");
		FriendFinderApplication app = (FriendFinderApplication) app();
		com.pelbeza.app.android.ff.util.HttpRestUtil http = com.pelbeza.app.android.ff.util.HttpRestUtil.getSharedInstance();
		String api = "https://ff.example:18080/ffapp/api/";
		// A lookup with a SIM number that differs from the registered one yields an empty string
		// rather than an error.
		assertEquals("", http.sendGetHttp(api + "user/find/1/7/60121001501/another-sim"));
		assertTrue(http.sendGetHttp(api + "user/find/1/7/60121001501/89660121001501").contains("\"msisdn\":\"60121001501\""));

		java.util.ArrayList<org.apache.http.NameValuePair> header = new java.util.ArrayList<org.apache.http.NameValuePair>();
		header.add(new org.apache.http.message.BasicNameValuePair("authToken", token()));
		// With the right token, the count call returns the body "0". An unknown path comes back as
		// the status text "404", and registration is kept in both cases.
		assertEquals("0", http.sendGetHttpWithHeader(api + "notification/getcount/1/7/60121001501", header, app));
		assertEquals("404", http.sendGetHttpWithResultCode(api + "no/such/call", header, app));
		assertTrue(app.isRegistered());

		header.set(0, new org.apache.http.message.BasicNameValuePair("authToken", "stolen"));
		// A refused token comes back as "401" and clears the registered flag.
		assertEquals("401", http.sendGetHttpWithResultCode(api + "notification/getcount/1/7/60121001501", header, app));
		assertFalse(app.isRegistered());
		// Registration is set again to show that the header-only call also clears it on a refused
		// token, even though that call returns no status.
		app.setRegistered(true);
		http.sendGetHttpWithHeader(api + "notification/getcount/1/7/60121001501", header, app);
		assertFalse(app.isRegistered());
	}
}
