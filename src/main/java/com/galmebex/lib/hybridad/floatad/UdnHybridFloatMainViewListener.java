/*
 * Package-private callbacks for reporting a finished page, an intercepted URL, a load failure or a
 * rightward fling to the view's owner.
 */
package com.galmebex.lib.hybridad.floatad;

import com.galmebex.lib.hybridad.UdnAdErrorCode;

interface UdnHybridFloatMainViewListener {
    void onAdLoaded();
    void onAdFailedToLoad(UdnAdErrorCode errorCode, String msg);

    void onFlingRight();
    void onOverrideUrlLoading(String divIfr);
}
