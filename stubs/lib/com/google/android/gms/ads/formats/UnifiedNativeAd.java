// Stand-in for the Google mobile ads SDK (play-services-ads), which no registry here serves: the
// ad type that SimilarAdsAdapter tells apart from listings. No loader here ever makes one.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
