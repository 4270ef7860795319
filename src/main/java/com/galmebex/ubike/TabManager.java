/*
 * Adds tabs to a TabHost. Each indicator is a centred TextView with the icon above the label, and
 * each content area is a blank View.
 */
package com.galmebex.ubike;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/* 管理TabHost的分頁:標籤為圖示+文字,內容由頁面自行切換(內容區為空白View) */
public class TabManager {
	private final FragmentActivity mActivity;
	private final TabHost mTabHost;

	public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
	}

	public void addTab(TabHost.TabSpec tabSpec, String label, int iconRes, Class<?> clss, Bundle args) {
		TextView indicator = new TextView(mActivity);
		indicator.setText(label);
		indicator.setGravity(Gravity.CENTER);
		// The second drawable slot is the top one, so the icon sits above the text.
		indicator.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// TabHost gets a new empty View each time it asks for this tab's content.
				return new View(mActivity);
			}
		});
		mTabHost.addTab(tabSpec);
	}
}
