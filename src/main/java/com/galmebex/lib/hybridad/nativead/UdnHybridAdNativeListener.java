/*
 * Callbacks through which a native ad reports the success or failure, with an error code, of loads
 * and replaces.
 */
package com.galmebex.lib.hybridad.nativead;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

public interface UdnHybridAdNativeListener {
    void onAdFailedToLoad(UdnAdErrorCode errorCode, String errMsg);
    void onAdFailedToReplace(UdnAdErrorCode errorCode, String errMsg);
    void onAdLoaded();
    void onAdReplaced();
}
