/*
 * Runs timed collection cycles that gather location and motion-sensor readings, classify the
 * recent samples with the shared activity model, and then either open an alert screen or post an
 * alert notification. A cycle begins in onStartCommand, which registers location updates and waits
 * for a first fix, or gives up after GPS_TIMEOUT. It then starts the sensors, and sendAlert fires
 * once the sample window has filled. processSensors samples the latest readings every SENSOR_DELAY
 * ms into a rolling window. Bound clients switch on continuous collection and read the live values
 * through the getters. The model is refetched through a bound NetworkService when older than
 * MODEL_UPDATE_INTERVAL.
 */
package edu.welmevik.al;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorService extends Service implements LocationListener,
		SensorEventListener, NetworkService.OnAsyncTaskCompletedListener<String>,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "SensorService";
	private static final int GPS_DELAY = 500;	//time
	private static final int SENSOR_DELAY = 1000;	//time
	private static final int SENSOR_BUFFER = 2000;	//time
	private static final int SENSOR_WINDOW = 5000;	//time
	private static final int GPS_TIMEOUT = 120000;	//time
	private static final int DELAY_HINT = 3;//steps
	private static final int GPS_BUFFER = 7000;	//time
	/**
	 * 15 * 60 * 1000 = 900000 ms; compared with differences of SystemClock.elapsedRealtime()
	 * values, not wall-clock time.
	 */
	private static final int MODEL_UPDATE_INTERVAL = 15 /*minutes*/ * 60 /*seconds*/ * 1000 /*milliseconds*/;
	
	private NetworkService networkService = null;
	/**
	 * Wakeful intent of the running cycle; non-null means a cycle is in progress, and its wake
	 * lock is released in sendAlert.
	 */
	private Intent startIntent = null;
	private NotificationManager notificationManager;
	private int notificationID = 1;
	private int alertID = 2;
	private Notification collectionNotification;
	
	private final IBinder binder = new LocalBinder();
	/**
	 * Appended in time order by processSensors, so the oldest samples are always at the front;
	 * this is what lets the pruning loop stop at the first recent entry.
	 */
	private final ArrayList<SensorData> sensorData = new ArrayList<SensorData>();
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Location location = new Location("");
	/**
	 * Mark a fresh reading since the last processSensors tick; each tick clears them so stale
	 * values become null fields in the next sample.
	 */
	private boolean hasAcc = false, hasRot = false, hasOri = false, hasLoc = false;
	private final float[] acceleration = new float[3], rotation = new float[3],
			orientation = new float[3];
	/**
	 * fgravity is a low-pass estimate from the raw accelerometer; the other three stay null until
	 * their sensor first reports, and orientation is computed only once they are set.
	 */
	private float[] fgravity = new float[3], gravity, magnetic, rotationVector;
	/**
	 * Set by registerSensors when no native linear-acceleration or gravity sensor exists, so
	 * onSensorChanged derives them from the accelerometer.
	 */
	private boolean useAsAccel = false, useAsGravity = false;
	
	/**
	 * showAlerts is true only during a started cycle; constantCollection is true while a client is
	 * bound.
	 */
	private boolean showAlerts = false, constantCollection = false;
	private boolean sensorsActive = false, GPSActive = false;
	/**
	 * Keep GPS or sensors running through onUnbind while a timed cycle still needs them; first
	 * marks that the cycle has not yet scheduled its alert.
	 */
	private boolean isGPSTimedRunning = false, isSensorsTimedRunning = false;
	private boolean first = false;
	private int userId;
	/**
	 * elapsedRealtime value, persisted; after a reboot it can exceed the new clock, giving a
	 * negative difference that the staleness checks treat as stale.
	 */
	private long lastModelUpdate;

	private SensorManager sensorManager;
	private LocationManager locationManager;
	private Handler handler;
	private Cache cache;
	private ActivityModel activityModel;
	private SharedPreferences userData;
	
	private ServiceConnection conn = new ServiceConnection() {

		// Bind callbacks arrive after onCreate returns, so userId and lastModelUpdate are already
		// loaded when doUpdate runs.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			networkService = ((NetworkService.LocalBinder) binder).getService();
			doUpdate();
		}

		public void onServiceDisconnected(ComponentName className) {
			networkService = null;
		}
	};
	
	/**
	 * Gives in-process clients the service instance so they can call the getters directly.
	 */
	public class LocalBinder extends Binder {
		SensorService getService() {
			return SensorService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cache = new Cache(this);
		activityModel = ALBaseActivity.activityModel;
		bindService(new Intent(this, NetworkService.class), conn,
				BIND_AUTO_CREATE);
		userData = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
		userData.registerOnSharedPreferenceChangeListener(this);
		userId = userData.getInt(getString(R.string.userid_key),
				getResources().getInteger(R.integer.def_userid));
		lastModelUpdate = userData.getLong(getString(R.string.last_model_key), 0);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Logs every sensor the device reports, for diagnostics only.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensors) {
			Log.d(TAG, sensor.getName());
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Tapping the collection notification opens MainActivity; registerGPS shows it through
		// startForeground.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentTitle(getString(R.string.app_name))
		.setContentText("Data collection is running")
		.setCategory(NotificationCompat.CATEGORY_SERVICE).setContentIntent(pi);
		collectionNotification = builder.build();
		Log.d(TAG, "Notification Created");
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Start Intent received");
		// A second start during a cycle is dropped, but its wake lock must still be released or it
		// would be held forever.
		if (startIntent != null) {
			Log.d(TAG, "Previous Intent not finished");
			SensorWakefulReceiver.completeWakefulIntent(intent);
		} else {
			startIntent = intent;
			showAlerts = true;
			first = true;
			isGPSTimedRunning = true;
			if (!GPSActive) {
				registerGPS();
			} else {
				// Location updates already run for a bound client; the fallback still applies.
				handler.postDelayed(forceStartSensorAlert, GPS_TIMEOUT);
			}
		}
		// Not sticky: a killed service is not restarted without a new alarm intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Bound in onCreate, so unbound here even if the connection never arrived or was lost.
		unbindService(conn);
		networkService = null;
		stopForeground(true);
		unregisterGPS();
		unregisterSensors();
		userData.unregisterOnSharedPreferenceChangeListener(this);
		handler.removeCallbacks(forceStartSensorAlert);
		handler.removeCallbacks(processSensors);
		handler.removeCallbacks(sendAlert);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding turns on continuous collection; with no cycle running, showAlerts is false, so
		// registerGPS schedules no alert.
		constantCollection = true;
		if (!GPSActive) {
			registerGPS();
		}
		if (!sensorsActive) {
			registerSensors();
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		constantCollection = false;
		// Stops only what no running timed cycle still needs; sendAlert will stop the rest when
		// the cycle ends.
		if (!isGPSTimedRunning) {
			unregisterGPS();
		}
		if (!isSensorsTimedRunning) {
			unregisterSensors();
		}
		return false;
	}

	@Override
	public void onAsyncTaskCompleted(String o, int task) {
		Log.d(TAG, o);
		// Only a response the model accepts is cached and timestamped; a rejected one leaves
		// lastModelUpdate unchanged, so the next check requests again.
		if (activityModel.setModel(o)) {
			cache.put(getString(R.string.cache_activity_model), o);
			lastModelUpdate = SystemClock.elapsedRealtime();
			SharedPreferences.Editor editor = userData.edit();
			editor.putLong(getString(R.string.last_model_key), lastModelUpdate);
			editor.commit();
		}
		Log.d(TAG, activityModel.prettyPrint());
	}

	public void onLocationChanged(Location loc) {
		hasLoc = true;
		location.set(loc);
		Log.v(TAG, "New Location:" + location.toString());
		// The first fix of a cycle cancels the 120000 ms fallback and schedules the alert 7000 +
		// 5000 = 12000 ms later, giving the sensor window time to fill.
		if (first) {
			handler.removeCallbacks(forceStartSensorAlert);
			isSensorsTimedRunning = true;
			if (!sensorsActive) {
				registerSensors();
			}
			handler.postDelayed(sendAlert, GPS_BUFFER + SENSOR_WINDOW);
			first = false;
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String propvider, int status, Bundle extras) {
	}

	public void onSensorChanged(SensorEvent event) {	
		switch(event.sensor.getType()) {
		case Sensor.TYPE_LINEAR_ACCELERATION:
			acceleration[0] = event.values[0];
			acceleration[1] = event.values[1];
			acceleration[2] = event.values[2];
			hasAcc = true;
			break;
		case Sensor.TYPE_ACCELEROMETER:
			// Low-pass filter: each event moves the gravity estimate 20% toward the raw value.
			// From 0 with a steady 9.8 reading, the estimate goes 1.96, then 3.528; subtracting it
			// leaves linear acceleration.
			final float alpha = 0.8f;
			fgravity[0] = alpha * fgravity[0] + (1 - alpha)
					* event.values[0];
			fgravity[1] = alpha * fgravity[1] + (1 - alpha)
					* event.values[1];
			fgravity[2] = alpha * fgravity[2] + (1 - alpha)
					* event.values[2];
			if (useAsAccel) {
				acceleration[0] = event.values[0] - fgravity[0];
				acceleration[1] = event.values[1] - fgravity[1];
				acceleration[2] = event.values[2] - fgravity[2];
				hasAcc = true;
			}
			if (useAsGravity) {
				// Shares the fgravity array, so later filter updates reach gravity without
				// reassigning it.
				gravity = fgravity;
			}
			break;
		case Sensor.TYPE_GYROSCOPE:
			rotation[0] = event.values[0];
			rotation[1] = event.values[1];
			rotation[2] = event.values[2];
			hasRot = true;
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			rotationVector = event.values;
			break;
		case Sensor.TYPE_GRAVITY:
			gravity = event.values;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magnetic = event.values;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keeps userId in step with the preference so requests and alerts use the current user.
		if (key.equals(getString(R.string.userid_key))) {
			userId = userData.getInt(key,
					getResources().getInteger(R.integer.def_userid));
		}
		
	}

	/**
	 * Fallback when no fix arrives within GPS_TIMEOUT; the alert waits only SENSOR_WINDOW because
	 * the location wait has already passed.
	 */
	private final Runnable forceStartSensorAlert = new Runnable() {
		public void run() {
			isSensorsTimedRunning = true;
			if (!sensorsActive) {
				registerSensors();
			}
			handler.postDelayed(sendAlert, SENSOR_WINDOW);
			first = false;
		}
	};
	
	private final Runnable processSensors = new Runnable() {
		public void run() {
			long time = System.currentTimeMillis();
			Log.v(TAG, "Processing Sensors");
			float[] ori = null, acc = null, rot = null;
			Location loc = null;

			// Rotation-vector orientation is computed first; if gravity and magnetic readings also
			// exist, the next block overwrites it.
			if (rotationVector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				float[] rotationMatrix = new float[9];
				SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
				SensorManager.getOrientation(rotationMatrix, orientation);
				hasOri = true;
			}
			
			if (magnetic != null && gravity != null) {
				float[] rotationMatrix = new float[9];
				// getOrientation fills azimuth, pitch and roll in radians, which the getters
				// expose as yaw, pitch and roll.
				SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magnetic);
				SensorManager.getOrientation(rotationMatrix, orientation);
				hasOri = true;
			}
			
			if (hasAcc) {
				acc = acceleration;
			}
			if (hasRot) {
				rot = rotation;
			}
			if (hasOri) {
				ori = orientation;
			}
			if (hasLoc) {
				loc = location;
			}
			hasAcc = hasOri = hasRot = hasLoc = false;
			// A component is null when no fresh reading arrived in the last interval.
			SensorData current = new SensorData(acc, rot, ori, loc, time);
			sensorData.add(current);
			ArrayList<SensorData> old = new ArrayList<SensorData>();
			for (SensorData sd : sensorData) {
				// Drops samples older than SENSOR_WINDOW. At time 10000, samples at 4000 and 4900
				// go; one at exactly 5000 stays because the test is strict.
				if (sd.time < time - SENSOR_WINDOW) {
					old.add(sd);
				} else {
					break;
				}
			}
			sensorData.removeAll(old);
			// Reschedules itself; unregisterSensors removes the pending run to end the loop.
			handler.postDelayed(this, SENSOR_DELAY);
		}
	};
	
	private final Runnable sendAlert = new Runnable() {
		public void run() {
			long diff = SystemClock.elapsedRealtime() - lastModelUpdate;
			// Same staleness rule as doUpdate; a refreshed model arrives asynchronously, so this
			// alert still uses the current model.
			if (diff < 0 || lastModelUpdate == 0 || diff > MODEL_UPDATE_INTERVAL) {
				requestModel();
			}
			// Alerts are skipped for a user id of zero or below, but the cycle still ends below.
			if (userId > 0) {
				Log.d(TAG, "Sending alert"); 
				SharedPreferences.Editor editor = userData.edit();
				editor.putLong(getString(R.string.last_alert_key), SystemClock.elapsedRealtime());
				editor.commit();
				// Classifies the samples from the last SENSOR_WINDOW ms; the same samples are sent
				// to the alert as JSON.
				String name = activityModel.classify(sensorData);
				JSONArray json = getDataAsJSON();
				Intent intent = new Intent(SensorService.this, AlertActivity.class);
				intent.putExtra("edu.welmevik.al.AlertActivity.ACTIVITY_NAME", name);
				String timeformat = DateFormat.getTimeFormat(SensorService.this).format(System.currentTimeMillis());
				intent.putExtra("edu.welmevik.al.AlertActivity.TIME", timeformat);
				intent.putExtra("edu.welmevik.al.AlertActivity.SENSOR_DATA", json.toString());
				// Need this flag since we are starting an activity from outside an activity
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (ALBaseActivity.isForeground) {
					startActivity(intent);
				} else {
					intent.putExtra("edu.welmevik.al.AlertActivity.REPLACE", true);
					// Request code 0 with FLAG_UPDATE_CURRENT makes a newer alert replace the
					// extras of an earlier pending one, just as alertID replaces the earlier
					// notification.
					PendingIntent pi = PendingIntent.getActivity(SensorService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(SensorService.this)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText("Identify your activity")
					.setCategory(NotificationCompat.CATEGORY_ALARM).setContentIntent(pi).setDefaults(NotificationCompat.DEFAULT_ALL)
					.setTicker("Identify your activity").setAutoCancel(true);
					notificationManager.notify(alertID, builder.build());
				}
			}
			// Releases the wake lock taken by the receiver for this cycle's start intent.
			SensorWakefulReceiver.completeWakefulIntent(startIntent);
			startIntent = null;
			isGPSTimedRunning = false;
			isSensorsTimedRunning = false;
			showAlerts = false;
			// A bound client keeps collection running; the service then outlives stopSelf until
			// the client unbinds.
			if (!constantCollection) {
				unregisterGPS();
				unregisterSensors();
			}
			Log.d(TAG, "Requesting Stop");
			stopSelf();
		}
	};
	
	private void doUpdate() {
		long diff = SystemClock.elapsedRealtime() - lastModelUpdate;
		// For example, a last update at 1000000 ms and a current time of 1800000 ms give a
		// difference of 800000, under the interval, so nothing is requested.
		if (diff < 0 || lastModelUpdate == 0 || diff > MODEL_UPDATE_INTERVAL) {
			requestModel();
		}
	}
	
	private void requestModel() {
		// Does nothing when the network service is not yet bound or offline; the next staleness
		// check retries.
		if (networkService != null && networkService.isConnected()) {
			String enc = getString(R.string.encoding);
			try {
				String data = String.format("UserId=%s",
						URLEncoder.encode(Integer.toString(userId), enc));
				// The response comes back to onAsyncTaskCompleted because this service is passed
				// as the listener.
				networkService.sendPost(getString(R.string.getmodel_page), data,
						this);
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e.toString(), e);
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void registerSensors() {
		Sensor sensor;
		// Before Gingerbread, the raw accelerometer stands in for both linear acceleration and
		// gravity, paired with the magnetometer for orientation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
	        	sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
	        	useAsAccel = true;
	        	Log.d(TAG, "No native support for linear acceleration");
	        	useAsGravity = true;
	        	if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
	        		sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_NORMAL);
	        	}
	        }
		} else {
			// This is a sequential fallback strategy to select sensors for requesting orientation
			// acceleration.
			if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)) != null) {
				// Great, this one is native
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			} else if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
				// Accelerometer present, will calculate from back
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				useAsAccel = true;
				Log.d(TAG, "No native support for linear acceleration");
			}
			
			
			// Orientation sources in order: rotation vector alone, else gravity plus magnetometer,
			// else filtered accelerometer plus magnetometer.
			if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)) != null) {
				// Great, this one is native
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			} else if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)) != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
	        		sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_NORMAL);
	        	}
			} else if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				useAsGravity = true;
				// Accelerometer present, will calculate from back
				if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
	        		sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_NORMAL);
	        	}
			} 
		}
		if ((sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)) != null) {
			sensorManager.registerListener(this, sensor,
			SensorManager.SENSOR_DELAY_NORMAL);
		}
		sensorsActive = true;
		// Starts sampling at once; callers check sensorsActive first, since a second call would
		// post a second sampling loop.
		handler.post(processSensors);
	}

	
	private void unregisterSensors() {
		sensorsActive = false;
		// Removes this listener from every sensor it was registered for in one call.
		sensorManager.unregisterListener(this);
		handler.removeCallbacks(processSensors);
	}

	
	private void registerGPS() {
		// Collection runs in the foreground with the collection notification for as long as
		// location updates are on.
		startForeground(notificationID, collectionNotification);
		boolean enabled = false;
		boolean gps =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		try {
			// Minimum interval GPS_DELAY ms and minimum distance 0, so updates are limited only by
			// time. The call throws IllegalArgumentException when the provider does not exist.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					GPS_DELAY, 0, this);
			// A provider counts only if registration succeeded and it is enabled in settings.
			enabled = gps;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "No GPS Support");
		}
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, GPS_DELAY, 0, this);
			enabled = enabled || network;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "No Network Location Support");
		}
		// Only a running cycle schedules follow-up work, and only on its first registration: a
		// later bind finds first false. With no usable provider, sensors start at once and the
		// alert fires after 7000 ms.
		if (showAlerts && first) {
			if (enabled) {
				// Start the sensors anyway if no location arrives in time
				handler.postDelayed(forceStartSensorAlert, GPS_TIMEOUT);
			} else {
				isSensorsTimedRunning = true;
				if (!sensorsActive) {
					registerSensors();
				}
				handler.postDelayed(sendAlert, GPS_BUFFER);
				first = false;
			}
		}
		// False when no provider was enabled, so the next start or bind tries registering again.
		GPSActive = enabled;
	}

	
	private void unregisterGPS() {
		// Also removes the collection notification, and removeUpdates stops both providers at
		// once.
		stopForeground(true);
		GPSActive = false;
		locationManager.removeUpdates(this);
	}

	/**
	 * Return the latest raw readings, not window averages.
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

	public double getAccX() {
		return acceleration[0];
	}

	public double getAccY() {
		return acceleration[1];
	}

	public double getAccZ() {
		return acceleration[2];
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
	 * JSONObject.put rejects NaN doubles with a JSONException, so NaN values are sent as 0.
	 */
	public static double convertNaN(double f) {
		return Double.isNaN(f) ? 0 : f;
	}
	
	/**
	 * Builds one object per sample in the window; a sample that fails to serialize is logged and
	 * left out rather than aborting the array.
	 */
	private JSONArray getDataAsJSON() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < sensorData.size(); i++) {
			SensorData sd = sensorData.get(i);
			JSONObject jsonDict = new JSONObject();
			try {
				jsonDict.put("UserId", userId);
				// df formats in the device's default time zone.
				jsonDict.put("DateTime", df.format(sd.time));
				// ActivityName and VerticalAccuracy are always sent as 0.
				jsonDict.put("ActivityName", 0);
				jsonDict.put("DeviceType", Build.MANUFACTURER + "-" + Build.MODEL);
				jsonDict.put("Yaw", convertNaN(sd.orientation[0]));
				jsonDict.put("Pitch", convertNaN(sd.orientation[1]));
				jsonDict.put("Roll", convertNaN(sd.orientation[2]));
				jsonDict.put("RotationRateX", convertNaN(sd.rotation[0]));
				jsonDict.put("RotationRateY", convertNaN(sd.rotation[1]));
				jsonDict.put("RotationRateZ", convertNaN(sd.rotation[2]));
				jsonDict.put("UserAccelerationX", convertNaN(sd.acceleration[0]));
				jsonDict.put("UserAccelerationY", convertNaN(sd.acceleration[1]));
				jsonDict.put("UserAccelerationZ", convertNaN(sd.acceleration[2]));
				jsonDict.put("Latitude", convertNaN(sd.latitude));
				jsonDict.put("Longitude", convertNaN(sd.longitude));
				jsonDict.put("Altitude", convertNaN(sd.altitude));
				jsonDict.put("Course", convertNaN(sd.course));
				jsonDict.put("Speed", convertNaN(sd.speed));
				jsonDict.put("HorizontalAccuracy", convertNaN(sd.accuracy));
				jsonDict.put("VerticalAccuracy", 0);
				jsonArray.put(jsonDict);
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
			}
		}
		return jsonArray;
	}

}
