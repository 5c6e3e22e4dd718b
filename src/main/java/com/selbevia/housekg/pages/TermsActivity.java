package com.selbevia.housekg.pages;

import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * The ad placement rules, opened from an ad blocked by the moderator. No extras.
 */
public class TermsActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_terms);
        setTitle(getResources().getString(R.string.ad_placement_rules));
    }
}
