/*
 * Keeps the partial consume tallies (the consumed SKUs per event ID) per project and user in
 * SharedPreferences, so they outlive the manager that made them.
 */
package com.privonor.android.mobile;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ConsumedTallyStore {
    /**
     * Name of the SharedPreferences file; mode 0 passed below is MODE_PRIVATE.
     */
    private static final String PREFERENCES_NAME = "privonor_consumed_tally";

    private final SharedPreferences preferences;

    private ConsumedTallyStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    static ConsumedTallyStore of(AppContext appContext) {
        return new ConsumedTallyStore(appContext.getContext().getSharedPreferences(PREFERENCES_NAME, 0));
    }

    /** The saved tally; empty when there is none or it doesn't parse. */
    Map<Integer, Set<String>> load(ProjectId projectId, String userId) {
        final Map<Integer, Set<String>> tally = new HashMap<>();
        final String saved = preferences.getString(key(projectId, userId), null);
        if (saved == null) return tally;
        try {
            // The saved form maps event-ID strings to arrays of SKUs. For example,
            // {"12":["sword","shield"]} loads as 12 → {sword, shield}.
            final JSONObject json = new JSONObject(saved);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                final String eventId = it.next();
                final JSONArray skus = json.getJSONArray(eventId);
                final Set<String> set = new HashSet<>();
                for (int i = 0; i < skus.length(); i++) set.add(skus.getString(i));
                // A key that isn't an integer throws NumberFormatException, which the catch below
                // handles.
                tally.put(Integer.parseInt(eventId), set);
            }
        } catch (JSONException | NumberFormatException e) {
            Logger.error("[ConsumedTallyStore] Dropping an unreadable tally (project=%s): %s", projectId, e);
            // Clears the entries parsed before the failure, so a partial tally is never returned.
            tally.clear();
        }
        return tally;
    }

    /**
     * Replaces the whole saved value for this project and user with the given tally.
     */
    void save(ProjectId projectId, String userId, Map<Integer, Set<String>> tally) {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Integer, Set<String>> entry : tally.entrySet()) {
                json.put(String.valueOf(entry.getKey()), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            Logger.error("[ConsumedTallyStore] Couldn't save the tally (project=%s): %s", projectId, e);
            // Nothing is written on failure, so the previously saved value stays.
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(key(projectId, userId), json.toString()).apply();
    }

    private static String key(ProjectId projectId, String userId) {
        // One entry per project and user; for example, project 42 and user example-user give the
        // key "42:example-user".
        return projectId.value + ":" + userId;
    }
}
