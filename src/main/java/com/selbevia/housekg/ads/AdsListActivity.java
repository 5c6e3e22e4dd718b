package com.selbevia.housekg.ads;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.base.BaseActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.AlertDialogRadio;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the ads list, favourites and the cabinet under the bottom navigation.
 * "unpaid_ad_data" ({"ad_slug": …}) opens the pay dialog for an ad that was just posted unpaid.
 */
public class AdsListActivity extends BaseActivity implements AlertDialogRadio.AlertPositiveListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let's inflate all layouts with support for icons
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContent();
        showUnpaidAd(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fragment reads pushData from the activity's intent in onResume.
        setIntent(intent);
        showUnpaidAd(intent);
    }

    private void showUnpaidAd(Intent intent) {
        if (intent.hasExtra("unpaid_ad_data")) {
            try {
                JSONObject unpaidAdObj = new JSONObject(intent.getStringExtra("unpaid_ad_data"));
                Utilities.showPayDialog(adsListFragment, this, unpaidAdObj.getString("ad_slug"));
            } catch (JSONException ignored) {
            }
            intent.removeExtra("unpaid_ad_data");
        }
    }

    @Override
    public void onPositiveClick(int position) {
        ((AdsListFragment) adsListFragment).onPositiveClick(position);
    }
}
