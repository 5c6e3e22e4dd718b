/*
 * A ViewModel that holds the latest JSON object in LiveData. setData uses setValue, so it must be
 * called on the main thread, and observers receive each new value.
 */
package com.selbevia.housekg.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

public class ChatModel extends ViewModel {

    private final MutableLiveData<JSONObject> data = new MutableLiveData<JSONObject>();

    public void setData(JSONObject s) {
        data.setValue(s);
    }

    public LiveData<JSONObject> getData() {
        return data;
    }
}
