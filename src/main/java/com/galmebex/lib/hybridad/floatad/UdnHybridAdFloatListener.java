/*
 * Callbacks for a floating ad: load success or failure, two boolean hooks about the button after
 * scroll or swipe-out, and intercepted URLs.
 */
package com.galmebex.lib.hybridad.floatad;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

public interface UdnHybridAdFloatListener {
    void onAdLoaded();
    void onAdFailedToLoad(UdnAdErrorCode errorCode, String msg);

    boolean shouldOverrideButtonAppearAfterScroll();
    boolean shouldOverrideButtonAppearAfterSwipeOut();
    void onOverrideUrlLoading(String urlString);
}
