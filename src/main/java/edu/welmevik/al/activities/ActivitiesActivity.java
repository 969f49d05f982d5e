package edu.welmevik.al.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.welmevik.al.R;
import edu.welmevik.al.networking.ErrorUtility;
import edu.welmevik.al.networking.NetworkActivity;
import edu.welmevik.al.networking.NetworkErrorResponse;
import edu.welmevik.al.networking.NetworkInteractionsSingleton;

import org.json.JSONObject;

/**
 * Activity to view and edit the list of activities the user engages in.
 * <p/>
 * When started with {@link #EXTRA_SELECT_ACTIVITY} set, tapping an activity returns its name
 * to the caller.  Otherwise the list allows multiple selection, and the selected activities
 * can be deleted from the action mode menu.
 * <p/>
 * New activities are added by clicking the new activity item in the OptionsMenu, which is
 * handled in {@link NewActivitiesActivity}.
 * <p/>
 * Deleting calls the server in {@link #deleteSelectedItems()} and removes the activity from the
 * "activities" field in {@link NetworkActivity} once the server confirms the deletion.
 */

public class ActivitiesActivity extends NetworkActivity {
    /**
     * Key for the chosen activity's name in the result Intent. NewActivitiesActivity returns its
     * result under this same key, so callers read one key whichever screen made the choice.
     */
    public static final String EXTRA_CHOSEN_ACTIVITY_NAME = "edu.welmevik.al.AlertActivity.ACTIVITY_NAME";
    /**
     * Boolean extra. When true, the list is for picking one activity; when false or absent, it is
     * for editing the list.
     */
    public static final String EXTRA_SELECT_ACTIVITY = "edu.welmevik.al.Activities.SELECT_ACTIVITY";

    /**
     * Only results that carry this request code and RESULT_OK are acted on in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "ActivitiesActivity";

    private ArrayAdapter<UserActivity> adapter;
    private ListView listview;
    private boolean selectingActivity = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_activity);

        messageArea = (TextView) findViewById(R.id.listview_message);

        // This only starts a request when the list is empty. The callbacks run later and update
        // the message area and the adapter.
        updateActivitiesIfNeeded();

        // This reads the same extra that startAddActivity passes on, so NewActivitiesActivity
        // works in the same mode as this list.
        selectingActivity = getIntent().getBooleanExtra(EXTRA_SELECT_ACTIVITY, false);
        setupListView(selectingActivity);
    }

    /*
     * The activities list may be empty if loading it failed earlier.  Request the
     * activities from the server again in that case.
     */
    private void updateActivitiesIfNeeded() {
        if (activities.isEmpty()) {
            updateActivities(new UpdateCallback() {
                @Override
                public void onSuccess() {
                    messageArea.setVisibility(View.GONE);
                    messageArea.setText("");
                    // The adapter wraps the shared activities list itself, so it only needs to be
                    // told that the list changed.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(String errorMessage) {
                    messageArea.setVisibility(View.VISIBLE);
                    messageArea.setText(errorMessage);
                }
            });
        }
    }

    /**
     * Unregisters the list view for the context menu.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(listview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activities, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_new_activity:
                startAddActivity();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /*
     * Starts the NewActivity activity and adds the option to make the new activity
     * selectable for displaying alerts on the main screen.
     */
    private void startAddActivity() {
        Intent newActivitiesActivity = new Intent(getBaseContext(), NewActivitiesActivity.class);
        // The mode is passed on so that NewActivitiesActivity returns RESULT_OK only when a choice
        // is being made.
        newActivitiesActivity.putExtra(EXTRA_SELECT_ACTIVITY, selectingActivity);

        startActivityForResult(newActivitiesActivity, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NewActivitiesActivity sets RESULT_OK only in selection mode. In edit mode it finishes
        // without a result, so this list stays open and shows the added activity.
        adapter.notifyDataSetChanged();
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            returnResult(data);
        }
    }

