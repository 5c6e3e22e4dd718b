// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;

/** Loads native ads; here every load ends in onAdFailedToLoad, as there is no ad service. */
public class NativeAdLoader {

    private final Context context;
    private NativeAdLoadListener listener;

    public NativeAdLoader(Context context) {
        this.context = context;
    }

    /** The loader keeps one listener; a new one replaces the old. */
    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }

    /** The answer comes later on the main thread, to the listener set at that time: no ad. */
    public void loadAd(NativeAdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequestError.noAd());
            }
        });
    }
}
