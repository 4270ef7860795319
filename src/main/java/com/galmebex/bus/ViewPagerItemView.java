/*
 * A LinearLayout item view for a view pager; both constructors call initView so XML and code
 * creation share one setup path, and setData takes a drawable resource id and logs it.
 */
package com.galmebex.bus;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewPagerItemView extends LinearLayout {

    private ImageView imageView;
    public ViewPagerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public ViewPagerItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context p_context) {
    }

    public void setData(int imageResId) {
        Log.d("", "bbb" + imageResId);
    }

}
