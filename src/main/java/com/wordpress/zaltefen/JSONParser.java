/*
 * Fetches an iqama schedule as a JSON array on a background thread and writes its six times into
 * MainActivity's views, falling back to the local Database when the download fails or is empty.
 * doInBackground does the HTTP GET and parsing and returns null on any error; onPostExecute then
 * runs on the UI thread and either fills the views from the JSON or calls printDB. onPostExecute
 * reads the 12/24-hour choice once and passes it to both paths. The activity is held from
 * construction, and its db must already be open and current_date set when printDB runs.
 */
package com.wordpress.zaltefen;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser extends AsyncTask<String, Void, JSONArray>{

	private MainActivity ma = null;
	private HttpParams httpParameters;
    private static final String DEBUGTAG = "FA";

	/**
	 * Both limits are one second, so a slow or unreachable server quickly yields null and the
	 * local database takes over.
	 */
	private void initialize() {
		httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	}

	public JSONParser (MainActivity context) {
		ma=context;
		initialize();

	}

	@Override
	protected JSONArray doInBackground(String... url) {

		Log.e("log_tag", "WTF??? ");

		HttpClient httpclient;
		InputStream is = null;
		String result = "";

		// Send data
		try {
			httpclient = new DefaultHttpClient(httpParameters);
			// Only the first argument passed to execute is used as the URL.
			HttpGet httpGet = new HttpGet(url[0]);
			HttpResponse response = null;

			try {
				// A failure while sending the request returns null at once, which onPostExecute
				// treats the same as an empty answer.
				response = httpclient.execute(httpGet);
			} catch (Exception e1) {
				e1.printStackTrace();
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
			// The body is decoded as ISO-8859-1 and rebuilt line by line with a newline after each
			// line, which the JSON parser skips as whitespace.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "iso-8859-1"), 8);

			StringBuilder sb = new StringBuilder();

			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			reader.close();
			result = sb.toString();

			Log.e("log_tag", "JSON data" + result);

		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
			return null;
		}

		JSONArray jArray = null;
		try {
			// The whole body must be a JSON array; a top-level object or malformed text makes this
			// throw and the task return null.
			jArray = new JSONArray(result);
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
			return null;
		}

		Log.e("log_tag", "WTF is wrong??? " );

		return jArray;
	}

	protected void printDB(boolean time24){
		// Mosque name and id come from the "MyPrefsFile" preferences, defaulting to "MCA" and 1
		// when never saved.
		SharedPreferences settings = ma.getSharedPreferences("MyPrefsFile", 0);
		String mosque_name = settings.getString("mosque_name", "MCA");
		int mosque_id = 1;
        try {
			// getInt throws ClassCastException when the stored value is not an int; catching it
			// keeps the default id 1.
			mosque_id = settings.getInt("mosque_id", 1);

		} catch (Exception e) {
            e.printStackTrace();
		}
		
		Log.d(DEBUGTAG, String.format("JSONParser.printDB Masjid " + mosque_name + " "+ mosque_id));

        Cursor cursor = ma.db.getPoints(ma.current_date, mosque_id);
        // A null cursor means the query failed, so the views keep whatever they showed before.
        if (cursor == null)
			{
                Log.d(DEBUGTAG, String.format("JSONParser.printDB() cursor is NULL"));
                return;
			}
		
		// Cursor columns 3..8 hold the iqama times
		while (cursor.moveToNext()) {
            // Each matching row rewrites the same views, so with several rows the last one stays
            // on screen; with no rows even the mosque name is left unchanged.
            TextView masjid = (TextView) ma.findViewById(R.id.mosquename);
            masjid.setText(mosque_name);

			TextView fajr = (TextView) ma.findViewById(R.id.fajr_iqama);
			fajr.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 3), time24));
            TextView sunrise = (TextView) ma.findViewById(R.id.sunrise_iqama);
            sunrise.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 4), time24));
            TextView dhuhr = (TextView) ma.findViewById(R.id.dhuhr_iqama);
            dhuhr.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 5), time24));
            TextView asr = (TextView) ma.findViewById(R.id.asr_iqama);
            asr.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 6), time24));
            TextView maghrib = (TextView) ma.findViewById(R.id.maghrib_iqama);
            maghrib.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 7), time24));
            TextView isha = (TextView) ma.findViewById(R.id.isha_iqama);
            isha.setText(ma.dateToString(ma.getTimeFromCursor(cursor, 8), time24));
        }
        cursor.close();
	}

	@Override
	protected void onPostExecute(JSONArray json) {
	
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ma);
		// The 24-hour flag comes from the default preferences, unlike the mosque choice, which
		// printDB reads from "MyPrefsFile".
		boolean time24 = prefs.getBoolean("checkboxPref", false);

		if(json == null || json.length() == 0) {

            Log.d(DEBUGTAG, String.format("JSONParser.onpostexecute go to local DB "));
			printDB(time24);
		} else {
			// Every element rewrites the same six views, so when the array holds more than one
			// element the last element's times are what remain.
			for ( int i = 0; i < json.length(); i++) {
				JSONObject c;
				try {
					c = json.getJSONObject(i); 
					String asr_iq = c.getString("lMAsr");
					String sunrise_iq = c.getString("lMSunrise");
					String fajr_iq = c.getString("lMFajr");
					String isha_iq = c.getString("lMIsha");
					String dhuhr_iq = c.getString("lMDhuhr");
					String maghrib_iq = c.getString("lMMaghrib");
					String month = c.getString("lMHijriMonth");

                    Log.d(DEBUGTAG, "Namaz11 from JSON " + fajr_iq + " " + dhuhr_iq + " " + asr_iq + " "
                            + maghrib_iq + " " + isha_iq + " " + month);
                    // Ramadan check
					if(month.equals("9"))
					{
						// modify fajr suhoor and iftaar texts
						String suhoor = "<font color=#635929>Suhoor/</font> <font color=#86877c>Fajr</font>";
						// The month is compared as text, so only the exact string "9" reaches
						// here; Html.fromHtml turns the font tags into coloured Suhoor/Fajr and
						// Iftaar/Maghrib captions.
						TextView fajr_str = (TextView) ma.findViewById(R.id.textView2);
						fajr_str.setText(Html.fromHtml(suhoor));
                        fajr_str.setTextSize(15.0f);

                        String maghrib = "<font color=#635929>Iftaar/</font> <font color=#86877c>Maghrib</font>";
						TextView maghrib_str = (TextView) ma.findViewById(R.id.textView6);
						maghrib_str.setText(Html.fromHtml(maghrib));
                        maghrib_str.setTextSize(15.0f);

                        fajr_str = (TextView) ma.findViewById(R.id.fajr_start);
						fajr_str.setTextColor(Color.parseColor("#635929"));

						maghrib_str = (TextView) ma.findViewById(R.id.maghrib_start);
						maghrib_str.setTextColor(Color.parseColor("#635929"));
					}   

                    TextView fajr = (TextView) ma.findViewById(R.id.fajr_iqama);
					// getTimeFromString receives the same 24-hour flag that dateToString then uses
					// to format its result.
					fajr.setText(ma.dateToString(ma.getTimeFromString(fajr_iq, time24), time24));
					 	
					TextView sunrise = (TextView) ma.findViewById(R.id.sunrise_iqama);
					sunrise.setText(ma.dateToString(ma.getTimeFromString(sunrise_iq, time24), time24));
						 	
					TextView dhuhr = (TextView) ma.findViewById(R.id.dhuhr_iqama);
                    dhuhr.setText(ma.dateToString(ma.getTimeFromString(dhuhr_iq, time24), time24));

                    TextView asr = (TextView) ma.findViewById(R.id.asr_iqama);
                    asr.setText(ma.dateToString(ma.getTimeFromString(asr_iq, time24), time24));

                    TextView maghrib = (TextView) ma.findViewById(R.id.maghrib_iqama);
                    maghrib.setText(ma.dateToString(ma.getTimeFromString(maghrib_iq, time24), time24));


                    TextView isha = (TextView) ma.findViewById(R.id.isha_iqama);
                    isha.setText(ma.dateToString(ma.getTimeFromString(isha_iq, time24), time24));

				} catch (JSONException e) {
					// All keys are read before any view changes, so an element missing a key
					// shows the local database's times instead, and the loop moves on.
					e.printStackTrace();
					printDB(time24);
				}
			}
        }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


    @Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}	
}
