/*
 * Receives alarm broadcasts and starts SensorService under a wake lock, passing on the broadcast's
 * extras. It returns early without starting anything when alerts are disabled and the current time
 * falls inside the stored sleep window. Setting EXTRA_IGNORE_SLEEP skips that check.
 */
package edu.welmevik.al.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import edu.welmevik.al.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SensorWakefulReceiver extends WakefulBroadcastReceiver {
    
    public static final String EXTRA_IGNORE_SLEEP = "edu.welmevik.al.sensors.SensorWakefulReceiver.IGNORE_SLEEP";
    
    private static String TAG = "SensorWakefulReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // When true, the sleep-window check is skipped entirely.
        boolean ignoreAlertsDisabled = intent.getBooleanExtra(EXTRA_IGNORE_SLEEP, false);
        
        SharedPreferences userData = PreferenceManager.getDefaultSharedPreferences(context);
        
        // The sleep window is checked only when the alerts-disabled preference is true.
        if (!ignoreAlertsDisabled && userData.getBoolean(context.getString(R.string.alerts_disabled_key), false)) {
            // don't process sensor data right now if the current time falls within the sleep hours
            int sleepStart = userData.getInt(context.getString(R.string.sleep_start_key), 0);
            // Sleep bounds are compared as minutes past midnight and default to 0.
            int sleepEnd = userData.getInt(context.getString(R.string.sleep_end_key), 0);
            Calendar now = new GregorianCalendar();
            // For example, 22:30 gives 22*60+30 = 1350.
            int nowMinutesPastMidnight = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
            // With start 1320 (22:00) and end 420 (07:00), 1350 is at or after the start and
            // returns early, while 600 (10:00) passes. Both bounds are inclusive. With the
            // defaults start = end = 0, only the minute 00:00 is skipped.
            if (sleepStart > sleepEnd) {
                // the sleep time spans midnight, such as 10:00pm to 7:00am
                if (nowMinutesPastMidnight <= sleepEnd || nowMinutesPastMidnight >= sleepStart) { return; }
            }
            else {
                // the sleep time lies within a single day
                if (nowMinutesPastMidnight >= sleepStart && nowMinutesPastMidnight <= sleepEnd) { return; }
            }
        }
        
        Log.d(TAG, "Alarm received");
        
        Intent serviceIntent = new Intent(context, SensorService.class);
        
        // All extras are forwarded, including EXTRA_IGNORE_SLEEP.
        serviceIntent.putExtras(intent);
        // Holds a wake lock until the service calls completeWakefulIntent with this intent.
        startWakefulService(context, serviceIntent);
    }
}
