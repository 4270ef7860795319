/*
 * ViewPager that can size its height to one chosen page. measureCurrentView stores the page and
 * requests layout. onMeasure then measures that page with unbounded height and measures the pager
 * again at exactly that height.
 */
package com.galmebex.upaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager 的高度可跟著目前頁面：呼叫 measureCurrentView 後，以該頁的高度量測自己；
 * 沒有指定頁面時與一般 ViewPager 相同。
 */
public class CustomViewPager extends ViewPager {

	private View mCurrentView;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// ViewPager 在量測時才建立頁面，adapter 可能在這時才交來目前的頁面，所以先量一次再依該頁重量
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mCurrentView != null) {
			// Example: a page that wants 480 px makes the pager exactly 480 px tall, whatever
			// height the parent offered.
			mCurrentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mCurrentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	/**
	 * 設定目前顯示的頁面，並依它的高度重新量測
	 */
	public void measureCurrentView(View currentView) {
		mCurrentView = currentView;
		requestLayout();
	}
}
