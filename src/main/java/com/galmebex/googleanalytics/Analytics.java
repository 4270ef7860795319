package com.galmebex.googleanalytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views and events through the Google Analytics SDK, using the tracking ID held in
 * ID.
 */
public class Analytics {

	String ID = "UA-00000000-0";
	private static Tracker tracker = null;
	
	public Analytics() {}	
	
	/**
	 * GA 將資料傳送到Google server
	 * @param mContext : getApplicationContext()
	 * @param pageView :頁面路徑
	 * @param Category :點選項目
	 * @param Action :動作
	 * @param Label :標籤
	 * @param Value :事件值，0 表示不帶
	 */
	public void GoogleAnalytics_send( Context mContext
									, String pageView
									, String Category 
									, String Action 
									, String Label
									, long Value)
	{
		// The advertising ID lookup runs on its own thread and is not awaited, so the screen view
		// below is sent before that lookup finishes.
		getGoogleAdId(mContext);
		// A new tracker replaces the shared static one on every call, so the screen name set next
		// applies only to this call's hits.
		tracker = GoogleAnalytics.getInstance(mContext).newTracker(ID);
		tracker.setScreenName(pageView);
		tracker.enableAdvertisingIdCollection(true);		
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
				
		if(Category != null && Action != null){ // Category、Action 都有才送事件
			// A Value of 0 means no event value is attached; any other value, including a negative
			// one, is sent.
			if(Value != 0){
				/**
				 * 自訂事件
				 */				 
				tracker.send(new HitBuilders.EventBuilder()					
					.setCategory(Category)
					.setAction(Action)
					.setLabel(Label)
                    .setValue(Value)
					.build());
			}else{
				tracker.send(new HitBuilders.EventBuilder()					
				    .setCategory(Category)
				    .setAction(Action)
                    .setLabel(Label)
				    .build());
			}
		}
	}

	/**
     * Google Analytics SDK 可詢問廣告 ID, 傳送廣告 ID 方法,
     * 請在背景執行中使用 getAdvertisingIdInfo() 再重新建立 Tracker
     */
    public static void getGoogleAdId(final Context mContext){
    	
    	// getAdvertisingIdInfo blocks, so it runs off the calling thread; any failure is only
    	// printed and no hit is sent.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				String advertisingId;
				try {
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
					
					// 如果上述工作成功, 再建立 tracker 呼叫 enableAdvertisingIdCollection(true) 即可
			    	if(advertisingId != null){
			    		Tracker t;
			    		t = GoogleAnalytics.getInstance(mContext).newTracker(new Analytics().ID);
			    	    // enable Google Analytics Advertising Id Collection
			    	    t.enableAdvertisingIdCollection(true);
			    	    t.send(new HitBuilders.AppViewBuilder().build());			    	    
			    	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
    }
	
	

}
