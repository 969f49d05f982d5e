package edu.welmevik.al.authentication;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import edu.welmevik.al.R;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends email address and password to server when the user attempts to login.  Handles
 * errors when logging in.
 * <p/>
 * To get the user's name, a request is made to the server from
 * {@link #getUserName()}.  Then, before this activity ends, this method also calls
 * {@link NetworkActivity#getModel(NetworkActivity.UpdateCallback)} from the base class
 * to load the user's profile data.
 */
public class LoginActivity extends NetworkActivity {

    public static final String KEY_FIRST_NAME = "first_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        messageArea = (TextView) findViewById(R.id.login_message);
    }

    /**
     * Click to login.  Checks all the errors first, then attempts to login
     * if all the fields have arguments.
     *
     * @param v View element of the login button that was clicked.
     */
    public void loginClicked(View v) {
        TextView emailView = (TextView) findViewById(R.id.login_email);
        String email = emailView.getText().toString();

        TextView passwordView = (TextView) findViewById(R.id.login_password);
        String password = passwordView.getText().toString();

        // The email must be non-blank and contain "@". No other format check is done.
        if (email.trim().length() < 1 || !email.contains("@"))
            messageArea.setText(getString(R.string.required_email));
        else if (password.length() == 0)
            messageArea.setText(getString(R.string.required_password));
        else {
            networkInteractions.loginUser(email, password, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    // Only the name is fetched here. The activity finishes only after the name
                    // request succeeds.
                    getUserName();
                }

                @Override
                public void onError(NetworkErrorResponse errorResponse) {
                    // A 401 gets a fixed message. Other errors show whatever text ErrorUtility
                    // extracts from the response.
                    if (errorResponse.statusCode == 401)
                        loginFailure("The username or password is incorrect.");
                    else
                        loginFailure(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
                }
            });
        }
    }

    /**
     * Gets the user's name from the server.
     *
     * After getting name, the {@link NetworkActivity#getModel(NetworkActivity.UpdateCallback)} method
     * is also called to go fetch the user's data (like alert and message frequency and
     * activities).
     *
     * After succeeding, sets the calling activity result to the firstName of the user,
     * allowing the main page to set a message.
     */
    private void getUserName() {
        networkInteractions.getUserName(new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    String firstName = responseObject.getString("first_name");

                    // The profile load is started but not waited for. The activity finishes right
                    // away, and both outcomes are ignored.
                    getModel(new UpdateCallback() {
                        @Override
                        public void onSuccess() {
                            // Empty implementation - LoginActivity doesn't care if successful.
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            // Empty implementation - LoginActivity doesn't care if it failed.
                        }
                    });

                    Intent nameIntent = new Intent();
                    nameIntent.putExtra(KEY_FIRST_NAME, firstName);

                    // The result must be set before finish() so the caller receives the first name
                    // under KEY_FIRST_NAME.
                    setResult(RESULT_OK, nameIntent);
                    finish();
                } catch (JSONException e) {
                    // If the reply has no "first_name", the user stays on this screen with an
                    // error, even though the login itself succeeded.
                    loginFailure("Could not get user's name.");
                }
            }

            @Override
            public void onError(NetworkErrorResponse errorResponse) {
                loginFailure(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
            }
        });
    }

    private void loginFailure(String message) {
        messageArea.setText(message);
    }

    /**
     * Click handler for asking the server to send a forgot password email
     * to the user's email, if that email exists in the system.
     *
     * Does the error check just to ensure that the user actually puts in
     * an email address.
     *
     * @param v View element for the forgot password button.
     */
    public void forgotPasswordClicked(View v) {
        TextView emailView = (TextView) findViewById(R.id.login_email);
        String email = emailView.getText().toString();

        // This is the same email check as in loginClicked. Only the email is needed to request a
        // reset.
        if (email.trim().length() < 1 || !email.contains("@"))
            messageArea.setText(getString(R.string.required_email));
        else {
            networkInteractions.requestPasswordReset(email, new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    showForgotPasswordSuccess();
                }

                @Override
                public void onError(NetworkErrorResponse errorResponse) {
                    messageArea.setText(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
                }
            });
        }
    }

    /*
     * Shows an AlertDialog that the forgot password email was sent.
     */
    private void showForgotPasswordSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Forgot Password")
                .setMessage("A password reset email has been sent to the address entered if it was found in our system.")
                .setNegativeButton("Okay", null);

        Dialog alertDialog = builder.create();
        alertDialog.show();
    }
}
