/*
 * Renders one slider page from a custom layout. The base class binds the image, and a play icon is
 * overlaid for video. For an ad page the image is hidden and a Yandex banner is shown and loaded
 * instead.
 */
package com.selbevia.housekg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.YandexUtils;
import com.yandex.mobile.ads.banner.BannerAdView;

public class CustomSliderView extends BaseSliderView {

    private boolean isVideo;
    private boolean isYandex;

    private Context context;

    public CustomSliderView(Context context, boolean isVideo, boolean isYandex) {
        super(context);

        this.context = context;
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    @Override
    public View getView() {

        // A fresh view is inflated on each call, with no parent.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_mycustom_slider, null);

        ImageView target = v.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);

        // The image is bound before the ad branch, so it is loaded even when it is then hidden.
        bindEventAndShow(v, target);

        if (this.isVideo) {

            ImageView icoVideo = v.findViewById(R.id.play_ico);
            icoVideo.setVisibility(View.VISIBLE);
        }

        if (this.isYandex) {

            BannerAdView bannerAdView = v.findViewById(R.id.banner_view_last_photo_yandex);
            bannerAdView.setVisibility(View.VISIBLE);

            target.setVisibility(View.GONE);

            ProgressBar progressBar = v.findViewById(R.id.loading_bar);
            // The ad load is queued on the banner's message queue so that it runs after this view
            // is returned and placed.
            bannerAdView.post(() -> YandexUtils.loadYandexAd(this.context, progressBar, bannerAdView, "YANDEX_AD_UNIT_ID"));
        }

        return v;
    }
}
