/*
 * Shows one day's prayer times for the mosque chosen in MasjidSelector, lets the user step between
 * days, and keeps a daily alarm set for NotificationService. onCreate and onRestart set
 * current_date to today's local midnight, call getDBfromJSON to fill the screen, and call
 * launchService to reset the alarm. buttonOnClick moves current_date by one day and fills the
 * screen again. getDBfromJSON reads display settings and the saved mosque from shared preferences,
 * starts a JSONParser request for that mosque and day, and fills the text views from PrayTime
 * using the database opened in initDB. Static helpers normalize, shift and compare dates by day.
 */
package com.wordpress.zaltefen;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)   
public class MainActivity extends Activity{
    
	private static final String DEBUGTAG = "FA";
	/**
	 * Built with the activity as context when fields are initialized; initDB in onCreate creates
	 * and opens it before getDBfromJSON passes it to PrayTime.
	 */
	public Database db = new Database(this);
	/**
	 * Day currently shown, always a local midnight, because every assignment comes from
	 * getDateTime or from addDays applied to such a value.
	 */
	public Date current_date;
    /**
     * 86,400,000; the product fits in an int before it is widened to long.
     */
    private static final long MILLIS_PER_DAY = 24 * 3600 * 1000;
    /**
     * Default base address for schedule requests; getDBfromJSON appends /mosqueid/day/month to it.
     */
    private static final String url = "http://203.0.113.10/zalteFen/api/getSchedule";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Date today = getDateTime();
    	current_date = today;

    	Log.d(DEBUGTAG, "Zarek app created");
    	
    	// When the launcher starts a second copy on top of an existing task, the new copy closes
    	// so the user returns to the running one; super.onCreate still runs first because an
    	// Activity must call it even when it finishes at once.
    	if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && (intentAction != null) && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.d(DEBUGTAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		// The missing key defaults to true, so the dialog appears on the first launch only; the
		// flag is then committed as false.
		if(prefs.getBoolean("not_notified", true)) {
			showAlert();
			prefs.edit().putBoolean("not_notified", false).commit();
		}
		setUpActionBar();
		// The database must be created and opened before getDBfromJSON reads times from it.
		try {
			initDB();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		getDBfromJSON(today);
		launchService();
	}
	
	
	
	@Override
	public void onResume(){
		Log.d(DEBUGTAG, "Zarek app resumed");
		super.onResume();
	}
	
	@Override
	public void onStop() {
		Log.d(DEBUGTAG, "Zarek app stopped");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.d(DEBUGTAG, "Zarek app paused");
		super.onPause();
	}
	
	@Override
	public void onRestart() {
    	// Resets to today, so returning after midnight, or after stepping to other days, shows the
    	// current date again; the alarm is rescheduled too.
    	Date today = getDateTime();
    	current_date = today;
		Log.d(DEBUGTAG, "Zarek app restarted");
				
		getDBfromJSON(today);
		launchService();
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		Log.d(DEBUGTAG, "Zarek app started");
		super.onStart();
	}
	
	/**
	 * Handles both arrow buttons, each stepping current_date by one day and redrawing; left stops
	 * at today, while right has no upper bound.
	 */
	public void buttonOnClick(View v) {
		Date myDate = current_date;
		switch(v.getId()) { 
		         
		case R.id.arrow_left:
		 {
			Log.d(DEBUGTAG, String.format("Left"));
			Date oldDate = addDays(myDate, -1);
			Date today = new Date();
			
			// Do not go back before today
			today = removeTimefromDate(today);
			// compareDays returns -1 when today is the later day: while today is shown, oldDate is
			// yesterday, so the click is ignored and current_date stays unchanged.
			if(compareDays(today, oldDate) < 0) {
				return;
			}
			
			current_date = oldDate;
			getDBfromJSON(oldDate);
			break; 
		} 
		    
		case R.id.arrow_right:
		{
			Log.d(DEBUGTAG, String.format("Right"));
			Date newDate = addDays(myDate, 1);
			
			current_date = newDate;
			getDBfromJSON(newDate);
            break; 
       } 
		} 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.action_settings:
				startActivity(new Intent(this, ShowSettingsActivity.class));
                break;
            case R.id.masjid_select:
            	Intent intent = new Intent(this, MasjidSelector.class);
            	startActivity(intent);
            	break;
            case R.id.action_refresh:
            	startActivity(new Intent(this, About.class));
		}
		return true;
	}
	private void setUpActionBar() {
		ActionBar actionBar;
		if (Build.VERSION.SDK_INT >= 11) {
			actionBar = getActionBar();
			if (actionBar != null) {
		    	Log.d(DEBUGTAG, String.format(" Actionbar appears"));
			}
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Today at local midnight, so dates compare and display by day only.
	 */
	public Date getDateTime() {
        Date date = new Date();
        date = removeTimefromDate(date);
        return date;
    }
	
    /**
     * Calendar.DATE rolls across month and year ends, so one day back from the first of a month
     * lands on the previous month's last day.
     */
    private static Date addDays(Date date, int days) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, days); //minus number would decrement the days
	    return cal.getTime();
	}
    
