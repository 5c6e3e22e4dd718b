/*
 * The constructor stores data and context in static fields, so the newest instance's values
 * replace earlier ones for every reader.
 */
package com.selbevia.housekg.models;

import android.content.Context;

import org.json.JSONObject;

public class TopRating {
    public static JSONObject data;
    private static Context context;

    public TopRating(Context context, JSONObject data){
        TopRating.data    = data;
        TopRating.context = context;
    }
}
