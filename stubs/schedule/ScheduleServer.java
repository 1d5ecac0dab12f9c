/*
 * Stand-in for the schedule server that the app asks for a mosque's iqama times, on 127.0.0.1.
 * GET <url()>/<mosque id>/<day>/<month> answers a JSON array holding one object with the times
 * that the given SQLite file (the app's own database) holds for that mosque and day, and the Hijri
 * month of that day in the current year; the array is empty when nothing matches. It runs inside
 * the Robolectric host, whose SQLite reads the file.
 */
package schedule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Year;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleServer {

	private static final String PATH = "/zalteFen/api/getSchedule";
	private static final String[] KEYS = { "lMFajr", "lMSunrise", "lMDhuhr", "lMAsr", "lMMaghrib", "lMIsha" };
	private final String database;
	private final HttpServer server;

	public ScheduleServer(String database) throws IOException {
		this.database = database;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH + "/", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONArray days = new JSONArray();
		String[] part = path.substring(PATH.length() + 1).split("/");
		try {
			MonthDay monthDay = MonthDay.of(Integer.parseInt(part[2]), Integer.parseInt(part[1]));
			days = schedule(Integer.parseInt(part[0]), monthDay);
		} catch (RuntimeException | JSONException e) {
			// Not a mosque id, day and month: nothing matches.
		}
		System.out.println("schedule server: GET " + path + " -> " + days.length() + " day(s)");
		byte[] body = days.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONArray schedule(int mosqueId, MonthDay monthDay) throws JSONException {
		JSONArray days = new JSONArray();
		LocalDate day = Year.now().atMonthDay(monthDay);
		String hijriMonth = String.valueOf(HijrahDate.from(day).get(ChronoField.MONTH_OF_YEAR));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("select lmfajr, lmsunrise, lmdhuhr, lmasr, lmmaghrib, lmisha"
						+ " from prayerschedule where lmdate = ? and lmmosqueid = ?",
						new String[] { monthDay.atYear(2000).toString(), String.valueOf(mosqueId) })) {
			while (cursor.moveToNext()) {
				JSONObject times = new JSONObject().put("lMHijriMonth", hijriMonth);
				for (int i = 0; i < KEYS.length; i++) {
					times.put(KEYS[i], cursor.getString(i));
				}
				days.put(times);
			}
		}
		return days;
	}
}
