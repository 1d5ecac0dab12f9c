/*
 * Stand-in for the device: Robolectric hosts the app. launch() starts MainActivity as the home
 * screen's launcher does, with background data on as a device has it; settle() lets the app's
 * background tasks finish and then runs what they hand back to the main thread.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.wordpress.zaltefen.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Device {

	private static PausedExecutorService background;

	/** Points the app's "url" setting at a schedule server, then launches the app. */
	public static ActivityController<MainActivity> launch(String scheduleUrl) {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", scheduleUrl).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}

	public static void settle() {
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
