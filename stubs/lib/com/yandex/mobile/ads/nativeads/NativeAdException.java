// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.nativeads;

/** Thrown when an ad cannot be bound to its views. */
public class NativeAdException extends Exception {
    public NativeAdException(String message) {
        super(message);
    }
}
