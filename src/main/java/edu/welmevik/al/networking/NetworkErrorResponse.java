/*
 * Pairs a status code with the JSON error body passed to network error callbacks.
 */
package edu.welmevik.al.networking;

import org.json.JSONObject;

public class NetworkErrorResponse {
    public int statusCode;
    public JSONObject errorObject;
    
    public NetworkErrorResponse(int code, JSONObject errorObject) {
        this.statusCode = code;
        this.errorObject = errorObject;
    }
}
