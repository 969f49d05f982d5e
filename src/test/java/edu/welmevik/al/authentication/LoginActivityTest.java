package edu.welmevik.al.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerTest {

    @Test
    public void loginKeepsTheTokensGreetsByNameAndFetchesTheModel() throws Exception {
        // The labelled window gives the server data to build a model from. Clearing userData
        // afterwards undoes logIn's stored tokens and name, so the screen login starts logged out.
        logIn("Grace");
        call("POST", "sensor_data/", window("Walking", null, 1.0));
        userData.edit().clear().commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logInOnScreen(main, "secret");

        // With the preferences cleared, the first name in this greeting can only have come back
        // through the login itself.
        assertEquals("Hello, Grace", text(main, R.id.hello));
        assertNotNull(userData.getString(main.getString(R.string.access_token_key), null));
        assertNotNull(userData.getString(main.getString(R.string.refresh_token_key), null));
        // The model is fetched asynchronously after login, so the test waits until the shared
        // static model fills.
        waitFor(() -> !ALBaseActivity.activityModel.isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        register("Grace", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, "wrong");
        click(login, "Login");
        waitFor(() -> text(login, R.id.login_message).equals("The username or password is incorrect."));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aPasswordResetIsAskedForOnlyWithAnEmailAddress() throws Exception {
        register("Grace", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A value without an @ is refused locally with required_email, and no dialog opens.
        type(login, R.id.login_email, "no-at-sign");
        click(login, "Forgot password");
        assertEquals(login.getString(R.string.required_email), text(login, R.id.login_message));
        assertNull(ShadowDialog.getLatestDialog());

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            type(login, R.id.login_email, email);
            click(login, "Forgot password");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            System.setOut(console);
        }
        // A dialog titled Forgot Password confirms the request on screen.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Forgot Password"));
        assertTrue(printed.toString().contains("Password reset requested for " + email));
    }
}
