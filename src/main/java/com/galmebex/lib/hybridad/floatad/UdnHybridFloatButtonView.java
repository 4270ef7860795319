/*
 * ImageView subclass that adds no behaviour; each constructor only forwards to the matching
 * ImageView constructor.
 */
package com.galmebex.lib.hybridad.floatad;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class UdnHybridFloatButtonView extends ImageView {
    public UdnHybridFloatButtonView(Context context) {
        super(context);
    }

    public UdnHybridFloatButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UdnHybridFloatButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ImageView's four-argument constructor exists only from API 21, so this constructor may be
     * called only on such devices.
     */
    @TargetApi(21)
    public UdnHybridFloatButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
