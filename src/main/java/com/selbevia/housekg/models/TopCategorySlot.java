/*
 * The constructor writes static fields, so each new instance replaces the categories and context
 * that every other instance and static reader sees.
 */
package com.selbevia.housekg.models;

import android.content.Context;

import org.json.JSONArray;

public class TopCategorySlot {
    public static JSONArray categories;
    private static Context context;

    public TopCategorySlot(JSONArray categories, Context context){
        TopCategorySlot.categories = categories;
        TopCategorySlot.context    = context;
    }
}
