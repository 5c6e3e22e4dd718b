package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * The launcher: shows the splash while the dictionary loads, keeps it in the "data" pref, builds
 * the maps from it and then opens the ads list. A deep link ("appLinkData") and the extras of a
 * tapped push ("pushData") are handed on to the ads list.
 */
public class MainActivity extends AppCompatActivity {

    private SharedData app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SharedData) getApplication();
        // The chosen language (a restart after a language change comes here) applies to every
        // screen opened from here on.
        app.setLanguage(this);
        setContentView(R.layout.splash);
        loadDictionary();
    }

    private void loadDictionary() {
        ApiRestClient.get("/public/data", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        app.saveStringToPref("data", data.toString());
                        app.buildMapDictionary(data);

                        if (app.getStringFromPref("region_id") == null) {
                            JSONObject regionObj = new JSONObject();
                            regionObj.put("id", 0);
                            regionObj.put("name", getResources().getString(R.string.all_regions));
                            app.saveStringToPref("region_id", regionObj.toString());
                        }
                        openAdsList();
                    } else
                        showConnectionError();
                } catch (JSONException e) {
                    showConnectionError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showConnectionError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showConnectionError();
            }
        });
    }

    private void openAdsList() {
        Intent intent = getIntent();
        Intent adsIntent = new Intent(this, AdsListActivity.class);
        if (intent.hasExtra("appLinkData"))
            adsIntent.putExtra("appLinkData", intent.getStringExtra("appLinkData"));
        // A tapped tray notification opens the launcher with the push data as its extras.
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("type"))
            adsIntent.putExtra("pushData", extras);
        startActivity(adsIntent);
        finish();
    }

    private void showConnectionError() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.no_connection))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.try_again), (dialog, id) -> {
                    dialog.dismiss();
                    loadDictionary();
                })
                .show();
    }
}
