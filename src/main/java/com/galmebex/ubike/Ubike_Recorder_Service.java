/*
 * Counts down a millisecond value given in the start intent's "time" extra, once per second on the
 * main-thread Handler. It saves the remaining value to the "Ubike_RecodeTime" preferences under
 * "time" so other code can read it. When the value drops below zero it posts a notification that
 * opens UbikePage and stops itself. onDestroy cancels the tick and stores 0.
 */
package com.galmebex.ubike;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmebex.metropolis.traffic.taipei.R;

public class Ubike_Recorder_Service  extends Service{
    SharedPreferences ubike_timer;
    private Handler handler = new Handler();
    Long time;
    private String TAG = "Ubike_Recorder_Service";
    private String Ubike_RecodeTime = "Ubike_RecodeTime";
    /**
     * Each run subtracts one second, persists the result and reposts itself, so the countdown goes
     * on until the callback is removed.
     */
    private Runnable saveTime = new Runnable(){
        public void run(){
            time = time-1000;
            // Only a negative time stops the service, and a negative value always passes the outer
            // range test, so the ten-minute window never blocks stopping.
            if(time >= 1000*60*10+10000 || time <= 1000*60*10-10000){
                if(time < 0){
                    BackBikeNotification();
                    stopSelf();
                }
            }
            // apply() writes asynchronously, so each tick does not block the main thread.
            ubike_timer.edit().putLong("time",time).apply();
            Log.d(TAG,"lastTime:" + ubike_timer.getLong("time", 0));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"service onStartCommand");
        ubike_timer = getSharedPreferences(Ubike_RecodeTime,0);
        try {
            Bundle bundle = new Bundle();
            bundle = intent.getExtras();
            // If the start intent is null, the call above throws and the catch below swallows it,
            // so no countdown is scheduled.
            if (bundle != null) {
                // A bundle without "time" gives 0, so the first tick reaches -1000, notifies and
                // stops.
                time = bundle.getLong("time");
                // Removing the pending tick first means a repeated start replaces the countdown
                // rather than adding a second decrement each second.
                handler.removeCallbacks(saveTime);
                handler.postDelayed(saveTime, 1000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return START_STICKY_COMPATIBILITY;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG,"service onDestroy");
        handler.removeCallbacks(saveTime);
        super.onDestroy();
        try {
            ubike_timer = getSharedPreferences(Ubike_RecodeTime, 0);
            // commit() writes synchronously, so the reset to 0 is stored before the service goes
            // away.
            ubike_timer.edit().putLong("time",0).commit();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public void BackBikeNotification() {
        final NotificationManager mrtnotify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, UbikePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_Type","Ubike");
        PendingIntent launchIntent = PendingIntent.getActivity(this,0,intent,0);

        Notification notification = new Notification();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentIntent(launchIntent)
                .setSmallIcon(R.drawable.metro_icon)
                .setTicker(getResources().getString(R.string.ubike_time_tickerText))
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(com.galmebex.dfpchecklib.R.string.app_name))
                .setContentText(getResources().getString(R.string.ubike_time_eventInfo));

        notification= mBuilder.build();

        // The fixed id 0 means a later notification replaces an earlier one.
        mrtnotify.notify(0, notification);
    }
}
