/*
 * Builds one page of an image slider. The page is either an image loaded through the slider
 * library or, when the yandex flag is set, a banner ad shown in place of the image. The video flag
 * only reveals a play icon over the image.
 */
package com.selbevia.housekg.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.housekg.R;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class CustomSliderView extends BaseSliderView {
    private boolean isVideo = false;
    private boolean isYandex= false;
    public CustomSliderView(Context context, boolean ivideo) {
        super(context);
        this.isVideo = ivideo;
    }

    public CustomSliderView(Context context, boolean ivideo, boolean yandex) {
        super(context);
        this.isVideo = ivideo;
        this.isYandex = yandex;
    }
    @Override
    public View getView() {
        // A new view is inflated on every call, so with the banner enabled each call also starts a
        // new ad request.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_mycustom_slider,null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        // bindEventAndShow runs before the banner branch, so the image target is bound even when
        // it is then hidden.
        bindEventAndShow(v, target);
        if(isVideo)
            ((ImageView)v.findViewById(R.id.play_ico)).setVisibility(View.VISIBLE);

        if(isYandex){
           BannerAdView yandexBannerView = v.findViewById(R.id.banner_view_last_photo_yandex);
           yandexBannerView.setVisibility(View.VISIBLE);
           target.setVisibility(View.GONE);
           yandexBannerView.setAdUnitId("YOUR_YANDEX_AD_UNIT_ID");
           AdRequest adRequest = new AdRequest.Builder().build();
           yandexBannerView.setBannerAdEventListener(new BannerAdEventListener() {
               @Override
               public void onAdLoaded() {
                   // The loading bar is hidden only on a successful load; the failure and other
                   // callbacks do nothing, so after a failed load it stays visible.
                   v.findViewById(R.id.loading_bar).setVisibility(View.GONE);
               }

               @Override
               public void onAdFailedToLoad(final AdRequestError error) {
               }

               @Override
               public void onAdClicked() {

               }

               @Override
               public void onLeftApplication() {
               }

               @Override
               public void onReturnedToApplication() {
               }

               @Override
               public void onImpression(@Nullable final ImpressionData impressionData) {
               }
           });
            yandexBannerView.loadAd(adRequest);
       }
        return v;
    }
}
