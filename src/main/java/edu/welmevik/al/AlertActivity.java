package edu.welmevik.al;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import edu.welmevik.al.activities.ActivitiesActivity;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;
import edu.welmevik.al.sensors.SensorDataWindow;

import org.json.JSONObject;

/**
 * Asks the user what they are doing for the window SensorService started it with. The user
 * confirms the model's label or chooses another activity from the list, and the window is sent
 * to the server with that activity as the reported one.
 */
public class AlertActivity extends NetworkActivity {

    public static final String EXTRA_SENSOR_DATA_WINDOW = "edu.welmevik.al.AlertActivity.SENSOR_DATA_WINDOW";

    private static final int CHOOSE_ACTIVITY_REQUEST_ID = 1;

    private SensorDataWindow sensorDataWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        messageArea = (TextView) findViewById(R.id.alert_message);
        sensorDataWindow = getIntent().getParcelableExtra(EXTRA_SENSOR_DATA_WINDOW);

        Button confirmButton = (Button) findViewById(R.id.alert_confirm);
        confirmButton.setText(getString(R.string.alert_confirm, sensorDataWindow.modelLabeledActivity));
    }

    /**
     * The user is doing what the model says.
     */
    public void confirmClicked(View view) {
        sendSensorDataWindow(sensorDataWindow.modelLabeledActivity);
    }

    /**
     * The user chooses the activity from the list; the result comes back in onActivityResult.
     */
    public void chooseClicked(View view) {
        Intent intent = new Intent(this, ActivitiesActivity.class);
        intent.putExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, true);
        startActivityForResult(intent, CHOOSE_ACTIVITY_REQUEST_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_ACTIVITY_REQUEST_ID && resultCode == RESULT_OK) {
            sendSensorDataWindow(data.getStringExtra(ActivitiesActivity.EXTRA_CHOSEN_ACTIVITY_NAME));
        }
    }

    private void sendSensorDataWindow(String reportedActivity) {
        sensorDataWindow.reportedActivity = reportedActivity;
        // The prompt is answered, so SensorService's pending timeout must not send it again.
        alertTimeoutHandler.removeCallbacksAndMessages(null);
        messageArea.setText(getString(R.string.submit_message));
        networkInteractions.sendSensorDataWindow(sensorDataWindow, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                finish();
            }

            @Override
            public void onError(NetworkErrorResponse errorResponse) {
                messageArea.setText(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
            }
        });
    }
}
