/*
 * Shows a splash screen for about 1.1 seconds, then opens MainActivity with a fade and finishes
 * itself. Meanwhile onCreate starts a background favorites fetch, applies the saved language,
 * bumps a stored open counter and records an open timestamp. The timerRun Runnable on the
 * bg_coverTime Handler is the only path to MainActivity: onResume reposts it, onPause cancels it,
 * and the shared timer field carries progress across a pause.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.galmebex.member.udnserver.UdnMemberStorage;

import java.util.Locale;

import org.json.JSONException;

public class APP_CoverAnimationPage extends Activity{
	
	//For read open app times
	SharedPreferences settings;
	String APP_NumOfOpen;
	int APPOpen;
	ImageView bg_cover;
	private Handler bg_coverTime = new Handler();   
	int timer = 0; 
	SharedPreferences SelectLanguage;
	String language_now ="";
	SharedPreferences settings_APPOpen;//To remember the time of last open
	
	//计时器数到2后，由CoverAnimation启动画面进入主页
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_coveranimationpage);
        
		settings_APPOpen = getSharedPreferences(APP_NumOfOpen, 0);
		FavoriteSyncTask favoriteSyncTask = new FavoriteSyncTask(this);
		// Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
		// default serial executor; its result is only logged.
		favoriteSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		//读取APP开启次数
		settings = getSharedPreferences(APP_NumOfOpen, 0);
		APPOpen = settings.getInt("APPOpen", 0);	
		//进行多语系判断
        SelectLanguage = getSharedPreferences("language_select",0);
        language_now = SelectLanguage.getString("language", "zh_TW");
        // Only these three codes change the locale, a missing key counts as zh_TW, and any other
        // stored value leaves the locale as it is.
        if(language_now.equals("zh_TW")){
        	changeLang(Locale.TAIWAN);
        }else if (language_now.equals("zh_CN")){
        	changeLang(Locale.CHINA);
        }else if (language_now.equals("en")){
        	changeLang(Locale.ENGLISH);
        }
        //开启APP一次就+1
        if(APPOpen != -1){
        	APPOpen++;
        	settings.edit().putInt("APPOpen", APPOpen).apply();
        }
        
		bg_cover = (ImageView)findViewById(R.id.firstpage_bg_cover);
		bg_coverTime.postDelayed(timerRun,100);//设定Handler postDelayed time per times 1000 = 1 (sec)
		
        //----------紀錄開啟APP時間(目的：計算最後開啟APP時間)----------//
		if((System.currentTimeMillis()/1000)-settings_APPOpen.getInt("last_opentime", 0)>1800){
			settings_APPOpen.edit().putInt("last_opentime", (int)(System.currentTimeMillis()/1000)).apply();
		}
		
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single pending timerRun, since onCreate already posted one before
        // onResume runs.
        bg_coverTime.removeCallbacks(timerRun);
        bg_coverTime.postDelayed(timerRun,100);
    }
    
    @Override
    protected void onPause() {
        bg_coverTime.removeCallbacks(timerRun);
        super.onPause();
    }
    
    public void changeLang(Locale lang) {
        Configuration config = new Configuration();
        config.locale = lang;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    
	private final Runnable timerRun = new Runnable() {
		public void run() {
			// timer is not reset on resume: the tick at 100 ms makes it 1 and the one at 1100 ms
			// makes it 2 and launches; if paused at 1, resuming launches 100 ms later.
			timer++;//現在秒數+1
			if(timer==2){//計時到了移除timerRun執行緒，開啟MainActivity
				bg_coverTime.removeCallbacks(timerRun);
				Intent intent = new Intent();
				intent.setClass(APP_CoverAnimationPage.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				APP_CoverAnimationPage.this.finish();
				return;
			}
			bg_coverTime.postDelayed(this, 1000);//啟動一秒計時器
		    }
		};
		
	class FavoriteSyncTask extends AsyncTask<String, Void, String> {
		Context mContext;
		private String result_Get = "";
			  
		FavoriteSyncTask(Context context) {
				mContext = context;
			}
			  
		@Override
		protected String doInBackground(String... params) {
			try {
				// If this throws, result_Get keeps its empty-string default and that is returned.
				result_Get = UdnMemberStorage.GetMemberFavorite(mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result_Get;
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);	
			Log.d("STask", "sync:success");
			
		}
	}	
		
}
