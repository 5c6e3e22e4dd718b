/*
 * Renders one full-screen slider page with a zoomable image. The constructor casts the context to
 * FullScreenView, so any other context throws ClassCastException. Ad pages show and load a Yandex
 * banner and never bind the image. Image pages bind it and forward a single tap-up to
 * onSliderClick on the hosting screen; every other gesture callback does nothing.
 */
package com.selbevia.housekg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.YandexUtils;
import com.selbevia.housekg.helpers.FullScreenView;
import com.yandex.mobile.ads.banner.BannerAdView;

public class FullScreenSliderView extends BaseSliderView {

    private FullScreenView fullScreenView;
    private boolean isVideo;
    private boolean isYandex;
    private final Context context;

    public FullScreenSliderView(Context context, boolean isVideo, boolean isYandex) {

        super(context);

        // The same context is kept twice: as the screen that receives taps, and as the plain
        // context for ad loading.
        this.fullScreenView = (FullScreenView) context;
        this.context = context;
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    @Override
    public View getView() {

        View v = LayoutInflater.from(getContext()).inflate(R.layout.content_fullscreen_view, null);

        GestureImageView target = v.findViewById(R.id.imgDisplay);

        if (this.isVideo) {

            ImageView icoVideo = v.findViewById(R.id.play_ico);
            icoVideo.setVisibility(View.VISIBLE);
        }

        if (this.isYandex) {

            BannerAdView bannerAdView = v.findViewById(R.id.banner_view_last_photo_yandex);
            bannerAdView.setVisibility(View.VISIBLE);

            target.setVisibility(View.GONE);

            ProgressBar progressBar = v.findViewById(R.id.loading_bar);
            // Posting defers the ad load until the banner's message queue runs it, after this view
            // is returned.
            bannerAdView.post(() -> YandexUtils.loadYandexAd(this.context, progressBar, bannerAdView, "YANDEX_AD_UNIT_ID"));

        } else {

            // The image is bound only for non-ad pages.
            bindEventAndShow(v, target);

            // Only onSingleTapUp acts: it notifies the hosting screen on each tap-up. The other
            // callbacks return false or do nothing, which leaves zoom and pan to the gesture
            // controller.
            target.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
                @Override
                public void onDown(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    FullScreenSliderView.this.fullScreenView.onSliderClick();
                    return false;
                }

                @Override
                public void onUpOrCancel(MotionEvent e) {
                }
            });
        }

        return v;
    }
}
