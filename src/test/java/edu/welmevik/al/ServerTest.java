package edu.welmevik.al;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import edu.welmevik.al.authentication.LoginActivity;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;
import edu.welmevik.al.stubs.AppServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the server stand-in on the port of the app's base URL, and gives each test a fresh app:
 * the screens' shared state, the network singleton and the local broadcasts are made anew, as in
 * a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static final long PROMPT_INTERVAL_MILLISECONDS = 60000;
    protected static AppServer server;
    private static int userCount = 0;

    protected Application app;
    protected SharedPreferences userData;
    protected String email;

    @Before
    public void freshAppAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userData = app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        if (server == null) {
            server = new AppServer(new URL(app.getString(R.string.webapps_server)).getPort(), 3600000, PROMPT_INTERVAL_MILLISECONDS);
        }
        new Cache().clear();
        ALBaseActivity.isForeground = false;
        Field instance = NetworkInteractionsSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // without the receivers of earlier tests' screens, which would fetch their users' models
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** A unique email address, kept in {@link #email}. */
    protected String newEmail() {
        email = "user" + (++userCount) + "." + System.nanoTime() + "@example.com";
        return email;
    }

    /** A new account on the server, with a unique email kept in {@link #email}. */
    protected void register(String firstName, String password) throws Exception {
        server.call("POST", "users/", new JSONObject().put("email", newEmail()).put("password", password)
                .put("first_name", firstName).put("last_name", "Tester"), null);
    }


    /** A new account, logged in as LoginActivity and MainActivity leave it. */
    protected void logIn(String firstName) throws Exception {
        register(firstName, "secret");
        JSONObject tokens = server.call("POST", "token/", new JSONObject().put("email", email).put("password", "secret"), null).json();
        userData.edit().putString(app.getString(R.string.access_token_key), tokens.getString("access_token"))
                .putString(app.getString(R.string.refresh_token_key), tokens.getString("refresh_token"))
                .putString(app.getString(R.string.token_type_key), tokens.getString("token_type"))
                .putBoolean(app.getString(R.string.logged_in_key), true)
                .putString(app.getString(R.string.firstname_key), firstName).commit();
    }

    /** Logs in to the account of {@link #email} through the home screen's login, as a user would. */
    protected void logInOnScreen(MainActivity main, String password) throws Exception {
        click(main, "Login");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        click(login, "Login");
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** A call to the server as the logged-in user. */
    protected AppServer.Reply call(String method, String path, JSONObject body) throws Exception {
        String authorization = userData.getString(app.getString(R.string.token_type_key), null) + " "
                + userData.getString(app.getString(R.string.access_token_key), null);
        return server.call(method, path, body, authorization);
    }

    /** A window of one sample, labelled or not, whose values are all the given one. */
    protected static JSONObject window(String reportedActivity, String reason, double value) throws Exception {
        JSONObject sample = new JSONObject().put("time", 0);
        for (String name : AppServer.SENSOR_VALUE_NAMES) {
            sample.put(name, value);
        }
        return new JSONObject().put("data_time", "2026-01-01 12:00:00").put("reported_activity", reportedActivity)
                .put("reason_for_no_reported_activity", reason).put("sensor_data", new JSONArray().put(sample));
    }

    /** Clicks the shown view that has this text, as a user would. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view below this one that has this text, or null. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a spinner's item as a user would; the spinner tells its listener on the next layout. */
    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Lets the main looper run what Volley and the other threads post until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
