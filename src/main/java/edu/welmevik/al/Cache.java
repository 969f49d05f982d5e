package edu.welmevik.al;

import edu.welmevik.al.model.ActivityModel;

/**
 * Data that the app holds for the logged-in user: the activities, the report list and the
 * activity model that the screens share in {@link ALBaseActivity}. Logging out clears it.
 */
public class Cache {

    /**
     * Removes everything that is cached. The lists are emptied in place, since adapters wrap them.
     */
    public void clear() {
        ALBaseActivity.activities.clear();
        ALBaseActivity.reports.clear();
        ALBaseActivity.activityModel = new ActivityModel();
        ALBaseActivity.modelLastRetrieveTime = null;
    }
}
