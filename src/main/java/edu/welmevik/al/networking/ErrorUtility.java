/*
 * Builds and reads server error bodies shaped as {"errors": {key: [message, ...]}}, so a response
 * built by createErrorResponse gives its message back through getErrorFromResponse.
 */
package edu.welmevik.al.networking;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtility {
    
    public static final String TAG = "ErrorUtility";

    /**
     * Returns the first message listed under whichever key the "errors" object's iterator yields
     * first. Any failure falls back to the default text: a null response, a missing or non-object
     * "errors", no keys, an empty array, or a non-string entry.
     */
    public static String getErrorFromResponse(JSONObject response) {
        String error = "Unknown Error.  Please try again later.";
        try {
            JSONObject errors = (JSONObject)response.get("errors");
            // With several error keys, only the one the iterator returns first is read.
            String errorKey = errors.keys().next();
            error = (String)((JSONArray)errors.get(errorKey)).get(0);
        }
        catch (Exception e) { }    // if something goes wrong, return the default "unknown" error
        return error;
    }
    
    public static NetworkErrorResponse createErrorResponse(int statusCode, String keyName, String errorMessage) {
        JSONObject errorObject = new JSONObject();
        
        try {
            // If put throws, the partly built object is still returned, possibly without "errors".
            JSONArray errorArrayForKey = new JSONArray().put(errorMessage);
            JSONObject innerObject = new JSONObject().put(keyName, errorArrayForKey);
            errorObject.put("errors", innerObject);
        }
        catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }
        
        return new NetworkErrorResponse(statusCode, errorObject);
    }
}
