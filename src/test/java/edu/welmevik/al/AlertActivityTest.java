/*
 * Drives AlertActivity against the ServerTest server. The alert is opened twice with the same
 * one-sample window labeled Walking by the model: once the user confirms, and once they pick
 * another activity through ActivitiesActivity. The test then checks that the server kept both
 * windows, in order, each with the activity its path reported.
 */
package edu.welmevik.al;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import edu.welmevik.al.activities.ActivitiesActivity;
import edu.welmevik.al.sensors.SensorData;
import edu.welmevik.al.sensors.SensorDataWindow;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AlertActivityTest extends ServerTest {

    /**
     * Each call builds a new window holding one sample at time 1000 ms, with Walking as the
     * model's label.
     */
    private AlertActivity openAlert() {
        SensorData sample = new SensorData(new float[]{1f, 2f, 3f}, null, null, null, 1000L);
        SensorDataWindow window = new SensorDataWindow(Collections.singletonList(sample), null, "Walking", null);
        Intent intent = new Intent(app, AlertActivity.class).putExtra(AlertActivity.EXTRA_SENSOR_DATA_WINDOW, window);
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    @Test
    public void confirmingOrChoosingSendsTheWindowWithThatActivity() throws Exception {
        logIn("Ada");
        // Running is added so the chooser's list holds exactly one entry, the one clicked below.
        call("POST", "activities/", new JSONObject().put("name", "Running"));

        AlertActivity confirm = openAlert();
        click(confirm, "I am Walking");
        // AlertActivity finishes only after a successful send, so finishing marks the window as
        // stored.
        waitFor(confirm::isFinishing);

        AlertActivity choose = openAlert();
        click(choose, "Something else");
        // Robolectric records the started screen instead of running it. The list is built by hand
        // from that intent, and its result is fed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(choose).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, false));
        ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class, started.intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listview1);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        shadowOf(listView).performItemClick(0);
        shadowOf(choose).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(choose::isFinishing);

        List<JSONObject> windows = server.windowsOf(email);
        assertEquals(2, windows.size());
        assertEquals("Walking", windows.get(0).getString("reported_activity"));
        assertEquals("Running", windows.get(1).getString("reported_activity"));
        assertEquals("Walking", windows.get(1).getString("model_labeled_activity"));
        // The first value of the sample is expected to arrive as user_acceleration_x, in the order
        // of SENSOR_VALUE_NAMES.
        assertEquals(1.0, windows.get(1).getJSONArray("sensor_data").getJSONObject(0).getDouble("user_acceleration_x"), 1e-6);
    }
}
