/*
 * Fills in the new-user form, reached from the home screen, and checks what it does: a valid form
 * creates an account, shows a dialog and closes only when the dialog is dismissed. Mismatched
 * passwords are refused locally, and an email already in use shows the server's own error. Each
 * check of the account's existence asks the token endpoint directly.
 */
package edu.welmevik.al.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UserNewActivityTest extends ServerTest {

    /**
     * Submits the form and returns straight away, without waiting for the server. Callers then
     * wait for the dialog or the message themselves.
     */
    private UserNewActivity fillForm(String email, String password, String confirmation) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "New user");
        Intent started = shadowOf(main).getNextStartedActivity();
        UserNewActivity form = Robolectric.buildActivity(UserNewActivity.class, started).setup().get();
        type(form, R.id.usernew_firstname, "Ada");
        type(form, R.id.usernew_lastname, "Lovelace");
        type(form, R.id.usernew_email, email);
        type(form, R.id.usernew_password, password);
        type(form, R.id.usernew_confirm_password, confirmation);
        click(form, "Create account");
        return form;
    }

    /**
     * Logs in directly on the token endpoint. Status 200 means an account exists with this email
     * and password; a refusal comes back as 401.
     */
    private int logInStatus(String password) throws Exception {
        return server.call("POST", "token/", new JSONObject().put("email", email).put("password", password), null).status;
    }

    @Test
    public void aGoodFormCreatesTheAccountAndClosesOnceTheDialogIsDismissed() throws Exception {
        UserNewActivity form = fillForm(newEmail(), "pw1", "pw1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(find(dialog.getWindow().getDecorView(), form.getString(R.string.account_created)) != null);
        // The form stays open while the dialog shows. It finishes only once the dismissal has run
        // on the main looper, hence the idle before the next check.
        assertFalse(form.isFinishing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertEquals(200, logInStatus("pw1"));
    }

    @Test
    public void mismatchedPasswordsSendNothingAndATakenEmailShowsTheServersError() throws Exception {
        UserNewActivity form = fillForm(newEmail(), "pw1", "pw2");
        assertEquals(form.getString(R.string.password_match), text(form, R.id.usernew_message));
        // The 401 shows that nothing was sent to the server for mismatched passwords.
        assertEquals(401, logInStatus("pw1"));

        // register stores a fresh address in email, and the form reuses that same address, so the
        // server refuses it.
        register("Grace", "secret");
        UserNewActivity taken = fillForm(email, "pw1", "pw1");
        waitFor(() -> text(taken, R.id.usernew_message).equals("A user with this email address already exists."));
        assertFalse(taken.isFinishing());
    }
}
