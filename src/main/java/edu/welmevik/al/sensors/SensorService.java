/*
 * Runs sensor and location collection as an Android service, either for one timed collection
 * started by an intent or continuously while a client is bound. A start intent picks a data mode
 * and turns on location updates and the foreground notification, then waits for the first fix (or
 * 120 s, or no wait at all when no provider is usable) before turning on the motion sensors.
 * processSensors samples the latest readings each second into a rolling 5 s list. promptOrSendData
 * turns that list into a SensorDataWindow and, by mode, uploads it and reschedules itself, asks
 * the server whether to prompt, or shows one alert for labelling the activity and stops. The
 * listener callbacks, the handler runnables and a bound client share the reading arrays and the
 * active and timed flags, which decide whether cleanupAndExit or onUnbind may turn the hardware
 * off.
 */
package edu.welmevik.al.sensors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.AlertActivity;
import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorService extends Service implements LocationListener, SensorEventListener {
    private static final String TAG = "SensorService";

    /**
     * Intent extra holding one of the DATA_MODE_ values; checkForIntentExtras maps an absent or
     * unknown value to DATA_MODE_PROMPT.
     */
    public static final String KEY_DATA_MODE = "edu.welmevik.al.SensorService.KEY_DATA_MODE";
    /**
     * Intent extra whose label goes into every window; a later start intent without it keeps the
     * value from an earlier start.
     */
    public static final String KEY_ACTIVITY_NAME_FOR_TRAINING = "edu.welmevik.al.SensorService.KEY_ACTIVITY_NAME_FOR_TRAINING";
    /**
     * Action of the local broadcast sent when endTraining ends a training run.
     */
    public static final String TRAINING_DONE_EVENT = "edu.welmevik.al.SensorService.TRAINING_DONE_EVENT";
    public static final String DATA_MODE_PROMPT = "edu.welmevik.al.SensorService.DATA_MODE_PROMPT";
    public static final String DATA_MODE_COLLECT_ONLY = "edu.welmevik.al.SensorService.DATA_MODE_COLLECT_ONLY";
    public static final String DATA_MODE_CUSTOM_PROMPT = "edu.welmevik.al.SensorService.DATA_MODE_CUSTOM_PROMPT";
    public static final String DATA_MODE_TRAINING = "edu.welmevik.al.SensorService.DATA_MODE_TRAINING";

    /**
     * Minimum time in ms between location updates asked of each provider; the distance threshold
     * passed with it is 0.
     */
    private static final int GPS_DELAY = 500;
    /**
     * Period in ms of processSensors, so a 5000 ms window holds about five or six samples.
     */
    private static final int SENSOR_DELAY = 1000;
    private static final int SENSOR_BUFFER = 2000;
    /**
     * Wait after the first fix is added to SENSOR_WINDOW, so the window is judged 12000 ms after
     * that fix; with no location provider this 7000 ms alone is the wait.
     */
    private static final int GPS_BUFFER = 7000;
    private static final int SENSOR_WINDOW = 5000;
    /**
     * Pause between windows in collect-only and custom-prompt modes; training reschedules every
     * SENSOR_WINDOW instead.
     */
    private static final int COLLECT_INTERVAL = 10000;
    private static final int DELAY_HINT = 3;
    /**
     * How long a start waits for a first fix before forceStartSensorAlert starts the sensors
     * anyway.
     */
    private static final int GPS_TIMEOUT = 120000;
    /**
     * Length of a training run, one minute, counted from the start intent rather than from the
     * first window.
     */
    private static final int TRAINING_DURATION = 1 * 60000;

    private SensorManager sensorManager;
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private Handler handler;
    private Notification collectionNotification;
    private SharedPreferences userData;

    private String dataMode = DATA_MODE_PROMPT;
    private String activityNameToUse = null;
    /**
     * The intent of the collection in progress; while it is non-null, further start intents are
     * turned away, and cleanupAndExit completes its wakeful hold and clears it.
     */
    private Intent startIntent = null;

    /**
     * Separate ids keep the alert notification from replacing the ongoing collection notification.
     */
    private int notificationID = 1;
    private int alertID = 2;
    // The window of the alert notification shown last; an older alert's timeout leaves it alone.
    private static SensorDataWindow notifiedWindow;
    private final IBinder binder = new LocalBinder();

    /**
     * Samples ordered oldest first and pruned by processSensors to the last SENSOR_WINDOW ms.
     */
    private final ArrayList<SensorData> sensorData = new ArrayList<>();
    /**
     * Updated in place by onLocationChanged; until the first fix it holds the zero values of a
     * fresh Location.
     */
    private final Location location = new Location("");
    /**
     * Each have flag means a reading arrived since the last sample; haveLocation is never cleared,
     * so the last fix is reused in every later sample.
     */
    private boolean haveUserAcceleration = false;
    private boolean haveRotation = false;
    private boolean haveOrientation = false;
    private boolean haveLocation = false;

    private final float[] userAcceleration = new float[3];
    private final float[] rotation = new float[3];
    private final float[] orientation = new float[3];
    /**
     * These stay null until their sensor first reports, and calculateOrientation uses them only
     * once set; gravity may instead point at computedGravity when the accelerometer stands in for
     * a gravity sensor.
     */
    private float[] gravity;
    private float[] magnetic;
    private float[] rotationVector;
    private float[] computedGravity = new float[3];

    /**
     * Set by registerSensors when the plain accelerometer, through the low-pass filter, must
     * supply user acceleration or gravity.
     */
    private boolean useAccelerometerForUserAcceleration = false;
    private boolean useAccelerometerForGravity = false;
    /**
     * True during a started collection; together with first it lets registerGPS schedule the
     * window only for that start, not for a bind.
     */
    private boolean promptOrSendDataAfterCollection = false;
    /**
     * True while a client is bound; cleanupAndExit then leaves location and sensors running.
     */
    private boolean constantCollection = false;
    private boolean sensorsActive = false;
    private boolean GPSActive = false;
    /**
     * True while a started collection still needs location or sensors; onUnbind keeps that
     * hardware on while they are set.
     */
    private boolean isGPSTimedRunning = false;
    private boolean isSensorsTimedRunning = false;
    /**
     * True from a start until the fix, the timeout or the no-provider path schedules
     * promptOrSendData, so each start schedules its first window once.
     */
    private boolean first = false;

    /**
     * Fallback when no fix arrives within GPS_TIMEOUT: sensors start and the window is judged one
     * SENSOR_WINDOW later, after it has had 5000 ms to fill.
     */
    private final Runnable forceStartSensorAlert = new Runnable() {
        @Override
        public void run() {
            isSensorsTimedRunning = true;
            if (!sensorsActive)
                registerSensors();
            handler.postDelayed(promptOrSendData, SENSOR_WINDOW);
            first = false;
        }
    };

    private final Runnable processSensors = new Runnable() {
        @Override
        public void run() {
            // Wall-clock time serves both as the sample time and as the base of the pruning cutoff
            // below.
            long time = System.currentTimeMillis();
            Log.v(TAG, "Processing Sensors");
            // Orientation is worked out once per sample from the newest rotation vector or gravity
            // and magnetic readings, not in each sensor callback.
            calculateOrientation();
            float[] acc = null, rot = null, ori = null;
            Location loc = null;
            if (haveUserAcceleration)
                acc = userAcceleration;
            if (haveRotation)
                rot = rotation;
            if (haveOrientation)
                ori = orientation;
            if (haveLocation)
                loc = location;
            // Cleared so that a sensor that stops reporting gives null in the next sample rather
            // than a stale reading.
            haveUserAcceleration = haveOrientation = haveRotation = false;
            SensorData current = new SensorData(acc, rot, ori, loc, time);
            sensorData.add(current);
            // Drop samples older than the sensor window; the list is ordered by time
            ArrayList<SensorData> old = new ArrayList<>();
            for (SensorData sd : sensorData) {
                // At time 20000 the cutoff is 15000: a sample at 14000 is dropped, one at exactly
                // 15000 is kept, and the loop stops at the first kept sample since all later ones
                // are newer.
                if (sd.timeMillis < (time - SENSOR_WINDOW))
                    old.add(sd);
                else
                    break;
            }
            sensorData.removeAll(old);
            // Reposts itself each second; only unregisterSensors removes it.
            handler.postDelayed(this, SENSOR_DELAY);
        }
    };

    /**
     * Runs once per window; the modes differ in whether they post it again or end the service.
     */
    private final Runnable promptOrSendData = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Getting ready to prompt or send data");
            final SensorDataWindow sensorDataWindow = setupSensorDataWindow();
            // Prompt mode shows one alert and stops; collect-only and training upload and repost;
            // custom-prompt reposts on every outcome of its server check.
            switch (dataMode) {
                case DATA_MODE_COLLECT_ONLY:
                    collectOnlyAndSend(sensorDataWindow);
                    break;
                case DATA_MODE_TRAINING:
                    sendCollectedDataAndReschedule(sensorDataWindow);
                    break;
                case DATA_MODE_CUSTOM_PROMPT:
                    checkForCustomPrompt(sensorDataWindow);
                    break;
                case DATA_MODE_PROMPT:
                default:
                    alertAndExitForSensorDataWindow(sensorDataWindow);
                    break;
            }
        }
    };

    /**
     * Posted by onStartCommand in training mode; removing the pending window first means no upload
     * follows the broadcast.
     */
    private final Runnable endTraining = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(promptOrSendData);
            sendTrainingDoneBroadcast();
            cleanupAndExit();
        }
    };

    /**
     * Gives clients bound in the same process this service instance, so they can call the getters
     * directly.
     */
    public class LocalBinder extends Binder {
        SensorService getService() {
            return SensorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences in which updateLastAlertTime records each alert.
        userData = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        setupSensorAndLocationManagers();
        createDataCollectionNotification();
        handler = new Handler();
    }

    private void setupSensorAndLocationManagers() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors)
            Log.d(TAG, sensor.getName());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private void createDataCollectionNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent buildIntent = new Intent(this, MainActivity.class);
        // Tapping the ongoing collection notification opens MainActivity.
        PendingIntent launchMainIntent = PendingIntent.getActivity(this, 0, buildIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Data collection is running")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(launchMainIntent);
        // Built once and reused by every startForeground call in registerGPS.
        collectionNotification = builder.build();
        Log.d(TAG, "Notification Created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start Intent received");
        // A collection is already running: the new intent's wakeful hold is released at once and
        // the intent is otherwise ignored.
        if (startIntent != null) {
            Log.d(TAG, "Previous Intent not finished");
            SensorWakefulReceiver.completeWakefulIntent(intent);
        } else {
            startIntent = intent;
            checkForIntentExtras(intent);
            // Set before registerGPS, which reads promptOrSendDataAfterCollection and first to
            // decide what to schedule.
            promptOrSendDataAfterCollection = true;
            first = true;
            isGPSTimedRunning = true;
            if (!GPSActive)
                registerGPS();
            else
                // Location updates already run for a bound client; the fallback still applies.
                handler.postDelayed(forceStartSensorAlert, GPS_TIMEOUT);
            // The training timer runs alongside the window timers and is not removed by onDestroy.
            if (dataMode.equals(DATA_MODE_TRAINING)){
                handler.postDelayed(endTraining,TRAINING_DURATION);
            }
        }
        // The system does not recreate the service after killing it, so an interrupted collection
        // simply ends.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Everything stops here regardless of the bound and timed flags.
        stopForeground(true);
        unregisterGPS();
        unregisterSensors();
        handler.removeCallbacks(forceStartSensorAlert);
        handler.removeCallbacks(processSensors);
        handler.removeCallbacks(promptOrSendData);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client wants live values, so location and sensors start at once; registerGPS
        // schedules nothing here unless a started collection is still waiting for its first
        // window.
        constantCollection = true;
        if (!GPSActive)
            registerGPS();
        if (!sensorsActive)
            registerSensors();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        constantCollection = false;
        // Hardware a started collection still needs stays on; cleanupAndExit turns it off later,
        // since constantCollection is now false.
        if (!isGPSTimedRunning)
            unregisterGPS();
        if (!isSensorsTimedRunning)
            unregisterSensors();
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    private void checkForIntentExtras(Intent intent) {
        if (intent.hasExtra(KEY_DATA_MODE)) {
            String dataModeString = intent.getStringExtra(KEY_DATA_MODE);
            // Only the three non-default modes are stored as given; anything else, including
            // DATA_MODE_PROMPT itself, becomes DATA_MODE_PROMPT.
            switch (dataModeString) {
                case DATA_MODE_COLLECT_ONLY:
                case DATA_MODE_CUSTOM_PROMPT:
                case DATA_MODE_TRAINING:
                    dataMode = dataModeString;
                    break;
                case DATA_MODE_PROMPT:
                default:
                    dataMode = DATA_MODE_PROMPT;
            }
        } else {
            dataMode = DATA_MODE_PROMPT;
        }
        if (intent.hasExtra(KEY_ACTIVITY_NAME_FOR_TRAINING)) {
            activityNameToUse = intent.getStringExtra(KEY_ACTIVITY_NAME_FOR_TRAINING);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        haveLocation = true;
        // Copied into the shared field so the getters and the next samples see this fix.
        location.set(loc);
        Log.v(TAG, "New Location:" + location.toString());
        // First fix of a collection: the 120 s fallback is cancelled, sensors start, and the
        // window is judged GPS_BUFFER + SENSOR_WINDOW = 12000 ms later.
        if (first) {
            handler.removeCallbacks(forceStartSensorAlert);
            isSensorsTimedRunning = true;
            if (!sensorsActive)
                registerSensors();
            handler.postDelayed(promptOrSendData, GPS_BUFFER + SENSOR_WINDOW);
            first = false;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each branch stores the event in a shared array that processSensors and the getters read;
        // which types arrive depends on what registerSensors chose.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Low-pass filter isolates gravity; the remainder is user acceleration
                final float alpha = 0.8f;
                // With alpha 0.8 and a steady reading of 9.81 from a zero start, the estimate goes
                // 1.962, 3.531, and so on toward 9.81, so user acceleration starts large and
                // decays toward 0 while the device is still.
                computedGravity[0] = alpha * computedGravity[0] + (1 - alpha) * event.values[0];
                computedGravity[1] = alpha * computedGravity[1] + (1 - alpha) * event.values[1];
                computedGravity[2] = alpha * computedGravity[2] + (1 - alpha) * event.values[2];
                if (useAccelerometerForUserAcceleration) {
                    userAcceleration[0] = event.values[0] - computedGravity[0];
                    userAcceleration[1] = event.values[1] - computedGravity[1];
                    userAcceleration[2] = event.values[2] - computedGravity[2];
                    haveUserAcceleration = true;
                }
                if (useAccelerometerForGravity)
                    gravity = computedGravity;
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                userAcceleration[0] = event.values[0];
                userAcceleration[1] = event.values[1];
                userAcceleration[2] = event.values[2];
                haveUserAcceleration = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
                rotation[0] = event.values[0];
                rotation[1] = event.values[1];
                rotation[2] = event.values[2];
                haveRotation = true;
                break;
            case Sensor.TYPE_GRAVITY:
                // Arrays are made on the first event; the rotation vector is sized from the event
                // because its number of values varies by device.
                if (gravity == null)
                    gravity = new float[3];
                System.arraycopy(event.values, 0, gravity, 0, gravity.length);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                if (rotationVector == null)
                    rotationVector = new float[event.values.length];
                System.arraycopy(event.values, 0, rotationVector, 0, rotationVector.length);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (magnetic == null)
                    magnetic = new float[3];
                System.arraycopy(event.values, 0, magnetic, 0, magnetic.length);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void registerSensors() {
        Sensor sensor;
        // Linear acceleration is preferred; only without it is the raw accelerometer filtered in
        // onSensorChanged.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                useAccelerometerForUserAcceleration = true;
                Log.d(TAG, "No native support for linear acceleration");
            }
        }

        // Orientation source in order of choice: rotation vector; else gravity sensor plus
        // magnetometer; else filtered accelerometer as gravity plus magnetometer. Without a
        // magnetometer only the rotation vector yields orientation.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensor != null)
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sensor != null) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    useAccelerometerForGravity = true;
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (sensor != null)
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }

        // Without a gyroscope, haveRotation never becomes true and every sample carries null
        // rotation.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Callers test sensorsActive before calling here, which keeps a second processSensors loop
        // from starting; the post makes the first sample right away.
        sensorsActive = true;
        handler.post(processSensors);
    }

    private void unregisterSensors() {
        sensorsActive = false;
        // Removes every sensor registration of this listener; location updates are left to
        // unregisterGPS.
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(processSensors);
    }

    private void registerGPS() {
        // Shows the ongoing notification on every registration; unregisterGPS removes it.
        startForeground(notificationID, collectionNotification);
        boolean gps = false;
        boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkPosEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // requestLocationUpdates throws IllegalArgumentException for a provider the device
            // lacks; catching it lets the network provider still be tried.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_DELAY, 0, this);
            gps = locationEnabled;
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG,"No GPS Support");
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_DELAY, 0, this);
            if (gps || networkPosEnabled)
                gps = true;
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG,"No Network Location Support");
        }
        // A provider counts as available only if it is enabled and accepted the request. If
        // neither does, sensors start now and the prompt follows after GPS_BUFFER (7000 ms).
        // Only the first registration of a collection schedules; a later bind finds first false.
        if (promptOrSendDataAfterCollection && first) {
            // Without a location source, start sensors right away instead of waiting for a fix
            if (gps)
                handler.postDelayed(forceStartSensorAlert, GPS_TIMEOUT);
            else {
                isSensorsTimedRunning = true;
                if (!sensorsActive)
                    registerSensors();
                handler.postDelayed(promptOrSendData, GPS_BUFFER);
                first = false;
            }
        }
        // GPSActive records only whether a provider is usable, so with none a later start or bind
        // calls registerGPS again.
        GPSActive = gps;
    }

    private void unregisterGPS() {
        // Location and the foreground notification stop together.
        stopForeground(true);
        GPSActive = false;
        locationManager.removeUpdates(this);
    }

    /**
     * location is assigned once and never null, so before any fix these return the zeros of a
     * fresh Location.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public double getAltitude() {
        return location != null ? location.getAltitude() : 0;
    }

    public double getCourse() {
        return location != null ? location.getBearing() : 0;
    }

    public double getSpeed() {
        return location != null ? location.getSpeed() : 0;
    }

    /**
     * The acceleration and rotation getters return the newest reading, not a sampled one, and keep
     * the last value after sensors stop.
     */
    public double getAccX() {
        return userAcceleration[0];
    }

    public double getAccY() {
        return userAcceleration[1];
    }

    public double getAccZ() {
        return userAcceleration[2];
    }

    public double getRotX() {
        return rotation[0];
    }

    public double getRotY() {
        return rotation[1];
    }

    public double getRotZ() {
        return rotation[2];
    }

    /**
     * Angles come from SensorManager.getOrientation in radians, in azimuth, pitch, roll order.
     */
    public double getYaw() {
        return orientation[0];
    }

    public double getPitch() {
        return orientation[1];
    }

    public double getRoll() {
        return orientation[2];
    }

    /**
     * The rotation vector wins when both sources exist; with neither, haveOrientation stays false
     * and the sample gets null orientation.
     */
    private void calculateOrientation() {
        if (rotationVector != null) {
            float[] r = new float[9];
            SensorManager.getRotationMatrixFromVector(r, rotationVector);
            SensorManager.getOrientation(r, orientation);
            haveOrientation = true;
        } else if (magnetic != null && gravity != null) {
            float[] r = new float[9];
            SensorManager.getRotationMatrix(r, null, gravity, magnetic);
            SensorManager.getOrientation(r, orientation);
            haveOrientation = true;
        }
    }

    /**
     * In training no model label is computed and the window is labelled with activityNameToUse;
     * otherwise the model classifies the current samples.
     */
    private SensorDataWindow setupSensorDataWindow() {
        String modelLabeledActivity = null;
        if (!dataMode.equals(DATA_MODE_TRAINING)) {
            modelLabeledActivity = ALBaseActivity.activityModel.classify(sensorData);
        }
        return new SensorDataWindow(sensorData, activityNameToUse, modelLabeledActivity, null);
    }

    private void collectOnlyAndSend(SensorDataWindow sensorDataWindow) {
        // Marks the upload as one made without asking the user.
        sensorDataWindow.reasonForNoReportedActivity = "Collect Only";
        sendCollectedDataAndReschedule(sensorDataWindow);
    }

    private void sendCollectedDataAndReschedule(SensorDataWindow sensorDataWindow) {
        NetworkInteractionsSingleton networkInteractions = NetworkInteractionsSingleton.getInstance(getApplicationContext());
        networkInteractions.sendSensorDataWindow(sensorDataWindow, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Log.d(TAG, "Sent collected sensor data");
            }

            @Override
            public void onError(NetworkErrorResponse errorResponse) {
                String errorReason = ErrorUtility.getErrorFromResponse(errorResponse.errorObject);
                Log.w(TAG, "Could not send collected sensor data: " + errorReason);
            }
        });
        // Training reposts every SENSOR_WINDOW, so in a one-minute run about a dozen windows are
        // sent before endTraining.
        long interval = COLLECT_INTERVAL;
        if (dataMode.equals(DATA_MODE_TRAINING)){
            interval = SENSOR_WINDOW;
        }
        handler.postDelayed(promptOrSendData, interval);
    }

    private void checkForCustomPrompt(final SensorDataWindow sensorDataWindow) {
        NetworkInteractionsSingleton networkInteractions = NetworkInteractionsSingleton.getInstance(getApplicationContext());
        // The server's boolean "prompt" decides; a failed request or unreadable answer falls back
        // to collect-only, so the window loop goes on in every case.
        networkInteractions.checkForCustomPrompt(new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    boolean shouldPrompt = responseObject.getBoolean("prompt");
                    if (shouldPrompt) {
                        showCustomPrompt(sensorDataWindow);
                    } else {
                        collectOnlyAndSend(sensorDataWindow);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Could not parse custom prompt: " + e.toString(), e);
                    collectOnlyAndSend(sensorDataWindow);
                }
            }

            @Override
            public void onError(NetworkErrorResponse errorResponse) {
                Log.w(TAG, "Could not get custom prompt " + ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
                collectOnlyAndSend(sensorDataWindow);
            }
        });
    }

    /**
     * Unlike prompt mode, the service keeps running and the next window comes COLLECT_INTERVAL
     * later.
     */
    private void showCustomPrompt(final SensorDataWindow sensorDataWindow) {
        showAlertForSensorDataWindow(sensorDataWindow);
        handler.postDelayed(promptOrSendData, COLLECT_INTERVAL);
    }

    /**
     * Prompt mode asks once per start, then releases everything.
     */
    private void alertAndExitForSensorDataWindow(final SensorDataWindow sensorDataWindow) {
        showAlertForSensorDataWindow(sensorDataWindow);
        cleanupAndExit();
    }

    private void showAlertForSensorDataWindow(SensorDataWindow sensorDataWindow) {
        // Stores time since boot, which clock changes do not affect, under last_alert_key.
        updateLastAlertTime();
        Intent alertActivityIntent = createAlertActivityIntent(sensorDataWindow);
        // With the app in front, AlertActivity opens directly, with no notification and no
        // timeout; otherwise a notification is shown with a timed fallback.
        if (ALBaseActivity.isForeground) {
            startActivity(alertActivityIntent);
        } else {
            showAlertIntentNotification(alertActivityIntent, sensorDataWindow);
        }
    }

    private void updateLastAlertTime() {
        SharedPreferences.Editor editor = userData.edit();
        editor.putLong(getString(R.string.last_alert_key), SystemClock.elapsedRealtime());
        editor.apply();
    }

    private Intent createAlertActivityIntent(SensorDataWindow sensorDataWindow) {
        Intent alertActivityIntent = new Intent(this, AlertActivity.class);
        alertActivityIntent.putExtra(AlertActivity.EXTRA_SENSOR_DATA_WINDOW, sensorDataWindow);
        // NEW_TASK is needed to start an activity from a service.
        alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return alertActivityIntent;
    }

    private void showAlertIntentNotification(Intent alertActivityIntent, final SensorDataWindow sensorDataWindow) {
        alertActivityIntent.putExtra("edu.welmevik.al.AlertActivity.REPLACE", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each alert rewrite the extras of the same
        // pending intent, so the notification opens the newest window.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alertActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String alertTitle = "Identify your activity";
        NotificationCompat.Builder alertNotification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(alertTitle)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setTicker(alertTitle).setAutoCancel(true);
        // The same alertID each time, so a new alert replaces an unanswered older one.
        notificationManager.notify(alertID, alertNotification.build());
        notifiedWindow = sensorDataWindow;
        NetworkInteractionsSingleton networkInteractions = NetworkInteractionsSingleton.getInstance(getApplicationContext());
        long timeoutMilliseconds = computeAlertTimeoutMilliseconds();
        // Posted on the handler held by ALBaseActivity rather than this service's, so onDestroy
        // does not remove it.
        ALBaseActivity.alertTimeoutHandler.postDelayed(new AlertTimeoutRunnable(networkInteractions, sensorDataWindow), timeoutMilliseconds);
    }

    private long computeAlertTimeoutMilliseconds() {
        long timeout;
        SharedPreferences userData = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        int alertIndex = userData.getInt(getString(R.string.alert_key), getResources().getInteger(R.integer.def_alert));
        // The custom alert setting gets a fixed 5-minute timeout.
        if (alertIndex == getResources().getInteger(R.integer.custom_alert_index)) {
            timeout = 5 * 60 * 1000;
        } else {
            // A quarter of the alert interval, kept between 20 seconds and 5 minutes
            int[] alertIntervalsInSeconds = getResources().getIntArray(R.array.alerts_intervals_seconds);
            // For an interval of 600 s this gives 150000 ms; 60 s gives 15000 ms, raised to 20000;
            // 3600 s gives 900000 ms, capped at 300000.
            timeout = Math.max(Math.min(5 * 60 * 1000, alertIntervalsInSeconds[alertIndex] * 1000 / 4), 20 * 1000);
        }
        return timeout;
    }

    /**
     * Ends a started collection: the wakeful hold is released, the timed flags are cleared, and
     * hardware stays on only for a bound client; a bound service keeps running until its clients
     * unbind.
     */
    private void cleanupAndExit() {
        SensorWakefulReceiver.completeWakefulIntent(startIntent);
        startIntent = null;
        isGPSTimedRunning = false;
        isSensorsTimedRunning = false;
        promptOrSendDataAfterCollection = false;
        if (!constantCollection) {
            unregisterGPS();
            unregisterSensors();
        }
        Log.d(TAG,"Requesting Stop");
        stopSelf();
    }

    private void sendTrainingDoneBroadcast() {
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        Intent trainingDoneIntent = new Intent(TRAINING_DONE_EVENT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(trainingDoneIntent);
    }

    /**
     * Carries one notified window and reports it unanswered once the alert timeout passes.
     */
    private class AlertTimeoutRunnable implements Runnable {
        private NetworkInteractionsSingleton networkInteractions;
        private SensorDataWindow sensorDataWindow;

        public AlertTimeoutRunnable(NetworkInteractionsSingleton networkInteractions, SensorDataWindow sensorDataWindow) {
            this.networkInteractions = networkInteractions;
            this.sensorDataWindow = sensorDataWindow;
        }

        @Override
        public void run() {
            Log.d(TAG, "Alert timeout");
            if (sensorDataWindow == notifiedWindow)
                SensorService.this.notificationManager.cancel(alertID);
            // If the user is in the app nothing is sent; otherwise the window goes up with no
            // reported activity and reason "Timeout", and the reply is not examined.
            if (!ALBaseActivity.isForeground) {
                sensorDataWindow.reportedActivity = null;
                sensorDataWindow.reasonForNoReportedActivity = "Timeout";
                networkInteractions.sendSensorDataWindow(sensorDataWindow, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObject) {

                    }

                    @Override
                    public void onError(NetworkErrorResponse errorResponse) {

                    }
                });
            }
        }
    }
}
