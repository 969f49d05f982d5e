package edu.welmevik.al.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import android.widget.ListView;
import android.widget.Spinner;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.AlertActivity;
import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.ServerTest;
import edu.welmevik.al.activities.ActivitiesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSensor;

public class SensorServiceTest extends ServerTest {

    private SensorManager sensorManager;
    private Sensor acceleration, gyroscope, rotationVector;

    @Before
    public void sensors() {
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One sensor each of linear acceleration, gyroscope and rotation vector is registered, so
        // any listener on these types gets the events sent below.
        acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(acceleration);
        shadowOf(sensorManager).addSensor(gyroscope);
        shadowOf(sensorManager).addSensor(rotationVector);
    }

    /** The host's part: runs the service that the app asked to start. */
    private ServiceController<SensorService> runStartedService() {
        // Idling lets pending work post its start request. getNextStartedService then takes that
        // one request off the queue, and the service is created and started with it, using start
        // id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);
    }

    /** A location fix, then the given seconds of sensor readings, one a second. */
    static void moveFor(SensorManager sensorManager, int seconds, float accelerationX) {
        // The fix is time-stamped now on both the wall and the elapsed clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.3);
        location.setLongitude(18.1);
        location.setBearing(90f);
        location.setSpeed(1.5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        for (int i = 0; i < seconds; i++) {
            for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                // The rotation vector gets five values, the x, y, z parts, the scalar part and the
                // accuracy, as Android lays them out. The acceleration and gyroscope sensors both
                // get accelerationX, 0.5 and 0.25, so their readings match.
                float[] values = sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                        ? new float[]{0.1f, 0.2f, 0.3f, 0.9f, 0f} : new float[]{accelerationX, 0.5f, 0.25f};
                shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
            }
            // Idling for one second runs what is posted and also moves the looper clock forward,
            // so each round counts as one second for the service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The sensors screen, bound to this service as the host binds it. */
    private SensorsActivity openSensorsScreen(SensorService service) {
        // The service's binder is registered for its component, so the screen's bindService
        // connects to this instance.
        IBinder binder = service.onBind(new Intent(app, SensorService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), binder);
        return Robolectric.buildActivity(SensorsActivity.class).setup().get();
    }

    private List<JSONObject> windows() {
        return server.windowsOf(email);
    }

    @Test
    public void theAlarmStartsACycleThatPromptsInFrontAndSendsATimeoutInTheBackground() throws Exception {
        logIn("Ada");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // in front: the alert opens with the window the model labelled
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        runStartedService();
        // Thirteen seconds of readings are enough to cut one window and open the alert while the
        // home screen is in front.
        moveFor(sensorManager, 13, 2f);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        SensorDataWindow window = alert.getParcelableExtra(AlertActivity.EXTRA_SENSOR_DATA_WINDOW);
        // At least five samples are in the window, and its last one carries the readings and
        // location fed by moveFor.
        assertTrue(window.sensorData.size() >= 5);
        SensorData last = window.sensorData.get(window.sensorData.size() - 1);
        assertEquals(2.0, last.userAccelerationX, 1e-6);
        assertEquals(59.3, last.latitude, 1e-6);
        assertEquals("0", window.modelLabeledActivity);

        // in the background: a notification, and the window goes out unanswered after the timeout
        main.pause();
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        runStartedService();
        moveFor(sensorManager, 13, 2f);
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Identify your activity", shadowOf(notification).getContentText());
        // Five minutes of looper time pass the prompt's timeout; the window is then sent with
        // reason Timeout and no reported activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> windows().size() == 1);
        assertEquals("Timeout", windows().get(0).getString("reason_for_no_reported_activity"));
        assertTrue(windows().get(0).isNull("reported_activity"));

        // answered from the notification: the window goes out once, with the answer
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        runStartedService();
        moveFor(sensorManager, 13, 2f);
        notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The alert is built from the intent saved in the notification, as tapping it would open
        // the alert.
        ActivityController<AlertActivity> answer = Robolectric.buildActivity(AlertActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // The button text carries the label the model gave the window.
        click(answer.get(), "I am 0");
        waitFor(() -> windows().size() == 2);
        // After the answer, the screen is paused and another five minutes pass, yet the count
        // stays at two. The timeout therefore does not send the answered window a second time.
        answer.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, windows().size());
        assertEquals("0", windows().get(1).getString("reported_activity"));
    }

    @Test
    public void collectOnlySendsAWindowEvery10SecondsUntilTheModeChanges() throws Exception {
        logIn("Ada");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = (Spinner) main.findViewById(R.id.alerts_spinner);
        // Choosing collect-only in the spinner makes the app request the service start that
        // runStartedService checks.
        select(spinner, app.getResources().getInteger(R.integer.collect_only_alert_index));
        ServiceController<SensorService> service = runStartedService();
        // Thirty-three seconds of readings give three windows, one each ten seconds, all
        // unlabelled with reason Collect Only.
        moveFor(sensorManager, 33, 1f);
        waitFor(() -> windows().size() == 3);
        for (JSONObject window : windows()) {
            assertEquals("Collect Only", window.getString("reason_for_no_reported_activity"));
            assertTrue(window.isNull("reported_activity"));
        }

        // Choosing the first mode makes the app request a stop. The test destroys the service as
        // the host would, and 20 more seconds send nothing.
        select(spinner, 0);
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        moveFor(sensorManager, 20, 1f);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, windows().size());
    }

    @Test
    public void theCustomModePromptsOnlyWhenTheServerSaysSo() throws Exception {
        logIn("Ada");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In the custom mode the app asks the server whether to prompt for each window.
        select((Spinner) main.findViewById(R.id.alerts_spinner), app.getResources().getInteger(R.integer.custom_alert_index));
        runStartedService();
        moveFor(sensorManager, 13, 1f);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The first window opens an alert, and nothing is sent while that prompt is unanswered.
        assertTrue(windows().isEmpty());

        // a prompt just now, still unanswered: the server says no prompt, and the next window is only collected
        moveFor(sensorManager, 10, 1f);
        waitFor(() -> windows().size() == 1);
        assertEquals("Collect Only", windows().get(0).getString("reason_for_no_reported_activity"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void trainingSendsLabelledWindowsForAMinuteThenTheRebuiltModelKnowsTheActivity() throws Exception {
        logIn("Ada");
        // Walking is the activity to train. The three Sitting windows at 0.0 give the server a
        // second class for the rebuilt model.
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        for (int i = 0; i < 3; i++) {
            call("POST", "sensor_data/", window("Sitting", null, 0.0));
        }
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        chooseToTrain(home);
        assertEquals(app.getString(R.string.button_train_active), text(main, R.id.train_button));
        assertEquals("Training \"Walking\" for one minute", ShadowToast.getTextOfLatestToast());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No alarm is scheduled while training runs.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        runStartedService();
        // Sixty-one seconds of readings end the training. The button turns back, and one alarm is
        // scheduled again.
        moveFor(sensorManager, 61, 3f);
        assertEquals(app.getString(R.string.button_train), text(main, R.id.train_button));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Thirteen windows are the three posted above plus ten sent during training; the last of
        // them, index 12, is labelled Walking and carries no model label.
        waitFor(() -> windows().size() == 13);
        JSONObject trained = windows().get(12);
        assertEquals("Walking", trained.getString("reported_activity"));
        assertTrue(trained.isNull("model_labeled_activity"));

        JSONArray samples = trained.getJSONArray("sensor_data");
        JSONObject sample = samples.getJSONObject(samples.length() - 1);
        // The orientation is copied from the last sent sample, so this sample matches the training
        // readings in all three arrays.
        float[] orientation = {(float) sample.getDouble("yaw"), (float) sample.getDouble("pitch"), (float) sample.getDouble("roll")};
        ArrayList<SensorData> likeTrained = new ArrayList<>();
        likeTrained.add(new SensorData(new float[]{3f, 0.5f, 0.25f}, new float[]{3f, 0.5f, 0.25f}, orientation, null, 0L));
        // The model is rebuilt and fetched asynchronously, so the test waits until it names the
        // trained activity. An all-zero sample, like the 0.0 windows, is still Sitting.
        waitFor(() -> ALBaseActivity.activityModel.classify(likeTrained).equals("Walking"));
        ArrayList<SensorData> still = new ArrayList<>();
        still.add(new SensorData(new float[3], new float[3], new float[3], null, 0L));
        assertEquals("Sitting", ALBaseActivity.activityModel.classify(still));
    }

    /** Taps Train and picks the first activity, while the home screen waits in the background. */
    private void chooseToTrain(ActivityController<MainActivity> home) throws Exception {
        // The home screen is paused before the list opens and resumed only after the result has
        // been received, so it sees the choice as it would after a real switch of screens.
        click(home.get(), "Train");
        ShadowActivity.IntentForResult choose = shadowOf(home.get()).getNextStartedActivityForResult();
        home.pause();
        ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class, choose.intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listview1);
        waitFor(() -> listView.getAdapter().getCount() > 0);
        // In choose mode, tapping the first row ends the list with that activity as its result.
        shadowOf(listView).performItemClick(0);
        shadowOf(home.get()).receiveResult(choose.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        home.resume();
    }

    @Test
    public void trainingDuringCollectOnlyTakesThePlaceOfTheCollection() throws Exception {
        logIn("Ada");
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        select((Spinner) home.get().findViewById(R.id.alerts_spinner), app.getResources().getInteger(R.integer.collect_only_alert_index));
        ServiceController<SensorService> collecting = runStartedService();
        // Each getNextStoppedService call removes one recorded stop. Draining them here means a
        // stop found after chooseToTrain belongs to the switch to training.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stops that came before this collection
        }
        chooseToTrain(home);
        shadowOf(Looper.getMainLooper()).idle();
        // the host's part: a start reaches the running service, unless the app stopped it
        Intent training = shadowOf(app).getNextStartedService();
        ServiceController<SensorService> service = collecting;
        if (shadowOf(app).getNextStoppedService() != null) {
            collecting.destroy();
            service = Robolectric.buildService(SensorService.class).create();
        }
        service.withIntent(training).startCommand(0, 2);
        moveFor(sensorManager, 61, 3f);
        assertEquals(app.getString(R.string.button_train), text(home.get(), R.id.train_button));
        // No readings came before training, so all ten windows are training windows, and the last
        // one is labelled Walking.
        waitFor(() -> windows().size() == 10);
        assertEquals("Walking", windows().get(9).getString("reported_activity"));
        waitFor(() -> !ALBaseActivity.activityModel.isEmpty());
    }

    @Test
    public void theSensorsScreenShowsTheReadingsOfTheBoundServiceEverySecond() throws Exception {
        SensorsActivity screen = openSensorsScreen(Robolectric.buildService(SensorService.class).create().get());
        moveFor(sensorManager, 2, 3f);
        // Latitude and longitude use Location.convert in degrees. Course, speed and the three-part
        // readings show two decimals, the parts separated by slashes.
        assertEquals(Location.convert(59.3, Location.FORMAT_DEGREES), text(screen, R.id.latitude));
        assertEquals(Location.convert(18.1, Location.FORMAT_DEGREES), text(screen, R.id.longitude));
        assertEquals("90.00", text(screen, R.id.course));
        assertEquals("1.50", text(screen, R.id.speed));
        assertEquals("3.00/0.50/0.25", text(screen, R.id.acceleration));
        assertEquals("3.00/0.50/0.25", text(screen, R.id.rotation));
        assertEquals("-0.56/-0.30/0.32", text(screen, R.id.orientation));

        // One more second with 4 shows the screen refreshing its readings each second.
        moveFor(sensorManager, 1, 4f);
        assertEquals("4.00/0.50/0.25", text(screen, R.id.acceleration));
    }

    @Test
    public void aRotationVectorOfThreeValuesGivesTheOrientation() {
        SensorsActivity screen = openSensorsScreen(Robolectric.buildService(SensorService.class).create().get());
        // Only x, y and z are sent, so the scalar part is not given. The orientation then differs
        // in the second decimal from the five-value case, where that part is 0.9.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotationVector).setValues(new float[]{0.1f, 0.2f, 0.3f}).build());
        // Two seconds let the once-a-second refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("-0.57/-0.31/0.33", text(screen, R.id.orientation));
    }

    @Test
    public void aCycleThatStartsWhileTheSensorsScreenIsOpenPromptsAfterTheLocationTimeout() throws Exception {
        logIn("Ada");
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();
        // The sensors screen binds the service before the alarm fires, so the start reaches the
        // same instance it is bound to.
        openSensorsScreen(service.get());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // No location is ever sent; after 126 seconds of looper time the alert opens anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(126));
        assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutLocationABindDuringCollectOnlyStartsNoSecondLoop() throws Exception {
        logIn("Ada");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers disabled, no location can arrive.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select((Spinner) main.findViewById(R.id.alerts_spinner), app.getResources().getInteger(R.integer.collect_only_alert_index));
        openSensorsScreen(runStartedService().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        // Two windows arrive within 18 seconds. The extra sleep and idle confirm there are no
        // more, as a second loop started by the bind would add windows in the same time.
        waitFor(() -> windows().size() >= 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, windows().size());
    }
}
