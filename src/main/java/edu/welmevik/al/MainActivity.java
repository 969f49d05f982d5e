package edu.welmevik.al;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import edu.welmevik.al.activities.ActivitiesActivity;
import edu.welmevik.al.authentication.LoginActivity;
import edu.welmevik.al.authentication.UserNewActivity;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.reports.SelectReportActivity;
import edu.welmevik.al.sensors.SensorService;
import edu.welmevik.al.sensors.SensorWakefulReceiver;
import edu.welmevik.al.sensors.SensorsActivity;

/**
 * Home screen. It switches between logged-in and logged-out layouts, keeps the sampling alarm in
 * line with the chosen alert mode, and starts training and login flows.
 */
public class MainActivity extends NetworkActivity implements AdapterView.OnItemSelectedListener {

    private final static String TAG = "MAIN";

    public static final String KEY_LOGOUT_USER = "logout_user";

    private static final int LOGIN_REQUEST_ID = 1;
    private static final int TRAIN_ACTIVITY_REQUEST_ID = 2;

    /**
     * Null after logout, so updateView then shows a greeting without a name.
     */
    private String name; //user's first name
    //This is used to control when the alarm triggers to do sensor sampling
    private AlarmManager alarmManager;
    // True from the start of training until trainingDoneReceiver runs, so resuming does not
    // reschedule the alarm that training cancelled.
    private boolean training = false;

