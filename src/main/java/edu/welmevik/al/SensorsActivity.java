package edu.welmevik.al;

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

import java.text.NumberFormat;

/**
 * An activity to display the on-phone Sensor data.
 */
public class SensorsActivity extends ALBaseActivity {

    private static final String TAG = "SensorsActivity";

    /**
     * The screen update rate in milliseconds.
     */
    private static final int UPDATE_RATE = 1000;

    /**
     * The Handler that will repeatedly process Sensor data.
     */
    private Handler handler;

    /**
     * Provides the sensor data
     */
    private SensorService sensorService;

    /**
     * The connection the Sensor Service so we can exchange data
     */
    private ServiceConnection conn = new ServiceConnection() {

        /**
         * Sets the Service's binder so we can communicate with the Service.
         * @param className The name of the Service class.
         * @param service The binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
            // This cast holds only because SensorService returns its LocalBinder to clients in the
            // same process.
            sensorService = binder.getService();
        }

        /**
         * Clears the Service's binder so we won't try to communicate with a discconnected Service.
         * @param className The Service class name
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            sensorService = null;
        }
    };

    /**
     * Updates the sensor UI periodically with different Sensor data.
     */
    private final Runnable processSensors = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "Updating Sensor Displays");
            // The service is bound asynchronously, so sensorService can still be null on the first
            // runs after onResume. Those runs skip the display but still reschedule, so updates
            // begin once the connection arrives.
            if (sensorService != null) {
                // Round to two decimal places
                NumberFormat nf = NumberFormat.getInstance();
                // Equal minimum and maximum digits make every value show exactly two decimals,
                // e.g. 3.5 becomes "3.50". Separators follow the default locale.
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);

                // Update all the text boxes with their corresponding sensor data
                ((TextView) findViewById(R.id.latitude)).setText(Location.convert(sensorService.getLatitude(), Location.FORMAT_SECONDS));
                ((TextView) findViewById(R.id.longitude)).setText(Location.convert(sensorService.getLongitude(), Location.FORMAT_SECONDS));
                ((TextView) findViewById(R.id.altitude)).setText(nf.format(sensorService.getAltitude()));
                ((TextView) findViewById(R.id.course)).setText(nf.format(sensorService.getCourse()));
                ((TextView) findViewById(R.id.speed)).setText(nf.format(sensorService.getSpeed()));
                ((TextView) findViewById(R.id.orientation)).setText(nf.format(sensorService.getYaw()) + "/" +
                        nf.format(sensorService.getPitch()) + "/" +
                        nf.format(sensorService.getRoll()));
                ((TextView) findViewById(R.id.acceleration)).setText(nf.format(sensorService.getAccX()) + "/" +
                        nf.format(sensorService.getAccY()) + "/" +
                        nf.format(sensorService.getAccZ()));
                ((TextView) findViewById(R.id.rotation)).setText(nf.format(sensorService.getRotX()) + "/" +
                        nf.format(sensorService.getRotY()) + "/" +
                        nf.format(sensorService.getRotZ()));
            }
            // Schedule another update
            handler.postDelayed(this, UPDATE_RATE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensors);
        // A Handler created here is tied to the main thread's Looper, so processSensors runs where
        // the TextViews may be touched.
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connect to SensorService
        bindService(new Intent(this, SensorService.class), conn, Context.BIND_AUTO_CREATE);
        // Schedule updates to screen
        handler.post(processSensors);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnect from SensorService, even when the connection has not arrived yet
        unbindService(conn);
        // Cleared here because onServiceDisconnected is not called for an explicit unbind.
        sensorService = null;
        // Stop updates to screen
        handler.removeCallbacks(processSensors);
    }
}
