package edu.welmevik.al.networking;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.activities.UserActivity;
import edu.welmevik.al.reports.ReportInfo;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  A subclass of ALBaseActivity for Activities that perform network interactions with the server.  Provides network-related
 *  functionality to its subclasses
 */
public class NetworkActivity extends ALBaseActivity {
    
    private static final String TAG = "ALNetworkActivity";
    
    protected NetworkInteractionsSingleton networkInteractions;
    
    // callback methods for operations which take an UpdateCallback object as a parameter
    public interface UpdateCallback {
        public void onSuccess();
        public void onFail(String errorMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkInteractions = NetworkInteractionsSingleton.getInstance(getApplicationContext());
    }
    
    /* get a new list of the report names and IDs (does not retrieve the actual reports) and save them in reports */
    protected void updateReports(final UpdateCallback callback) {
        // reports, activities, activityModel, modelLastRetrieveTime, userData and messageArea are
        // inherited fields that these callbacks update.
        networkInteractions.getReportsList(new NetworkInteractionsSingleton.JsonArrayNetworkCallback() {
            
            @Override
            public void onSuccess(JSONArray response) {
                updateReportsListFromJson(response);
                callback.onSuccess();
            }
            
            @Override
            public void onError(NetworkErrorResponse error) {
                callback.onFail(ErrorUtility.getErrorFromResponse(error.errorObject));
            }
        });
    }
    
    /* Update the reports list using data in the JSON array */
    private List<ReportInfo> updateReportsListFromJson(JSONArray response) {
        // The list is cleared and refilled in place, never replaced. SelectReportActivity hands
        // this same list to its ArrayAdapter, which would keep showing a new list's predecessor.
        reports.clear();
        
        // A malformed element is logged and skipped, so the result can be shorter than the
        // response. An empty array leaves the list empty and still counts as success.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject obj = response.getJSONObject(i);
                String reportName = obj.getString("name");
                String reportID = obj.getString("id");
                reports.add(new ReportInfo(reportName, reportID));
            }
            catch (JSONException e) {
                Log.w(TAG, e.toString(), e);
                // Ignore this element - parsing failed
            }
        }
        
        return reports;
    }
    
    /* Retrieve the list of available activities, then update activities */
    protected void updateActivities(final UpdateCallback callback) {
        networkInteractions.getActivities(new NetworkInteractionsSingleton.JsonArrayNetworkCallback() {
            
            @Override
            public void onSuccess(JSONArray response) {
                updateActivitiesListFromJson(response);
                callback.onSuccess();
            }
            
            @Override
            public void onError(NetworkErrorResponse error) {
                callback.onFail(ErrorUtility.getErrorFromResponse(error.errorObject));
            }
        });
    }
    
    /* save the new activities from the server, and return the activities as a list */
    private List<UserActivity> updateActivitiesListFromJson(JSONArray response) {
        // Like reports, this is filled in place so any holder of the list sees the new contents.
        activities.clear();
        
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject obj = response.getJSONObject(i);
                String activityName = obj.getString("name");
                // getInt fails for an id that is not numeric, and that element is dropped.
                int activityID = obj.getInt("id");
                activities.add(new UserActivity(activityID, activityName));
            }
            catch (JSONException e) {
                Log.w(TAG, e.toString(), e);
                // Ignore this element - parsing failed
            }
        }
        
        return activities;
    }
    
    /* Checks to see if we need to retrieve a new activity model AND retrieves it, if necessary
     * 
     * The callback must contain handler code to run once we have the new model
     */
    protected void checkIfShouldGetNewModel(UpdateCallback callback) {
        // With no retrieval time or an empty model there is nothing usable, so the model is
        // fetched regardless of age.
        if (modelLastRetrieveTime == null || activityModel.isEmpty()) {
            // we definitely need to download the first model
            getModel(callback);
        }
        else {
            // check if one hour has passed since we last retrieved the model
            Calendar timeOfNextModelUpdate = (Calendar)modelLastRetrieveTime.clone();
            // 3600 seconds is one hour. If the last retrieval was 14:05:00, a fetch happens only
            // strictly after 15:05:00. Otherwise neither getModel nor the callback runs.
            timeOfNextModelUpdate.add(Calendar.SECOND, 3600);
            Calendar now = Calendar.getInstance();
            if (now.after(timeOfNextModelUpdate)) {
                // time's up - do the retrieval
                getModel(callback);
            }
        }
    }
    
    /*
     * Parse the new model from JSON and store it in activityModel; also sets modelLastRetrieveTime to the current system time
     */
    private void processNewModel(final JSONObject response) throws JSONException {
        // getJSONObject throws before anything is stored, so a response without "model" leaves
        // both the old model and the old timestamp untouched.
        final String jsonModel = response.getJSONObject("model").toString();
        activityModel.setModel(jsonModel);  // new model retrieved, store it
        // The timestamp moves only after the model is stored, so a failed parse never makes a
        // stale model look fresh.
        updateModelRetrievalTime();
    }
    
    /* Update the model retrieval timestamp to the current system time */
    protected void updateModelRetrievalTime() {
        Calendar now = Calendar.getInstance();
        modelLastRetrieveTime = (Calendar)now.clone();
        SharedPreferences.Editor editor = userData.edit();
        // Persisted as epoch milliseconds under last_model_key. apply() writes asynchronously,
        // while the in-memory field is already current.
        editor.putLong(getString(R.string.last_model_key), now.getTimeInMillis());
        editor.apply();
    }
    
    /* retrieve the server's model, and run the provided callback upon completion */
    protected void getModel(final UpdateCallback callback) {
        networkInteractions.getModel(new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    processNewModel(response);
                    callback.onSuccess();
                }
                catch (JSONException e) {
                    callback.onFail("Could not parse the JSON model.");
                }
            }
            
            @Override
            public void onError(NetworkErrorResponse error) {
                callback.onFail(ErrorUtility.getErrorFromResponse(error.errorObject));
            }
        });
    }
    
    /* asks the server to update its model; runs the provided callback upon completion */
    protected void updateModel(final UpdateCallback callback) {
        // Unlike getModel, this asks the server to rebuild the model first. The reply is handled
        // the same way and also resets the retrieval time.
        networkInteractions.updateModel(new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    processNewModel(response);
                    callback.onSuccess();
                }
                catch (JSONException e) {
                    callback.onFail("Could not parse the JSON model.");
                }
            }
            
            @Override
            public void onError(NetworkErrorResponse error) {
                callback.onFail(ErrorUtility.getErrorFromResponse(error.errorObject));
            }
        });
    }
}
