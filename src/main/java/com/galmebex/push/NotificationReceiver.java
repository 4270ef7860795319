/*
 * Turns incoming GCM broadcasts into status-bar notifications. onReceive skips payloads that carry
 * a "type" extra or an empty message. For a regular GCM message it builds an Intent to
 * OfferActivity or MainActivity from the newsid, ext1 and message extras and wraps it in a
 * PendingIntent. sendLocalNotification then starts a task that downloads the showimage URL off the
 * main thread. On the main thread the task posts a big-picture notification when the image decoded
 * and the device runs Lollipop or later, a big-text one on Lollipop or later otherwise, and a
 * plain one below Lollipop. The static NOTIFICATION_ID is reset for each message and serves as
 * both notification id and PendingIntent request code.
 */
package com.galmebex.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.OfferActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 接收GCM推播並執行
 */
public class NotificationReceiver extends WakefulBroadcastReceiver {

    /**
     * Static, so it is shared across receiver instances; it is reassigned before each message that
     * has no type extra.
     */
    public static int NOTIFICATION_ID = 0;
    /**
     * Passed to the task as the status-bar icon for every branch.
     */
    public int small_icon = R.drawable.metro_icon_48_white;
    /**
     * Decoded from resources as the large icon in all three notification branches.
     */
    public int large_icon = R.drawable.metro_icon;


