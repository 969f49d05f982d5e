package edu.welmevik.al;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The representation of an Activity created by a User.
 */
public class UserActivity implements Comparable<UserActivity> {

    /**
     * The id of the user creating the activity.
     */
    private int userId;

    /**
     * The name of the activity.
     */
    private String activityName;

    /**
     * Creates a new Activity created by a user.
     * @param userId The id of the user creating the activity.
     * @param activityName The name of the activity.
     */
    public UserActivity(int userId, @NonNull String activityName) {
        // activityName must not be null, because toString and compareTo use it directly.
        this.userId = userId;
        this.activityName = activityName;
    }

    /**
     * Gets the name of the activity.
     * @return The name of the activity.
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Gets the id of the user creating the activity.
     * @return The id of the user who created the activity.
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Retrieves the name of the Activity as the string representation.
     * @return The name of the activity.
     */
    @Override
    public String toString() {
        return activityName;
    }

    /**
     * Compares UserActivities lexicographically by name.
     * @param another The other UserActivity to compare against.
     * @return The lexicographic order numerical value of this to another.
     */
    @Override
    public int compareTo(@NonNull UserActivity another) {
        // Comparison is case-sensitive and ignores userId, so two activities with the same name
        // from different users compare as 0.
        return activityName.compareTo(another.activityName);
    }

    /**
     * Convenience method for converting this user activity to its JSON representation.
     * @return The JSON representation of this UserActivity.
     */
    public String toJSONString() {
        // Keys and the name are quoted and escaped, e.g. userId 7 and name Run give
        // "{ "UserId" : 7, "ActivityName" : "Run" }".
        return "{ \"UserId\" : " + userId + ", \"ActivityName\" : " + JSONObject.quote(activityName) + " }";
    }
}
