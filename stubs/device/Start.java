/*
 * The start: runs the app on the Robolectric device against the schedule-server stand-in and
 * prints what the day screen shows. Run it with: mvn -q test -Dtest=Start
 */
package device;

import android.widget.TextView;

import com.wordpress.zaltefen.MainActivity;
import com.wordpress.zaltefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schedule.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ScheduleServer server = new ScheduleServer("target/assets/zalteFen1.sqlite");
		MainActivity activity = Device.launch(server.url()).get();
		server.stop();

		String[] names = { "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha" };
		int[][] views = { { R.id.fajr_start, R.id.fajr_iqama }, { R.id.sunrise_start, R.id.sunrise_iqama },
				{ R.id.dhuhr_start, R.id.dhuhr_iqama }, { R.id.asr_start, R.id.asr_iqama },
				{ R.id.maghrib_start, R.id.maghrib_iqama }, { R.id.isha_start, R.id.isha_iqama } };
		System.out.println(text(activity, R.id.mosquename) + "  " + text(activity, R.id.date));
		System.out.println(String.format("%-8s %-6s %s", "", "Start", "Iqama"));
		for (int i = 0; i < names.length; i++) {
			System.out.println(String.format("%-8s %-6s %s", names[i], text(activity, views[i][0]),
					text(activity, views[i][1])));
		}
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