    /**
     * 接收訊息<br>
     * 並產生本地通知
     */
    @Override
    public void onReceive(Context context, Intent intent){
        // Get extra data included in the Intent
        Bundle extras = intent.getExtras();
        Log.d("receiver", "TEST: notification received!" + intent.getDataString());
        Log.d("receiver", "my log: notification received!" + intent.toString());
        Log.d("receiver", "my log: notification received!" + extras.toString());

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // A non-null "type" extra sends the message to the else branch, which only logs and
            // posts nothing.
            String type = extras.getString("type", null);
            if(type==null) {
                // The value Math.random()*99+1 lies in [1,100) and the cast truncates it to 1..99;
                // for example, 0.5 gives 50.5 and then 50. A later message that draws the same id
                // replaces the earlier notification.
                NOTIFICATION_ID = (int) (Math.random() * 99 + 1);

                String content = extras.getString("message", "");
                // A missing or empty message posts nothing; only the result code is set below.
                if (!content.equals("")) {
                    String newsid = extras.getString("newsid", "");
                    String ext1 = extras.getString("ext1", "");
                    String showimage = extras.getString("showimage", "");

                    // The instance is used only to classify this intent through getMessageType.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

                    // The getMessageType() intent parameter must be the intent you received
                    // in your broadcast receiver.
                    String messageType = gcm.getMessageType(intent);
                    // Send-error and deleted types are only logged; only MESSAGE_TYPE_MESSAGE
                    // leads to a notification.
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                        // It's an error.
                        Log.d("receiver-GCM error", "my log: " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                        // Deleted messages on the server.
                        Log.d("receiver-GCM delete", "my log: " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        // If it's a regular GCM message, do some work.
                        Log.d("receiver-GCM msg ", "my log:" + extras.toString());

                        Intent i = new Intent();

                        // A newsid of exactly five characters, such as "12345", opens
                        // OfferActivity; any other length, including the empty default, opens
                        // MainActivity.
                        if (newsid.length() == 5)
                            i.setClass(context, OfferActivity.class);
                        else
                            i.setClass(context, MainActivity.class);

                        // getString with a "" default returns non-null here; blank or
                        // whitespace-only values are left out, so the activity sees no extra
                        // rather than an empty one.
                        if (newsid != null && newsid.trim().length() != 0)
                            i.putExtra("newsid", newsid);
                        if (ext1 != null && ext1.trim().length() != 0)
                            i.putExtra("ext1", ext1);
                        // content is already known to be non-empty, but a whitespace-only message
                        // is still posted, just without push_title.
                        if (content.trim().length() != 0) {
                            i.putExtra("push_title", content);
                        }
                        i.putExtra("push_news", true);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // receiver's context; CLEAR_TOP reuses an existing instance and removes
                        // activities above it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT
                        // cancels an earlier PendingIntent with that code, so a tap delivers the
                        // newest message's extras.
                        sendLocalNotification(context, NOTIFICATION_ID,
                                small_icon, content, showimage, true,
                                PendingIntent.getActivity(context,
                                        NOTIFICATION_ID,
                                        i,
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                    }

                }
            } else {
                Log.d("receiver", "my log: received notification can't parse");
            }

        }
        // Set on every path, including messages that were skipped or could not be parsed.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * 產生本地通知時會呼叫這個<br>
     * 會另外判斷大圖還是小圖
     * @param mContext
     * @param notifyID  notify id
     * @param drawableSmallIcon small icon
     * @param msg  notification content
     * @param image_url image url
     * @param autoCancel if tap to close notification
     * @param mPendingIntent pending intent
     */
    public void sendLocalNotification(Context mContext, int notifyID,
                                      int drawableSmallIcon, String msg, String image_url,
                                      boolean autoCancel, PendingIntent mPendingIntent) {
        Log.d("Notification", "my log: local notification");
        // Returns at once; the notification appears only after the download finishes, or fails,
        // and onPostExecute runs.
        new getBigImage_Task(mContext, notifyID, drawableSmallIcon,
                msg, autoCancel, mPendingIntent, image_url)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 下載圖片並顯示通知的task類別<br>
     * 取不到圖片時改用文字樣式
     */
    class getBigImage_Task extends AsyncTask<Void, Void, Bitmap> {
        /** 上下文元件 */
        Context mContext;
        /** notify id */
        int notifyID;
        /** 包裝檔的 icon resources id*/
        int drawableSmallIcon;
        /** 通知內容 */
        String msg;
        /** 是否點擊後自動關閉 */
        boolean autoCancel;
        /**
         * Fired when the user taps the notification.
         */
        PendingIntent mPendingIntent;
        /**
         * Taken from the showimage extra and empty when that extra is absent.
         */
        String img_url;

        public getBigImage_Task(Context mContext, int notifyID,
                                int drawableSmallIcon, String msg,
                                boolean autoCancel, PendingIntent mPendingIntent,
                                String img_url){
            this.mContext = mContext;
            this.notifyID = notifyID;
            this.drawableSmallIcon = drawableSmallIcon;
            this.msg = msg;
            this.autoCancel = autoCancel;
            this.mPendingIntent = mPendingIntent;
            this.img_url = img_url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap;
            HttpURLConnection connection = null;
            InputStream input = null;
            try{
                // An empty or malformed URL throws MalformedURLException here; the broad catch
                // sets bitmap to null, so a text notification is used instead.
                URL url = new URL(img_url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(7000);
                connection.setUseCaches(false);
                connection.connect();
                input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode as an image, which leads to
                // the same text fallback.
                bitmap = BitmapFactory.decodeStream(input);
            }catch(Exception e){
                e.printStackTrace();
                bitmap = null;
            }finally{
                // Close failures are ignored, and the connection is released whether or not
                // decoding succeeded.
                if (input != null) {
                    try { input.close(); } catch (IOException ignored) { }
                }
                if (connection != null) connection.disconnect();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // onPostExecute runs on the main thread, so the notifications below are posted from
            // there.
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.
                            getSystemService(Context.NOTIFICATION_SERVICE);
            /* Define a big picture style notification. */
            if(bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Needs a decoded bitmap and API 21 or later; the expanded view shows the picture
                // with the message as its title. The lights use the ARGB value with 750 ms on and
                // 750 ms off.
                Notification mNotification =
                        (new NotificationCompat.Builder(mContext))
                                .setLargeIcon(BitmapFactory.decodeResource(
                                        mContext.getResources(), large_icon))
                                .setSmallIcon(drawableSmallIcon)
                                .setContentText(msg)
                                .setContentTitle(mContext.getString(com.galmebex.dfpchecklib.R.string.app_name))
                                .setAutoCancel(autoCancel)
                                .setLights(0xFFF39800, 750, 750)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(mPendingIntent)
                                .setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setBigContentTitle(msg))
                                .build();
                // Posting under an id that is already showing replaces that notification.
                mNotificationManager.notify(notifyID, mNotification);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 or later without a bitmap: big-text style shows the full message when
                // expanded.
                Notification mNotification =
                        (new NotificationCompat.Builder(mContext))
                                .setLargeIcon(BitmapFactory.decodeResource(
                                        mContext.getResources(), large_icon))
                                .setSmallIcon(drawableSmallIcon)
                                .setContentText(msg)
                                .setContentTitle(mContext.getString(com.galmebex.dfpchecklib.R.string.app_name))
                                .setAutoCancel(autoCancel)
                                .setLights(0xFFF39800, 750, 750)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(mPendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .build();
                mNotificationManager.notify(notifyID, mNotification);
            } else {
                // Below API 21 the framework builder is used with no style, so any downloaded
                // bitmap goes unused.
                Notification mNotification =
                        (new Notification.Builder(mContext))
                                .setLargeIcon(BitmapFactory.decodeResource(
                                        mContext.getResources(), large_icon))
                                .setSmallIcon(drawableSmallIcon)
                                .setContentText(msg)
                                .setContentTitle(mContext.getString(com.galmebex.dfpchecklib.R.string.app_name))
                                .setAutoCancel(autoCancel)
                                .setLights(0xFFF39800, 750, 750)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(mPendingIntent)
                                .build();
                mNotificationManager.notify(notifyID, mNotification);
            }
        }
    }

}
