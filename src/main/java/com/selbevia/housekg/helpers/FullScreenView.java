/*
 * Shows an ad's pictures full screen in a swipeable slider and passes taps and page changes to a
 * callback. onCreate reads everything from the launching intent: a JSON array of image objects, a
 * start position, an optional video URL that makes slide 1 the video slide, an optional banner
 * flag and an optional extra trailing slide. The current position, the image array and the video
 * URL stay in fields. onSliderClick and onPageSelected later use them to decide whether a page is
 * the video slide or the last image, and then call doPlayVideo, doLastAdBanner or
 * sendAdLastViewedEvent.
 */
package com.selbevia.housekg.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.helpers.sliders.FullScreenSliderView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenView extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener {
    private SliderLayout mDemoSlider;
    /**
     * Index of the page shown; set from the "position" extra and updated on every page change,
     * then read by onSliderClick.
     */
    private int curSliderPosition;
    /**
     * True when the intent carries a "banner" extra of any value; the last image page is then
     * treated as the banner page.
     */
    private boolean hasBanner = false;
    private JSONArray imgArr;
    /**
     * While null, onSliderClick and onPageSelected do nothing.
     */
    private AdapterCallback callback;
    /**
     * Non-empty means the slide at index 1 is the video slide.
     */
    private String video_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate because a LayoutInflater accepts
        // only one factory and AppCompat installs its own during onCreate.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail_image_fullscreen);

        Intent intent = getIntent();
        // The start position arrives as a string and must parse as a decimal integer, e.g. "2"
        // opens the third page; a missing or non-numeric extra throws here.
        curSliderPosition = Integer.valueOf((intent.getStringExtra("position")));
        String link = intent.getStringExtra("images");
        String _t = intent.getStringExtra("title");
        if (intent.hasExtra("video_url")) {
            video_url = intent.getStringExtra("video_url");
        }else{
            video_url = "";
        }
        String parentClass = intent.getStringExtra("class");
        if(intent.hasExtra("banner")){
            hasBanner = true;
        }
        boolean isYandex = false;
        // Only a true boolean value counts; an extra present but set to false leaves the trailing
        // slide out.
        if(intent.hasExtra("isYandex") && intent.getBooleanExtra("isYandex", false)) {
            isYandex = true;
        }

        if(parentClass!=null && parentClass.equals("AdDetailActivity")){
            // The callback is the static AdDetailActivity.activity reference cast to the
            // interface, so that instance's handlers run.
            this.setCallback((AdDetailActivity) AdDetailActivity.activity);
        }

        setTitle(_t);

        // init slider layout
        mDemoSlider = findViewById(R.id.image_slider);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        mDemoSlider.setDuration(8000);
        // Auto-cycling is stopped, so the 8000 ms duration is not used while it stays off and
        // pages change only by swiping.
        mDemoSlider.stopAutoCycle();

        // setup slider images or videos
        try{
            // Each element must be an object with a "big" key holding the image URL. A parse error
            // or a missing key jumps to the empty catch, which keeps the slides added so far and
            // skips setCurrentPosition.
            imgArr = new JSONArray(link);

            for(int i = 0; i<imgArr.length(); i++){
                JSONObject currentArr = (JSONObject) imgArr.get(i);
                FullScreenSliderView sliderView;
                // With a video URL, the slide at index 1 is built with the first flag set;
                // onSliderClick treats a tap on index 1 as a request to play the video.
                if(video_url.length() > 0 && i == 1){
                    sliderView = new FullScreenSliderView(this, true, false);
                }else{
                    sliderView = new FullScreenSliderView(this, false, false);
                }
                sliderView
                        .image(currentArr.getString("big"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside);

                mDemoSlider.addSlider(sliderView);
            }

            // The extra slide goes after all images at index imgArr.length(), so it never equals
            // the imgArr.length()-1 index that the banner checks use.
            if(isYandex){
                FullScreenSliderView sliderView;
                sliderView = new FullScreenSliderView(this, false, true);
                mDemoSlider.addSlider(sliderView);
            }
            // The start position is applied only after every slide has been added.
            mDemoSlider.setCurrentPosition(curSliderPosition);
        }catch (JSONException e){

        }

        // Close button
        ImageButton button = findViewById(R.id.closeBtn);
        // Closing behaves like the back key.
        button.setOnClickListener(v -> onBackPressed());
        // Raised above the slider so it stays visible and tappable.
        button.bringToFront();

        // From here on, page changes update curSliderPosition through onPageSelected.
        mDemoSlider.addOnPageChangeListener(this);

    }

    /**
     * The banner check comes before the video check. With a banner, a video and two images, index
     * 1 is both the last image and the video slide, and only doLastAdBanner is called.
     */
    public void onSliderClick ()
    {

        if(callback!=null)
        {
            if(hasBanner && curSliderPosition == (imgArr.length()-1))
            {
                callback.doLastAdBanner(this);
            }
            else if(video_url.length()>0 && curSliderPosition == 1)
            {
                callback.doPlayVideo(this);
            }
        }
    }

    @Override
    public void onPageSelected(int position){
        curSliderPosition = position;

        // Fires every time the last image page is selected, including repeat visits.
        if(callback!=null && hasBanner && position == (imgArr.length()-1)){
            callback.sendAdLastViewedEvent();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int i,float x,int y){}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the slide shown at that moment switches to Fit; the others keep CenterInside.
        mDemoSlider.getCurrentSlider().setScaleType(BaseSliderView.ScaleType.Fit);
    }

    public void setCallback(AdapterCallback callback) { this.callback = callback; }

    /**
     * Each method that takes a Context receives this activity.
     */
    public interface AdapterCallback{
        void doLastAdBanner(Context context);
        void doPlayVideo(Context context);
        void sendAdLastViewedEvent();
    }
}
