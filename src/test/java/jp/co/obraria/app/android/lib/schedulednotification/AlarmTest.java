/*
 * Drives the scheduled-notification library under Robolectric, from AlarmStore through the shadow
 * AlarmManager, the fired broadcast and the shown notification to the tap that opens the app. Each
 * test builds alarms through a store, fires or inspects what AlarmManager holds, and checks
 * alarms.json on disk. Clearing AlarmStore's static instance acts as a new process: the next
 * getInstance reads the saved file and arms the alarms again, so tests call newProcess part-way
 * through to imitate a restart. Times are offsets from now, which is taken when the test instance
 * is made.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.obraria.conannara.R;
import jp.co.obraria.conannara.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	/**
	 * JUnit makes a new instance for each test, so now is that test's start time.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void newProcess() {
		// Robolectric keeps statics between tests; on a device each process starts without a store.
		ReflectionHelpers.setStaticField(AlarmStore.class, "sAlarmStore", null);
	}

	private static AlarmStore store() {
		// Not kept in a field, because after newProcess the next call must build a new store from
		// alarms.json.
		return AlarmStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Fires the alarm as AlarmManager does: its PendingIntent's broadcast. */
	private void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// send only posts the broadcast; idling the main looper runs the receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String savedFile() throws Exception {
		return new String(Files.readAllBytes(app.getFileStreamPath("alarms.json").toPath()), "UTF-8");
	}

	@Test
	public void oneTimeAlarmFiresIntoNotificationThatOpensTheApp() throws Exception {
		// 60000 ms is one minute ahead, so the alarm is armed rather than dropped as past.
		store().createOneTimeAlarm("visit reminder", "Come back to the case", now + 60000);
		ScheduledAlarm scheduled = alarmManager.getNextScheduledAlarm();
		assertEquals(now + 60000, scheduled.triggerAtTime);
		assertTrue(savedFile().contains("Come back to the case"));

		fire(scheduled);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(R.drawable.ic_launcher, shown.icon);
		assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals("Come back to the case", shadowOf(shown).getContentText());
		// The test reads the second TrackerWrapper entry, index 1, for the fired alarm's
		// description.
		assertTrue(ShadowLog.getLogsForTag("TrackerWrapper").get(1).msg.contains("Come back to the case"));

		// The notification's PendingIntent holds this intent; starting the activity from it
		// replays a tap.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		NotificationIntermediateActivity step = Robolectric.buildActivity(NotificationIntermediateActivity.class, tap).setup().get();
		Intent open = shadowOf(step).getNextStartedActivity();
		assertEquals("app://jp.co.obraria.conannara/", open.getDataString());
		assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		assertTrue(step.isFinishing());
	}

	@Test
	public void twoNotificationsShownAtOnceEachReportTheirOwnDescriptionWhenTapped() throws Exception {
		store().createOneTimeAlarm("visit reminder", "Come back", now + 60000);
		store().createOneTimeAlarm("next chapter", "Chapter 2 is open", now + 120000);
		// Copied first so the loop does not walk the shadow's list while firing may change it.
		for (ScheduledAlarm alarm : new ArrayList<>(alarmManager.getScheduledAlarms())) {
			fire(alarm);
		}
		assertEquals(2, notifications.size());

		for (Notification shown : notifications.getAllNotifications()) {
			Robolectric.buildActivity(NotificationIntermediateActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
			List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("TrackerWrapper");
			// Each tap's last TrackerWrapper entry must name that notification's own text, so the
			// two pending intents must not share extras.
			assertTrue(events.get(events.size() - 1).msg.contains("通知をタップ / " + shadowOf(shown).getContentText() + " /"));
		}
	}

	@Test
	public void settingsToggleCancelsAlarmSavesOnPauseAndNewStoreArmsOnlyEnabled() throws Exception {
		store().createEverydayAlarm("daily hint", "A new hint", 9, 0);
		store().createOneTimeAlarm("visit reminder", "Come back", now + 60000);
		ActivityController<AlarmSettingActivity> settings = Robolectric.buildActivity(AlarmSettingActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.get().getListView();
		assertEquals("visit reminder", ((TextView) list.getChildAt(1).findViewById(R.id.alarm_desc)).getText().toString());
		ToggleButton toggle = (ToggleButton) list.getChildAt(1).findViewById(R.id.toggle_alarm);
		assertTrue(toggle.isChecked());

		// Switching the alarm off cancels its AlarmManager entry at once and leaves only the daily
		// one, but the file is checked only after pause.
		toggle.performClick();
		assertEquals(1, alarmManager.getScheduledAlarms().size());
		settings.pause();
		assertTrue(savedFile().contains("\"enabled\":false"));

		// As after a reboot, AlarmManager holds none; a new store arms the enabled ones.
		alarmManager.getScheduledAlarms().forEach(a -> app.getSystemService(AlarmManager.class).cancel(a.operation));
		// Clearing the store here, and not only before the test, makes the next store() call read
		// the file as a fresh process would.
		newProcess();
		assertEquals(2, store().getAlarms().size());
		List<ScheduledAlarm> armed = alarmManager.getScheduledAlarms();
		assertEquals(1, armed.size());
		// 86400000 ms is 24 × 3600000, one day, so the alarm left armed is the daily one.
		assertEquals(86400000L, armed.get(0).interval);
	}

	@Test
	public void alarmMadeUnderAnotherVersionCodeIsCancelledNotShownAndTheCurrentOneStaysArmed() throws Exception {
		store().createOneTimeAlarm("visit reminder", "Come back", now + 60000);
		Intent old = shadowOf(alarmManager.getNextScheduledAlarm().operation).getSavedIntent();
		// One less than the installed version code marks the alarm as made under another version.
		old.putExtra(Alarm.ALARM_CREATED_VERSION_CODE, Utils.getCurrentAppVersionCode(app) - 1);

		newProcess(); // the old alarm fires into a fresh process, whose store arms it again
		// Broadcast directly with the changed extra, as the old PendingIntent would deliver it.
		app.sendBroadcast(old);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		ScheduledAlarm armed = alarmManager.getNextScheduledAlarm();
		assertEquals(now + 60000, armed.triggerAtTime);
		// The store re-armed the same trigger time under the current version code.
		assertEquals(Utils.getCurrentAppVersionCode(app),
				shadowOf(armed.operation).getSavedIntent().getIntExtra(Alarm.ALARM_CREATED_VERSION_CODE, -1));
	}

	@Test
	public void dailyAlarmShownSinceYesterdaysAlarmTimeIsSkipped() throws Exception {
		Calendar c = Calendar.getInstance();
		// Today's alarm time is this minute, so the alarm has just come due.
		store().createEverydayAlarm("daily hint", "A new hint", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		ScheduledAlarm daily = alarmManager.getNextScheduledAlarm();
		fire(daily);
		assertEquals(1, notifications.size());

		app.getSystemService(NotificationManager.class).cancelAll();
		// The alarm was already shown since its last alarm time, so this firing shows nothing.
		fire(daily);
		assertEquals(0, notifications.size());

		// Shown last before yesterday's alarm time: shown again.
		String key = Utils.md5("daily hint");
		// Last shown 25 × 3600000 = 90000000 ms ago, which is before yesterday's alarm time (at
		// most a day and a minute back), so the next firing shows again; the key is the MD5 of the
		// description.
		app.getSharedPreferences("jp.co.obraria.app.android.lib.schedulednotification", 0).edit()
				.putLong(key, now - 25L * 3600000L).commit();
		fire(daily);
		assertEquals(1, notifications.size());
	}

	@Test
	public void pastOneTimeAlarmIsNotAddedAndExpiredOnesAreDropped() throws Exception {
		// One second in the past: the store refuses it, so nothing is kept or armed.
		store().createOneTimeAlarm("late", "Too late", now - 1000);
		assertEquals(0, store().getAlarms().size());
		assertNull(alarmManager.getNextScheduledAlarm());

		// A file saved earlier holds a one-time alarm that has passed since.
		// A weekly alarm that started an hour ago is armed from its next week, not at once.
		Alarm coming = new Alarm("coming", "Soon", now + 60000, 0, Alarm.TYPE_ONE_TIME);
		Thread.sleep(2); // request codes come from the clock
		new AlarmJSONSerializer(app, "alarms.json").saveAlarmsToFile(new ArrayList<Alarm>(Arrays.asList(
				new Alarm("passed", "Gone", now - 1000, 0, Alarm.TYPE_ONE_TIME), coming,
				new Alarm("weekly", "A week on", now - 3600000L, 7 * 86400000L, Alarm.TYPE_REPEATING))));
		newProcess();
		// "passed" is dropped on load and the file is rewritten without it, so "coming", second in
		// the saved list, becomes index 0.
		assertEquals(2, store().getAlarms().size());
		assertEquals("coming", ((Alarm) store().getAlarms().get(0)).getSettingDescription());
		assertFalse(savedFile().contains("passed"));
		List<ScheduledAlarm> armed = alarmManager.getScheduledAlarms();
		assertEquals(2, armed.size());
		for (ScheduledAlarm a : armed) {
			// The weekly alarm started 3600000 ms ago, so its next run is now − 3600000 +
			// 604800000 = now + 601200000 ms, one period on.
			assertTrue(a.interval == 0 ? a.triggerAtTime == now + 60000 : a.triggerAtTime == now - 3600000L + 7 * 86400000L);
		}
	}

	@Test
	public void sameSettingDescriptionUpdatesChangeableAndOneTimeButKeepsRepeating() throws Exception {
		store().createChangeableAlarm("next chapter", "Chapter 2 is open", now + 60000);
		store().createChangeableAlarm("next chapter", "Chapter 3 is open", now + 120000);
		store().createRepeatingAlarm("weekly", "A week on", now + 60000, 7 * 86400000L);
		store().createRepeatingAlarm("weekly", "A week on", now + 120000, 7 * 86400000L);
		// Changeable alarms take the newer time, repeating ones keep the first, and both are keyed
		// by the MD5 of their description, so each pair stays one alarm.
		assertEquals(2, store().getAlarms().size());
		assertEquals(now + 120000, store().getAlarm(Utils.md5("next chapter")).getTriggerAtMillis());
		assertEquals(now + 60000, store().getAlarm(Utils.md5("weekly")).getTriggerAtMillis());
		assertEquals(2, alarmManager.getScheduledAlarms().size());

		// A one-time alarm that passed while switched off is made again with the same description.
		store().createOneTimeAlarm("visit reminder", "Come back", System.currentTimeMillis() + 1000);
		store().updateAlarm(Utils.md5("visit reminder"), false);
		// 1100 ms passes the one-second trigger while the alarm is switched off.
		Thread.sleep(1100);
		store().createOneTimeAlarm("visit reminder", "Come back", now + 180000);
		assertEquals(now + 180000, store().getAlarm(Utils.md5("visit reminder")).getTriggerAtMillis());
		assertTrue(savedFile().contains("visit reminder"));

		// Switched off in the settings, a changeable alarm made again takes the new time but stays off.
		store().updateAlarm(Utils.md5("next chapter"), false);
		store().createChangeableAlarm("next chapter", "Chapter 3 is open", now + 240000);
		assertEquals(now + 240000, store().getAlarm(Utils.md5("next chapter")).getTriggerAtMillis());
		// ALARM_KEY in each armed intent holds the alarm's key, so a match would mean the
		// switched-off alarm was armed.
		for (ScheduledAlarm a : alarmManager.getScheduledAlarms()) {
			assertFalse(Utils.md5("next chapter").equals(shadowOf(a.operation).getSavedIntent().getStringExtra(Alarm.ALARM_KEY)));
		}
	}
}
