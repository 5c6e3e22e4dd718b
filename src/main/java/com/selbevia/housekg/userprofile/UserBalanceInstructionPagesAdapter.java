/*
 * Supplies the two instruction tabs: position 0 shows the text instructions with the user id, and
 * position 1 shows the images. Tab titles come from a string array indexed by position, so it
 * needs at least two entries. A JSON error still yields a page with empty content rather than
 * none.
 */
package com.selbevia.housekg.userprofile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selbevia.housekg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionPagesAdapter extends FragmentPagerAdapter {

    private JSONObject data;
    private String userId;
    private String[] titles;


    public UserBalanceInstructionPagesAdapter(FragmentManager fm, JSONObject data, String userId, Context mContext) {
        super(fm);

        // Titles are loaded once here, and getPageTitle indexes them directly.
        this.titles = mContext.getResources().getStringArray(R.array.balance_instruct_payment_tab_title);
        this.data = data;
        this.userId = userId;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            if (position == 0) {
                return new UserBalanceInstructionAFragment(data.getString("instructions"), userId);

            } else if (position == 1) {
                return new UserBalanceInstructionBFragment(data.getJSONArray("images"));
            }
        } catch (JSONException e) {
            // The fallback depends on position, so each tab still gets its own fragment type, only
            // with empty data.
            if (position == 0) {
                return new UserBalanceInstructionAFragment("", userId);
            }
            return new UserBalanceInstructionBFragment(new JSONArray());
        }
        // Reached only for positions other than 0 and 1, which getCount never requests.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
