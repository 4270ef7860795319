/*
 * Hands the widget host a new CocktailListAdapterFactory built on the application context for
 * every request, ignoring the Intent's contents.
 */
package com.galmebex.cocktail;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CocktailListAdapterService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CocktailListAdapterFactory(getApplicationContext());
    }
}
