/*
 * Shows images full screen from intent extras: a JSON array of image objects, a starting position,
 * a title and optional video and banner markers. Each image becomes a FullScreenSliderView in a
 * SliderLayout whose auto-cycle is stopped, and curSliderPosition follows the page the user is on.
 * Taps from the pages come back through onSliderClick. Those taps and page changes report to an
 * AdapterCallback, which is set only when the caller names AdDetailActivity.
 */
package com.selbevia.housekg.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.housekg.AdDetailActivity;
import com.selbevia.housekg.R;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenView extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener {
     private SliderLayout mDemoSlider;
    private int curSliderPosition;
    private JSONArray imgArr;
    private boolean hasBanner = false;
    private String video_url = "";
    private AdapterCallback callback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // must be placed before super.onCreate(savedInstanceState) or any code that calls getDelegate()
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail_image_fullscreen);
        Intent intent = getIntent();
        // "position" arrives as a string; Integer.valueOf throws NumberFormatException if it is
        // missing or not a number.
        curSliderPosition = Integer.valueOf(intent.getStringExtra("position"));
        String arrImages = intent.getStringExtra("images");
        String title = intent.getStringExtra("title");
        video_url  =  intent.hasExtra("video_url") ? intent.getStringExtra("video_url") : "";
        String class_type = intent.getStringExtra("class");
        hasBanner = intent.hasExtra("banner");
        if(class_type != null && class_type.equals("AdDetailActivity")){
            // The callback comes from the static AdDetailActivity.activity field, not from the
            // intent.
            setCallback((AdDetailActivity)AdDetailActivity.activity);
        }
        setTitle(title);
        mDemoSlider = findViewById(R.id.image_slider);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        mDemoSlider.setDuration(8000);
        mDemoSlider.stopAutoCycle();
        try {
            imgArr = new JSONArray(arrImages);
            for (int i = 0; i < imgArr.length(); i++) {
                JSONObject jsonobject = (JSONObject) imgArr.get(i);
                // A non-empty video_url marks only the slide at index 1 as a video. Each entry
                // must be an object with a "big" image URL, and a bad entry ends the loop through
                // the empty catch, skipping setCurrentPosition.
                FullScreenSliderView textSliderView =  new FullScreenSliderView(this, video_url.length() > 0 && i == 1 );
                textSliderView.image(jsonobject.getString("big")).setScaleType(BaseSliderView.ScaleType.CenterInside);
                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setCurrentPosition(curSliderPosition);
        } catch (JSONException e) {
        }

        ImageButton backBtn = findViewById(R.id.closeBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        backBtn.bringToFront();
        mDemoSlider.addOnPageChangeListener(this);
    }

    public void onSliderClick() {
        if(callback != null){
            // The banner check comes first. With "banner" set and five images, a tap on position 4
            // calls doLastAdBanner; with a video_url, a tap on position 1 calls doPlayVideo unless
            // that slide is also the last one of a banner list.
            if(this.hasBanner && curSliderPosition == imgArr.length()-1){
                callback.doLastAdBanner(this);
            }else {
                if(this.video_url.length()>0 && curSliderPosition == 1) {
                    callback.doPlayVideo(this);
                }
            }
        }
    }

    public void setCallback(AdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        curSliderPosition = i;
        // Fires each time the last slide of a banner list is selected, so returning to it reports
        // again.
        if(callback != null && this.hasBanner && i == imgArr.length()-1) {
            callback.sendAdLastViewedEvent();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the slider currently shown switches to Fit.
        mDemoSlider.getCurrentSlider().setScaleType(BaseSliderView.ScaleType.Fit);
    }

    public interface AdapterCallback {
        public void doLastAdBanner(Context context);
        public void sendAdLastViewedEvent();
        public void doPlayVideo(Context context);
    }
}
