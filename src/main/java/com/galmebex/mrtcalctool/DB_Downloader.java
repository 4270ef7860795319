/*
 * Fetches the bus database file into private app storage, then copies it over the bus database
 * path and deletes the downloaded copy. DownloadDB_Notification starts a background thread that
 * streams the file while updating a progress notification, calls copyServerDatabase once the
 * stream ends, and only then records VersionCode as the "Traffic_stop" version, so a failed
 * download is retried by the next update check. The progress and the final success or failure
 * message share one notification id.
 */
package com.galmebex.mrtcalctool;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmebex.api.API_Connection;
import com.galmebex.bus.BusSQLite;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the bus database from the server and copies it into the app's
 * database directory, showing the progress in a notification.
 */
public class DB_Downloader {
	static String TAG = "DB_Downloader";
	static String DB_Name = "bus.db";

	public static void copyServerDatabase(final Context context) {
		BusSQLite bsql = new BusSQLite(context);
		bsql.close();
		OutputStream os = null;
		InputStream is = null;
		try {
		    Log.d(TAG , "Copying DB from server version into app");
		    is = context.openFileInput(DB_Name);
		    // The downloaded file in the files directory overwrites the file at the database path
		    // the system gives for bus.db.
		    os = new FileOutputStream(context.getDatabasePath(DB_Name));
		    copyFile(os, is);
		} catch (Exception e) {
		    Log.e(TAG, "Server Database was not found - did it download correctly?", e);
		}
		finally {
			try {
				if (os != null) os.close();
				if (is != null) is.close();

				// The temporary download is deleted whether or not the copy succeeded, provided
				// both streams closed without error.
				final File tempDBFile = new File(context.getFilesDir()+"/"+DB_Name);

				if (tempDBFile.exists())
				{
					Log.d(TAG , "delete db file");
					tempDBFile.delete();
				}
			}
			catch (IOException e) {
				Log.e(TAG, "failed to close databases");
			}
		}
		Log.d(TAG , "Done Copying DB from server");
	}

	private static void copyFile(final OutputStream os, final InputStream is) throws IOException {
		final byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read reports the end of the stream.
		while ((length = is.read(buffer)) > 0) {
		    os.write(buffer, 0, length);
		}

		os.flush();
	}
	
	public static void DownloadDB_Notification(final Context mContext, final int VersionCode){		
		// The current time cut to an int gives each download its own id, used both for its
		// notification and as the PendingIntent request code.
		final int notify_id = (int) System.currentTimeMillis();
		final NotificationManager DownloadNotify = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		final PendingIntent notifyPIntent = PendingIntent.getActivity(mContext, notify_id, new Intent(), 0);

		mBuilder
				.setContentTitle("公車資料庫下載中...")
				.setContentText("請稍等...")
				.setTicker("公車資料庫更新中...")
				.setAutoCancel(true)
				.setContentIntent(notifyPIntent)
				.setSmallIcon(R.drawable.metro_icon_48_white)
				.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.metro_icon));

		new Thread(new Runnable() {
			public void run() {
				String result = "下載完成";
				try {
					Log.d(TAG,"downloading database");
					final URL url = new URL(API_Connection.BusDB_URL);
					final URLConnection ucon = url.openConnection();				

					int file_length = ucon.getContentLength();
					Log.d(TAG,"file_length:"+file_length);
					long total = 0;
					// Define InputStreams to read from the URLConnection.
					final InputStream is = ucon.getInputStream();
					final BufferedInputStream bis = new BufferedInputStream(is, 23552);

					// Read bytes to the Buffer until there is nothing more to read(-1).
					final FileOutputStream fos = mContext.openFileOutput(DB_Name, Context.MODE_PRIVATE);

					final byte[] baf = new byte[23552];
					int current = 0;
					
					// current starts at 0, so the first pass writes nothing and shows 0%; each
					// later pass writes the bytes read by the pass before it.
					while (current != -1) {
						total += current;
						fos.write(baf, 0, current);						
						// Integer percent, refreshed whenever it is a multiple of ten, which can
						// repeat for several chunks in the same step: 2,355,200 and 2,378,752 of
						// 23,552,000 bytes both give 10.
						if ((int) (total * 100 / file_length)%10 == 0 ){
							Log.d("down_progress",""+(int) (total * 100 / file_length)%10 );
							
							mBuilder.setProgress(100, (int) (total * 100 / file_length), false);
							DownloadNotify.notify(notify_id, mBuilder.build());
						}
						current = bis.read(baf, 0, baf.length);
					}
					is.close();
					fos.close();
					Log.d(TAG,"downloaded");
					// The copy runs only after both streams are closed, so the file it reads is
					// complete.
					DB_Downloader.copyServerDatabase(mContext);
					mContext.getSharedPreferences("UpdateVersion", Context.MODE_PRIVATE).edit().putInt("Traffic_stop", VersionCode).apply();
					
				} catch (Exception e) {
					e.printStackTrace();
					// The failure text replaces the success text in the final message, and the
					// version is not stored.
					result = "下載失敗";
				}
				
				
				// Same builder and id, so this message replaces the progress notification; a
				// progress of 0 of 0 removes the bar.
				mBuilder
						.setContentTitle("公車資料庫 " + result)
						.setContentText("")
						.setTicker("公車資料庫 " + result)
						.setAutoCancel(true)
						.setContentIntent(notifyPIntent)
						.setProgress(0, 0, false)
						.setSmallIcon(R.drawable.metro_icon_48_white)
						.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.metro_icon));

				DownloadNotify.notify(notify_id, mBuilder.build());
			}
		}).start();
	}

}
