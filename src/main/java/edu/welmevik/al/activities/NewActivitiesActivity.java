package edu.welmevik.al.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows a new activity (a string containing input from the user)
 * to be added to the list of activities.  If
 * {@link ActivitiesActivity#EXTRA_SELECT_ACTIVITY} is set on the intent that
 * calls this activity, then the activity will be added to the list of activities,
 * the list will be sorted, and then the activity name will be returned as the result.
 *
 * The new activity is added to the user's profile on the server,
 * using the "addActivity" in {@link NetworkInteractionsSingleton}, and only added
 * to the local list once the server has accepted it.
 */
public class NewActivitiesActivity extends NetworkActivity {
    private static final String TAG = "NewActivities";

    private TextView activityNameView;
    private boolean selectActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_activities);

        messageArea = (TextView) findViewById(R.id.new_activity_message);
        activityNameView = (TextView) findViewById(R.id.new_activity);

        // The default is false, which means the screen was opened to edit the list rather than to
        // choose an activity.
        selectActivity = getIntent().getBooleanExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, false);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(!selectActivity);
    }

    /*
     * Click handler for adding an activity.
     *
     * If the trimmed name is empty, or an activity with the same name
     * (ignoring case) already exists, an error message is shown.  Otherwise
     * the activity will be added.
     */
    public void addActivityClicked(View view) {
        String activityName = activityNameView.getText().toString();
        // A name made only of spaces counts as empty. A name that is not blank is used exactly as
        // typed, including any surrounding spaces.
        if (activityName.trim().length() >= 1) {
            for (UserActivity activity : MainActivity.activities)
            {
                // The match ignores case but not spaces: "Run" matches "run", but " run" does not.
                // The first match stops the add before any request is sent.
                if (activityName.equalsIgnoreCase(activity.getActivityName()))
                {
                    messageArea.setVisibility(View.VISIBLE);
                    messageArea.setText(R.string.activity_exists);
                    return;
                }
            }

            messageArea.setVisibility(View.VISIBLE);
            messageArea.setText(getString(R.string.submit_message));

            // Nothing is added locally here. The list changes only after the server replies with
            // the new ID.
            addActivity(activityName);
        }
        else
        {
            messageArea.setVisibility(View.VISIBLE);
            messageArea.setText(R.string.required_activity_name);
        }
    }

    /*
     * Adds the activity by calling the server.
     * Uses the defined "addActivity" method in the singleton.
     */
    private void addActivity(final String activityName) {
        networkInteractions.addActivity(activityName, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    // The local entry needs the server's ID so it can be deleted later. If the
                    // reply has no "activity_id", the add is treated as failed.
                    int activity_id = responseObject.getInt("activity_id");
                    successfullyAddedActivity(activity_id, activityName);
                } catch (JSONException e) {
                    addActivityFailed("An unknown error occurred.  Please try again.");
                }
            }

            @Override
            public void onError(NetworkErrorResponse errorResponse) {
                addActivityFailed(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
            }
        });
    }

    private void addActivityFailed(String message) {
        messageArea.setText(message);
    }

    /*
     * Adds the activity to the list, clears the text box where the user typed
     * the activity's name and sorts the list.
     *
     * Then, lets the user know the activity was added successfully by showing a toast.
     * If this activity was meant to allow the user to select this new activity,
     * the activity name is set as the result.
     *
     * Finally, finishes this activity.
     */
    private void successfullyAddedActivity(int activityID, String activityName) {
        activities.add(new UserActivity(activityID, activityName));
        activityNameView.setText("");

        // This uses UserActivity.compareTo, which is case-sensitive, so "Zebra" sorts before
        // "apple".
        Collections.sort(activities);

        Toast toast = Toast.makeText(this, activityName + " " + getString(R.string.activity_added), Toast.LENGTH_SHORT);
        toast.show();

        // In edit mode no result is set, so the caller receives RESULT_CANCELED and stays open.
        if (selectActivity)
        {
            Intent intent = new Intent();

            intent.putExtra(ActivitiesActivity.EXTRA_CHOSEN_ACTIVITY_NAME, activityName);
            setResult(RESULT_OK, intent);
        }

        finish();
    }
}
