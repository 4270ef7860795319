/*
 * ViewPager whose swiping can be switched off with setLocked, and whose intercept step swallows
 * IllegalArgumentException from the base class.
 */
package com.galmebex.upaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放大圖片用的 ViewPager：鎖住時不換頁，讓拖曳移動放大的圖片；
 * 並吞掉 PhotoView 多指縮放時 ViewPager 會丟出的 IllegalArgumentException。
 */
public class HackyViewPager extends ViewPager {

	private boolean isLocked = false;

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isLocked) {
			// Not intercepting leaves every touch with the child, so a zoomed image can be
			// dragged.
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false after the exception lets the child keep the gesture.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !isLocked && super.onTouchEvent(ev);
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
}
