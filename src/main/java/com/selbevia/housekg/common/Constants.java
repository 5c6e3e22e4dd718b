package com.selbevia.housekg.common;

import com.google.android.gms.maps.model.LatLng;

public class Constants {

    /** Language codes the app stores in the "locale" preference ("kg" is Kyrgyz). */
    public static final String[] APP_LANGUAGES = {"kg", "ru", "en"};

    /** Map centre when no region is chosen: Bishkek. */
    public static final LatLng DEFAULT_MAP_LOCATION = new LatLng(42.8746, 74.5698);

    /** File extensions shown as images (lower case, without the dot). */
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    /**
     * Form row types that show an error state on their own (ItemObj.type): 0 address, 1 input,
     * 2 select, 3 description, 6 users, 14 price.
     */
    public static final Integer[] INPUT_FIELD_TYPES = {0, 1, 2, 3, 6, 14};

    /** Permissions for picking or taking photos before Android 13. */
    public static final String[] STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
    };

    /** Permissions for picking or taking photos from Android 13 (API 33). */
    public static final String[] STORAGE_PERMISSIONS_33 = {
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.CAMERA"
    };
}
