// Stand-in for the Samsung Look SDK's edge-screen (cocktail bar) manager,
// com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager (a device SDK of Samsung edge
// phones). This is a stand-in: it keeps the panel ids of each provider (set when the provider
// receives the device's update broadcast) and the RemoteViews last given for each panel id.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class SlookCocktailManager {

	public static final String ACTION_COCKTAIL_UPDATE = "com.samsung.android.cocktail.action.COCKTAIL_UPDATE";
	public static final String ACTION_COCKTAIL_ENABLED = "com.samsung.android.cocktail.action.COCKTAIL_ENABLED";
	public static final String ACTION_COCKTAIL_DISABLED = "com.samsung.android.cocktail.action.COCKTAIL_DISABLED";
	public static final String EXTRA_COCKTAIL_IDS = "cocktailIds";

	private static final SlookCocktailManager instance = new SlookCocktailManager();

	private final Map<ComponentName, int[]> ids = new HashMap<ComponentName, int[]>();
	/** 每個面板 id 目前的 RemoteViews（測試可讀） */
	public final Map<Integer, RemoteViews> views = new HashMap<Integer, RemoteViews>();

	public static SlookCocktailManager getInstance(Context context) {
		return instance;
	}

	public synchronized int[] getCocktailIds(ComponentName provider) {
		int[] panelIds = ids.get(provider);
		return panelIds == null ? new int[0] : panelIds.clone();
	}

	public synchronized void updateCocktail(int cocktailId, RemoteViews contentView) {
		views.put(cocktailId, contentView);
	}

	synchronized void setCocktailIds(ComponentName provider, int[] panelIds) {
		if (panelIds == null) {
			ids.remove(provider);
		} else {
			ids.put(provider, panelIds.clone());
		}
	}
}
