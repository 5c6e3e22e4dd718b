// Stand-in for the Yandex mobile ads SDK, which no registry here serves: loaders report no ad.
package com.yandex.mobile.ads.common;

/** Why a load gave no ad. */
public class AdRequestError {

    /** No ad to show. */
    public static final int NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** The error every loader of this stand-in reports. */
    public static AdRequestError noAd() {
        return new AdRequestError(NO_FILL, "No ad: the ad service is not available here");
    }

    @Override
    public String toString() {
        return "AdRequestError{code=" + code + ", description=" + description + "}";
    }
}
