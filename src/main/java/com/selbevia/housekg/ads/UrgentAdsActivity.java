package com.selbevia.housekg.ads;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * The urgent ads list. Extra "isBack" (boolean): opened from another screen, with a back button.
 */
public class UrgentAdsActivity extends RootActivity {
    private boolean isBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_urgent_ads);
        setTitle(getResources().getString(R.string.urgent_ads));

        Intent intent = getIntent();
        isBack = intent.getBooleanExtra("isBack", false);
    }
}
