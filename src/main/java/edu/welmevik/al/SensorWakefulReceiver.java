/*
 * Handles the collection alarm by starting SensorService under a wake lock, unless alerts are
 * disabled and the current time falls within the stored sleep window. The IGNORE_SLEEP extra
 * bypasses this check.
 */
package edu.welmevik.al;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SensorWakefulReceiver extends WakefulBroadcastReceiver {
	private static String TAG = "SensorWakefulReceiver";
	public static final String EXTRA_IGNORE_SLEEP = "edu.welmevik.al.SensorWakefulReceiver.IGNORE_SLEEP";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean ignore = intent.getBooleanExtra(EXTRA_IGNORE_SLEEP, false);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!ignore && sharedPref.getBoolean(context.getString(R.string.alerts_disabled_key), false)) {
			int start = sharedPref.getInt(context.getString(R.string.sleep_start_key), 0);
			int end = sharedPref.getInt(context.getString(R.string.sleep_end_key), 0);
			Calendar calendar = new GregorianCalendar();
			// Minutes since local midnight; 23:30 gives 1410.
			int minutesPastMidnight = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
			// When start > end the window wraps midnight: with start 1320 and end 420, 1410 is
			// skipped and 600 is not. Both bounds are inclusive, so equal values skip just that
			// minute.
			if ((start > end && (minutesPastMidnight <= end || minutesPastMidnight >= start)) || (start <= end && minutesPastMidnight >= start && minutesPastMidnight <= end)) {
				// Returning here starts nothing, so no wake lock is taken.
				return;	
			}
		}
		Log.d(TAG, "Alarm received");
		Intent service = new Intent(context, SensorService.class);
		startWakefulService(context, service);
	}
	
}
