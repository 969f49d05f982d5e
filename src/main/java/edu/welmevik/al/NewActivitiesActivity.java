package edu.welmevik.al;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Adds a new activity name through the server. When started with SELECT_ACTIVITY, it returns the
 * new name as its result and finishes.
 */
public class NewActivitiesActivity extends NetworkActivity implements
		NetworkService.OnAsyncTaskCompletedListener<String> {

	private final static String TAG = "NewActivities";

	// stores the name of the activity being submitted (so we don't do double
	// submissions...shouldn't happen, but let's be safe)
	private String activityName = null;
	private boolean selectActivity = false;

	private TextView activityNameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_activities);
		messageArea = (TextView) this.findViewById(R.id.new_activity_message);

		// check whether we were started to select an activity
		Intent intent = getIntent();
		selectActivity = intent
				.getBooleanExtra(
						"edu.welmevik.al.Activities.SELECT_ACTIVITY", false);

		// don't use the action bar if selecting an activity (i.e., we are
		// coming from AlertActivity and want to go back AlertActivity)
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(selectActivity ? false : true);
		}
	}

	/**
	 * Checks run in order: pending submission, blank name, case-insensitive duplicate in
	 * MainActivity.activities, then connection. A whitespace-only name is rejected, but an
	 * accepted name is sent untrimmed.
	 */
	public void addActivityClicked(View view) {
		// don't let this double-click or wait too long
		if (activityName != null) {
			messageArea.setText(R.string.activity_submitted);
			return;
		}

		// make sure old activity doesn't already exist
		activityNameView = (TextView) this.findViewById(R.id.new_activity);
		String name = activityNameView.getText().toString();
		if (name.trim().length() < 1) {
			messageArea.setText(R.string.required_activity_name);
			return;
		}

		for (UserActivity act : MainActivity.activities) {
			if (name.equalsIgnoreCase(act.getActivityName())) {
				messageArea.setText(R.string.activity_exists);
				return;
			}
		}

		// need the service to submit the query
		if (networkService == null || !networkService.isConnected()) {
			messageArea.setText(this.getString(R.string.bad_connection));
			return;
		}

		messageArea.setText(this.getString(R.string.submit_message));

		String charset = this.getString(R.string.encoding);
		try {
			String query = String.format("UserId=%s&ActivityName=%s",
					URLEncoder.encode(Integer.toString(userId), charset),
					URLEncoder.encode(name, charset));
			// Set only after encoding succeeds, so an encoding failure leaves nothing pending to
			// block later clicks.
			activityName = name;
			networkService.sendPost(
					this.getString(R.string.new_activity_page), query, this);
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, e.toString(), e);
		}
	}

	private void failure(String message) {
		messageArea.setText(message);
	}

	private void success() {
		messageArea.setText("");

		// Must run before activityName is cleared in onAsyncTaskCompleted.
		activities.add(new UserActivity(userId, activityName));
		activityNameView.setText("");
		Collections.sort(activities);
		Toast t = Toast.makeText(this, activityName + " "
				+ this.getString(R.string.activity_added), Toast.LENGTH_SHORT);
		t.show();

		if (selectActivity) {
			Intent intent = new Intent();
			intent.putExtra("edu.welmevik.al.AlertActivity.ACTIVITY_NAME",
					activityName);
			setResult(NewActivitiesActivity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onAsyncTaskCompleted(String result, int taskId) {
		// a failed request yields null
		switch (result == null ? "" : result) {
		case "added":
			success();
			break;
		case "exists":
			failure(this.getString(R.string.activity_exists));
			break;
		default:
			failure(this.getString(R.string.invalid_response));
			Log.d(TAG, "Server returned: " + result);
		}
		// Cleared after every response, success or not, so the next click is allowed.
		activityName = null;
	}
}
