/*
 * Robolectric tests of the home screen against the ServerTest server. They cover which container
 * shows for the login state, and the dialog shown when location providers are off. They check what
 * logout clears, how an expired access token is refreshed, and how a refused refresh token logs
 * the user out. They also check how the alert spinner sets or cancels the sampling alarm or
 * broadcasts a custom prompt. State is read back through userData and the static fields of
 * ALBaseActivity.
 */
package edu.welmevik.al;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import edu.welmevik.al.activities.ActivitiesActivity;
import edu.welmevik.al.sensors.SensorService;
import edu.welmevik.al.sensors.SensorWakefulReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends ServerTest {

    @Test
    public void homeScreenShowsTheViewForTheLoginState() throws Exception {
        // Before logIn the preferences hold no login, so the logged-out container shows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_out_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logged_in_container).getVisibility());
        assertEquals("Hello.", text(activity, R.id.hello));

        logIn("Ada");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_in_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logged_out_container).getVisibility());
        assertEquals("Hello, Ada", text(activity, R.id.hello));
        // No dialog yet, since location providers are on; turning off GPS and network below brings
        // the dialog up.
        assertNull(ShadowDialog.getLatestDialog());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Location Services Disabled"));
    }

    @Test
    public void logoutShowsTheLoggedOutViewAndCancelsTheSamplingAlarmAndForgetsTheUsersData() throws Exception {
        logIn("Ada");
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        call("POST", "sensor_data/", window("Walking", null, 1.0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the home screen while logged in fills the activities and the model and sets the
        // sampling alarm.
        waitFor(() -> ALBaseActivity.activities.size() == 1 && !ALBaseActivity.activityModel.isEmpty());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        click(main, "Logout");
        assertEquals(View.VISIBLE, main.findViewById(R.id.logged_out_container).getVisibility());
        assertEquals("Hello.", text(main, R.id.hello));
        // Logout must cancel the alarm and clear the login flag and the model as well as change
        // the view.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(userData.getBoolean(app.getString(R.string.logged_in_key), true));
        assertTrue(ALBaseActivity.activityModel.isEmpty());

        // the next user to log in sees their own activities
        register("Bea", "secret");
        // Bea's activity is added with a direct server call carrying her own bearer token, so it
        // never passes through the app's lists.
        JSONObject tokens = server.call("POST", "token/", new JSONObject().put("email", email).put("password", "secret"), null).json();
        server.call("POST", "activities/", new JSONObject().put("name", "Running"), "Bearer " + tokens.getString("access_token"));
        logInOnScreen(main, "secret");
        ListView list = (ListView) Robolectric.buildActivity(ActivitiesActivity.class).setup().get().findViewById(R.id.listview1);
        // Only Running may show; Ada's Walking must not survive the logout.
        waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)).getText().toString().equals("Running"));
    }

    @Test
    public void aRefusedAccessTokenIsRefreshedAndARefusedRefreshLogsTheUserOut() throws Exception {
        logIn("Ada");
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        call("POST", "sensor_data/", window("Walking", null, 1.0));
        // The server refuses this token, so each authenticated call of the next screen gets a 401.
        userData.edit().putString(app.getString(R.string.access_token_key), "expired").commit();
        // the home screen asks for activities, reports and the model at once
        Robolectric.buildActivity(MainActivity.class).setup();
        // All three filled means each refused call was resent after the refresh.
        waitFor(() -> ALBaseActivity.activities.size() == 1 && ALBaseActivity.reports.size() == 2
                && !ALBaseActivity.activityModel.isEmpty());
        assertNotEquals("expired", userData.getString(app.getString(R.string.access_token_key), null));
        // Nothing was started, so the refresh succeeded without logging the user out.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new run of the app whose refresh token the server refuses too
        userData.edit().putString(app.getString(R.string.access_token_key), "expired")
                .putString(app.getString(R.string.refresh_token_key), "refused").commit();
        freshAppAndServer();
        Robolectric.buildActivity(ActivitiesActivity.class).setup();
        // The logout intent is started from the application context, so it appears among the app's
        // started activities.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().hasExtra(MainActivity.KEY_LOGOUT_USER));
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertTrue(logout.getBooleanExtra(MainActivity.KEY_LOGOUT_USER, false));

        // Building MainActivity from that intent checks the logout handling: a Logout dialog and
        // the logged-out view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logout).setup().get();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Logout"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.logged_out_container).getVisibility());
        assertFalse(userData.getBoolean(app.getString(R.string.logged_in_key), true));
    }

    @Test
    public void theAlertModeSchedulesItsIntervalOrSendsItsBroadcast() throws Exception {
        logIn("Ada");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = (Spinner) main.findViewById(R.id.alerts_spinner);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Index 1 sets one repeating alarm every 900000 ms, 15 minutes, aimed at
        // SensorWakefulReceiver.
        select(spinner, 1);
        assertEquals(1, userData.getInt(app.getString(R.string.alert_key), -1));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(900000, alarms.get(0).getIntervalMs());
        assertEquals(SensorWakefulReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

        // Index 0 cancels the alarm.
        select(spinner, 0);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        // Cleared first so that get(0) below is the broadcast from this selection.
        shadowOf(app).clearBroadcastIntents();
        // The custom-prompt choice sets no alarm; it broadcasts the custom-prompt data mode with
        // EXTRA_IGNORE_SLEEP set.
        select(spinner, app.getResources().getInteger(R.integer.custom_alert_index));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(SensorService.DATA_MODE_CUSTOM_PROMPT, broadcast.getStringExtra(SensorService.KEY_DATA_MODE));
        assertTrue(broadcast.getBooleanExtra(SensorWakefulReceiver.EXTRA_IGNORE_SLEEP, false));
    }
}
