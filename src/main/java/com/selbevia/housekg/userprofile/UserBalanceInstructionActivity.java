/*
 * Shows payment instructions for one method that arrives as JSON in the "data" extra. The "label"
 * becomes the title, each image name becomes a full URL wrapped as an object under "big", and the
 * rewritten object goes to a two-tab pager adapter together with the user id. Without the extra,
 * or on a JSON error, the pager gets no adapter, but the tabs are still linked to it.
 */
package com.selbevia.housekg.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_profile_balance_instruction);

        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        SharedData app = (SharedData) getApplication();

        Intent myIntent = getIntent();
        if (myIntent.hasExtra("data")) {
            try {
                JSONObject data = new JSONObject(myIntent.getStringExtra("data"));

                setTitle(data.getString("label"));
                JSONArray images = data.getJSONArray("images");
                // UserBalanceInstructionBFragment reads the "big" key of each entry, so the bare
                // names are wrapped to match.
                JSONArray _images = new JSONArray();
                for (int i = 0; i < images.length(); i++) {
                    final String IMG_URL = "https://www.estate-portal.example/payment/" + images.get(i);
                    _images.put(new JSONObject().put("big", IMG_URL));
                }
                // The array is replaced in place so the adapter's getJSONArray("images") receives
                // the URL objects.
                data.put("images", _images);

                viewPager.setAdapter(new UserBalanceInstructionPagesAdapter(getSupportFragmentManager(), data, app.getUserId_2(), this));
            } catch (JSONException e) {
                Log.e("UserBalanceInstruction", "Could not read the data extra", e);
            }
        }
        tabLayout.setupWithViewPager(viewPager);
    }
}
