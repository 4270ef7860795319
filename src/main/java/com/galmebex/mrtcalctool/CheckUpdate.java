/*
 * Checks a server list of data versions and refreshes local transit data when a table's version
 * differs from the one kept in the "UpdateVersion" preferences, and separately compares the
 * installed app version with the one shown on the store listing page. UpdateOrNot runs the data
 * check on a background thread: a changed "Traffic_stop" version hands off to DB_Downloader, while
 * a changed "Traffic_MRT_Station" version starts getMRT_Data, which rebuilds the MRT tables and
 * then records the new version. checkAPPVersion stores the caller's context in a static field that
 * the shared runnable and UpdateNotification read, so it must run before either of them. The
 * preferences, database helper and context are static and shared by every caller.
 */
package com.galmebex.mrtcalctool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmebex.api.API_Connection;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtmap.MRT_SQLite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {
	static String TAG ="CheckUpdate";
	/**
	 * Opened by UpdateOrNot and later written by getMRT_Data, so getMRT_Data relies on UpdateOrNot
	 * having run first.
	 */
	static SharedPreferences UpdateVersion ; 
	/**
	 * Created just before getMRT_Data starts; the task reads it from this field on its own
	 * background thread rather than receiving it.
	 */
	static MRT_SQLite dbHelper;
	static Context updateContext;
	
	/**
	 * Returns true at once, before the network check has started, so the result says nothing about
	 * whether an update was found or applied. Only "Traffic_stop" and "Traffic_MRT_Station" lead
	 * to any work; other names are compared but do nothing.
	 */
	public static boolean UpdateOrNot(final Context mContext,final String checkType) {
		UpdateVersion = mContext.getSharedPreferences("UpdateVersion", Context.MODE_PRIVATE);
		Log.d(TAG,"Traffic_stop UpdateVersion:  "+ UpdateVersion);
		new Thread(new Runnable() {
	        public void run() {
	        	HttpClient httpclient;
				HttpResponse response;
				httpclient = new DefaultHttpClient();
				HttpGet http_get = new HttpGet(API_Connection.Traffic_UpdateCheck);
				try {
		            response = httpclient.execute(http_get);
		            // The whole body is joined into one string and parsed as a JSON array of
		            // objects, each holding a TableName and a VersionCode.
		            JSONArray jsonResponse = new JSONArray(inputStreamToString(response.getEntity().getContent()).toString());		            
		            for(int i=0;i<jsonResponse.length();i++){		            	
		            	// Any difference triggers an update, not only a higher number: stored 3
		            	// and server 2 still updates. With nothing stored the default 1 is used,
		            	// so a server version of 1 counts as current on first run.
		            	if(jsonResponse.getJSONObject(i).getString("TableName").equals(checkType)
		            	&& jsonResponse.getJSONObject(i).getInt("VersionCode")!=UpdateVersion.getInt(checkType, 1) ){     
		            		// The new version is stored only once its data has been saved, so a failed
		            		// download is tried again on the next check.
		            		if(checkType.equals("Traffic_stop")){
		            			Log.d(TAG,"Traffic_stop update:  "+ jsonResponse.getJSONObject(i).getInt("VersionCode"));
		            			DB_Downloader.DownloadDB_Notification(mContext, jsonResponse.getJSONObject(i).getInt("VersionCode"));//下載公車資料庫
			            	}else if(checkType.equals("Traffic_MRT_Station")){
			            		Log.d(TAG,"Traffic_MRT_Station update:  "+ jsonResponse.getJSONObject(i).getInt("VersionCode"));
			            		dbHelper = new MRT_SQLite(mContext);
			            		getMRT_Data getMRT_Data = new getMRT_Data();
			            		// Carried on the task so the version can be written to preferences
			            		// only after the rows are inserted.
			            		getMRT_Data.VersionCode = jsonResponse.getJSONObject(i).getInt("VersionCode");
			            		// The thread pool executor lets this task run without waiting
			            		// behind other AsyncTasks on the serial executor.
			            		getMRT_Data.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API_Connection.MRT_Info);
			            	}else if(checkType.equals("Traffic_ubike_attention")){
			            		
			            	}
		            	}
		            }
		        } catch (ClientProtocolException e) {
		            // Failures are only logged; the stored version stays unchanged, so the next
		            // call tries again.
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }catch(IllegalStateException e){
		    	 	e.printStackTrace();
				}catch(JSONException e){
					e.printStackTrace();
				}			
	        }
	    }).start();
		
		return true;
	}
	
	
	
	/**
	 * Downloads MRT data from the given URLs, then validates and rewrites the three MRT tables on
	 * its background thread; VersionCode must be set before execution.
	 */
	static class getMRT_Data extends AsyncTask<String, Integer, String>{
			 /**
			  * With several URLs only the last successful body is kept; if every request fails it
			  * stays empty.
			  */
			 String Result = "";
			 int VersionCode;
			@Override
			protected String doInBackground(String... params) {
				HttpClient httpclient = new DefaultHttpClient();
	            for(int i=0;i<params.length; i++){
	            	HttpGet httppost = new HttpGet(params[i]);
					HttpResponse response;
		            try {
		                response = httpclient.execute(httppost);
		                Result = inputStreamToString(response.getEntity().getContent()).toString();
		            } catch (ClientProtocolException e) {
		               e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
	            }
	            
	            
	            try{
	            	// An empty Result makes this throw JSONException, which skips the clear and
	            	// leaves both the tables and the stored version as they were.
	            	JSONArray jsonResponse = new JSONArray(Result);
	            	Log.d("", "1checkMRTSQLite_have:"+dbHelper.checkMRTSQLite_have());
	            	// Every field is read once before the tables are cleared, so bad data leaves them as they were.
	            	String[][] keys = {{"路線","服務概況"},
	            			{"捷運站","景點名稱","景點位址","聯絡電話","交通資訊","開放時間","景點介紹","最新活動","經緯度"},
	            			{"MRT_Name","Latitude","Longitude","xAxis","yAxis","toiletsIn","toiletsOut","bikeOnWorkingdays","bikeOnHolidays"}};
	            	// Inner arrays after the third are not checked, and no branch below inserts
	            	// them either.
	            	for(int i=0;i<jsonResponse.length() && i<keys.length;i++){
	            		JSONArray rows = jsonResponse.getJSONArray(i);
	            		for(int j=0;j<rows.length();j++){
	            			for(String key : keys[i]) rows.getJSONObject(j).getString(key);
	            		}
	            	}
	            	// An empty top-level array leaves the old rows in place, yet the version is
	            	// still recorded further down.
	            	if(jsonResponse.length()!=0){
	            		dbHelper.clearMRT_DB();		
	            	}
	            	
	            	Log.d("", "2checkMRTSQLite_have:"+dbHelper.checkMRTSQLite_have());
	            	for(int i=0;i<jsonResponse.length();i++){           		
	            		JSONArray jsonChildArray = jsonResponse.getJSONArray(i);
	            		for(int j=0;j<jsonChildArray.length();j++){
	            			JSONObject jsonChildNode = jsonChildArray.getJSONObject(j);
	            			if(i==0){//線路路線DB
	            				// The server encodes line breaks as the literal token __newline__,
	            				// which is turned back into "\n" here; scenic rows are stored
	            				// without this replacement.
	            				dbHelper.Traffic_MRT_Line_insert(jsonChildNode.getString("路線").replace("__newline__", "\n")
	            						,jsonChildNode.getString("服務概況").replace("__newline__", "\n"));
	            				
	                		}else if(i==1){
	                			Log.d("", "aaaaaaaaaaaaaaaaaaaaaa "+jsonChildNode.getString("捷運站")+"  "+jsonChildNode.getString("開放時間"));
	                			dbHelper.Traffic_MRT_Scenic_insert(jsonChildNode.getString("捷運站")
					    				,jsonChildNode.getString("景點名稱")
					    				,jsonChildNode.getString("景點位址")
					    				,jsonChildNode.getString("聯絡電話")
					    				,jsonChildNode.getString("交通資訊")
					    				,jsonChildNode.getString("開放時間")
					    				,jsonChildNode.getString("景點介紹")
					    				,jsonChildNode.getString("最新活動")
					    				,jsonChildNode.getString("經緯度"));
	                		}else if(i==2){
					    		dbHelper.Traffic_MRT_Station_insert(jsonChildNode.getString("MRT_Name").replace("__newline__", "\n")
					    				,jsonChildNode.getString("Latitude").replace("__newline__", "\n")
					    				,jsonChildNode.getString("Longitude").replace("__newline__", "\n")
					    				,jsonChildNode.getString("xAxis").replace("__newline__", "\n")
					    				,jsonChildNode.getString("yAxis").replace("__newline__", "\n")
					    				,jsonChildNode.getString("toiletsIn").replace("__newline__", "\n")
					    				,jsonChildNode.getString("toiletsOut").replace("__newline__", "\n")
					    				,jsonChildNode.getString("bikeOnWorkingdays").replace("__newline__", "\n")
					    				,jsonChildNode.getString("bikeOnHolidays").replace("__newline__", "\n"));
	                		}	
	            		}
	            	}
	            	// Reached only when parsing, validation and every insert finished without a
	            	// JSONException.
	            	UpdateVersion.edit().putInt("Traffic_MRT_Station", VersionCode).apply();
	            	
	            }catch (JSONException e1) {
	            	e1.printStackTrace();
	            }			    
				// The raw body is returned, but onPostExecute does nothing with it.
				return Result;
			}
			
			/**
			 * Joins lines with no separator, so line breaks in the body are dropped; a read error
			 * returns whatever was read so far.
			 */
			private StringBuilder inputStreamToString(InputStream is) {
				String rLine = "";
				StringBuilder answer = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				try {
					while ((rLine = rd.readLine()) != null) {
						answer.append(rLine);
					}
				} catch (IOException e) {
					
				}
				return answer;
			} 
			@Override
			protected void onPostExecute(String result) {
			}
			
	 }
	
	
	/**
	 * Saves the context for the shared runnable and starts it on a new thread on each call;
	 * overlapping calls share that one context field.
	 */
	public static void checkAPPVersion(Context mContext){
		updateContext = mContext;
		new Thread(runnable).start();
	}
	
	/**
	 * Fetches and cleans the store listing page with HtmlCleaner, takes the text of the
	 * softwareVersion element and compares it with the installed versionName.
	 */
	static Runnable runnable = new Runnable(){
		@Override
		public void run(){
			String StoreVersion = null;
			try {			
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				URL url = new URL("https://play.google.com/store/apps/details?id=com.galmebex.news");
				TagNode rootTagNode = htmlCleaner.clean(url);
				//XPath
				Object[] appversion = rootTagNode.evaluateXPath("//div[@itemprop='softwareVersion']");
				Log.d("ssssssss", "appversion: "+appversion.length);
				TagNode tagNode;
				// If several elements match, the last one wins; if none match, StoreVersion stays
				// null and no notification is shown.
				for (int i = 0; i < appversion.length; i++) {
					tagNode=(TagNode) appversion[i]; 
					// Whitespace is removed so padding in the page text does not cause a mismatch,
					// e.g. " 1.2.3 " becomes "1.2.3".
					StoreVersion = tagNode.getText().toString().replaceAll("\\s+","");
				}
				PackageInfo pInfo;
				pInfo = updateContext.getPackageManager().getPackageInfo(
						updateContext.getPackageName(), 0);  
				String userVersion = pInfo.versionName.toString();
				Log.d("checkAPP","APP:"+updateContext.getApplicationContext().getPackageName()+"  userVersion:"+userVersion+"   StoreVersion:"+StoreVersion);
				//更新提醒
				if(StoreVersion != null && !userVersion.equals(StoreVersion)){
					UpdateNotification(userVersion,StoreVersion);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XPatherException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	public static void UpdateNotification(String userVersion,String StoreVersion){
		NotificationManager mrtnotify = (NotificationManager)updateContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(android.content.Intent.ACTION_VIEW,  
			    Uri.parse("market://details?id=com.galmebex.news"));
		// NEW_TASK is needed because the activity is launched from a notification rather than from
		// an activity.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(updateContext, 0,
			    notifyIntent, 0);						 
		Notification n = new Notification();
		Notification notification = new NotificationCompat.Builder(updateContext)
				    .setContentIntent(appIntent)
				    .setSmallIcon(R.drawable.metro_icon)
				    .setTicker("搭車吧，台北有更新版本")
				    .setAutoCancel(true)
				    .setContentTitle("搭車吧，台北")
				    .setContentText("目前版本:"+userVersion+" 商店版本:"+StoreVersion)
				    .build();				        
		// The fixed id 0 makes a repeated notice replace the earlier one instead of stacking.
		mrtnotify.notify(0, notification);
	}
	
	/**
	 * The same line-joining reader as the one inside getMRT_Data, except that read errors are
	 * logged.
	 */
	private static StringBuilder inputStreamToString(InputStream is) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}
}
