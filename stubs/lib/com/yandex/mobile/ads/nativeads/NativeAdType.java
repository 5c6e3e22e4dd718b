// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.nativeads;

public enum NativeAdType {
    CONTENT,
    APP_INSTALL,
    MEDIA
}
