/*
 * Gives read-only access to a prayer-schedule SQLite file shipped in the app's assets:
 * createDataBase copies the asset into the databases directory when no readable copy exists,
 * openDataBase opens that copy, and the query methods read from it. The helper itself is
 * registered under a different file name, and its onCreate and onUpgrade do nothing, so the schema
 * comes only from the asset. openDataBase must run before getPoints, getCoords or getMosqueId,
 * which all use the opened handle; each catches its own failures and falls back to null, zero
 * coordinates or id 1.
 */
package com.wordpress.zaltefen;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Database extends SQLiteOpenHelper {

	private static String DB_NAME = "zalteFen1.sqlite";
	private SQLiteDatabase myDataBase;
	private final Context myContext;
	private static final String DEBUGTAG = "FA";
	
	public Database(Context context) {
		super(context, "mosque.db", null, 1);
		this.myContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	// The app's databases directory, asked of the context when used: a field initialiser that
	// constructs this helper runs before the context is attached.
	private String dbPath() {
		return myContext.getDatabasePath(DB_NAME).getPath();
	}

	// Check whether DB exists and if not create it!
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (dbExist) {
            Log.d(DEBUGTAG, String.format("Database exists"));
		} else {
			// Opening or creating the helper's own "mosque.db" makes the databases directory
			// exist, so the FileOutputStream in copyDataBase has a folder to write into.
			this.getReadableDatabase();

			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	// Check if DB exists
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = dbPath();
			// A missing or unreadable file shows up as SQLiteException, which is swallowed so the
			// result is simply false and the caller copies the asset.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	// Copy local DB from assets to /data/data/databases
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		String outFileName = dbPath();
		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read reports the end of the stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	// Open local DB
	public void openDataBase() throws SQLException {
		String myPath = dbPath();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);
        Log.d(DEBUGTAG, String.format("openDataBase() DB opened"));
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

	// DB get Namaz schedule
	public Cursor getPoints(Date date, int mosqueid) {

		Cursor cursor = null;

		SimpleDateFormat datedb = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		Calendar cali = Calendar.getInstance();
		cali.setTime(date);
		// Schedule rows are looked up by month and day under the year 2000, so 2015-03-07 becomes
		// "2000-03-07"; since 2000 is a leap year, 29 February still formats as a real date.
		cali.set(Calendar.YEAR, 2000);
		String date_toget_db = datedb.format(cali.getTime());

        Log.d(DEBUGTAG, String.format("Date to lookup DB %s %d", date_toget_db, mosqueid));


		String query = String
				.format("select * from prayerschedule "
						+ " where lmdate like '" + date_toget_db
						+ "' and lmmosqueid = " + mosqueid);
		try {
			// The returned cursor belongs to the caller, who must close it; if the query throws,
			// the method returns null.
			cursor = myDataBase.rawQuery(query, null);
		} catch (Exception e) {
            Log.d(DEBUGTAG, String.format("Date lookup failed DB %s %d", date, mosqueid));

			e.printStackTrace();	
		}
		return cursor;
	}


	// DB get mosque coordinates
	public double[] getCoords(int mosqueid) {

		double coord[] = { 0, 0 };

		String query = String
				.format("select * from mosque "
						+ " where _id = " + mosqueid);
		try {
			Cursor cursor = myDataBase.rawQuery(query, null);

			// Columns 8 and 9 hold latitude and longitude; if several rows match, the last one
			// wins, and with none the result stays {0, 0}.
			while (cursor.moveToNext()) {
				double lat = cursor.getDouble(8);
				coord[0] = lat;
				double lon = cursor.getDouble(9);
				coord[1] = lon;
                Log.d(DEBUGTAG, "DB.getcoords() Lat:" + lat + "Long:"+ lon);
            }
			cursor.close();
		} catch (Exception e) {
            Log.d(DEBUGTAG, String.format("DB.getCoords failed DB %d", mosqueid));

			e.printStackTrace();	
		}
		return coord;
	}

	// DB get MosqueId for mosque name
	public int getMosqueId(String mosque_name) {

		int mosque_id = 1;
		String query = String
				.format("select * from mosque "
						+ " where lmmosquename = ?");
		try {
			// The name is bound as a query argument; the id comes from column 0 of the last
			// matching row, or stays 1 when nothing matches or the query fails.
			Cursor cursor = myDataBase.rawQuery(query, new String[] { mosque_name });
            Log.d(DEBUGTAG, "DB.getMosqueId()  MosqueName " + mosque_name);
			while (cursor.moveToNext()) {
				mosque_id = cursor.getInt(0);
                Log.d(DEBUGTAG, "DB.getMosqueId() Mosque id: "+ mosque_id + " MosqueName " + mosque_name);
            }
			cursor.close();
		} catch (Exception e) {
            Log.d(DEBUGTAG, String.format("DB.getMosqueId() failed DB %s", mosque_name));

			e.printStackTrace();
		}
		return mosque_id;
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
