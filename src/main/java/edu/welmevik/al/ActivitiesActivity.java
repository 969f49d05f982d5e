/*
 * Shows the user's activities fetched from a server and either lets the caller pick one or lets
 * the user delete their own. onCreate reads EXTRA_SELECT_ACTIVITY to pick the mode. In select
 * mode, a tap or a result from NewActivitiesActivity goes back through returnResult. Otherwise
 * deletion runs through a per-row context menu or a multi-choice action bar, depending on API
 * level. onAsyncTaskCompleted treats task id 0 as the list reply, loads and caches it. Each delete
 * posts with a positive task id that indexes deleteActivities, and the list is refetched only
 * after every slot has answered.
 */
package edu.welmevik.al;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ActivitiesActivity extends NetworkActivity implements NetworkService.OnAsyncTaskCompletedListener<String> {
    private static final String TAG = "ActivitiesActivity";
    /**
     * Boolean intent extra: true puts the screen in select mode, and the value is forwarded to
     * NewActivitiesActivity.
     */
    public static final String EXTRA_SELECT_ACTIVITY = "edu.welmevik.al.Activities.SELECT_ACTIVITY";
    /**
     * Only results returned with this code are passed on by onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    private ListView listview;
    /**
     * Activities whose delete requests are in flight: slot i answers task id i+1 and is set to
     * null on reply. A non-empty list means a batch is still pending.
     */
    private ArrayList<UserActivity> deleteActivities = new ArrayList<UserActivity>();
    private boolean selectActivity = false;
    private MyAdapter adapter;
    /**
     * True while the contextual action bar is shown; getView reads it to swap owned rows to the
     * checkable text view.
     */
    private boolean isCABActive = false;

    @Override
    /**
     * Called when the activity is first created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_activity);

        messageArea = (TextView) findViewById(R.id.listview_message);
        messageArea.setText(R.string.wait_message);

        listview = (ListView) findViewById(R.id.listview1);
        // The adapter wraps the activities list itself, so removals from that list show up after
        // notifyDataSetChanged.
        adapter = new MyAdapter(this, activities);
        listview.setAdapter(adapter);

        selectActivity = getIntent().getBooleanExtra(EXTRA_SELECT_ACTIVITY, false);
        if (selectActivity) {
            //change the title
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle("Select Activity");
                ab.setDisplayHomeAsUpEnabled(false);
            }

            //handle item click events
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        intent.putExtra("edu.welmevik.al.AlertActivity.ACTIVITY_NAME", ALBaseActivity.activities.get(position).getActivityName());
                        returnResult(intent);
                }
            });
        } else {
            // Modal multi-choice mode needs API 11, so older devices get a long-press context menu
            // per row instead.
            if (Build.VERSION.SDK_INT < 11) {
                registerForContextMenu(listview);
            }
            else {
                // Outside select mode, MyAdapter.isEnabled disables rows the user does not own.
                listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                    }

                    @Override
                    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.context_menu, menu);
                        isCABActive = true;
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                        // False tells the framework the menu inflated in onCreateActionMode was
                        // left unchanged.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_delete:
                                deleteSelectedItems();
                                // Finishing the mode triggers onDestroyActionMode, which resets
                                // isCABActive.
                                mode.finish();
                                return true;
                            default:
                                return false;
                        }
                    }

                    @Override
                    public void onDestroyActionMode(android.view.ActionMode mode) {
                        isCABActive = false;
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterForContextMenu(listview);
    }

    @Override
    /**
     * Pass on the activity chosen in NewActivitiesActivity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            returnResult(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activities, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_new_activity: {
            Intent newActivitiesActivity = new Intent(getBaseContext(), NewActivitiesActivity.class);
            // Forwarding the mode lets NewActivitiesActivity return a chosen activity, which
            // onActivityResult then passes back to this screen's caller.
            newActivitiesActivity.putExtra(ActivitiesActivity.EXTRA_SELECT_ACTIVITY, selectActivity);
            startActivityForResult(newActivitiesActivity, REQUEST_CODE);
        }
            break;
        default:
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        try {
            // the row view carries whether the item belongs to the user
            View row = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
            // The tag is the Boolean set in MyAdapter.getView, so only owned rows get the delete
            // menu. A missing tag or a different menuInfo type throws, is caught below and only
            // logged.
            if ( (Boolean) row.getTag() ) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                super.onCreateContextMenu(menu, v, menuInfo);
            }
        } catch (Exception e) {
            Log.d( TAG, e.toString(), e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        boolean success = true;
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // info.position is the pressed row's adapter position and is used directly as the
                // index into activities.
                deleteItem(info.position);
                break;
            default:
                success = super.onContextItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    protected void doUpdate() {
        // Refreshing means refetching the whole list from the server.
        requestActivities();
    }

    @Override
    public void onAsyncTaskCompleted(String result, int taskId) {
        // Cleared first so a stale wait or error text does not outlive the reply.
        messageArea.setVisibility(TextView.GONE); messageArea.setText("");

        if (result == null) {
            messageArea.setVisibility(TextView.VISIBLE); messageArea.setText(R.string.invalid_response);
        }
        // A failed delete still answers for its slot, so the batch can drain and later deletes run.
        if (result != null || taskId > 0) {
            if (taskId > 0) {
                // Task ids are 1-based, so id 3 clears slot 2.
                deleteActivities.set(taskId - 1, null);

                // With two deletes, ids 1 and 2: after id 2 the list is [a, null] and the loop
                // stops at a. After id 1 it is [null, null], so the batch is cleared and the list
                // is refetched to match the server.
                boolean done = true;
                for (UserActivity act : deleteActivities) {
                    if (act != null) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    deleteActivities.clear();
                    requestActivities();
                }
            }

            // Only the list reply reaches updateActivities, and the cache is written only when it
            // reports success.
            if (taskId == 0 && updateActivities(result)) {
                cache.put(getString(R.string.cache_activity_list), result);
            }

            // Also runs after delete replies, since local removals or a refetch may change what is
            // shown.
            adapter.notifyDataSetChanged();
        }
    }

    private void requestActivities() {
        // With no connected service nothing is sent, and the error message stays until a later
        // reply hides it.
        if ( networkService != null && networkService.isConnected() ) {
            String charset = getString(R.string.encoding);
            try {
                // If the charset named in resources is unknown, encode throws and no request is
                // sent.
                String query = String.format("UserId=%s",
                                             URLEncoder.encode(Integer.toString(userId), charset));

                networkService.sendPost(getString(R.string.getactivities_page), query, this);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e.toString(), e);
            }
        } else {
            messageArea.setVisibility(TextView.VISIBLE);
            messageArea.setText(getString(R.string.bad_connection));
        }
    }

    private void returnResult(Intent data) {
        // setResult must precede finish so the intent reaches the activity that started this one
        // for a result.
        setResult(RESULT_OK, data);
        finish();
    }

    private void deleteSelectedItems() {
        messageArea.setVisibility(TextView.VISIBLE);
        // A pending batch blocks new deletes, because task ids index deleteActivities and a second
        // batch would reuse its slots.
        if ( !deleteActivities.isEmpty() ) {
            messageArea.setText(getString(R.string.previous_delete_message));
        } else if ( networkService != null && networkService.isConnected() ) {
            messageArea.setText(getString(R.string.delete_message));
            String charset = getString(R.string.encoding);
            try {
                SparseBooleanArray selected = listview.getCheckedItemPositions();
                // Keys are list positions; entries can hold false for rows that were unchecked, so
                // those are skipped.
                for (int i = 0; i < selected.size(); ++i) {
                    if (selected.valueAt(i)) {
                        UserActivity activity = activities.get(selected.keyAt(i));
                        deleteActivities.add(activity);
                        String query = String.format("UserId=%s&ActivityName=%s",
                                                     URLEncoder.encode(Integer.toString(userId), charset),
                                                     URLEncoder.encode(activity.getActivityName(), charset));
                        // The size just after the add is this item's 1-based task id, so the first
                        // selected row posts id 1.
                        networkService.sendPost( getString(R.string.delete_activity_page), query, this, deleteActivities.size() );
                    }
                }
                // Removal waits until every request is built, since removing inside the loop would
                // shift the positions keyAt still refers to.
                activities.removeAll(deleteActivities);
                adapter.notifyDataSetChanged();
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e.toString(), e);
            }
        } else {
            messageArea.setText(getString(R.string.bad_connection));
        }
    }

    private void deleteItem(int position) {
        messageArea.setVisibility(TextView.VISIBLE);
        if ( !deleteActivities.isEmpty() ) {
            messageArea.setText(getString(R.string.previous_delete_message));
        } else if ( networkService != null && networkService.isConnected() ) {
            messageArea.setText(getString(R.string.delete_message));
            String charset = getString(R.string.encoding);
            try {
                // With only one row involved, it can be removed before its request is built.
                UserActivity activity = activities.remove(position);
                deleteActivities.add(activity);
                String query = String.format("UserId=%s&ActivityName=%s",
                        URLEncoder.encode(Integer.toString(userId), charset),
                        URLEncoder.encode(activity.getActivityName(), charset));
                // deleteActivities was empty before the add, so this delete always answers with
                // task id 1.
                networkService.sendPost(getString(R.string.delete_activity_page), query, this, deleteActivities.size());
                adapter.notifyDataSetChanged();
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e.toString(), e);
            }
        } else {
            messageArea.setText(getString(R.string.bad_connection));
        }
    }

    /**
     * Each row layout holds a plain and a checkable text view, and exactly one is made visible per
     * row.
     */
    private class MyAdapter extends ArrayAdapter<UserActivity> {
        private Activity context;

        public MyAdapter(Activity context, List<UserActivity> objects) {
            super(context, R.layout.listview_useractivity_item, R.id.unselectable_activity_Name, objects);
            Log.d(TAG, "Creating Adapter");
			this.context = context;
		}

        @Override
        public boolean isEnabled(int position) {
            // In select mode every row can be tapped. Otherwise only rows with a positive user id,
            // the user's own, are enabled.
            return selectActivity || getItem(position).getUserId() > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // Recycled rows are reused, and only a null convertView inflates a new layout.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.listview_useractivity_item, null);
            }

            TextView unselectableTextView = (TextView) rowView.findViewById(R.id.unselectable_activity_Name);
            CheckedTextView selectableTextView = (CheckedTextView) rowView.findViewById(R.id.selectable_activity_name);

            UserActivity item = getItem(position);
            // Read back by onCreateContextMenu to decide whether this row gets a delete menu.
            rowView.setTag(item.getUserId() > 0);

            // The checkable view shows only for owned rows while the action bar is up, so check
            // marks appear only on deletable rows. A row with user id 0 always shows the plain
            // view.
            if (item.getUserId() > 0 && isCABActive) {
                selectableTextView.setVisibility(TextView.VISIBLE);
                selectableTextView.setText(item.toString());

                unselectableTextView.setVisibility(TextView.GONE);
            } else {
                unselectableTextView.setVisibility(TextView.VISIBLE);
                unselectableTextView.setText(item.toString());

                selectableTextView.setVisibility(TextView.GONE);
            }
            return rowView;
        }
    }
}
