/*
 * Schedules today's six alarms, each a broadcast to AlarmReceiver, from the user's preferences.
 * Each start takes a partial wake lock and checks the background data setting, then runs PollTask
 * on a worker thread. PollTask's onPostExecute stops the service, and onDestroy releases the lock.
 * With the "Start" preference, times come from PrayTime given the database. With "Iqama", they
 * come from a JSON endpoint for the selected mosque, falling back to database rows. A time is
 * scheduled only if it is still ahead once its minute offset is added, and only if that prayer's
 * sound preference is not "none".
 */
package com.wordpress.zaltefen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

	/**
	 * Held from handleIntent until onDestroy so the device stays awake while the task reads the
	 * network and database.
	 */
	private PowerManager.WakeLock mWakeLock;
	private static final String DEBUGTAG = "FA";
	/**
	 * Shared by setAlarm and fromDB, which open it before reading; setAlarm closes it after each
	 * branch.
	 */
	private Database db = new Database(this);
	/**
	 * Used here only for its time helpers: getTimeFromString, getTimeFromCursor, getDateTime and
	 * dateToString.
	 */
	private MainActivity ma = new MainActivity();
	/**
	 * Default base, replaced by the "url" preference when set; setAlarm appends
	 * "/mosque/day/month" to it.
	 */
	private static final String url = "http://203.0.113.10/zalteFen/api/getSchedule";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only ever started.
		return null;
	}

	/**
	 * The intent's contents are not read, so a null intent (as after a sticky restart) does the
	 * same work.
	 */
	private void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A second start before onDestroy replaces the wake lock, so the one held so far goes first.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"My WakeLock");
		mWakeLock.acquire();

		// check the global background data setting
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With background data disabled the service stops without scheduling; the lock just taken
		// is released in onDestroy.
		if (!cm.getBackgroundDataSetting()) {
			stopSelf();
			return;
		}

		// do the actual work, in a separate thread
		new PollTask().execute();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(DEBUGTAG, String.format(" Setting the notifications in the new service"));
		handleIntent(intent);
	}

	/**
	 * AsyncTask to do the actual work (during which our wake lock is held).
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Builds six times for today in arr, then sets one alarm for each time that is still
		 * ahead.
		 */
		private void setAlarm() {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

			// Index order is Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha, matching the sound and
			// offset preferences below.
			Date[] arr = new Date[6];
			long[] off = new long[6];
			// Sent to the receiver as an extra: 0 for Start times, 1 for Iqama times, including
			// when those fall back to the database.
			int notiftime=0;
			int i;
			int j;
			int mosqueid=1;
			
			// Get Shared preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationService.this);

			// This is to see if the user chose "Start" or "Iqama" times
			String NotifPref = prefs.getString("notification", "Iqama");

			// Check the calculation school
			String school = prefs.getString("calcschool", "ISNA");

			Log.d(DEBUGTAG, String.format(" Alarm pref is " + NotifPref + " school: " + school));

			// Read the mosque id preference
			SharedPreferences settings = NotificationService.this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			try{
			// Wrapped because a stored value of another type throws; on failure mosqueid keeps its
			// default of 1.
			mosqueid = settings.getInt("mosque_id", 1); // If no mosque is selected the first one is chosen
			} catch(Exception e){e.printStackTrace();}
			
			Date date_today = new Date();

			if (NotifPref.compareTo("off") == 0) {
				Log.d(DEBUGTAG, String.format(" NO Alarms to be launched"));
			} else {

				if (NotifPref.compareTo("Start") == 0) {
					Log.d(DEBUGTAG, String.format(" Alarms to be launched at Start time"));

					try {
						// An open failure is only logged; the PrayTime call still runs with this
						// database.
						db.openDataBase();
					} catch (SQLException ex) {
						Log.d(DEBUGTAG, String.format("DB could not be opened "));
						ex.printStackTrace();
					}

					PrayTime pt = new PrayTime();
					j=0;
					// Get prayer times
					ArrayList<String> prayerTimes = pt.prayerTimes(db,date_today, mosqueid, true, prefs.getString("imam", "Shafi"),school);

					
					// The list index j skips entry 4. Trace: i=0..3 read j=0..3; at i=4, j is
					// bumped from 4 to 5; at i=5, j is 6. So the list needs at least seven "HH:mm"
					// entries.
					for (i = 0; i < arr.length; i++) {
						// Skip over position 4 of the prayer times list
						if (j == 4) {
							j = j+1;
						}
						DateTime dt = formatter.parseDateTime(prayerTimes.get(j));

						Calendar todays_date = Calendar.getInstance();
						// Keeps today's date and replaces only hour and minute, so seconds and
						// millis carry over from now. For example, 09:12:40 with "13:05" becomes
						// 13:05:40 today.
						todays_date.setTime(date_today);

						todays_date.set(Calendar.HOUR_OF_DAY, dt.getHourOfDay());
						todays_date.set(Calendar.MINUTE, dt.getMinuteOfHour());

						arr[i] = todays_date.getTime();
						notiftime=0;
						j=j+1;
					}
					db.close();
					
				} else if (NotifPref.compareTo("Iqama") == 0) {

					Log.d(DEBUGTAG, String.format(" Alarms to be launched at Iqama time"));

					try {

						DateTime date2 = new DateTime(date_today);
						String temp;
						
						// For mosque 3 on 7 November this yields base + "/3/7/11", with the day
						// before the month.
						temp = prefs.getString("url", url).concat("/");
						temp = temp.concat(Integer.toString(mosqueid));
						temp = temp.concat("/");
						temp = temp.concat(Integer.toString(date2.getDayOfMonth()));
						temp = temp.concat("/");
						temp = temp.concat(Integer.toString(date2.getMonthOfYear()));
						
						// Null on a connection, read or parse failure, which leads to the database
						// fallback.
						JSONArray json = getJSONfromURL(temp);
						
						if (json != null) {

							// Each element overwrites all six entries, so the last element wins. A
							// JSON error in any element swaps in database times, which later
							// elements may overwrite again.
							for (i = 0; i < json.length(); i++) {
								try {
									JSONObject c = json.getJSONObject(i);
									String asr_iq = c.getString("lMAsr");
									String sunrise_iq = c
											.getString("lMSunrise");
									String fajr_iq = c.getString("lMFajr");
									String isha_iq = c.getString("lMIsha");
									String dhuhr_iq = c.getString("lMDhuhr");
									String maghrib_iq = c.getString("lMMaghrib");

									arr[0] = ma.getTimeFromString(fajr_iq, true);
									arr[1] = ma.getTimeFromString(sunrise_iq, true);
									arr[2] = ma.getTimeFromString(dhuhr_iq, true);									
									arr[3] = ma.getTimeFromString(asr_iq, true);									
									arr[4] = ma.getTimeFromString(maghrib_iq, true);						
									arr[5] = ma.getTimeFromString(isha_iq, true);								

								} catch (JSONException e) {
									e.printStackTrace();
									arr=fromDB(mosqueid);
								}

							}
						} else if (json==null){
							arr=fromDB(mosqueid);
						}
						
						// Set even when the times came from the database fallback.
						notiftime=1;
						// Moves every time onto today's date, as in the Start branch.
						for (i = 0; i < arr.length; i++) {

							Calendar todays_date = Calendar.getInstance();
							todays_date.setTime(date_today);
							
							DateTime dt = new DateTime(arr[i]);

							todays_date.set(Calendar.HOUR_OF_DAY, dt.getHourOfDay());
							todays_date.set(Calendar.MINUTE, dt.getMinuteOfHour());

							arr[i] = todays_date.getTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closes the database that fromDB may have opened.
					db.close();					
				}
				
				// A value of "none" suppresses that prayer's alarm below.
				String FajrPref = prefs.getString("fajrsound", "Default");
				String SunrisePref = prefs.getString("sunrisesound","Default");
				String DhuhrPref = prefs.getString("dhuhrsound", "Default");
				String AsrPref = prefs.getString("asrsound", "Default");
				String MaghribPref = prefs.getString("maghribsound","Default");
				String IshaPref = prefs.getString("ishasound", "Default");

				Log.d(DEBUGTAG, String.format("Notifservice pref sounds:" + FajrPref + " "+ SunrisePref + " " + DhuhrPref + " " + AsrPref + " "+ MaghribPref + " " + IshaPref));

				// Offsets are stored as minute strings and converted to milliseconds. For example,
				// "-5" gives -300000, so the alarm rings five minutes early; non-numeric text
				// throws here.
				off[0] = Integer.valueOf(prefs.getString("fajroff", "0"))* 60 * 1000;
				off[1] = Integer.valueOf(prefs.getString("sunriseoff", "0"))* 60 * 1000;
				off[2] = Integer.valueOf(prefs.getString("dhuhroff", "0"))* 60 * 1000;
				off[3] = Integer.valueOf(prefs.getString("asroff", "0"))* 60 * 1000;
				off[4] = Integer.valueOf(prefs.getString("maghriboff", "0"))* 60 * 1000;
				off[5] = Integer.valueOf(prefs.getString("ishaoff", "0"))* 60 * 1000;

				Log.d(DEBUGTAG, String.format("Notifservice pref Offsets:" + off[0] + " "+ off[1] + " " + off[2] + " " + off[3] + " "+ off[4] + " " + off[5]));

				// Get current time
				Date dat = new Date();

				// Set Alarm
				AlarmManager[] alarmManager = new AlarmManager[24];
				PendingIntent pi;

				ArrayList<PendingIntent> intentArray = new ArrayList<PendingIntent>();

				// f serves both as the prayer index and as the PendingIntent request code.
				for (int f = 0; f < (arr.length); f++) {
					// Only alarms after now are scheduled; the test uses the time with its offset
					// added.
					if (dat.compareTo(new Date(arr[f].getTime() + off[f])) < 0) {
						// The logged time does not include the offset.
						Log.d(DEBUGTAG, String.format("Alarm@ Current_time: %d Namaz_time: %d %s", dat.getTime(), arr[f].getTime(),ma.dateToString(arr[f], false)));

						if (f==0&&FajrPref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Fajr"));
						} else if(f==1&&SunrisePref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Sunrise"));
						} else if(f==2&&DhuhrPref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Dhuhr"));
						} else if(f==3&&AsrPref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Asr"));
						} else if(f==4&&MaghribPref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Maghrib"));
						} else if(f==5&&IshaPref.compareTo("none")==0){
							Log.d(DEBUGTAG, String.format("Alarm should not be set for Isha"));
						} else {

							// The receiver gets the prayer index, its time as text and whether it
							// is an Iqama time.
							Intent intent = new Intent(NotificationService.this,AlarmReceiver.class);
							intent.putExtra("Namaz", f);
							intent.putExtra("time", ma.dateToString(arr[f],false));
							intent.putExtra("notiftime", notiftime);

							// Request code f gives each prayer its own PendingIntent. Rerunning
							// reuses that slot, so FLAG_UPDATE_CURRENT refreshes its extras and
							// set replaces the earlier alarm for it rather than adding another.
							pi = PendingIntent.getBroadcast(NotificationService.this, f, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							alarmManager[f] = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							// RTC_WAKEUP fires at wall-clock time and wakes the device.
							alarmManager[f].set(AlarmManager.RTC_WAKEUP,arr[f].getTime()+ off[f], pi);
							intentArray.add(pi);
						}
					} else {
						// Times already passed are dropped, not moved to tomorrow.
						Log.d(DEBUGTAG, String.format("Alarm should not be set@ %d",arr[f].getTime()));
					}
				}


			}
		}
					
		
        /**
         * Reads today's six times from the database into a new array. Entries stay null if no row
         * matches; with several rows the last row wins.
         */
        Date[] fromDB(int mosqueid){
        	// An open failure is only logged and the query is still tried; columns 3 to 8 follow
        	// the same order as arr.
        	Date[] arr = new Date[6];
        	try {
				db.openDataBase();
			} catch (SQLException ex) {
				Log.d(DEBUGTAG, String.format("DB could not be opened "));
				ex.printStackTrace();
			}
        	Cursor cursor = db.getPoints(ma.getDateTime(), mosqueid);
			while (cursor.moveToNext()) {
				arr[0] = ma.getTimeFromCursor(cursor,3);
				arr[1] = ma.getTimeFromCursor(cursor,4);
				arr[2] = ma.getTimeFromCursor(cursor,5);
				arr[3] = ma.getTimeFromCursor(cursor,6);
				arr[4] = ma.getTimeFromCursor(cursor,7);
				arr[5] = ma.getTimeFromCursor(cursor,8);
			}
			// Only the cursor is closed; the database stays open for setAlarm to close.
			cursor.close();
        	return arr;
        }
		
		/**
		 * Any failure returns null rather than throwing, so the caller can fall back to the
		 * database.
		 */
		protected JSONArray getJSONfromURL(String url) {
			InputStream is = null;
			String result = "";
			JSONArray jArray = null;
			
			HttpParams httpParameters = new BasicHttpParams();
			// Socket read timeout in milliseconds.
			int timeoutSocket = 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			Log.e("log_tag", "OWTF??? ");
			// http get
			try {
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response=null;
				try{
				 // A failed request returns null at once, before the entity is touched.
				 response = httpclient.execute(httpGet);
				} catch(Exception e){
					e.printStackTrace();
					// if there is a problem connecting to the server resort to the BD.
					return null;
				}

				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
				return null;
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
					
				}
				result = sb.toString();
				reader.close();
				Log.e("log_tag", "Service JSON data" + result);
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
				return null;
			}

			// try parse the string to a JSON array. Array not object now.
			try {
				// The top level must be an array; an object body fails here and returns null.
				jArray = new JSONArray(result);
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
				return null;
			}
			Log.e("log_tag", "OWTF is wrong??? ");
			return jArray;
		}

		@Override
		protected Void doInBackground(final Void... params) {

			// Runs on a worker thread, keeping the network and database work off the main thread.
			setAlarm();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// done!
			NotificationService.this.stopSelf();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(DEBUGTAG, String.format(" Setting the notifications in the new service"));

		handleIntent(intent);
		// If the process is killed, the platform restarts the service with a null intent, which
		// handleIntent ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the lock taken by the latest handleIntent.
		mWakeLock.release();
	}
}
