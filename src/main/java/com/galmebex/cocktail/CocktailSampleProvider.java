/*
 * Schedules and cancels a half-hourly repeating alarm that starts Cocktail_Service while the edge
 * panel provider is active. Each onUpdate restarts the schedule from the current time, and
 * onDisabled cancels it. Cancelling works only because both methods build an equal PendingIntent.
 */
package com.galmebex.cocktail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

public class CocktailSampleProvider extends SlookCocktailProvider {
	/**
	 * Reassigned by every start or stop call rather than reused.
	 */
	AlarmManager alarm;
	PendingIntent pendingIntent;
    @Override
    public void onUpdate(Context context, SlookCocktailManager cocktailBarManager,
            int[] cocktailIds) {

		setAlarmStart(context);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

		setAlarmStop(context);
    }

	public void setAlarmStart(Context context)
	{
		//set alarm
		Time time = new Time();
		time.setToNow();
		Intent intent = new Intent(context, Cocktail_Service.class);
		// The stop path rebuilds this same data value, so PendingIntent matching finds the
		// scheduled entry again.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Fires first at the current wall-clock time, then every 30*60*1000 = 1,800,000 ms (30
		// minutes). RTC alarms do not wake a sleeping device.
		alarm.setRepeating(AlarmManager.RTC, time.toMillis(true), 30*60*1000, pendingIntent);
	}

	public void setAlarmStop(Context context)
	{

		//cancel Alarm
		Intent intent = new Intent(context, Cocktail_Service.class);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// An equal Intent with request code 0 yields the PendingIntent that setAlarmStart
		// registered, which is what cancel removes.
		alarm.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
}
