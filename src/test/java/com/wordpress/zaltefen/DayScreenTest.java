/*
 * Robolectric tests of the day screen and the screens opened from it. They cover start and iqama
 * times, the server and database sources, Ramadan labels, day navigation, 24-hour display,
 * choosing a mosque, settings, the about screen and the first-start dialog. Expected starts are
 * recomputed with adhan, and expected iqamas are read straight from the built SQLite file, so the
 * screen is checked against the same sources it uses. A fresh server on the unchanged database
 * runs for each test and is stopped afterwards. The static helpers are shared with AlarmTest.
 */
package com.wordpress.zaltefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import device.Device;
import schedule.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class DayScreenTest {

	static final String DATABASE = "target/assets/zalteFen1.sqlite";
	/**
	 * The views are in the order Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha, matching expectedStarts
	 * and schedule so that arrays compare index by index.
	 */
	static final int[] STARTS = { R.id.fajr_start, R.id.sunrise_start, R.id.dhuhr_start, R.id.asr_start,
			R.id.maghrib_start, R.id.isha_start };
	static final int[] IQAMAS = { R.id.fajr_iqama, R.id.sunrise_iqama, R.id.dhuhr_iqama, R.id.asr_iqama,
			R.id.maghrib_iqama, R.id.isha_iqama };
	/**
	 * The coordinates of the mosque the app shows by default: database id 1, named MCA on screen.
	 */
	static final Coordinates MCA = new Coordinates(37.38, -121.96);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ScheduleServer server;

	@Before
	public void startServer() throws Exception {
		server = new ScheduleServer(DATABASE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void dayScreenShowsComputedStartTimesAndTheServersIqamaTimes() throws Exception {
		// A server on a copy whose every day holds these times. It is stopped as soon as the
		// launch has settled, since by then the screen has already read from it.
		ScheduleServer other = new ScheduleServer(servedWith(folder, "04:44", "05:55", "13:03", "16:06", "18:08", "19:09"));
		MainActivity activity = Device.launch(other.url()).get();
		other.stop();

		assertEquals("MCA", text(activity, R.id.mosquename));
		assertEquals(day(new Date()), text(activity, R.id.date));
		assertArrayEquals(expectedStarts(MCA, new Date(), CalculationMethod.NORTH_AMERICA, Madhab.SHAFI, "hh:mm"),
				texts(activity, STARTS));
		// Without an AM/PM marker, 13:03 shows as 01:03, while 04:44 stays 04:44.
		assertArrayEquals(new String[] { "04:44", "05:55", "01:03", "04:06", "06:08", "07:09" }, texts(activity, IQAMAS));

		// The launcher again, while the task already holds the day screen: the new copy finishes, having
		// called through to super.onCreate as the framework demands (it checks mCalled).
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, activity.getIntent());
		// A false task-root flag makes this copy look like a second launch into a task that
		// already exists.
		shadowOf(again.get()).setIsTaskRoot(false);
		assertTrue(again.create().get().isFinishing());
		assertTrue(ReflectionHelpers.<Boolean>getField(again.get(), "mCalled"));
	}

	@Test
	public void iqamaTimesComeFromTheDatabaseWhenTheServerCannotBeReachedOrAnswersBadly() {
		// The first URL reaches a live server on a path with no handler, so HttpServer answers
		// 404. The second reaches nothing at all.
		for (String url : new String[] { server.url().replace("getSchedule", "missing"), closedUrl() }) {
			MainActivity activity = Device.launch(url).get();
			// The URL is the failure message, so it names the case that failed.
			assertArrayEquals(url, schedule(1, new Date(), "hh:mm"), texts(activity, IQAMAS));
		}
	}

	@Test
	public void ramadanRelabelsFajrAndMaghribAndColoursTheirStartTimes() {
		MainActivity activity = Device.launch(server.url()).get();
		// Starts at 1 January of this year and walks forward to the first day whose Hijri month is
		// 9.
		LocalDate day = LocalDate.now().withDayOfYear(1);
		while (HijrahDate.from(day).get(ChronoField.MONTH_OF_YEAR) != 9) {
			day = day.plusDays(1);
		}
		// Setting the day before and then pressing right moves onto the Ramadan day, so the screen
		// redraws for it.
		activity.current_date = Date.from(day.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
		click(activity, R.id.arrow_right);

		assertEquals(day.toString(), text(activity, R.id.date));
		assertEquals("Suhoor/ Fajr", text(activity, R.id.textView2));
		assertEquals("Iftaar/ Maghrib", text(activity, R.id.textView6));
		int ramadan = Color.parseColor("#635929");
		assertEquals(ramadan, ((TextView) activity.findViewById(R.id.fajr_start)).getCurrentTextColor());
		assertEquals(ramadan, ((TextView) activity.findViewById(R.id.maghrib_start)).getCurrentTextColor());
	}

	@Test
	public void arrowsStepThroughTheDaysButNeverBeforeToday() {
		MainActivity activity = Device.launch(server.url()).get();
		Date today = new Date();
		Date tomorrow = new Date(today.getTime() + 24 * 3600 * 1000L);

		// Pressing left on today leaves the date unchanged.
		click(activity, R.id.arrow_left);
		assertEquals(day(today), text(activity, R.id.date));

		click(activity, R.id.arrow_right);
		assertEquals(day(tomorrow), text(activity, R.id.date));
		assertArrayEquals(expectedStarts(MCA, tomorrow, CalculationMethod.NORTH_AMERICA, Madhab.SHAFI, "hh:mm"),
				texts(activity, STARTS));
		assertArrayEquals(schedule(1, tomorrow, "hh:mm"), texts(activity, IQAMAS));

		click(activity, R.id.arrow_left);
		assertEquals(day(today), text(activity, R.id.date));
		assertArrayEquals(schedule(1, today, "hh:mm"), texts(activity, IQAMAS));
	}

	@Test
	public void checkboxPrefShowsEveryTimeIn24Hours() {
		preferences().edit().putBoolean("checkboxPref", true).commit();
		MainActivity activity = Device.launch(server.url()).get();

		assertArrayEquals(expectedStarts(MCA, new Date(), CalculationMethod.NORTH_AMERICA, Madhab.SHAFI, "HH:mm"),
				texts(activity, STARTS));
		assertArrayEquals(schedule(1, new Date(), "HH:mm"), texts(activity, IQAMAS));
	}

	@Test
	public void databaseIqamaTimesAtNoonKeepTheirHourIn24Hours() {
		preferences().edit().putBoolean("checkboxPref", true).commit();
		MainActivity activity = Device.launch(closedUrl()).get();
		// Day 10 plus one step right shows day 11, whose Dhuhr iqama is expected as 12:30. The 12
		// must not turn into 00 in 24-hour output.
		activity.current_date = Date.from(LocalDate.now().withDayOfYear(10).atStartOfDay(ZoneId.systemDefault()).toInstant());
		click(activity, R.id.arrow_right);

		assertEquals("12:30", text(activity, R.id.dhuhr_iqama));
	}

	@Test
	public void choosingAMosqueStoresItAndTheDayScreenShowsIt() {
		MainActivity activity = Device.launch(server.url()).get();
		// The menu click only queues an intent. started() checks its target, and the selector is
		// then built from that intent by hand.
		shadowOf(activity).clickMenuItem(R.id.masjid_select);
		MasjidSelector selector = Robolectric
				.buildActivity(MasjidSelector.class, started(activity, MasjidSelector.class)).setup().get();
		assertEquals(12, selector.getListView().getCount());

		shadowOf(selector.getListView()).performItemClick(1);
		SharedPreferences chosen = activity.getSharedPreferences("MyPrefsFile", 0);
		assertEquals("Al Noor", chosen.getString("mosque_name", null));
		// The second entry (position 1) is stored as id 3, so list positions are not database ids.
		assertEquals(3, chosen.getInt("mosque_id", 0));

		// MainActivity is rebuilt from the intent the selector started, then settled so that the
		// fetch for mosque 3 finishes.
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, started(selector, MainActivity.class))
				.setup().get();
		Device.settle();
		assertEquals("Al Noor", text(shown, R.id.mosquename));
		assertArrayEquals(expectedStarts(new Coordinates(37.35, -121.95), new Date(), CalculationMethod.NORTH_AMERICA,
				Madhab.SHAFI, "hh:mm"), texts(shown, STARTS));
		assertArrayEquals(schedule(3, new Date(), "hh:mm"), texts(shown, IQAMAS));
	}

	@Test
	public void everyListedMosqueStoresItsOwnDatabaseId() {
		Device.launch(server.url());
		Set<Integer> ids = new HashSet<Integer>();
		// A fresh selector for each position. Twelve distinct stored ids show that no two entries
		// map to the same mosque.
		for (int position = 0; position < 12; position++) {
			MasjidSelector selector = Robolectric.buildActivity(MasjidSelector.class).setup().get();
			shadowOf(selector.getListView()).performItemClick(position);
			ids.add(selector.getSharedPreferences("MyPrefsFile", 0).getInt("mosque_id", 0));
		}
		assertEquals(12, ids.size());
	}

	@Test
	public void settingsScreenStoresChangesThatTheDayScreenUses() {
		ActivityController<MainActivity> controller = Device.launch(server.url());
		MainActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		ShowSettingsActivity settings = Robolectric
				.buildActivity(ShowSettingsActivity.class, started(activity, ShowSettingsActivity.class)).setup().get();
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		for (String key : new String[] { "checkboxPref", "notification", "fajrsound", "sunrisesound", "dhuhrsound",
				"asrsound", "maghribsound", "ishasound", "fajroff", "dhuhroff", "asroff", "maghriboff", "ishaoff",
				"imam", "calcschool" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		((ListPreference) screen.findPreference("imam")).setValue("Hanafi");
		((ListPreference) screen.findPreference("calcschool")).setValue("MUSLIM_WORLD_LEAGUE");
		// setValue writes to the default preferences, which the day screen reads.
		assertEquals("Hanafi", preferences().getString("imam", null));

		// Stopping and restarting the activity makes it recompute with the new imam and school;
		// settle lets that work finish.
		controller.pause().stop().restart().start().resume();
		Device.settle();
		assertArrayEquals(expectedStarts(MCA, new Date(), CalculationMethod.MUSLIM_WORLD_LEAGUE, Madhab.HANAFI,
				"hh:mm"), texts(activity, STARTS));
	}

	@Test
	public void aboutMenuItemOpensTheAboutScreen() {
		MainActivity activity = Device.launch(server.url()).get();
		// The about screen is reached through the item whose id is action_refresh.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		About about = Robolectric.buildActivity(About.class, started(activity, About.class)).setup().get();

		ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
		// The layout's root is the content view's first child, and its text must be the about
		// string.
		assertEquals(about.getString(R.string.about), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void adFreeNoticeShowsOnTheFirstStartOnly() {
		ActivityController<MainActivity> first = Device.launch(server.url());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Ad free version of zalteFen available for 0.99$",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		first.pause().stop().destroy();

		// The count stays 1: ShadowDialog keeps dialogs shown earlier in the test, so the second
		// launch showed none.
		Device.launch(server.url());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String[] texts(Activity activity, int[] ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = text(activity, ids[i]);
		}
		return texts;
	}

	static void click(MainActivity activity, int arrow) {
		activity.findViewById(arrow).performClick();
		Device.settle();
	}

	static Intent started(Activity from, Class<? extends Activity> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** The address of a port on this machine that nothing listens on. */
	static String closedUrl() {
		// Port 0 asks the system for any free port. The socket closes when the try block ends,
		// leaving nothing listening at that address.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/zalteFen/api/getSchedule";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Fajr, Sunrise, Dhuhr, Asr, Maghrib and Isha as adhan computes them. */
	static String[] expectedStarts(Coordinates place, Date date, CalculationMethod method, Madhab madhab,
			String pattern) {
		CalculationParameters params = method.getParameters();
		params.madhab = madhab;
		PrayerTimes times = new PrayerTimes(place, DateComponents.from(date), params);
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Sunset is left out, so the six values match the six start views.
		return new String[] { format.format(times.fajr), format.format(times.sunrise), format.format(times.dhuhr),
				format.format(times.asr), format.format(times.maghrib), format.format(times.isha) };
	}

	/** A mosque's six iqama times for a day in the built database, in the given pattern. */
	static String[] schedule(int mosqueId, Date date, String pattern) {
		String[] times = new String[6];
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("select lmfajr, lmsunrise, lmdhuhr, lmasr, lmmaghrib, lmisha"
						+ " from prayerschedule where lmdate = ? and lmmosqueid = ?",
						new String[] { "2000" + day(date).substring(4), String.valueOf(mosqueId) })) {
			// When no row matches, moveToNext returns false and the getString below throws.
			row.moveToNext();
			for (int i = 0; i < 6; i++) {
				// Stored values are parsed as ISO times, so "13:03" becomes "01:03" under "hh:mm".
				times[i] = LocalTime.parse(row.getString(i)).format(DateTimeFormatter.ofPattern(pattern));
			}
		}
		return times;
	}

	/** A copy of the built database whose every day holds these six iqama times. */
	static String servedWith(TemporaryFolder folder, String... times) throws Exception {
		File copy = folder.newFile();
		// The copy goes into the temporary folder, so the built database stays unchanged for other
		// tests.
		Files.copy(new File(DATABASE).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		setTimes(copy.getPath(), times);
		return copy.getPath();
	}

	static void setTimes(String database, String... times) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READWRITE)) {
			// With no WHERE clause, every row for every day and every mosque gets the same six
			// times. Exactly six values must be passed, one for each placeholder.
			db.execSQL("update prayerschedule set lmfajr = ?, lmsunrise = ?, lmdhuhr = ?, lmasr = ?,"
					+ " lmmaghrib = ?, lmisha = ?", times);
		}
	}
}
