/*
 * Wraps one JSON object in a public field, storing the reference exactly as given.
 */
package com.selbevia.housekg.models;

import org.json.JSONObject;

public class SavedSearchAd {
    public JSONObject jsonObject;
    public SavedSearchAd(JSONObject jsonObject){
        this.jsonObject = jsonObject;
    }
}
