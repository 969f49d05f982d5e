package edu.welmevik.al.activities;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A UserActivity is one of the activities that the user has said
 * that they do, identified by its ID and name.
 */
public class UserActivity implements Comparable<UserActivity> {

    private int activityID;
    private String activityName;

    /**
     * The ID is the one the server assigned. The name is what the list shows.
     */
    public UserActivity(int activityID, @NonNull String activityName)
    {
        this.activityID = activityID;
        this.activityName = activityName;
    }

    /**
     * Gets the name of the activity
     *
     * @return Activity name
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Gets the ID for the activity
     * @return ID of activity
     */
    public int getActivityID()
    {
        return activityID;
    }

    /**
     * Returns the name of this activity.  Used when showing
     * the activity in a listview or spinner.
     *
     * @return Activity name.
     */
    @Override
    public String toString() {
        // ArrayAdapter shows each row by calling toString(), so this text is what the user sees.
        return activityName;
    }

    /**
     * Sorts by activity name
     *
     * @param another Activity to compare name.
     * @return Negative, zero or positive as this activity's name sorts before, equal to or after the other activity's name.
     */
    @Override
    public int compareTo(@NonNull UserActivity another) {
        // String.compareTo orders by UTF-16 code units, so all uppercase letters sort before
        // lowercase ones: "Bike" comes before "apple".
        return activityName.compareTo(another.activityName);
    }

    public String toJSONString()
    {
        return "{ \"ActivityID\" : " + activityID + ", \"ActivityName\" : " + JSONObject.quote(activityName) + " }";
    }
}