    //callback for when the service finishes training
    private final BroadcastReceiver trainingDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This resets the label that onActivityResult changes when training starts.
            training = false;
            Button trainButton = (Button) findViewById(R.id.train_button);
            trainButton.setText(getString(R.string.button_train));
            //Retrieve new model from server (should be available, as trained just now), and update widgets with the recently available model
            updateModel(new UpdateCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG,activityModel.prettyPrint());
                }

                @Override
                public void onFail(String errorMessage) {
                    //do nothing
                }
            });
            // The view is redrawn now, before the model request completes. It also reschedules the
            // alarm that was cancelled when training started.
            updateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Spinner spinner = (Spinner) findViewById(R.id.alerts_spinner);

        //Set up ArrayAdapter to work with the spinner, using R.array.alerts_string specified array, and set it as the adapter for the spinner.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.alerts_string, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        //Insert defaults for all the preferences specified in R.xml.preferences
        PreferenceManager.setDefaultValues(this,R.xml.preferences,false);


        //extract user's first name from shared preferences
        name = userData.getString(getString(R.string.firstname_key), getResources().getString(R.string.def_firstname));

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);


        //register callback for training complete
        LocalBroadcastManager.getInstance(this).registerReceiver(trainingDoneReceiver, new IntentFilter(SensorService.TRAINING_DONE_EVENT));

        //check if logged out input is received
        Intent intent = getIntent();
        // The extra is removed after it is handled, so later reads of this intent do not log the
        // user out again.
        if (intent.hasExtra(KEY_LOGOUT_USER)) {
            boolean forceLogout = intent.getExtras().getBoolean(KEY_LOGOUT_USER);
            if(forceLogout) {
                // Logout runs before the alert. It clears the cache and preferences and calls
                // updateView, which cancels the sampling alarm.
                logout();
                showForcedLogoutAlert();
            }
            intent.removeExtra(KEY_LOGOUT_USER);
        }

        //make initial view, and update if needed
        updateView();
        // The view is drawn first from cached state, and network updates follow.
        updateIfNeeded();

        //warn if location services are disabled
        showAlertIfLocationDisabled();
    }

    /**
     * Check if a report update, activity update, or model update is needed, and do accordingly
     */
    private void updateIfNeeded() {
        // Reports and activities are fetched only when empty. The model check runs on every call
        // while the user is logged in. Failures are silently ignored.
        if(loggedIn) {
            if(reports.isEmpty()) {
                updateReports(new UpdateCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail(String errorMessage) {

                    }
                });
            }
            if(activities.isEmpty()) {
                updateActivities(new UpdateCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail(String errorMessage) {

                    }
                });

            }
            checkIfShouldGetNewModel(new UpdateCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG,activityModel.prettyPrint());
                }

                @Override
                public void onFail(String errorMessage) {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!training)
            updateView();
    }

    @Override
    protected void onDestroy() {
        //unregister listeners when the activity is killed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trainingDoneReceiver);
        // The receiver is registered in onCreate and removed here. Training-done events are
        // therefore handled while the activity is paused, as long as it exists.
        super.onDestroy();
    }

    /**
     * Warn user that location services are disabled
     */
    private void showAlertIfLocationDisabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkPosEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The prompt shows only when both GPS and network location are off.
        if(!gpsEnabled && !networkPosEnabled) {
            AlertDialog.Builder okayDialog = new AlertDialog.Builder(this).setTitle("Location Services Disabled").setMessage("Activity recognition works best with Location Services and GPS").setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }).setNegativeButton("Not Now", null);
            Dialog alertDialog = okayDialog.create();
            alertDialog.show();
        }
    }

    /**
     * Update view based on whether user is logged in, and schedule sensor sampling alerts
     */
    private void updateView() {
        LinearLayout lInview = (LinearLayout) findViewById(R.id.logged_in_container);
        LinearLayout lOutview = (LinearLayout) findViewById(R.id.logged_out_container);

        TextView hello = (TextView) findViewById(R.id.hello);

        //To control sensor sampling alerts
        Intent intent = new Intent(this, SensorWakefulReceiver.class);
        // Request code 0, flags 0 and the same target class give the same PendingIntent that
        // cancelAlerts builds. Extras added to this intent later do not change the match.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        // Any earlier alarm is cancelled first, so only the branch below (or none when logged out)
        // leaves an alarm scheduled.
        alarmManager.cancel(alarmIntent);

        if (loggedIn) {
            lInview.setVisibility(View.VISIBLE);
            lOutview.setVisibility(View.GONE);

            if (name != null)
                hello.setText(getString(R.string.hello) + ", " + name);
            else
                hello.setText(getString(R.string.hello) + ".");

            //Fire sensor sampling alerts if needed
            int alertIndex = userData.getInt(getString(R.string.alert_key), getResources().getInteger(R.integer.def_alert));
            Spinner spinner = (Spinner) findViewById(R.id.alerts_spinner);
            // A new selection here leads to onItemSelected, which saves the same index and calls
            // updateView again. That second pass selects the same index, so it does not loop.
            spinner.setSelection(alertIndex);
            // Collect-only and custom modes schedule nothing. They send one broadcast now, with
            // IGNORE_SLEEP set. The extras here go only into that broadcast, not into the
            // PendingIntent made above.
            if(alertIndex == getResources().getInteger(R.integer.collect_only_alert_index)) {
                intent.putExtra(SensorService.KEY_DATA_MODE,SensorService.DATA_MODE_COLLECT_ONLY);
                intent.putExtra(SensorWakefulReceiver.EXTRA_IGNORE_SLEEP,true);
                sendBroadcast(intent);
            } else if(alertIndex == getResources().getInteger(R.integer.custom_alert_index)) {
                intent.putExtra(SensorService.KEY_DATA_MODE,SensorService.DATA_MODE_CUSTOM_PROMPT);
                intent.putExtra(SensorWakefulReceiver.EXTRA_IGNORE_SLEEP,true);
                sendBroadcast(intent);
            } else {
                int[] alertIntervalsInSeconds = getResources().getIntArray(R.array.alerts_intervals_seconds);
                // alertIndex indexes both alerts_intervals_seconds and the spinner entries, so the
                // two arrays must stay the same length and order. An index past the end throws. An
                // interval of 0 leaves no alarm set.
                int intervalInMilliseconds = alertIntervalsInSeconds[alertIndex] * 1000;
                // A non-positive interval schedules nothing.
                if (intervalInMilliseconds > 0) {
                    long lastAlert = userData.getLong(getString(R.string.last_alert_key), 0);
                    long current = SystemClock.elapsedRealtime();
                    // The stored last alert time is compared with elapsedRealtime. For example, a
                    // 600000 ms interval, a last alert at 1000000 and a current time of 1300000
                    // leave 300000 ms. A stored 0 gives a negative result, and a time later than
                    // now (elapsedRealtime restarts at boot) gives more than one interval. Both
                    // become 0, so the alarm fires right away.
                    long remaining = intervalInMilliseconds - (current - lastAlert);
                    if (remaining < 0 || remaining > intervalInMilliseconds) {
                        remaining = 0;
                    }
                    Log.d(TAG,"Alarm Set:" + remaining);
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + remaining, intervalInMilliseconds, alarmIntent);
                }
            }
        } else {
            lInview.setVisibility(View.GONE);
            lOutview.setVisibility(View.VISIBLE);
            hello.setText(getString(R.string.hello) + ".");
            Log.d(TAG,"Alarm Disabled");
        }
    }

    /**
     * Handler for new user clicked action.
     *
     * @param view : Source view
     */
    public void newUserClicked(View view) {
        Intent intent = new Intent(this, UserNewActivity.class);
        startActivity(intent);
    }

    /**
     * Handler for login clicked action.
     *
     * @param view : Source view
     */
    public void loginClicked(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST_ID);
    }

    /**
     * Let the user select an activity to train
     * @param view : Source view
     */
    public void trainClicked(View view) {
        Intent intent = new Intent(this, ActivitiesActivity.class);
        intent.putExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, true);
        startActivityForResult(intent, TRAIN_ACTIVITY_REQUEST_ID);
    }

    public void activitiesClicked(View view) {
        Intent intent = new Intent(this, ActivitiesActivity.class);
        startActivity(intent);
    }

    public void reportsClicked(View view) {
        Intent intent = new Intent(this, SelectReportActivity.class);
        startActivity(intent);
    }

    public void sensorsClicked(View view) {
        Intent intent = new Intent(this, SensorsActivity.class);
        startActivity(intent);
    }

    /**
     * Handler for logout clicked action.
     * @param view : Source view
     */
    public void logoutClicked(View view) {
        logout();
    }

    private void logout() {
        cache.clear();
        //Reset the user credentials in shared preferences
        SharedPreferences.Editor editor = userData.edit();
        editor.putBoolean(getString(R.string.logged_in_key), false);
        editor.putString(getString(R.string.firstname_key), getResources().getString(R.string.def_firstname));
        editor.putLong(getString(R.string.last_model_key), 0);
        // With the last alert reset to 0, the next schedule after login fires immediately, because
        // remaining comes out negative.
        editor.putLong(getString(R.string.last_alert_key), 0);
        //Apply all the changes asynchronously
        editor.apply();
        name = null;
        loggedIn = false;
        updateView();
    }

    private void showForcedLogoutAlert() {
        AlertDialog.Builder okayDialog = new AlertDialog.Builder(this).setTitle("Logout").setMessage("There was a problem with your user credentials.  Please log in again.").setNegativeButton("Okay", null);
        Dialog alertDialog = okayDialog.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        //Save selection and update right away
        SharedPreferences.Editor editor = userData.edit();
        editor.putInt(getString(R.string.alert_key), pos);
        //Apply all the changes asynchronously
        editor.apply();

        Intent intent = new Intent(this, SensorService.class);
        // Any running sampling service is stopped before updateView schedules the newly chosen
        // mode.
        stopService(intent);
        //Update sensor sampling alert
        updateView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are read, so data is used only on that path.
        if (resultCode != RESULT_OK) {
            //Nothing to do (if the result is cancelled)
        } else { //If the result is ok
            if (requestCode == LOGIN_REQUEST_ID) { //If result is from login
                // Login counts only when the result carries first_name. Without it, the user stays
                // logged out.
                if (data.hasExtra(LoginActivity.KEY_FIRST_NAME)) {
                    name = data.getStringExtra(LoginActivity.KEY_FIRST_NAME);
                    loggedIn = true;
                    SharedPreferences.Editor editor = userData.edit();
                    editor.putBoolean(getString(R.string.logged_in_key), true);
                    editor.putString(getString(R.string.firstname_key), name);
                    //Apply all the changes asynchronously
                    editor.apply();
                    updateView();
                }
            } else if (requestCode == TRAIN_ACTIVITY_REQUEST_ID) { //If result is from select activity to train activity
                String trainingActivity = data.getStringExtra(ActivitiesActivity.EXTRA_CHOSEN_ACTIVITY_NAME);
                // A running collection would ignore the training request, so it is stopped first.
                stopService(new Intent(this, SensorService.class));
                //send training request
                Intent intent = new Intent(this, SensorWakefulReceiver.class);
                intent.putExtra(SensorWakefulReceiver.EXTRA_IGNORE_SLEEP, true);
                intent.putExtra(SensorService.KEY_ACTIVITY_NAME_FOR_TRAINING,trainingActivity);
                intent.putExtra(SensorService.KEY_DATA_MODE,SensorService.DATA_MODE_TRAINING);
                sendBroadcast(intent);
                // The training broadcast above has already gone out directly. Only the repeating
                // alarm is cancelled, so periodic sampling cannot mix into the training data.
                cancelAlerts(); //Cancel any alerts, so they don't mess up with any training data collection
                training = true;
                Button trainButton = (Button) findViewById(R.id.train_button);
                trainButton.setText(getString(R.string.button_train_active));
                Toast toast = Toast.makeText(this,String.format(getString(R.string.training_message),trainingActivity),Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    //To cancel any sensor sampling alerts that might be pending
    private void cancelAlerts() {
        Intent intent = new Intent(this, SensorWakefulReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.cancel(alarmIntent);
    }

}
