/*
 * Holds shared settings for the ad library. These are the user-behaviour API URLs for production
 * and test with their query placeholders, error message texts, ad type names, and durations,
 * delays and repeat counts for animations and the float ad.
 */
package com.galmebex.lib.hybridad;

public class Const {
    private Const() {}

    private static final String URL_ARG =
            "?material_position=[material_position]&deviceId=[deviceId]";
    private static final String URL_FORMAL =
            "https://ad-api.example/prod/userBehaviorApplicationPlatformAPI"
                    + URL_ARG;
    private static final String URL_TEST =
            "https://ad-api.example/prod/userBehaviorApplicationPlatformAPI_test"
                    + URL_ARG;

    /**
     * Chooses the test URL when isDev is true and the production URL otherwise. It then swaps each
     * bracketed placeholder for its argument through String.replace, which replaces every
     * occurrence. Example: materialPosition "top" and deviceId "d1" give
     * ...?material_position=top&deviceId=d1. Values are inserted as given, without URL encoding,
     * and a null argument throws NullPointerException.
     */
    public static String composeUrl(boolean isDev, String materialPosition, String deviceId) {
        String rv = isDev ? URL_TEST : URL_FORMAL;
        rv = rv.replace("[material_position]", materialPosition);
        rv = rv.replace("[deviceId]", deviceId);
        return rv;
    }



    public static final int ANIM_DURATION_500 = 500;

    /**
     * Texts for ad view errors; their names match constants in UdnAdErrorCode.
     */
    public static final String UDN_AD_VIEW_ERR_MSG_MISSING_AD_SIZE        = "Missing AD-Size";
    public static final String UDN_AD_VIEW_ERR_MSG_MISSING_AD_UNIT_ID     = "Missing AD-Unit-Id";
    public static final String UDN_AD_VIEW_ERR_MSG_MISSING_DEVICE_ID      = "Missing Device-Id";
    public static final String UDN_AD_VIEW_ERR_MSG_REPLACE_UNCHANGED      = "Replace unchanged";

    // AD types
    public static final String AD_TYPE_BANNER_320_100   = "Banner_320x100";
    public static final String AD_TYPE_BANNER_300_250   = "Banner_300x250";
    public static final String AD_TYPE_BANNER_728_90    = "Banner_728x90(pad)";
    public static final String AD_TYPE_INTERSTITIAL_XXX = "Interstitial_";
    public static final String AD_TYPE_PAGE             = "Page";
    public static final String AD_TYPE_FLOAT_XXX        = "Float_";
    public static final String AD_TYPE_NATIVE           = "Native";

    // Page Ad
    public static final int MIN_PAGE_AD_PAGE_TIMES = 2;

    // Float
    public static final String FLOAT_MAIN_VIEW_BACK_COLOR = "#88000000";
    public static final long   FLOAT_MAIN_VIEW_DISAPPEAR_DELAY = 2000;
    public static final long   FLOAT_BUTTON_VIEW_APPEAR_AFTER_SWIPE_OUT_DELAY = 1000;
    public static final long   FLOAT_BUTTON_VIEW_APPEAR_AFTER_SCROLL_DELAY = 500;

    public static final long   FLOAT_FINGER_MOTION_ANIM_DELAY_1  = 1000;
    public static final long   FLOAT_FINGER_MOTION_ANIM_DELAY_2  = 2000;
    public static final int    FLOAT_FINGER_MOTION_STAY_DURATION = 300;
    public static final int    FLOAT_FINGER_MOTION_DURATION = 700;
    public static final int    FLOAT_FINGER_MOTION_REPEAT_TIMES = 2;
    public static final int    FLOAT_FINGER_MOTION_REPEAT_DURATION = 1000;

}
