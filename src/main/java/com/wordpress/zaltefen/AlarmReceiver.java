/*
 * Turns an alarm broadcast into a status-bar notification for one of six daily prayer times: the
 * "Namaz" extra picks the name, "time" gives the shown time, and "notiftime" picks the wording.
 * Every notification uses id 0, so each new one replaces the last, and tapping it opens
 * MainActivity.
 */
package com.wordpress.zaltefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	NotificationManager nm;
	/**
	 * Indexed by the "Namaz" extra, so senders must pass a value from 0 to 5.
	 */
	String namaz[] = { "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha" };
		
	@Override
	public void onReceive(Context context, Intent intent) {
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int index = intent.getIntExtra("Namaz", -1);
		String time = intent.getStringExtra("time");
		int notiftime = intent.getIntExtra("notiftime", -1);
		
		String notif_msg = namaz[index] + " " + time;
		// Example: index 2, notiftime 1 and time "13:30" give "Dhuhr Iqama@ 13:30"; notiftime 0
		// gives "Dhuhr Starts@ 13:30"; any other value, including a missing extra (-1), leaves
		// "Dhuhr 13:30".
		if(notiftime == 1){
			notif_msg = namaz[index] + " Iqama@ " + time;	
		} else if(notiftime == 0){
			notif_msg = namaz[index] + " Starts@ " + time;	
		}


		// Show notification
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		        context)
		        .setSmallIcon(R.drawable.zaltefen_icon)
		        .setContentTitle(namaz[index])
		        .setContentText(notif_msg)
		        .setContentIntent(pi)
				.setDefaults(Notification.DEFAULT_ALL)
		        .setSound(alarmSound);

		nm.notify(0, mBuilder.build());
	}
}
