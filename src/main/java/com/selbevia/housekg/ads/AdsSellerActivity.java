package com.selbevia.housekg.ads;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * The ads of a private seller. Extra "user_hash" names the seller.
 */
public class AdsSellerActivity extends RootActivity {
    private String user_hash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_seller);
        setTitle(getResources().getString(R.string.ads));

        Intent intent = getIntent();
        user_hash = intent.getStringExtra("user_hash");
    }
}
