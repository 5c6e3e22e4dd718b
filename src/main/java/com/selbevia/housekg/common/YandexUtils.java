package com.selbevia.housekg.common;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class YandexUtils {

    /**
     * Loads a banner for adUnitId into bannerAdView. The progress bar shows while the request
     * runs and hides when it ends; without an ad the banner hides too.
     */
    public static void loadYandexAd(Context context, final ProgressBar progressBar, final BannerAdView bannerAdView, String adUnitId) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        bannerAdView.setAdUnitId(adUnitId);
        bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                bannerAdView.setVisibility(View.GONE);
            }
        });
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }
}
