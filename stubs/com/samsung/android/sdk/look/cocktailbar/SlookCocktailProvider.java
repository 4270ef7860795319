// Stand-in for the Samsung Look SDK's edge-screen panel provider,
// com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider (a device SDK of Samsung edge
// phones). This is a stand-in: a BroadcastReceiver that turns the device's cocktail broadcasts
// (update with the panel ids, enabled, disabled) into onUpdate / onEnabled / onDisabled.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SlookCocktailProvider extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SlookCocktailManager mgr = SlookCocktailManager.getInstance(context);
		ComponentName provider = new ComponentName(context, getClass());
		if (SlookCocktailManager.ACTION_COCKTAIL_UPDATE.equals(action)) {
			int[] ids = intent.getIntArrayExtra(SlookCocktailManager.EXTRA_COCKTAIL_IDS);
			if (ids != null) {
				mgr.setCocktailIds(provider, ids);
				onUpdate(context, mgr, ids);
			}
		} else if (SlookCocktailManager.ACTION_COCKTAIL_ENABLED.equals(action)) {
			onEnabled(context);
		} else if (SlookCocktailManager.ACTION_COCKTAIL_DISABLED.equals(action)) {
			mgr.setCocktailIds(provider, null);
			onDisabled(context);
		}
	}

	public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
	}

	public void onEnabled(Context context) {
	}

	public void onDisabled(Context context) {
	}
}
