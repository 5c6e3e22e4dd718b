package com.selbevia.housekg.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * The user's own review row in the reviews list. Like TopRating, the data is static, so the
 * newest instance's data applies to all.
 */
public class UserReviewModel {
    public static JSONObject data;
    private static Context context;

    public UserReviewModel(Context context, JSONObject data){
        UserReviewModel.data    = data;
        UserReviewModel.context = context;
    }
}
