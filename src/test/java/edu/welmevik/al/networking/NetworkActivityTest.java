/*
 * Checks two parts of the networking code. ErrorUtility must read error messages from the server's
 * error bodies and fall back to a default text otherwise. checkIfShouldGetNewModel must fetch the
 * model when it is empty or the last fetch is more than an hour old, and skip the fetch otherwise;
 * the test counts fetches by shifting the shared ALBaseActivity.modelLastRetrieveTime.
 */
package edu.welmevik.al.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.ServerTest;
import edu.welmevik.al.authentication.LoginActivity;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkActivityTest extends ServerTest {

    @Test
    public void errorsAreReadFromTheServersBodyOrGetTheDefaultText() throws Exception {
        // With no authorization the server answers with an error body, and its message is read out
        // of that body.
        JSONObject serverBody = server.call("POST", "activities/", new JSONObject(), null).json();
        assertEquals("The credentials are missing, unknown or expired.", ErrorUtility.getErrorFromResponse(serverBody));
        // A body holding only "detail", or null, falls back to the default text.
        assertEquals("Unknown Error.  Please try again later.", ErrorUtility.getErrorFromResponse(new JSONObject("{\"detail\": \"x\"}")));
        assertEquals("Unknown Error.  Please try again later.", ErrorUtility.getErrorFromResponse(null));
        // A built error response keeps the status and carries the given message in its error
        // object.
        NetworkErrorResponse built = ErrorUtility.createErrorResponse(500, "network", "Timed out");
        assertEquals(500, built.statusCode);
        assertEquals("Timed out", ErrorUtility.getErrorFromResponse(built.errorObject));
    }

    @Test
    public void theModelIsFetchedWhenEmptyOrOverAnHourOldOnly() throws Exception {
        logIn("Ada");
        // One labelled window, so the server can build a model.
        call("POST", "sensor_data/", window("Walking", null, 1.0));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AtomicInteger fetched = new AtomicInteger();
        NetworkActivity.UpdateCallback count = new NetworkActivity.UpdateCallback() {
            @Override
            public void onSuccess() {
                fetched.incrementAndGet();
            }

            @Override
            public void onFail(String errorMessage) {
            }
        };

        // The model starts empty, so the first check fetches it.
        activity.checkIfShouldGetNewModel(count);
        waitFor(() -> fetched.get() == 1);
        assertFalse(ALBaseActivity.activityModel.isEmpty());

        // Straight after the fetch, and again with the fetch time pushed back 59 minutes, no fetch
        // is made. The sleep and idle give any stray request time to land before the count is
        // checked.
        activity.checkIfShouldGetNewModel(count);
        ALBaseActivity.modelLastRetrieveTime.add(Calendar.MINUTE, -59);
        activity.checkIfShouldGetNewModel(count);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetched.get());

        // Two more minutes make 61 in all, past the hour, so one more fetch follows.
        ALBaseActivity.modelLastRetrieveTime.add(Calendar.MINUTE, -2);
        activity.checkIfShouldGetNewModel(count);
        waitFor(() -> fetched.get() == 2);
    }
}
