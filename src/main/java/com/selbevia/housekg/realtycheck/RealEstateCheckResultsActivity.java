/*
 * Shows a RealEstateCheckResultsFragment for the code passed in the "eni" extra, with an empty
 * second argument.
 */
package com.selbevia.housekg.realtycheck;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

public class RealEstateCheckResultsActivity extends RootActivity {

    private FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_realestate_check_results);
        setTitle(getResources().getString(R.string.realty_check));

        Intent intent = getIntent();
        String eni = intent.getStringExtra("eni");

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            RealEstateCheckResultsFragment fragment = RealEstateCheckResultsFragment.newInstance(eni, "");

            fragmentManager.beginTransaction()
                    .replace(R.id.frame_layout, fragment, "realEstateCheckResultsFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The first fragment is on the back stack too, so popping it would leave an empty frame;
        // at one entry the activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

}
