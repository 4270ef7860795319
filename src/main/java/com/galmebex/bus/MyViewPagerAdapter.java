/*
 * Each page's view is both added to the container and returned as that page's key, so
 * isViewFromObject matches by identity and destroyItem removes that same view.
 */
package com.galmebex.bus;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 站牌路線載入前的 pager：每頁一個 ViewPagerItemView，標題為站名("name")。
 */
public class MyViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<Map<?, ?>> mData = new ArrayList<Map<?, ?>>();

	public MyViewPagerAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Only the list reference is replaced; the pager sees the new pages after
	 * notifyDataSetChanged.
	 */
	public void setData(List<Map<?, ?>> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A missing "name" value turns into the text "null" through String.valueOf.
		return String.valueOf(mData.get(position).get("name"));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewPagerItemView itemView = new ViewPagerItemView(mContext);
		// When present, this value must be an Integer, or the cast fails.
		Object drawableId = mData.get(position).get("drawableId");
		if (drawableId != null) {
			itemView.setData((Integer) drawableId);
		}
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// 資料換過後每頁都重建
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
