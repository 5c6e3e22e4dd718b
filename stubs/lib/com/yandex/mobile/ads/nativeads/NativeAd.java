// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.nativeads;

/** A loaded native ad. The stand-in's loader never hands one out. */
public interface NativeAd {
    NativeAdType getAdType();

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
