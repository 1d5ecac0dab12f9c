/*
 * Robolectric tests of the alarm chain. Launching MainActivity sets a daily service alarm, and
 * firing that alarm starts NotificationService. The service then sets one broadcast alarm for each
 * prayer still ahead, and firing one of those posts a notification. Each test points the app's url
 * either at a ScheduleServer serving a database copy with near-midnight times, or at a closed port
 * so the app falls back to its own database. runService walks the chain step by step and returns
 * the broadcast alarms in request-code order.
 */
package com.wordpress.zaltefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Madhab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import device.Device;
import schedule.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/** Fajr is past at any time of day; the others are still ahead but in the day's last minute. */
	private static final String[] NEAR_MIDNIGHT = { "00:00", "23:59", "23:59", "23:59", "23:59", "23:59" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private ScheduleServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void mainActivitySetsADailyAlarmAt0005ThatStartsNotificationService() {
		Device.launch(DayScreenTest.closedUrl());

		ScheduledAlarm daily = alarms.getScheduledAlarms().get(0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
		// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
		assertEquals(24 * 3600 * 1000L, daily.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(daily.getTriggerAtMs());
		// The trigger is compared as local text, so it must fall on today's date at exactly
		// 00:05:00.
		assertEquals(DayScreenTest.day(new Date()) + " 00:05:00",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(at.getTime()));

		// Firing through the shadow records the PendingIntent's service start, which
		// getNextStartedService then reads.
		alarms.fireAlarm(daily);
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void iqamaAlarmsAreSetForPrayersAheadMovedByTheirOffsetsUnlessTheirSoundIsNoneOrNotificationIsOff() throws Exception {
		// Sunrise's sound "none" drops its alarm. Dhuhr's offset delays it by 10 minutes, and
		// Asr's brings it forward by 5.
		DayScreenTest.preferences().edit().putString("sunrisesound", "none").putString("dhuhroff", "10")
				.putString("asroff", "-5").commit();
		List<ScheduledAlarm> set = runService(servedUrl());

		// Fajr at 00:00 has passed and Sunrise is muted, which leaves Dhuhr, Asr, Maghrib and
		// Isha, with Namaz extras 2 to 5.
		assertEquals(4, set.size());
		// The time extra stays the shown iqama text, 23:59 in hh:mm, while only the trigger moves
		// by the offset.
		assertAlarm(set.get(0), 2, "11:59", 1, 10);
		assertAlarm(set.get(1), 3, "11:59", 1, -5);
		assertAlarm(set.get(2), 4, "11:59", 1, 0);
		assertAlarm(set.get(3), 5, "11:59", 1, 0);

		DayScreenTest.preferences().edit().putString("notification", "off").commit();
		// The earlier alarms are cancelled so that runService, which reads every scheduled alarm,
		// counts only those set while notification is off.
		for (ScheduledAlarm alarm : set) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		assertEquals(0, runService().size());
	}

	@Test
	public void iqamaAlarmsFallBackToTheDatabaseWhenTheServerCannotBeReached() {
		// The closed port makes the server unreachable. The app's own database that the launch
		// left in place is then rewritten, so the fallback reads near-midnight times.
		Device.launch(DayScreenTest.closedUrl());
		DayScreenTest.setTimes(app.getDatabasePath("zalteFen1.sqlite").getPath(), NEAR_MIDNIGHT);
		List<ScheduledAlarm> set = runService();

		// With no sound or offset preferences, Sunrise through Isha (Namaz 1 to 5) all get alarms;
		// only Fajr at 00:00 is past.
		assertEquals(5, set.size());
		for (int prayer = 1; prayer < 6; prayer++) {
			assertAlarm(set.get(prayer - 1), prayer, "11:59", 1, 0);
		}
	}

	@Test
	public void startAlarmsFollowTheComputedTimesForTheChosenImam() throws Exception {
		// With notification set to "Start", alarms follow the computed start times instead of the
		// iqamas, and carry a notiftime of 0.
		DayScreenTest.preferences().edit().putString("notification", "Start").putString("imam", "Hanafi").commit();
		List<ScheduledAlarm> set = runService(servedUrl());

		String[] starts = DayScreenTest.expectedStarts(DayScreenTest.MCA, new Date(), CalculationMethod.NORTH_AMERICA,
				Madhab.HANAFI, "HH:mm");
		SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.US);
		List<String> ahead = new ArrayList<String>();
		for (String start : starts) {
			// "HH:mm" strings sort in time order, so compareTo keeps only starts later than the
			// current minute. A start in the current minute is excluded.
			if (start.compareTo(minute.format(new Date())) > 0) {
				ahead.add(start);
			}
		}
		assertEquals(ahead.size(), set.size());
		for (int i = 0; i < set.size(); i++) {
			assertEquals(ahead.get(i), minute.format(new Date(set.get(i).getTriggerAtMs())));
			assertEquals(0, shadowOf(set.get(i).operation).getSavedIntent().getIntExtra("notiftime", -1));
		}
	}

	@Test
	public void aServiceStartedTwiceHoldsNoWakeLockOnceDestroyed() {
		Device.launch(DayScreenTest.closedUrl());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create()
				.startCommand(0, 1);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2);
		// Runs the background work queued by the second start before the service is destroyed.
		Device.settle();
		service.destroy();

		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aFiredAlarmPostsANotificationNamingThePrayerAndItsTime() throws Exception {
		List<ScheduledAlarm> set = runService(servedUrl());
		// With no preferences set, the sorted alarms are Sunrise, Dhuhr, Asr, Maghrib, Isha, so
		// index 2 is Asr.
		alarms.fireAlarm(set.get(2));
		Device.settle();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Asr", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Asr Iqama@ 11:59", shadowOf(posted.get(0)).getContentText().toString());
	}

	private String servedUrl() throws Exception {
		// Kept in the field so that stopServer shuts it down after the test.
		server = new ScheduleServer(DayScreenTest.servedWith(folder, NEAR_MIDNIGHT));
		return server.url();
	}

	private List<ScheduledAlarm> runService(String url) {
		Device.launch(url);
		return runService();
	}

	/** Fires the daily alarm, runs the service that it starts, and gives the prayer alarms it set. */
	private List<ScheduledAlarm> runService() {
		// Only the daily alarm targets a service. Prayer alarms left from an earlier run are
		// broadcasts and are not fired again.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isServiceIntent()) {
				alarms.fireAlarm(alarm);
			}
		}
		// Takes the queued start intent, so the service is built with the extras that the alarm
		// carried.
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		Device.settle();
		List<ScheduledAlarm> set = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isBroadcastIntent()) {
				set.add(alarm);
			}
		}
		// Sorting by request code gives the prayer order that the callers index into.
		set.sort((a, b) -> Integer.compare(shadowOf(a.operation).getRequestCode(), shadowOf(b.operation).getRequestCode()));
		return set;
	}

	/** The alarm is for this prayer at today's 23:59 moved by the offset, with the receiver's extras. */
	private static void assertAlarm(ScheduledAlarm alarm, int prayer, String time, int notiftime, int offset) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(prayer, intent.getIntExtra("Namaz", -1));
		assertEquals(time, intent.getStringExtra("time"));
		assertEquals(notiftime, intent.getIntExtra("notiftime", -1));
		// Calendar.getInstance gives the current moment, so the expectation keeps the current
		// seconds. The one-minute tolerance absorbs them.
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, 23);
		// The Calendar is lenient, so an offset past the hour rolls over: 59 + 10 = 69 gives 00:09
		// on the next day.
		expected.set(Calendar.MINUTE, 59 + offset);
		assertTrue(Math.abs(alarm.getTriggerAtMs() - expected.getTimeInMillis()) < 60 * 1000);
	}
}
