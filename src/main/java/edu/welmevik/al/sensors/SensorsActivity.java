package edu.welmevik.al.sensors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.R;

import java.text.NumberFormat;

/**
 * <h3>Purpose</h3>
 * Sensor Activity is the main example class within the Sensors Package.  This
 * class shows a set of sample code highlighting how to access the sensor data of
 * the Android Device it is running on.  There are seven dimensions of sensor data
 * displayed; Location (latitude and longitude), course, altitude, speed,
 * orientation (yaw, pitch, roll), linear acceleration, and rotational
 * acceleration, each along the X, Y, and Z axes where applicable.  The sensor
 * data is collected in an Android Service and the result is displayed in this
 * visualization. Please look at the SensorService for more details.
 */
public class SensorsActivity extends ALBaseActivity
{
	/* Debugging Tag */
	private static final String TAG = "SensorsActivity";
	/* Sensor Update Rate */
	private static final int UPDATE_RATE = 1000;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensors);
		
		// The no-argument Handler attaches to the looper of the thread running onCreate, the main
		// thread, so processSensors may touch views.
		handler = new Handler();
	}

	/* Handler used in update thread */
	private Handler handler;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		// Binding is asynchronous, so the first posted update usually finds no service yet.
		super.onResume();
		// Start service if not running
		bindService(new Intent(this, SensorService.class),
				conn, Context.BIND_AUTO_CREATE);
		
		// Update sensors
		handler.post(processSensors);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        // Bound in every onResume, so unbound here even when the connection has not arrived yet.
        unbindService(conn);
        sensorService = null;
        // Stops the self-reposting update loop. Without this it keeps running while paused, and
        // each onResume would start another loop.
        handler.removeCallbacks(processSensors);
	}

	/** 
	 * Interface for getting the SensorService or notified if connection lost
	 */
	private ServiceConnection conn = new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// This cast holds only for the service's own LocalBinder. Any other binder type throws
			// ClassCastException.
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
			sensorService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// With the field null, updates are skipped until the service connects again.
			sensorService = null;
		}
	};

	/* Access to sensors through Sensor Service */
	private SensorService sensorService;
	
	/**
	 * Runnable task that updates the UI with the sensor data.
	 */
	private final Runnable processSensors = new Runnable()
	{
		public void run()
		{
			Log.v(TAG, "Updating Sensor Displays");
			// Until the binder arrives, the views stay as they are, but the task still
			// reschedules, so it keeps polling once a second.
			if (sensorService != null)
			{
				// Uses the device locale and always shows two decimals, so 3.5 shows as "3.50" in
				// an English locale.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				nf.setMinimumFractionDigits(2);
				
				TextView titleText = ((TextView) findViewById(R.id.latitude));
				titleText.setText(Location.convert(sensorService
						.getLatitude(), Location.FORMAT_DEGREES));
				
				titleText = ((TextView) findViewById(R.id.longitude));
				titleText.setText(Location.convert(sensorService
						.getLongitude(), Location.FORMAT_DEGREES));

				titleText = ((TextView) findViewById(R.id.altitude));
				titleText.setText(nf.format(sensorService.getAltitude()));
				
				titleText = ((TextView) findViewById(R.id.course));
				titleText.setText(nf.format(sensorService.getCourse()));
				
				titleText = ((TextView) findViewById(R.id.speed));
				titleText.setText(nf.format(sensorService.getSpeed()));
				
				titleText = ((TextView) findViewById(R.id.orientation));
				// Yaw, pitch and roll are shown in that order, separated by "/".
				titleText.setText(nf.format(sensorService.getYaw()) + "/" + 
						nf.format(sensorService.getPitch()) + "/" +
						nf.format(sensorService.getRoll()));
				
				titleText = ((TextView) findViewById(R.id.acceleration));
				titleText.setText(nf.format(sensorService.getAccX()) + "/" + 
						nf.format(sensorService.getAccY()) + "/" +
						nf.format(sensorService.getAccZ()));
				
				titleText = ((TextView) findViewById(R.id.rotation));
				titleText.setText(nf.format(sensorService.getRotX()) + "/" + 
						nf.format(sensorService.getRotY()) + "/" +
						nf.format(sensorService.getRotZ()));
			}
			// Re-run every UPDATE_RATE
			handler.postDelayed(this, UPDATE_RATE);
		}
	};
}
