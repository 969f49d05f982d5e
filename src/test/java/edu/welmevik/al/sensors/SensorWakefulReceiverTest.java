/*
 * Checks that SensorWakefulReceiver starts a service for an alarm unless three things hold
 * together: alerts are disabled, the current minute lies within the stored sleep hours, and the
 * intent does not ask to ignore them. The helper stores the preferences, delivers the intent
 * straight to onReceive and reports whether Robolectric recorded a started service.
 */
package edu.welmevik.al.sensors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import edu.welmevik.al.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorWakefulReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sleep bounds are minutes since midnight, 0 to 1439; commit writes the preferences before
     * onReceive reads them.
     */
    private boolean startsSampling(boolean alertsDisabled, boolean ignoreSleep, int sleepStart, int sleepEnd) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.alerts_disabled_key), alertsDisabled)
                .putInt(app.getString(R.string.sleep_start_key), sleepStart)
                .putInt(app.getString(R.string.sleep_end_key), sleepEnd).commit();
        Intent alarm = new Intent(app, SensorWakefulReceiver.class).putExtra(SensorWakefulReceiver.EXTRA_IGNORE_SLEEP, ignoreSleep);
        new SensorWakefulReceiver().onReceive(app, alarm);
        // getNextStartedService takes the recorded intent off the queue, so each check only sees
        // what this delivery started.
        return shadowOf(app).getNextStartedService() != null;
    }

    @Test
    public void sleepHoursHoldBackSamplingOnlyWhenAlertsAreDisabledAndNotIgnored() {
        Calendar calendar = Calendar.getInstance();
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Both wrap around the day: at minute 0, previous is 1439 and next is 1, so the range next
        // to previous covers every minute but now.
        int next = (now + 1) % 1440;
        int previous = (now + 1439) % 1440;

        // within one day, both bounds inclusive
        assertFalse(startsSampling(true, false, now, now));
        assertTrue(startsSampling(true, false, next, next));
        // across midnight, both bounds inclusive
        assertFalse(startsSampling(true, false, now, previous));
        assertFalse(startsSampling(true, false, next, now));
        assertTrue(startsSampling(true, false, next, previous));
        // ignored, or alerts not disabled
        assertTrue(startsSampling(true, true, now, now));
        assertTrue(startsSampling(false, false, now, now));
    }
}