    /*
     * Completes this activity when adding the activity successfully selected the added activity.
     */
    private void returnResult(Intent data) {
        // The result must be set before finish() so it reaches the caller. The Intent is passed
        // through unchanged, so the chosen name stays under EXTRA_CHOSEN_ACTIVITY_NAME.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sets up the listview to display the list of activities the user wants to do.
     * User may select an activity from this list if selecting to add an activity
     * for the next alert.
     *
     * @param forSelectingActivity Lets this activity know if it's being used to show activities
     *                             to add and select for the next alert, or to view and edit
     *                             the list of activities itself.
     */
    private void setupListView(boolean forSelectingActivity) {
        listview = (ListView) findViewById(R.id.listview1);
        // The adapter is backed by the activities list rather than a copy. Adding or removing
        // entries elsewhere shows up here after notifyDataSetChanged().
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, activities);

        listview.setAdapter(adapter);

        if (forSelectingActivity)
            setupListViewForActivitySelection();
        else
            setupListViewForChangingActivities();
    }

    /*
     * This listview is being used to allow the user to select an activity from the
     * list to indicate the activity that the user is currently doing.
     *
     * Clicking an activity returns its name to the caller.
     */
    private void setupListViewForActivitySelection() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("Select Activity");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position indexes the same list the adapter shows, so the tapped row and the
                // returned name always match.
                intent.putExtra(EXTRA_CHOSEN_ACTIVITY_NAME, activities.get(position).getActivityName());
                returnResult(intent);
            }
        });
    }

    /*
     * This listview is being used so the user may view and edit the list of activities.
     * Allows for multi selection, and selecting an item and choosing delete from
     * the actionbar will delete that list item.
     */
    private void setupListViewForChangingActivities() {
        // In modal mode, a long press starts the action mode and further taps toggle checks. The
        // checked positions are read in deleteSelectedItems.
        listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Empty - items are checked by clicking and deleted via ActionMode
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context_menu, menu);
                // Returning true is what lets the action mode start. Returning false would cancel
                // it, and the delete item could never be reached.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu was not changed, so it is not redrawn.
                return false;
            }

            /**
             * Deletes selected activities from listview.
             */
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // Checked positions must be read before mode.finish(), because finishing
                        // the action mode clears the checks.
                        deleteSelectedItems();

                        // Items are removed from the list only once the server confirms
                        // the deletion.
                        mode.finish();
                        break;

                    default:
                        // Any other item is left unhandled so the system can process it.
                        handled = false;
                        break;
                }

                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Empty - nothing done when context menu item exited.
            }
        });
    }

    /*
     * Actually makes calls to the server to delete the selected activities
     * from the stored activities in the database (if they are checked).
     *
     * Each activity is removed from the list once its deletion succeeds;
     * an error is shown in the message area otherwise.
     */
    private void deleteSelectedItems() {
        messageArea.setText("");

        // The keys are list positions. A value of true means that row is checked now, while a
        // value of false means it was checked once and then unchecked.
        SparseBooleanArray selected = listview.getCheckedItemPositions();

        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                // The object itself is captured, not the position. Each removal may finish at a
                // different time and shift the positions of the rows after it.
                final UserActivity activity = activities.get(selected.keyAt(i));

                // Delete checked activity by calling network service to delete from server database,
                // then deleting the activity from the activities list.
                networkInteractions.removeActivity(activity.getActivityID(), new NetworkInteractionsSingleton.JsonObjectNetworkCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObject) {
                        // Remove activity from list
                        messageArea.setVisibility(View.GONE);
                        messageArea.setText("");
                        // The entry is removed by object identity, so an earlier deletion that
                        // shifted positions does not matter.
                        activities.remove(activity);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(NetworkErrorResponse errorResponse) {
                        messageArea.setVisibility(View.VISIBLE);
                        // One request is sent per checked item. Each failure replaces the message,
                        // so only the last error to arrive stays visible.
                        messageArea.setText(ErrorUtility.getErrorFromResponse(errorResponse.errorObject));
                    }
                });
            }
        }
    }
}
