// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.nativeads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Names which view of a NativeAdView shows which part of an ad. */
public class NativeAdViewBinder {

    private final NativeAdView nativeAdView;
    private final Map<String, View> views;

    private NativeAdViewBinder(NativeAdView nativeAdView, Map<String, View> views) {
        this.nativeAdView = nativeAdView;
        this.views = views;
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }

    /** The view bound to a part ("title", "body", "media", ...), or null. */
    public View getView(String part) {
        return views.get(part);
    }

    public static class Builder {
        private final NativeAdView nativeAdView;
        private final Map<String, View> views = new HashMap<>();

        public Builder(NativeAdView nativeAdView) {
            this.nativeAdView = nativeAdView;
        }

        private Builder put(String part, View view) {
            views.put(part, view);
            return this;
        }

        public Builder setAgeView(View view) { return put("age", view); }

        public Builder setBodyView(View view) { return put("body", view); }

        public Builder setCallToActionView(View view) { return put("call_to_action", view); }

        public Builder setDomainView(View view) { return put("domain", view); }

        public Builder setFaviconView(View view) { return put("favicon", view); }

        public Builder setFeedbackView(View view) { return put("feedback", view); }

        public Builder setIconView(View view) { return put("icon", view); }

        public Builder setMediaView(View view) { return put("media", view); }

        public Builder setSponsoredView(View view) { return put("sponsored", view); }

        public Builder setTitleView(View view) { return put("title", view); }

        public Builder setWarningView(View view) { return put("warning", view); }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(nativeAdView, views);
        }
    }
}
