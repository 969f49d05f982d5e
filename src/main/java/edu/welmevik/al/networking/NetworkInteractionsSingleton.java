/*
 * Every public method builds a page path and, for most, a JSON body, then hands them to
 * sendJsonObject, sendJsonArray or updateReport. Each of those wraps the request in an anonymous
 * Call. A Call builds a fresh Volley request for each try. Its error listener turns each failure
 * into a NetworkErrorResponse with toErrorResponse. On the first 401 of an authenticated call, the
 * listener passes the call to refreshTokensAndRetry instead of the caller. The shared state is the
 * single instance, the tokens that loginUser and the refresh store through the Authenticator, and
 * callsWaitingForTokens. That list gathers the calls refused during one refresh so they are all
 * resent or failed together.
 */
package edu.welmevik.al.networking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.authentication.Authenticator;
import edu.welmevik.al.sensors.SensorData;
import edu.welmevik.al.sensors.SensorDataWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call the app makes to its server, over one Volley queue. Callbacks run on the main thread.
 * <p/>
 * Authenticated calls carry the header from {@link Authenticator#addAuthenticationHeader(Map)}.
 * When the server answers one with 401, new tokens are asked for with the refresh token and the
 * call is sent once more; when that is refused too, MainActivity is opened to log the user out.
 * Errors reach the callbacks in the {"errors": {key: [message]}} shape that ErrorUtility reads.
 */
public class NetworkInteractionsSingleton {

    private static final String TAG = "NetworkInteractions";

    /**
     * Used as Volley's initial timeout with zero retries and a backoff multiplier of 1, so each
     * request waits 10 seconds once and then fails.
     */
    private static final int TIMEOUT_MILLISECONDS = 10000;

    // The names of the values of SensorData.asArrayList(), in its order.
    private static final String[] SENSOR_VALUE_NAMES = {"yaw", "pitch", "roll",
            "rotation_rate_x", "rotation_rate_y", "rotation_rate_z",
            "user_acceleration_x", "user_acceleration_y", "user_acceleration_z",
            "latitude", "longitude", "altitude", "course", "speed",
            "horizontal_accuracy", "vertical_accuracy"};

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NetworkInteractionsSingleton instance;

    /**
     * The application context, so no Activity is held. refreshTokensAndRetry starts MainActivity
     * from it, which is why that intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final RequestQueue requestQueue;
    private final Authenticator authenticator;
    /**
     * Page paths such as "users/" are appended to it directly, with no separator added.
     */
    private final String server;
    // Not null while new tokens are being asked for; callbacks all run on the main thread.
    private List<Call> callsWaitingForTokens = null;

    public interface JsonObjectNetworkCallback {
        void onSuccess(JSONObject result);
        void onError(NetworkErrorResponse error);
    }

    /**
     * Used by getActivities and getReportsList, through sendJsonArray.
     */
    public interface JsonArrayNetworkCallback {
        void onSuccess(JSONArray result);
        void onError(NetworkErrorResponse error);
    }

    /**
     * Used only by updateReport.
     */
    public interface BitmapNetworkCallback {
        void onSuccess(Bitmap result);
        void onError(NetworkErrorResponse error);
    }

    /**
     * Private, so getInstance is the only way to get one; one Volley queue and one Authenticator
     * serve every call.
     */
    private NetworkInteractionsSingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        authenticator = new Authenticator(context);
        server = context.getString(R.string.webapps_server);
    }

    /**
     * Synchronized so two threads asking first at the same moment cannot build two queues; only
     * the application context of the given context is kept.
     */
    public static synchronized NetworkInteractionsSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkInteractionsSingleton(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unauthenticated: no header is added, and a 401 goes straight to the callback with no token
     * refresh.
     */
    public void registerUser(String email, String password, String firstName, String lastName, JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.POST, "users/", json("email", email, "password", password,
                "first_name", firstName, "last_name", lastName), false, callback);
    }

    /* On success the tokens are kept for the authenticated calls. */
    public void loginUser(String email, String password, final JsonObjectNetworkCallback callback) {
        // Wraps the caller's callback so success is reported only after the tokens are stored. A
        // reply lacking any of the three token fields becomes an error with status 0 under the key
        // "token".
        sendJsonObject(Request.Method.POST, "token/", json("email", email, "password", password), false, new JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (storeTokens(result)) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(ErrorUtility.createErrorResponse(0, "token", "The server sent no token."));
                }
            }

            @Override
            public void onError(NetworkErrorResponse error) {
                callback.onError(error);
            }
        });
    }

    public void getUserName(JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.GET, "user/", null, true, callback);
    }

    public void requestPasswordReset(String email, JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.POST, "password_reset/", json("email", email), false, callback);
    }

    public void getActivities(JsonArrayNetworkCallback callback) {
        sendJsonArray("activities/", callback);
    }

    public void addActivity(String activityName, JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.POST, "activities/", json("name", activityName), true, callback);
    }

    /**
     * The ID goes into the path, so 7 gives "activities/7/".
     */
    public void removeActivity(int activityID, JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.DELETE, "activities/" + activityID + "/", null, true, callback);
    }

    public void getReportsList(JsonArrayNetworkCallback callback) {
        sendJsonArray("reports/", callback);
    }

    /* Gets the report with the given ID as an image. */
    public void updateReport(final String reportID, final BitmapNetworkCallback callback) {
        // Built directly on Call because the reply is an image, not JSON. It is always
        // authenticated, so a 401 is refreshed and retried like the JSON calls.
        new Call(true) {
            @Override
            Request<?> makeRequest(Response.ErrorListener errorListener) {
                // A maximum width and height of 0 make Volley decode the bitmap at full size, so
                // the scale type has no effect here.
                return new ImageRequest(server + "reports/" + reportID + "/", new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        callback.onSuccess(response);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener) {
                    // Volley asks for headers when it performs each request, so a resent call
                    // reads the Authenticator again instead of reusing an old header.
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers();
                    }
                };
            }

            @Override
            void onError(NetworkErrorResponse error) {
                callback.onError(error);
            }
        }.send();
    }

    public void getModel(JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.GET, "model/", null, true, callback);
    }

    /* Asks the server to train the model again; the answer is the new model. */
    public void updateModel(JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.POST, "model/", null, true, callback);
    }

    public void sendSensorDataWindow(SensorDataWindow sensorDataWindow, JsonObjectNetworkCallback callback) {
        // All values pass through json(), so a null one, such as an absent reason, leaves its name
        // out of the object. The time is formatted in the device's default time zone, with
        // Locale.US so the digits stay ASCII.
        JSONObject window = json("device_type", sensorDataWindow.deviceType(),
                "data_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(sensorDataWindow.getDataTime()),
                "reported_activity", sensorDataWindow.reportedActivity,
                "model_labeled_activity", sensorDataWindow.modelLabeledActivity,
                "reason_for_no_reported_activity", sensorDataWindow.reasonForNoReportedActivity);
        try {
            JSONArray samples = new JSONArray();
            for (SensorData sensorData : sensorDataWindow.sensorData) {
                JSONObject sample = new JSONObject();
                // Values are matched to names by position: index 0 is "yaw" and index 6 is
                // "user_acceleration_x". The list must therefore hold at least 16 entries.
                ArrayList<Double> values = sensorData.asArrayList();
                for (int i = 0; i < SENSOR_VALUE_NAMES.length; i++) {
                    // JSONObject.put rejects NaN and infinite numbers with a JSONException. That
                    // ends in the catch below, and nothing is sent.
                    sample.put(SENSOR_VALUE_NAMES[i], values.get(i));
                }
                // The sample's time is sent as is, next to the 16 named values.
                sample.put("time", sensorData.timeMillis);
                samples.put(sample);
            }
            window.put("sensor_data", samples);
        } catch (JSONException e) {
            // Status 0 marks an error made on the device. The callback gets it before this method
            // returns, with no request queued.
            callback.onError(ErrorUtility.createErrorResponse(0, "sensor_data", e.getMessage()));
            return;
        }
        sendJsonObject(Request.Method.POST, "sensor_data/", window, true, callback);
    }

    /* The server answers {"prompt": true} when the user should be asked now. */
    public void checkForCustomPrompt(JsonObjectNetworkCallback callback) {
        sendJsonObject(Request.Method.GET, "custom_prompt/", null, true, callback);
    }

    /**
     * The final parameters are captured by the Call, so a resend after a refresh builds an
     * identical request.
     */
    private void sendJsonObject(final int method, final String page, final JSONObject body, final boolean authenticated,
                                final JsonObjectNetworkCallback callback) {
        new Call(authenticated) {
            @Override
            Request<?> makeRequest(Response.ErrorListener errorListener) {
                // The body is null for the GET calls, for the DELETE and for updateModel.
                return new JsonObjectRequest(method, server + page, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers();
                    }
                };
            }

            @Override
            void onError(NetworkErrorResponse error) {
                callback.onError(error);
            }
        }.send();
    }

    /* Every list the app asks for is an authenticated GET. */
    private void sendJsonArray(final String page, final JsonArrayNetworkCallback callback) {
        new Call(true) {
            @Override
            Request<?> makeRequest(Response.ErrorListener errorListener) {
                return new JsonArrayRequest(Request.Method.GET, server + page, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers();
                    }
                };
            }

            @Override
            void onError(NetworkErrorResponse error) {
                callback.onError(error);
            }
        }.send();
    }

    /**
     * One call to the server. A Volley request is sent only once, so each try makes a new one.
     */
    private abstract class Call {
        /**
         * Decides both whether the header is added and whether a 401 may start a refresh.
         */
        private final boolean authenticated;
        /**
         * Kept on the Call across sends, so a call refused again after new tokens goes to onError
         * instead of asking for another refresh.
         */
        private boolean retried = false;

        Call(boolean authenticated) {
            this.authenticated = authenticated;
        }

        /**
         * Must return a new request on each call. The listener passed in is the one send() builds,
         * so every failure passes through the 401 check.
         */
        abstract Request<?> makeRequest(Response.ErrorListener errorListener);

        abstract void onError(NetworkErrorResponse error);

        /**
         * A new map each time; for authenticated calls the Authenticator fills it and its result
         * is what is sent.
         */
        Map<String, String> headers() {
            Map<String, String> headers = new HashMap<>();
            return authenticated ? authenticator.addAuthenticationHeader(headers) : headers;
        }

        void send() {
            Request<?> request = makeRequest(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    NetworkErrorResponse error = toErrorResponse(volleyError);
                    // For example, an authenticated GET answered 401 sets retried and waits for
                    // new tokens; a second 401 on the resend goes to onError. A 403, or a 401 on
                    // an unauthenticated call such as login, goes straight to onError.
                    if (authenticated && error.statusCode == 401 && !retried) {
                        retried = true;
                        refreshTokensAndRetry(Call.this, error);
                    } else {
                        onError(error);
                    }
                }
            });
            // No silent retries: a 401 is handled above, and a window is never sent twice.
            request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLISECONDS, 0, 1f));
            requestQueue.add(request);
        }
    }

    /*
     * Asks for new tokens and sends the call again; when that is refused the user is logged out.
     * Calls refused while new tokens are being asked for wait for them, since the server takes
     * each refresh token only once.
     */
    private void refreshTokensAndRetry(Call call, final NetworkErrorResponse refusal) {
        // A refresh is already running, so this call joins it and is resent or failed together
        // with the others.
        if (callsWaitingForTokens != null) {
            callsWaitingForTokens.add(call);
            return;
        }
        // The list exists before the refresh request is queued, so any call refused in the
        // meantime finds it non-null and waits.
        callsWaitingForTokens = new ArrayList<>();
        callsWaitingForTokens.add(call);
        // Sent unauthenticated, so a refusal of the refresh itself cannot start another refresh.
        sendJsonObject(Request.Method.POST, "token/refresh/", json("refresh_token", authenticator.getRefreshToken()), false,
                new JsonObjectNetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (storeTokens(result)) {
                            // Each waiting call is resent with retried already true. The list is
                            // taken and cleared first, so a later 401 from a new call starts a new
                            // refresh instead of joining one that has ended.
                            for (Call waiting : takeCallsWaitingForTokens()) {
                                waiting.send();
                            }
                        } else {
                            // A reply lacking any token field counts as a refusal. This onError is
                            // the anonymous callback's own, so the user is logged out and the
                            // waiting calls fail.
                            onError(refusal);
                        }
                    }

                    @Override
                    public void onError(NetworkErrorResponse error) {
                        // The extra asks MainActivity to log the user out. CLEAR_TOP removes any
                        // screens above an existing MainActivity in the task.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra(MainActivity.KEY_LOGOUT_USER, true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        for (Call waiting : takeCallsWaitingForTokens()) {
                            // Every waiting call, including those that joined later, gets the
                            // refusal of the call that started this refresh, not the refresh's own
                            // error.
                            waiting.onError(refusal);
                        }
                    }
                });
    }

    /**
     * Hands over the list and resets the field in one step.
     */
    private List<Call> takeCallsWaitingForTokens() {
        List<Call> calls = callsWaitingForTokens;
        callsWaitingForTokens = null;
        return calls;
    }

    /**
     * All three getString calls run before anything is stored, so a reply missing any field stores
     * nothing and returns false.
     */
    private boolean storeTokens(JSONObject tokens) {
        try {
            authenticator.updateAuthenticationInfo(tokens.getString("access_token"),
                    tokens.getString("refresh_token"), tokens.getString("token_type"));
            return true;
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
            return false;
        }
    }

    /* Uses the server's error body when it has one; builds one otherwise. */
    private static NetworkErrorResponse toErrorResponse(VolleyError volleyError) {
        // No network response means no answer came back, as on a timeout or a lost connection.
        // Status 0 marks that case.
        if (volleyError.networkResponse == null) {
            return ErrorUtility.createErrorResponse(0, "network", "Could not reach the server.  Please try again later.");
        }
        int statusCode = volleyError.networkResponse.statusCode;
        try {
            // An empty or non-JSON body, or an object without "errors", falls through to a generic
            // error that keeps the real status; 500 gives "The server answered with status 500."
            JSONObject body = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
            if (body.has("errors")) {
                return new NetworkErrorResponse(statusCode, body);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }
        return ErrorUtility.createErrorResponse(statusCode, "server", "The server answered with status " + statusCode + ".");
    }

    /**
     * Takes names and values in turn, so json("email", e, "password", p) gives {"email": e,
     * "password": p}. Every caller passes pairs, and a null value leaves its name out.
     */
    private static JSONObject json(String... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString(), e);
        }
        return object;
    }
}
