package edu.welmevik.al.authentication;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import edu.welmevik.al.R;
import edu.welmevik.al.SuccessDialogFragment;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

import org.json.JSONObject;

/**
 * Attempts to create a new user on the server by passing in the email,
 * password, first name, and last name.  Error checks these fields
 * first within the activity.
 *
 * Upon success, shows a success dialog and finishes once it is dismissed.
 */
public class UserNewActivity extends NetworkActivity implements SuccessDialogFragment.SuccessDialogListener {


    private static String TAG = "UserNew";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_new);

        messageArea = (TextView) findViewById(R.id.usernew_message);
    }


    /**
     * Show a DialogFragment message that the user has created a new account.
     * Result is handled in {@link #onDialogDismiss(DialogFragment)}.
     */
    private void usernewSuccess() {
        DialogFragment dialog = new SuccessDialogFragment();
        // The activity stays open until the dialog reports dismissal through onDialogDismiss, so
        // the user sees the confirmation first.
        dialog.show(getSupportFragmentManager(), "SuccessDialogFragment");
    }

    private void usernewFailure(String result) {
        messageArea.setText(result);
    }

    /**
     * Method handler for when the user wants to create a new account.  Error checks first
     * to make sure that the user has filled in all the fields, that they've put a valid
     * email, and the passwords match.
     *
     * Constructs registerUser API request and sets callbacks in case the
     * attempt to create an account succeeds or there is an error.
     *
     * @param view The View of the register button that was clicked.
     */
    public void registerClicked(View view) {
        TextView firstView = (TextView) findViewById(R.id.usernew_firstname);
        String firstname = firstView.getText().toString();

        TextView lastView = (TextView) findViewById(R.id.usernew_lastname);
        String lastname = lastView.getText().toString();

        TextView emailView = (TextView) findViewById(R.id.usernew_email);
        String email = emailView.getText().toString();

        TextView passwordView = (TextView) findViewById(R.id.usernew_password);
        String password = passwordView.getText().toString();

        TextView cpasswordView = (TextView) findViewById(R.id.usernew_confirm_password);
        String cpassword = cpasswordView.getText().toString();

        // Validate the fields before sending the request to the server.
        if (firstname.trim().length() < 1)
            messageArea.setText(getString(R.string.required_firstname));
        else if (lastname.trim().length() < 1)
            messageArea.setText(getString(R.string.required_lastname));
        else if (email.trim().length() < 1 || !email.contains("@"))
            messageArea.setText(getString(R.string.required_email));
        else if (password.length() == 0)
            messageArea.setText(getString(R.string.required_password));
        else if (!password.equals(cpassword))
            messageArea.setText(getString(R.string.password_match));
        else {
            // This message stays until the server replies, when it is replaced by the success
            // dialog or an error.
            messageArea.setText(getString(R.string.submit_message));

            // Send register request to server
            networkInteractions.registerUser(email, password, firstname, lastname,  new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    usernewSuccess();
                }

                @Override
                public void onError(NetworkErrorResponse errorResponse) {
                    usernewFailure(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
                }
            });
        }
    }

    /**
     * Called to signal the dialog has been dismissed.  Finishes this activity.
     *
     * @param dialog The dialog telling the user the account was created.
     */
    @Override
    public void onDialogDismiss(DialogFragment dialog) {
        // Finishing here rather than in usernewSuccess keeps the screen behind the dialog until
        // the user dismisses it.
        finish();
    }
}
