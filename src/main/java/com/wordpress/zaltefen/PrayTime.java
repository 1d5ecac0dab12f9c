/*
 * Turns a mosque's stored coordinates into one day's prayer start times as formatted strings. It
 * reads the coordinates from the given Database and builds adhan calculation parameters from the
 * school and imam preference strings. The formatted times are returned as a new list, and nothing
 * is kept between calls.
 */
package com.wordpress.zaltefen;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Computes a day's prayer start times at a mosque's coordinates, in the device's time zone; the
 * astronomy is the adhan library's.
 */
public class PrayTime {

	/**
	 * Gives seven times in the order Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha, as "HH:mm"
	 * when time24 is true and "hh:mm" otherwise. calcSchool is "ISNA" or the name of one of
	 * adhan's calculation methods, imam is "Shafi" or "Hanafi".
	 */
	public ArrayList<String> prayerTimes(Database db, Date date, int mosqueId, boolean time24,
			String imam, String calcSchool) {
		double coord[] = db.getCoords(mosqueId);
		// Every name other than "ISNA" goes to CalculationMethod.valueOf, which throws
		// IllegalArgumentException when no constant has that exact name.
		CalculationMethod method = calcSchool.equals("ISNA") ? CalculationMethod.NORTH_AMERICA
				: CalculationMethod.valueOf(calcSchool);
		CalculationParameters params = method.getParameters();
		// Upper-casing maps "Hanafi" to HANAFI. Locale.US keeps the mapping the same under any
		// default locale; a Turkish locale would otherwise give a dotted capital I, which matches
		// no constant.
		params.madhab = Madhab.valueOf(imam.toUpperCase(Locale.US));
		PrayerTimes times = new PrayerTimes(new Coordinates(coord[0], coord[1]),
				DateComponents.from(date), params);

		// "hh:mm" carries no AM/PM marker, so 13:03 is shown as 01:03.
		SimpleDateFormat format = new SimpleDateFormat(time24 ? "HH:mm" : "hh:mm", Locale.US);
		ArrayList<String> list = new ArrayList<String>();
		// adhan gives no sunset of its own; with these schools its Maghrib is the sunset.
		for (Date time : new Date[] { times.fajr, times.sunrise, times.dhuhr, times.asr,
				times.maghrib, times.maghrib, times.isha }) {
			list.add(format.format(time));
		}
		return list;
	}
}
