/*
 * Callbacks reporting ad load success or failure, and closing of a shown interstitial.
 */
package com.galmebex.lib.hybridad.interstitial;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

public interface UdnHybridAdInterstitialListener {
    void onAdClosed();

    void onAdFailedToLoad(UdnAdErrorCode udnAdErrCode, String errMsg);

    void onAdLoaded();
}