	public Date getTimeFromCursor(Cursor cur, int col_date) {
		// The database holds 24-hour "HH:mm" times. It returns null if the text does not parse,
		// and the date part is 1970-01-01.
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm", Locale.US);
		String myTime = cur.getString(col_date);
		Date dateTime_db = null;
		try {
			dateTime_db = dateformat.parse(myTime);
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		return dateTime_db;
	}
	
	/**
	 * true selects 24-hour parsing; the 12-hour pattern has no AM/PM field, so a parsed value
	 * falls before noon and "12:30" reads as 00:30. Like getTimeFromCursor, it returns null when
	 * parsing fails.
	 */
	public Date getTimeFromString(String times, boolean time_format) {
		SimpleDateFormat dateformat = null;
		
		if(!time_format) {  // If false then 12 hour
			dateformat = new SimpleDateFormat("hh:mm", Locale.US);
		} else {
			dateformat = new SimpleDateFormat("HH:mm", Locale.US);
		}
		String log_date = String.format("getTimefromString() : (%s)", times);
		Log.d(DEBUGTAG, log_date);
		
		Date dateTime_db = null;
		try {
			dateTime_db = dateformat.parse(times);
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		return dateTime_db;
	}
	
	/**
	 * 12-hour output drops AM/PM, so 13:45 prints as 01:45 and 00:15 prints as 12:15.
	 */
	public String dateToString (Date date, boolean time_format) {
		SimpleDateFormat dateformat = null;
		
		if(!time_format) {  // If false then 12 hour
			dateformat = new SimpleDateFormat("hh:mm", Locale.US);
		} else {
			dateformat = new SimpleDateFormat("HH:mm", Locale.US);
		}
		return dateformat.format(date);
	}
	
   
    /**
     * Keeps the calendar day in the default time zone and zeroes every clock field, giving local
     * midnight.
     */
    public static Date removeTimefromDate(Date today) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(today);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
      
        return cal.getTime();
    }
    /**
     * Counts whole days since the epoch by integer division in UTC, not local time, so 172,800,000
     * ms is day 2. Returns 0 for the same day, -1 when the first argument is the later day, and 1
     * when it is the earlier day.
     */
    public static int compareDays(Date today, Date date) {
    	
    	long date1_julian = today.getTime() / MILLIS_PER_DAY;
		long date2_julian = date.getTime() / MILLIS_PER_DAY;
		int result = 0;
		
		Log.d(DEBUGTAG, String.format("Julian %d %d", date1_julian, date2_julian));
		if (date1_julian == date2_julian) {
			Log.d(DEBUGTAG, String.format(" same date"));
		} else if (date1_julian > date2_julian) {
			Log.d(DEBUGTAG, String.format(" today is greater"));
			result = -1;
		} else if (date1_julian < date2_julian) {
			Log.d(DEBUGTAG, String.format(" today is lesser"));
			result = 1;
		} else {
			result = 1;
		}
		return result;
    }
    
   
	/**
	 * The OK listener is empty because pressing a dialog button already dismisses the dialog.
	 */
	void showAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Setting Dialog Title
		alertDialog.setTitle("zalteFen");
		// Setting Dialog Message
		alertDialog.setMessage("Ad free version of zalteFen available for " + 
							   "0.99$");
		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.alert_zaltefen_icon);
		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			});

		// Showing Alert Message
		alertDialog.show();
	}
	
    public void launchService() {
    	// Schedules the notification service every day at 12:05 AM
    	AlarmManager am;
    	am = (AlarmManager) getSystemService(ALARM_SERVICE);       
        Intent i = new Intent(this, NotificationService.class);
        // The same request code and intent as on the last call match its PendingIntent, so cancel
        // drops the previous alarm and a single repeating alarm stays set.
        final PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        
        am.cancel(pi);      
                
    	Date dat = new Date();
    	Calendar cal_alarm = Calendar.getInstance();
    	
    	cal_alarm.setTime(dat);

    	// The first trigger is 00:05 of the current day, which has usually passed; AlarmManager
    	// then delivers at once, and later deliveries follow every MILLIS_PER_DAY.
    	cal_alarm.set(Calendar.HOUR_OF_DAY, 0);
        cal_alarm.set(Calendar.MINUTE, 5);
        cal_alarm.set(Calendar.SECOND, 0);
        Log.d(DEBUGTAG, String.format("Launching service now from MainActivity"));
        
        am.setRepeating(AlarmManager.RTC_WAKEUP, 
        				cal_alarm.getTimeInMillis(), MILLIS_PER_DAY, pi);
       
    }

    
    /**
     * Errors from either step are printed, not rethrown, so onCreate carries on to getDBfromJSON.
     */
    private void initDB() throws IOException {
		
		try {
			 db.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			 db.openDataBase();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}
       
    /**
     * Redraws the screen for the given day and always returns 0. checkboxPref true selects 24-hour
     * times; the mosque keys come from the file that MasjidSelector writes.
     */
    private int getDBfromJSON(Date today) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean time_format = prefs.getBoolean("checkboxPref", false);
		String imamPreference = prefs.getString("imam", "Shafi");
		String calc_school = prefs.getString("calcschool", "ISNA");
		SharedPreferences settings = getSharedPreferences(MasjidSelector.PREFS_NAME, 0);
		
		String mosque_name = settings.getString("mosque_name", "MCA");
		int mosqueid = 1;
		
		// getInt throws ClassCastException if the key holds a non-int value; mosqueid then keeps
		// 1.
		try {
			mosqueid = settings.getInt("mosque_id", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		DateTime dt = new DateTime(today);
		
		Log.d(DEBUGTAG, String.format("getDBfromJSON() Masjid preference: " + mosque_name + " " + mosqueid));
		
		// The "url" setting names another schedule server; the given address is the default.
		String temp = prefs.getString("url", MainActivity.url).concat("/");
		
		// The path is /mosqueid/day/month, without padding or year: mosque 3 on day 7 of month 3
		// gives base/3/7/3.
		temp = temp.concat(Integer.toString(mosqueid));
		temp = temp.concat("/");
		temp = temp.concat(Integer.toString(dt.getDayOfMonth()));
		temp = temp.concat("/");
		temp = temp.concat(Integer.toString(dt.getMonthOfYear()));
		
		Log.d(DEBUGTAG, String.format("getDBfromJSON url " + temp));
			
	    JSONParser JP = new JSONParser(this);
	    JP.execute(temp);
		
		PrayTime pt = new PrayTime();
		
		// The list must hold at least seven entries, indexes 0 to 6, or get throws
		// IndexOutOfBoundsException; the values set below all come from it.
		ArrayList<String> prayerTimes =
			pt.prayerTimes(db, today, mosqueid, time_format, imamPreference, calc_school );
		
		TextView masjid_name = (TextView) findViewById(R.id.mosquename);
		masjid_name.setText(mosque_name);
		
		TextView tod_fajr = (TextView) findViewById(R.id.fajr_start);
		tod_fajr.setText(prayerTimes.get(0));
	
		TextView tod_sunrise = (TextView) findViewById(R.id.sunrise_start);
		tod_sunrise.setText(prayerTimes.get(1));
		
		TextView tod_dhuhr = (TextView) findViewById(R.id.dhuhr_start);
		tod_dhuhr.setText(prayerTimes.get(2));
		
		TextView tod_asr = (TextView) findViewById(R.id.asr_start);
		tod_asr.setText(prayerTimes.get(3));
		
		// Index 4 is not shown
		TextView tod_maghrib = (TextView) findViewById(R.id.maghrib_start);
		tod_maghrib.setText(prayerTimes.get(5));				
		
		TextView tod_isha = (TextView) findViewById(R.id.isha_start);
		tod_isha.setText(prayerTimes.get(6));
		
		TextView tod_date = (TextView) findViewById(R.id.date);
		
		// Labels the shown day as year-month-day with zero-padded digits.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		tod_date.setText(format.format(today));
		
		return 0;
	}

}
