/*
 * Runs the new-user registration screen. A button click calls registerClicked, which validates the
 * form, fills the inherited message area and posts the form through the inherited networkService
 * with this activity as the listener. The server's reply string comes back through
 * onAsyncTaskCompleted. "success" opens a SuccessDialogFragment, and dismissing that dialog
 * finishes the activity; any other reply leaves the user on the form with a message.
 */
package edu.welmevik.al;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserNewActivity extends NetworkActivity implements SuccessDialogFragment.SuccessDialogListener,
        NetworkService.OnAsyncTaskCompletedListener<String> {

    private static String TAG = "UserNew";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_new);
        messageArea = (TextView) findViewById(R.id.usernew_message);
    }

    private void usernewSuccess() {
        DialogFragment dialog = new SuccessDialogFragment();
        dialog.show(getSupportFragmentManager(), "SuccessDialogFragment");
    }

    private void usernewFailure(String message) {
        messageArea.setText(message);
    }

    public void registerClicked(View view) {
        String firstname = ((TextView) findViewById(R.id.usernew_firstname)).getText().toString();
        String lastname = ((TextView) findViewById(R.id.usernew_lastname)).getText().toString();
        String email = ((TextView) findViewById(R.id.usernew_email)).getText().toString();
        String password = ((TextView) findViewById(R.id.usernew_password)).getText().toString();
        String cpassword = ((TextView) findViewById(R.id.usernew_confirm_password)).getText().toString();
        // The checks run in order and only the first failing one sets a message, so a form missing
        // both names reports only the first name.
        if (firstname.trim().length() < 1)
        {
            messageArea.setText(getString(R.string.required_firstname));
        } else if (lastname.trim().length() < 1) {
            messageArea.setText(getString(R.string.required_lastname));
        } else if (email.trim().length() < 1 || !email.contains("@")) {
            messageArea.setText(getString(R.string.required_email));
        } else if (password.length() == 0) {
            messageArea.setText(getString(R.string.required_password));
        } else if (!password.equals(cpassword)) {
            messageArea.setText(getString(R.string.password_match));
        } else if (networkService != null && networkService.isConnected()) {
            messageArea.setText(getString(R.string.submit_message));
            String charset = getString(R.string.encoding);
            try {
                // Each value is URL-encoded so that "&" or "=" inside a value cannot split or add
                // fields; for example "a&b" is sent as "a%26b".
                String content = String.format("FirstName=%s&LastName=%s&EmailAddress=%s&Password=%s",
                        URLEncoder.encode(firstname, charset),
                        URLEncoder.encode(lastname, charset),
                        URLEncoder.encode(email, charset),
                        URLEncoder.encode(password, charset));
                networkService.sendPost(getString(R.string.usernew_page), content, this);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e.toString(), e);
            }
        } else {
            messageArea.setText(getString(R.string.bad_connection));
        }
    }


    @Override
    public void onDialogDismiss(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onAsyncTaskCompleted(String result, int taskId) {
        switch (result) {
            case "success" :
                usernewSuccess();
                break;
            case "exists" :
                usernewFailure(getString(R.string.user_exists));
                break;
            // Any reply other than the two known strings is treated as invalid, and it is logged
            // for diagnosis.
            default:
                usernewFailure(getString(R.string.invalid_response));
                Log.d(TAG, "Server returned: " + result);
        }
    }
}
