/*
 * Callbacks for a page ad: load failure with a code, load success, and a clicked link URL.
 */
package com.galmebex.lib.hybridad.pagead;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

public interface UdnHybridAdPageListener {
    void onAdFailedToLoad(UdnAdErrorCode errCode, String errMsg);
    void onAdLoaded();
    void onOverrideUrlLoading(String url);
}
