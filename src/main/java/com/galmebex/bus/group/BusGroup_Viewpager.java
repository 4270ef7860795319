/*
 * Switches page swiping off and on without touching the adapter or the current page.
 */
package com.galmebex.bus.group;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 群組頁的 ViewPager，排序時可關閉左右滑動。
 */
public class BusGroup_Viewpager extends ViewPager {
	private boolean pagingEnabled = true;

	public BusGroup_Viewpager(Context context) {
		super(context);
	}

	public BusGroup_Viewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is disabled the && short-circuits, so the base pager never sees the event.
		// Both handlers then return false, which leaves the gesture to child views.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
