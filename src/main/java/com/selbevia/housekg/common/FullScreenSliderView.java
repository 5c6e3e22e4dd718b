/*
 * Builds one zoomable full-screen slider page and forwards single taps on the image to the
 * FullScreenView activity that owns it, which decides whether a banner or video action follows.
 */
package com.selbevia.housekg.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.housekg.R;

public class FullScreenSliderView extends BaseSliderView {
    private FullScreenView fullScreenView;
    private boolean isVideo = false;
    public FullScreenSliderView(Context context, boolean isVideo) {
        super(context);
        // The constructor requires the context to be a FullScreenView; any other context fails
        // this cast with a ClassCastException.
        this.fullScreenView = (FullScreenView) context;
        this.isVideo = isVideo;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.content_fullscreen_view,null);
        if(this.isVideo)
            ((ImageView)v.findViewById(R.id.play_ico)).setVisibility(View.VISIBLE);
        // The image is a GestureImageView, so its gesture controller, not a plain click listener,
        // receives the taps handled below.
        GestureImageView target = v.findViewById(R.id.imgDisplay);
        bindEventAndShow(v, target);

        target.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
            @Override
            public void onDown(MotionEvent e) {
            }

            @Override
            public void onUpOrCancel(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                fullScreenView.onSliderClick();
                // Returning false reports the tap to the gesture controller as not consumed.
                return false;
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
        });

        return v;
    }
}
