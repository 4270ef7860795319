/*
 * Plain ViewPager subclass with the two usual constructors, so it works both from code and from
 * XML layouts.
 */
package com.galmebex.upaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 新聞列表第一列的大圖 ViewPager
 */
public class HeaderViewPager extends ViewPager {

	public HeaderViewPager(Context context) {
		super(context);
	}

	public HeaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
