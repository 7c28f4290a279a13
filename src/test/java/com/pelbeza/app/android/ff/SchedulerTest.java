/*
 * Tests the scheduler screen reached from a friend's view against the test server's auto-report
 * store, which is keyed "user>friend". One test walks from the default auto schedule to a manual
 * one, meeting each validation dialog, saving and reopening, and then loses the friend's grant so
 * that the next save is refused. The other seeds an auto setting with no days and checks that
 * weekdays are still shown.
 */
package com.pelbeza.app.android.ff;

import static com.pelbeza.app.android.ff.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbeza.ff.api.common.ArCalendar;
import com.pelbeza.ff.api.common.ArType;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.common.TimeSlot;
import com.pelbeza.ff.api.model.ArInfo;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	/**
	 * Opens the friend's view, taps the scheduler button and waits until the save button is
	 * enabled, which is the sign that the stored setting has loaded.
	 */
	private static SchedulerActivity openScheduler(String msisdn, String nick) {
		ViewFriendActivity view = open(ViewFriendActivity.class, viewFriend(msisdn, nick));
		view.findViewById(R.id.scheduler_button).performClick();
		SchedulerActivity scheduler = next(view, SchedulerActivity.class);
		idleUntil("the setting", scheduler.findViewById(R.id.schedule_save_button)::isEnabled);
		return scheduler;
	}

	private static String text(SchedulerActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void schedulerSwitchesChecksAndSavesTheSetting() {
		register("60121001401", "89660121001401", "50260121001401");
		String friend = serverUser("60171001402", "Omar", null);
		friends("60171001402", friend, "60121001401", token());

		SchedulerActivity screen = openScheduler("60171001402", "Omar");
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// By default the auto schedule is checked and covers the weekdays with two time rows, and
		// the on/off button shows the "off" label.
		assertTrue(((CheckBox) screen.findViewById(R.id.scheduler_auto)).isChecked());
		assertEquals("Mon, Tue, Wed, Thu, Fri", text(screen, R.id.day_selector_text));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.off), text(screen, R.id.on_off_button));

		screen.findViewById(R.id.scheduler_auto_layout).performClick();
		assertFalse(((CheckBox) screen.findViewById(R.id.scheduler_auto)).isChecked());
		// Unchecking auto switches to the manual list of 8 time rows, with no days chosen.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.on), text(screen, R.id.on_off_button));
		assertEquals("Off", text(screen, R.id.day_selector_text));
		screen.findViewById(R.id.schedule_save_button).performClick();
		// Saving with no days is stopped by a dialog asking for a day selection.
		idleUntil("the day dialog", () -> latestDialog().isShowing()
				&& screen.getString(R.string.scheduler_set_day_selection).equals(message(latestDialog())));

		screen.findViewById(R.id.scheduler_day_selector_layout).performClick();
		// The first positive click dismisses the manual schedule's promo. Then item 0 (Mon) is
		// picked and confirmed.
		clickPositive(latestDialog()); // the manual schedule's promo
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		clickPositive(latestDialog());
		assertEquals("Mon", text(screen, R.id.day_selector_text));
		screen.findViewById(R.id.schedule_save_button).performClick();
		// With a day but no time slot, saving is stopped by the slot dialog instead.
		idleUntil("the slot dialog", () -> latestDialog().isShowing()
				&& screen.getString(R.string.scheduler_set_time_slot).equals(message(latestDialog())));

		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.scheduler_check).performClick();
		// Pressing back with unsaved changes asks for confirmation, and confirming saves the
		// setting and closes the screen.
		screen.onBackPressed();
		assertEquals(screen.getString(R.string.scheduler_changes_made), message(latestDialog()));
		clickPositive(latestDialog());
		idleUntil("the save", () -> "Successfully saved scheduler setting for Omar".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		ArInfo saved = server().autoReports.get("60121001401>60171001402");
		assertEquals(ArType.MANUAL_SCHEDULE.getCode(), saved.getType());
		assertEquals(1, saved.getIsOn());
		// Checking row 0 stores TIME_0800 as the first time, and the chosen day is stored as
		// MONDAY alone.
		assertEquals(TimeSlot.TIME_0800, saved.getTimes().first());
		assertEquals(ArCalendar.MONDAY, saved.getDeliveryDays().first());
		assertEquals(1, saved.getDeliveryDays().size());

		SchedulerActivity reopened = openScheduler("60171001402", "Omar");
		assertFalse(((CheckBox) reopened.findViewById(R.id.scheduler_auto)).isChecked());
		assertEquals(reopened.getString(R.string.on), text(reopened, R.id.on_off_button));
		// With the friend's grant deleted, a save is refused with a permission toast.
		assertEquals("0", permit(friend, PermissionType.DEL_OK, "60171001402", "60121001401", -1));
		reopened.findViewById(R.id.on_off_button).performClick();
		reopened.findViewById(R.id.schedule_save_button).performClick();
		idleUntil("the refusal", () -> "Failed to save scheduler setting. You don't have permission for this user"
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anAutoSettingWithoutDaysKeepsTheAutoScheduleDays() {
		register("60121001403", "89660121001403", "50260121001403");
		friends("60171001404", serverUser("60171001404", "Nora", null), "60121001403", token());
		ArInfo info = new ArInfo();
		info.setType(ArType.AUTO_SCHEDULE.getCode());
		info.setIsOn(1);
		// The seeded auto setting has a time but no delivery days.
		info.setTimes(new TreeSet<TimeSlot>(Arrays.asList(TimeSlot.TIME_0900)));
		server().autoReports.put("60121001403>60171001404", info);

		SchedulerActivity screen = openScheduler("60171001404", "Nora");
		screen.findViewById(R.id.scheduler_auto_layout).performClick();
		// The first click unchecks auto and the second re-checks it, which shows the auto
		// schedule's promo. After that, the days still read as the weekdays.
		screen.findViewById(R.id.scheduler_auto_layout).performClick();
		clickPositive(latestDialog()); // the auto schedule's promo
		assertTrue(((CheckBox) screen.findViewById(R.id.scheduler_auto)).isChecked());
		assertEquals("Mon, Tue, Wed, Thu, Fri", text(screen, R.id.day_selector_text));
	}
}
