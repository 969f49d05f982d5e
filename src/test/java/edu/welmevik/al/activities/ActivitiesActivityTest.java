package edu.welmevik.al.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import edu.welmevik.al.ALBaseActivity;
import edu.welmevik.al.MainActivity;
import edu.welmevik.al.R;
import edu.welmevik.al.ServerTest;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ActivitiesActivityTest extends ServerTest {

    /**
     * Waits until the adapter shows as many rows as the shared static ALBaseActivity.activities
     * holds, and until that list is non-empty. A user with no activities on the server would
     * therefore time out here after waitFor's ten seconds, so callers must post at least one
     * activity first.
     */
    private ActivitiesActivity openList(Intent intent) throws Exception {
        ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class, intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listview1);
        waitFor(() -> listView.getAdapter().getCount() == ALBaseActivity.activities.size() && !ALBaseActivity.activities.isEmpty());
        return list;
    }

    /* Adds through the options menu; returns the started screen's result. */
    private ShadowActivity.IntentForResult addThroughMenu(ActivitiesActivity list, String name) throws Exception {
        // The menu item starts the add screen for a result. The add screen is then built by hand
        // from that recorded intent, since Robolectric does not launch it.
        shadowOf(list).clickMenuItem(R.id.action_new_activity);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NewActivitiesActivity add = Robolectric.buildActivity(NewActivitiesActivity.class, started.intent).setup().get();
        type(add, R.id.new_activity, name);
        click(add, "Add");
        // The wait ends on either outcome of the add: the add screen finishing, or its message
        // changing from the submit text, as it does for a refused name.
        waitFor(() -> add.isFinishing() || !text(add, R.id.new_activity_message).equals(add.getString(R.string.submit_message)));
        // A result is handed back only when the add screen finished. A refused name therefore
        // leaves the list screen as it was.
        if (add.isFinishing()) {
            shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        }
        return started;
    }

    /**
     * Parses the GET body as a JSON array and counts its entries. It goes through call, so it
     * needs a prior logIn for the authorization header.
     */
    private int serverActivityCount() throws Exception {
        return new org.json.JSONArray(new String(call("GET", "activities/", null).body)).length();
    }

    @Test
    public void theListShowsAddsAndDeletesTheServersActivities() throws Exception {
        logIn("Ada");
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        call("POST", "activities/", new JSONObject().put("name", "Sitting"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Activities");
        ActivitiesActivity list = openList(shadowOf(main).getNextStartedActivity());
        ListView listView = (ListView) list.findViewById(R.id.listview1);
        // The two activities posted above give two rows.
        assertEquals(2, listView.getAdapter().getCount());

        addThroughMenu(list, "Cycling");
        // Lets the list redraw after the result arrives, before its child views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The added name lands in row 0, the top of the list, and both screen and server now hold
        // three.
        assertEquals("Cycling", ((TextView) listView.getChildAt(0)).getText().toString());
        assertEquals(3, listView.getChildCount());
        assertEquals(3, serverActivityCount());

        // the Up arrow of "New activity" leads back to the list
        shadowOf(list).clickMenuItem(R.id.action_new_activity);
        NewActivitiesActivity add = Robolectric.buildActivity(NewActivitiesActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // clickMenuItem returns true only when the Up item was handled.
        assertTrue(shadowOf(add).clickMenuItem(android.R.id.home));
        assertEquals(ActivitiesActivity.class.getName(), add.getSupportParentActivityIntent().getComponent().getClassName());

        // long press on two rows starts the action mode; delete removes both
        listView.setItemChecked(0, true);
        // Checking rows 0 and 2 leaves the middle row, which the assertion below shows is Sitting.
        listView.setItemChecked(2, true);
        // The list exposes no getter for its choice action mode, so the private AbsListView field
        // is read by reflection to reach the mode's Delete item.
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(listView);
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deletion goes through the server asynchronously, so the test waits for the shared list
        // to shrink from three to one.
        waitFor(() -> ALBaseActivity.activities.size() == 1);
        assertEquals("Sitting", listView.getAdapter().getItem(0).toString());
        assertEquals(1, serverActivityCount());

        // opened again with the list loaded, it shows no waiting message
        assertEquals("", text(Robolectric.buildActivity(ActivitiesActivity.class).setup().get(), R.id.listview_message));
    }

    @Test
    public void anExistingNameIsRefusedAndOneAddedWhileChoosingIsReturned() throws Exception {
        logIn("Ada");
        call("POST", "activities/", new JSONObject().put("name", "Walking"));
        Intent choose = new Intent(app, ActivitiesActivity.class).putExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, true);
        ActivitiesActivity list = openList(choose);

        // The name differs from the posted Walking only in letter case and is still refused: the
        // add screen stays open and the server count stays at one.
        addThroughMenu(list, "wALKING");
        assertEquals(1, serverActivityCount());

        // In choose mode a successful add also ends the list itself, returning RESULT_OK with the
        // new name as the chosen activity.
        addThroughMenu(list, "Running");
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Running", shadowOf(list).getResultIntent().getStringExtra(ActivitiesActivity.EXTRA_CHOSEN_ACTIVITY_NAME));
        assertEquals(2, serverActivityCount());
    }
}
