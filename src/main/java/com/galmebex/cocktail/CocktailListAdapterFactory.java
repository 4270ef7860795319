/*
 * Backs a RemoteViews list with no rows: getCount is always 0, the lifecycle callbacks do nothing,
 * and the row and loading views are null, so the host falls back to its default loading view.
 */
package com.galmebex.cocktail;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * 邊緣面板清單的 RemoteViewsFactory (CocktailListAdapterService 提供)。
 * 面板內容由 Cocktail_Service 直接畫在 sample_panel 上，清單沒有項目。
 */
public class CocktailListAdapterFactory implements RemoteViewsService.RemoteViewsFactory {

	Context mContext;

	public CocktailListAdapterFactory(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		return null;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, which hasStableIds below declares stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
