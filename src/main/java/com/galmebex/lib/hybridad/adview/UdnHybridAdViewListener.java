/*
 * Callbacks from UdnHybridAdView: load and replace failures with an error code and message, their
 * successes, and navigations the ad WebView blocked.
 */
package com.galmebex.lib.hybridad.adview;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

public interface UdnHybridAdViewListener {
    void onAdFailedToLoad(UdnAdErrorCode err, String errMsg);
    void onAdFailedToReplace(UdnAdErrorCode err, String errMsg);
    void onAdLoaded();
    void onAdReplaced();
    void onOverrideUrlLoading(String url);
}
