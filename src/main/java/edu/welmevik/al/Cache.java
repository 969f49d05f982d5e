package edu.welmevik.al;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Data that the app keeps for the logged-in user between runs, in a private preferences file of
 * its own. Logging out clears it.
 */
public class Cache {

    private SharedPreferences store;

    public Cache(Context context) {
        store = context.getSharedPreferences(context.getString(R.string.cache_key), Context.MODE_PRIVATE);
    }

    /**
     * Removes everything that is cached.
     */
    public void clear() {
        store.edit().clear().apply();
    }
}
