/*
 * Exercises the social screens against the harness server. It covers the Contacts tab mapping
 * phone contacts to users, ViewContactActivity requesting and cancelling a permission, the
 * notification list granting a request and opening an accepted friend, the Friends tab, and push
 * handling. Server state is prepared through Harness calls such as serverUser, friends and permit.
 * Each test then opens a screen and waits with idleUntil until the background load shows in the
 * list. ContactsProvider keeps its rows in a static list, so they are emptied before every test.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.model.ContactDetail;
import com.pelbeza.ff.api.model.ContactMaster;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Before
	public void contacts() {
		ContactsProvider.rows.clear();
		// Registered under the contacts authority so the app's contact queries reach
		// ContactsProvider.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	/**
	 * Reads which drawable resource the ImageView's drawable was created from, so stars can be
	 * compared with R.drawable ids.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void contactsAreMappedStarredAndFiltered() {
		FriendFinderActivity main = register("60121000101", "89660121000101", "50260121000101");
		String bob = serverUser("60171000102", "Bob", "at work");
		serverUser("60121000103", "Carol", null);
		// The first contact is already a friend, while the second has only an ADD permission
		// request from this user, which permit answers with "0".
		friends("60171000102", bob, "60121000101", token());
		assertEquals("0", permit(token(), PermissionType.ADD, "60121000101", "60121000103", -1));
		ContactsProvider.add("Bob", "017-1000 102", Phone.TYPE_MOBILE);
		ContactsProvider.add("Carol", "+6012 1000 103", Phone.TYPE_MOBILE);
		// The three contacts are written in local, international and landline forms to check how
		// numbers are mapped.
		ContactsProvider.add("Dan", "03-2000 1000", Phone.TYPE_HOME);

		ContactActivity contacts = open(ContactActivity.class, tab(main, "Contacts"));
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		// The list is enabled only once the mapping has finished; its data rows are then read from
		// position 1.
		idleUntil("the mapped contacts", () -> list.isEnabled() && rows(list) == 3);
		int[] stars = { R.drawable.star, R.drawable.star_pending, 0 };
		// Expected numbers after mapping: a leading 0 becomes 60, and spaces, dashes and the plus
		// sign are dropped.
		String[] numbers = { "60171000102", "60121000103", "60320001000" };
		for (int i = 0; i < 3; i++) {
			ContactMaster master = (ContactMaster) list.getItemAtPosition(i + 1);
			ContactDetail detail = master.getContactDetails()[0];
			assertEquals(numbers[i], detail.getContactNo());
			// getIsFriend is 1 for the friend, 2 for the pending request and 0 for the number with
			// no user. The star check is skipped for that last row, whose expected id is 0.
			assertEquals(i == 2 ? 0 : i + 1, detail.getIsFriend());
			View row = list.getAdapter().getView(i + 1, null, list);
			ImageView star = (ImageView) row.findViewById(R.id.star_icon);
			if (stars[i] != 0) {
				assertEquals(stars[i], drawable(star));
			}
		}
		// The friend's personalized message from the server is carried onto the contact.
		assertEquals("at work", ((ContactMaster) list.getItemAtPosition(1)).getMasterPersonalizedMsg());

		((EditText) contacts.findViewById(R.id.friends_list_search_bar)).setText("Car");
		idleUntil("the filter", () -> rows(list) == 1);
		assertEquals("Carol", ((ContactMaster) list.getItemAtPosition(1)).getName());
	}

	/**
	 * Children of view_contact_layout follow the order of the contact's details, so index 0 is the
	 * mobile detail and 1 the home detail here.
	 */
	private static View numberRow(ViewContactActivity screen, int index) {
		LinearLayout numbers = (LinearLayout) screen.findViewById(R.id.view_contact_layout);
		return numbers.getChildAt(index).findViewById(R.id.view_contact_detail);
	}

	@Test
	public void viewContactAsksForPermissionAndCancelsIt() {
		register("60121000201", "89660121000201", "50260121000201");
		serverUser("60171000202", "Eve", null);
		ContactMaster eve = new ContactMaster();
		eve.setName("Eve");
		ContactDetail mobile = new ContactDetail();
		mobile.setContactNo("60171000202");
		mobile.setContactType("Mobile");
		ContactDetail home = new ContactDetail();
		home.setContactNo("60320002000");
		home.setContactType("Home");
		eve.setContactDetails(new ContactDetail[] { mobile, home });
		Intent intent = new Intent(app(), ViewContactActivity.class).putExtra("contact", eve);

		ViewContactActivity screen = open(ViewContactActivity.class, intent);
		assertEquals("Eve", ((TextView) screen.findViewById(R.id.view_contact_name)).getText().toString());
		numberRow(screen, 0).performClick();
		// Entry 0 of the number's dialog sends the permission request, and the row's star, a
		// sibling of the detail view, turns to pending.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		toast(screen.getString(R.string.permission_request_sent));
		ImageView star = (ImageView) ((View) numberRow(screen, 0).getParent()).findViewById(R.id.star_icon);
		assertEquals(R.drawable.star_pending, drawable(star));

		// A second screen opened from the same intent still shows no request. Asking again
		// therefore ends in the pending dialog that offers to cancel.
		ViewContactActivity stale = open(ViewContactActivity.class, intent);
		numberRow(stale, 0).performClick();
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idleUntil("the cancel dialog", () -> latestDialog().isShowing()
				&& "Permission Request Pending".equals(shadowOf((AlertDialog) latestDialog()).getTitle().toString()));
		// Entry 0 followed by the positive button cancels the request, which hides the star.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		clickPositive(latestDialog());
		toast("Permission Request Cancelled");
		View staleStar = ((View) numberRow(stale, 0).getParent()).findViewById(R.id.star_icon);
		assertEquals(View.INVISIBLE, staleStar.getVisibility());

		// The home number is refused with the invalid-number toast.
		numberRow(stale, 1).performClick();
		assertEquals(stale.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationsGrantPermissionAndOpenAnAcceptedFriend() {
		register("60121000301", "89660121000301", "50260121000301");
		String asker = serverUser("60171000302", "Ali", null);
		// The other user asks for permission to see this user, which creates the notification
		// listed below with status 1.
		assertEquals("0", permit(asker, PermissionType.ADD, "60171000302", "60121000301", -1));

		NotificationActivity screen = open(NotificationActivity.class, null);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil("the ask", () -> rows(list) == 1);
		// Notification rows start at position 0, unlike the friend and contact lists.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Permission Request", ((TextView) row.findViewById(R.id.notification_name)).getText().toString());
		assertEquals("60171000302 asks for permission to see your location.",
				((TextView) row.findViewById(R.id.notification_message)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.notification_time)).getText().toString().isEmpty());
		assertEquals(1, ((Notification) list.getItemAtPosition(0)).getStatus());

		list.performItemClick(row, 0, 0);
		// Entry 0 grants the request. The notification then leaves the list, and the asker's
		// friends on the server include this user.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		toast(screen.getString(R.string.grant_success));
		idleUntil("the reload", () -> rows(list) == 0);
		Friend[] askersFriends = GSON.fromJson(call("GET", "friend/find/1/7/60171000302", asker, null, null), Friend[].class);
		assertEquals("60121000301", askersFriends[0].getUser().getMsisdn());

		// Making the friendship from the other side adds an acceptance notification. Tapping it
		// starts a screen that carries the Friend as its "friend" extra.
		friends("60171000302", asker, "60121000301", token());
		NotificationActivity again = open(NotificationActivity.class, null);
		ListView accepted = (ListView) again.findViewById(android.R.id.list);
		idleUntil("the acceptance", () -> rows(accepted) == 1);
		accepted.performItemClick(accepted.getAdapter().getView(0, null, accepted), 0, 0);
		idleUntil("the friend's screen", () -> shadowOf(again).peekNextStartedActivity() != null);
		Friend friend = (Friend) shadowOf(again).getNextStartedActivity().getSerializableExtra("friend");
		assertEquals("60171000302", friend.getUser().getMsisdn());

		// The clear menu does not finish the screen at once; it finishes after the server has
		// cleared, which leaves a count of "0" and no notifications.
		shadowOf(again).clickMenuItem(R.id.clear_menu);
		assertFalse("the screen waits for the server", again.isFinishing());
		idleUntil("the clearing", again::isFinishing);
		toast("Notification Cleared");
		assertEquals("0", call("GET", "notification/getcount/1/7/60121000301", token(), null, null));
		assertEquals(0, notifications("60121000301", token()).length);
	}

	@Test
	public void friendsTabListsFiltersAndRemovesFriends() {
		FriendFinderActivity main = register("60121000401", "89660121000401", "50260121000401");
		String me = token();
		friends("60171000402", serverUser("60171000402", "Farid", "hello"), "60121000401", me);
		// Both users become friends of this user, each made with this user's token.
		friends("60121000403", serverUser("60121000403", "Gina", null), "60121000401", me);

		FriendActivity screen = open(FriendActivity.class, tab(main, "Friends"));
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil("the friends", () -> rows(list) == 2);
		View farid = list.getAdapter().getView(1, null, list);
		assertEquals("Farid", ((TextView) farid.findViewById(R.id.friends_name)).getText().toString());
		assertEquals("hello", ((TextView) farid.findViewById(R.id.friends_message)).getText().toString());

		EditText search = (EditText) screen.findViewById(R.id.friends_list_search_bar);
		search.setText("Gi");
		idleUntil("the filter", () -> rows(list) == 1);
		search.setText("");
		idleUntil("the whole list", () -> rows(list) == 2);

		// The order of the two rows is not fixed, so the position of the friend to remove is found
		// by nick.
		int gina = ((Friend) list.getItemAtPosition(1)).getUser().getNick().equals("Gina") ? 1 : 2;
		// The long-click listener is called directly with a null view; entry 0 and then the
		// positive button cancel the permission.
		list.getOnItemLongClickListener().onItemLongClick(list, null, gina, 0);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		clickPositive(latestDialog());
		toast("Your permission to see this friend was cancelled");
		idleUntil("the reload", () -> rows(list) == 1);
		assertEquals("Farid", ((Friend) list.getItemAtPosition(1)).getUser().getNick());

		// Replacing the token on the server makes the retry fail, which shows the connection panel
		// and leaves no rows.
		server().tokens.put("60121000401", "refused");
		screen.findViewById(R.id.connection_problem_retry).performClick();
		idleUntil("the connection panel", () -> screen.findViewById(R.id.connection_problem).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(list));

		// With the token restored and the last friend removed through DEL_REQ, the retry succeeds
		// with an empty list. That shows the empty text and hides the panel.
		server().tokens.put("60121000401", me);
		assertEquals("0", permit(me, PermissionType.DEL_REQ, "60121000401", "60171000402", -1));
		screen.findViewById(R.id.connection_problem_retry).performClick();
		idleUntil("the empty text", () -> screen.findViewById(R.id.text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.connection_problem).getVisibility());
	}

	@Test
	public void pushesReloadOpenScreensOrNotifyInTheBackground() {
		FriendFinderActivity main = register("60121000501", "89660121000501", "50260121000501");
		FriendFinderApplication app = (FriendFinderApplication) main.getApplication();
		friends("60171000502", serverUser("60171000502", "Hani", null), "60121000501", token());
		// The last push queued for this user is the acceptance, marked by subAction 9 in its JSON.
		String[] pushes = waitingPushes("60121000501");
		String accepted = pushes[pushes.length - 1];
		assertTrue(accepted.contains("\"subAction\":9"));

		// The flag and the recorded broadcasts are reset so the checks see only this push's
		// effects.
		app.setFriendChanged(false);
		shadowOf(app).clearBroadcastIntents();
		// While the main screen is open, the push sets friendChanged, sends the app's broadcast
		// and posts no notification.
		pushArrives(accepted);
		idleUntil("the friends changed", app::isFriendChanged);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.pelbeza.app.android.ff.BROADCAST".equals(i.getAction())));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		close(main);
		// Once the main screen is closed, the same push posts a notification. Its content intent
		// opens FriendFinderActivity with the raw push as the "payload" extra.
		pushArrives(accepted);
		android.app.Notification posted = shadowOf(manager).getNotification(0);
		assertNotNull(posted);
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(FriendFinderActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(accepted, opens.getStringExtra("payload"));
	}
}
