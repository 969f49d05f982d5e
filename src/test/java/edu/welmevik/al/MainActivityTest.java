package edu.welmevik.al;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsTheViewForTheLoginState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_out_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logged_in_container).getVisibility());
        assertEquals("Hello.", ((TextView) activity.findViewById(R.id.hello)).getText().toString());

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.logged_in_key), true)
                .putString(app.getString(R.string.firstname_key), "Ada").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_in_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logged_out_container).getVisibility());
        assertEquals("Hello, Ada", ((TextView) activity.findViewById(R.id.hello)).getText().toString());
    }
}
