package edu.welmevik.al;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import edu.welmevik.al.activities.UserActivity;
import edu.welmevik.al.model.ActivityModel;
import edu.welmevik.al.reports.ReportInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base of every screen. It holds the state that the screens and SensorService share (the user's
 * activities, the report list, the activity model) and, per screen, the user's preferences, the
 * login state, the message area and the cache.
 */
public class ALBaseActivity extends AppCompatActivity {

    // Filled in place by NetworkActivity, so adapters that wrap these lists see the new contents.
    public static List<UserActivity> activities = new ArrayList<>();
    public static List<ReportInfo> reports = new ArrayList<>();
    public static ActivityModel activityModel = new ActivityModel();
    // Null until a model has been retrieved.
    public static Calendar modelLastRetrieveTime = null;
    // True while a screen of the app is resumed; SensorService then opens alerts directly.
    public static boolean isForeground = false;
    // On the main looper, so alert timeouts run after the service that posted them has stopped.
    public static Handler alertTimeoutHandler = new Handler(Looper.getMainLooper());

    protected SharedPreferences userData;
    protected boolean loggedIn;
    protected TextView messageArea;
    protected Cache cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        loggedIn = userData.getBoolean(getString(R.string.logged_in_key), false);
        cache = new Cache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
}
