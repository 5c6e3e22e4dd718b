package com.selbevia.housekg.models;

import android.content.Context;

import com.selbevia.housekg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's ads grouped by status, for the cabinet tabs and the my-ads status dialog.
 */
public class UserAdModel {

    /** Status codes in list order; the first (active) is the default filter. */
    private static final int[] STATUSES = {1, 4, 5, 6, 7, 0};
    private static final int[] NAMES = {R.string.STATUS_ACTIVE, R.string.unpaid, R.string.STATUS_INACTIVE,
            R.string.STATUS_INREVIEW, R.string.STATUS_BLOCKED_BY_MODERATOR, R.string.STATUS_DELETED};

    /**
     * counters holds the number of ads per status, keyed by the status code as a string
     * (e.g. {"1":5,"4":0,"5":2,"6":1,"7":0,"0":3}). Returns [{name, value, status}]: the active
     * entry always (value 0 when missing), the others when counters has their key.
     */
    public static JSONArray populateAdsList(Context context, JSONObject counters) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < STATUSES.length; i++) {
            String key = String.valueOf(STATUSES[i]);
            if (i > 0 && (counters == null || !counters.has(key))) {
                continue;
            }
            JSONObject item = new JSONObject();
            try {
                item.put("name", context.getResources().getString(NAMES[i]));
                item.put("value", counters != null ? counters.optInt(key, 0) : 0);
                item.put("status", STATUSES[i]);
            } catch (JSONException ignored) {
            }
            list.put(item);
        }
        return list;
    }
}
