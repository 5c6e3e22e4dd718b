package com.selbevia.housekg.helpers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a short tap on a view (a map WebView) from drags and pinches: a down/up pair within
 * MAX_TOUCH_DURATION milliseconds calls back isClicked(). The touch is never consumed, so the
 * view still handles it itself.
 */
public class WebViewTouchClickListener implements View.OnTouchListener {

    private static final long MAX_TOUCH_DURATION = 100;

    public interface TouchClickCallBack {
        void isClicked();
    }

    private final Context context;
    private final TouchClickCallBack callBack;
    private long mDownTime;

    public WebViewTouchClickListener(Context context, TouchClickCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                if (event.getEventTime() - mDownTime <= MAX_TOUCH_DURATION && callBack != null) {
                    callBack.isClicked();
                }
                break;
        }
        return false;
    }
}
