package edu.welmevik.al;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling
 * login requests from the user. 
 *
 */
public class LoginActivity extends NetworkActivity
    implements NetworkService.OnAsyncTaskCompletedListener<String> {
    
    private static String TAG = "LOGIN";
    
    /**
     * The user data maintained in the app's shared preferences
     */
    private SharedPreferences userData;

    /**
     * Lifecycle method for when the Activity is first created.
     * 
     * Sets the view used for this Activity, extracts the userdata
     * from the app's shared preferences, and then looks up the 
     * message area to be used for displaying messages to the user.
     * @param savedInstanceState    saved Bundle for lifecycle operations
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Private preferences under the shared key. loginSuccess writes the login state here.
        userData = getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE);
        messageArea = (TextView) findViewById(R.id.login_message);
    }

    /**
     * Method called when a login is successful. This method updates
     * the app's shared preferences based on the info received from the server.
     * It also terminates the current Activity.
     * 
     * @param o The JSONObject returned by the server.  It should contain
     *  the userid, first name, and last name. 
     */
    private void loginSuccess(JSONObject o) {        
        
        int tmpUserId;
        String tmpFirstName;
        String tmpLastName;
        
        try {
            // All three fields are read before any write. A response missing one therefore leaves
            // preferences unchanged and the screen open, and the failure is only logged.
            tmpUserId = o.getInt("UserId");
            tmpFirstName = o.getString("FirstName");
            tmpLastName = o.getString("LastName");
        } catch (JSONException ex) {
            Log.d(TAG, ex.toString());
            return;
        }
        
        SharedPreferences.Editor editor = userData.edit();
        editor.putBoolean(getString(R.string.logged_in_key), true);
        editor.putInt(getString(R.string.userid_key), tmpUserId);
        editor.putString(getString(R.string.firstname_key), tmpFirstName);
        editor.putString(getString(R.string.lastname_key), tmpLastName);
        // commit() writes synchronously, so the stored login is in place before the activity
        // finishes.
        editor.commit();

        finish();    
    }
    
    /**
     * Handles updating the message area with a string that the
     * user can see on the app's login screen.
     *
     * @param error a String describing the login error to be
     *  displayed to the user.
     */
    private void loginFailure(String error) {
        
        messageArea.setText(error);        
    }

    /**
     * NOT CURRENTLY IMPLEMENTED
     * Method that handles forgot password button clicks
     *
     * @param view The view that was clicked
     */
    public void forgotPasswordClicked(View view) {
    }

    /**
     * Method that handles Sign in button clicks.
     * 
     * The method uses the user provided login parameters to attempt to 
     * log the user into the app.  Includes error handling for email and 
     * password input and for a missing network connection.
     * On initiation of the login http connection it provides a user message.
     *
     * @param view The view that was clicked
     */
    public void loginClicked(View view) {
        
        String email, password;
        email = ((TextView) findViewById(R.id.login_email)).getText().toString();
        password = ((TextView) findViewById(R.id.login_password)).getText().toString();

        // Confirm the user entered a valid email address.
        if (email.trim().length() < 1 || !email.contains("@")) {
            messageArea.setText(getString(R.string.required_email));
            return;
        }
        
        // Confirm the user entered a password.
        if (password.length() == 0) {
            // Whitespace-only passwords pass this check, and the password is sent exactly as
            // typed.
            messageArea.setText(getString(R.string.required_password));
            return;            
        }
        
        // networkService is null while paused or before the binding completes. In that case the
        // user sees the connection message.
        if (networkService != null && networkService.isConnected()) {
            
            messageArea.setText(getString(R.string.submit_message));            
            
            String encoding = getString(R.string.encoding);
            String body = null;
            try {
                // Both values are URL-encoded into a form body using the charset named in
                // resources. If that charset is unsupported, the error is only logged and the
                // submit message stays on screen.
                body = String.format("EmailAddress=%s&Password=%s",
                        URLEncoder.encode(email, encoding),
                        URLEncoder.encode(password, encoding));
                // The response arrives in onAsyncTaskCompleted on this activity.
                networkService.sendPost(getString(R.string.login_page), body, this);
            } catch (UnsupportedEncodingException ex) {
                Log.w(TAG , ex.toString(), ex);
            }            
        } else {
            messageArea.setText(getString(R.string.bad_connection));            
        }
    }

    /**
     * Method called when the NetworkService completes its JSON request.
     * Extracts the userid from the returned JSONObject.  If greater than 0,
     * then the login was successful, and the shared preferences and
     * activity are updated/terminated.  Otherwise, the loginFailure()
     * method is called to inform the user.
     */
    public void onAsyncTaskCompleted(String jsonString, int jsonRequest) {
        
        // Clears the submit message before showing the result.
        messageArea.setText("");

        JSONObject user;
        int tmpUserId;
        try {
            // The response is expected to be a JSON array whose first
            // element is the user object.
            JSONArray jsonReturnArray = new JSONArray(jsonString);        
            // An empty array, or a first element that is not an object, throws JSONException and
            // shows the invalid-response message.
            user = jsonReturnArray.getJSONObject(0);
            tmpUserId = user.getInt("UserId");
            
            // A UserId of 0 or below means the credentials were rejected.
            if (tmpUserId > 0) {
                loginSuccess(user);        
            } else {
                loginFailure(getString(R.string.invalid_login));                
            }
        } catch (JSONException ex) {            
            Log.w(TAG , ex.toString());
            loginFailure(getString(R.string.invalid_response));
        }
    }
}
