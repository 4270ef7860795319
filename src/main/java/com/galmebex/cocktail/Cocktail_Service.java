/*
 * Keeps an edge panel showing nearby items for one of three modes, chosen by the "edge_select"
 * preference: bus arrivals, YouBike stations or car parks. A start command connects a
 * fused-location client. Each fix in onLocationChanged stores the position and, when the current
 * mode has no list yet, starts the matching AsyncTask, which joins a local SQLite lookup with a
 * web API response. Each task's onPostExecute stores its list in a shared field, resets page_count
 * and posts EdgePageTimer. The timer calls updateEdgeStatus to draw one item every 5 seconds and
 * starts a fresh task after enough ticks or when the chosen bus stop changes. The *_update flags
 * keep a second task of the same kind from starting while one is running.
 */
package com.galmebex.cocktail;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.galmebex.api.API_Connection;
import com.galmebex.bus.BusPage;
import com.galmebex.bus.BusRouteModel;
import com.galmebex.bus.BusSQLite;
import com.galmebex.bus.BusStopModel;
import com.galmebex.carparking.CarParking_ContentPage;
import com.galmebex.carparking.CarParking_Model;
import com.galmebex.carparking.CarParking_Page;
import com.galmebex.carparking.CarParking_SQLite;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.ubike.SQLite;
import com.galmebex.ubike.UbikePage;
import com.galmebex.ubike.Ubike_Calc;
import com.galmebex.ubike.Ubike_Data_Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cocktail (edge panel) service that is updated periodically.
 */
public class Cocktail_Service extends Service implements
		LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Application context, re-read on every start command; the intent builders and checkNetWork
	 * use it.
	 */
	Context mContext;
	/**
	 * Preferences file "edge_setting" holding edge_select and edge_bus_select; the timer re-reads
	 * it on each tick, so a mode change shows without a new start command.
	 */
	SharedPreferences settings = null;
	/**
	 * Formats distances after division by 1000 with at most one fraction digit, e.g. 1234 becomes
	 * "1.2".
	 */
	NumberFormat nf;

	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;
	/**
	 * Read by onConnected: location updates are requested only once onStartCommand has set this to
	 * true.
	 */
	boolean mUpdatesRequested = false;
	
	/**
	 * The one RemoteViews that every draw and every task's progress-bar change writes into;
	 * onStartCommand replaces it with a fresh instance.
	 */
	RemoteViews edge_remoteview;
	
	BusSQLite bus_dbHelper;
	/**
	 * Arrival rows for the current stop built by getBusStopList; null until its first success, and
	 * kept unchanged when a later run fails.
	 */
	ArrayList<JSONObject> bus_list;
	/**
	 * YouBike rows with Name, Distance, Bike and Park keys; set back to null when a refresh
	 * returns nothing.
	 */
	JSONArray ubike_list;
	CarParking_SQLite car_dbHelper;
	/**
	 * Nearby car parks with their live counts; replaced only by a non-empty refresh.
	 */
	ArrayList<CarParking_Model>carpark_list ;
	FavoriteSQLite fsq;
	/**
	 * "auto" means the nearest stop; any other value is a stop name picked in settings.
	 * getBusStopList reads it again before querying.
	 */
	String bus_select_stopZh;
	/**
	 * "bus", "ubike" or "carpark"; any other value draws no mode card.
	 */
	String edge_select = "carpark";
	SQLite ubike_dbHelper;
	
	/**
	 * Main-thread handler for EdgePageTimer. Every task posts the timer to it from onPostExecute,
	 * so the list fields are assigned on the main thread.
	 */
	Handler handler_news = new Handler();
	/**
	 * Index of the item drawn next. EdgePageTimer wraps it to 0 once it passes the list size, and
	 * a refresh resets it to 0.
	 */
	int page_count = 0;
	/**
	 * Ticks since the last refresh. At 5 seconds per tick, a value above 12 means about a minute
	 * has passed.
	 */
	int update_count = 0;
	/**
	 * Anchor for the "moved far" check; 0.0 means no fix yet, so the first fix only sets the
	 * anchor.
	 */
	Double check_lat = 0.0;
	Double check_lon = 0.0;
	/**
	 * Latest fix, null until onLocationChanged has run once; the refresh branches of EdgePageTimer
	 * pass these values to the tasks.
	 */
	Double currentLat;
	Double currentLon;
	/**
	 * Stop name the bus task last queried, written from its background thread; EdgePageTimer
	 * compares it with the chosen stop to decide when to refetch.
	 */
	String currentStop = null;
	
	/**
	 * Each flag is set in onPreExecute and cleared in onPostExecute of its task, and every launch
	 * site checks it, so at most one task of each kind is in flight.
	 */
	boolean ubike_update = false;
	boolean bus_update = false;
	boolean carpark_update = false;

	/**
	 * The service is only started, never bound, so bind requests get no binder.
	 */
	@Override
	public IBinder onBind(Intent arg0) {		
		return null;
	}

	/**
	 * Every start command rebuilds the RemoteViews and a new GoogleApiClient, disconnecting the
	 * earlier client. The database helpers are created once and closed when onDestroy runs.
	 * Location is only connected when fine-location permission is granted.
	 * Without it no fix arrives, so the panel stays on its initial state and no data task ever
	 * starts.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = getApplicationContext();
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		// Re-read on every start command, so each command draws with the current mode and stop
		// choice.
		settings = mContext.getSharedPreferences("edge_setting", 0);
		edge_select = settings.getString("edge_select", "carpark");
		bus_select_stopZh = settings.getString("edge_bus_select", "auto");

		// A fresh RemoteViews per start, so actions recorded on the earlier instance are not
		// carried over.
		edge_remoteview = new RemoteViews(getPackageName(), R.layout.sample_panel);
		// The helpers survive repeated start commands and are closed only in onDestroy.
		if(bus_dbHelper == null) bus_dbHelper = new BusSQLite(getApplicationContext());
		if(ubike_dbHelper == null) ubike_dbHelper =  new SQLite(getApplicationContext());
		if(car_dbHelper == null) car_dbHelper = new CarParking_SQLite(getApplicationContext());
		if(fsq == null) fsq = new FavoriteSQLite(getApplicationContext());
		
		// Asks for high-accuracy fixes every 5 s, with at most one fix per second.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(5*1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000);

		// The previous client is disconnected first; otherwise two clients would keep delivering
		// fixes to this same listener.
		if(mLocationClient != null){
			mLocationClient.disconnect();
		}
		mLocationClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		mUpdatesRequested = true;
		
		//同意授權權限才執行
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED){
			mLocationClient.connect();
		}

		// Draws at once, so the panel shows the location warning or the waiting state before any
		// fix arrives.
		updateEdgeStatus(edge_remoteview, isLocationEnabled(mContext));

		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Draws the current mode from page_count and pushes the result to all panel instances. With
	 * location off, every card is replaced by the warning layout, whose tap opens that mode's
	 * page. With location on, the mode's card is shown, or the warning layout with a network or
	 * locating message while the list is still null. When the list exists but page_count is past
	 * its end, no card text changes, so the panel keeps what it showed last.
	 */
	public void updateEdgeStatus(RemoteViews rv, boolean location_enable) {
		if(!location_enable){
			rv.setViewVisibility(R.id.location_warnLayout, View.VISIBLE);
			edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
			rv.setViewVisibility(R.id.title_layout, View.GONE);
			rv.setViewVisibility(R.id.bus_layout, View.GONE);
			rv.setViewVisibility(R.id.ubike_layout, View.GONE);
			rv.setViewVisibility(R.id.carparking_layout, View.GONE);
			
			// Each mode sets its own label, hint and tap target; an unknown edge_select leaves the
			// warning texts as they were.
			if(edge_select.equals("bus")){
				rv.setTextViewText(R.id.location_warn_type, "等公車");
				rv.setTextViewText(R.id.location_warn_text, "開啟GPS查看即時動態，或點擊開啟「查路線」");
				
				Intent intent_next = new Intent(mContext, BusPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("from_type", "findLine");
				bundle.putBoolean("edge", true);
				bundle.putString("edge_stopZh", "auto");
				intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_next.putExtras(bundle);
				// Request code 0 with FLAG_CANCEL_CURRENT cancels any matching PendingIntent for
				// this activity and builds a new one, so taps always carry these extras.
				PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
						PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.location_warnLayout,
						itemClickPendingIntent);
				
			}else if(edge_select.equals("ubike")){
				rv.setTextViewText(R.id.location_warn_type, "YouBike");
				rv.setTextViewText(R.id.location_warn_text, "開啟GPS看動態，或點擊開啟「YouBike」");
				
				Intent intent_next = new Intent(mContext, UbikePage.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("edge", true);
				intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_next.putExtras(bundle);
				PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
						PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.location_warnLayout,
						itemClickPendingIntent);
				
			}else if(edge_select.equals("carpark")){
				rv.setTextViewText(R.id.location_warn_type, "汽車位");
				rv.setTextViewText(R.id.location_warn_text, "開啟GPS看動態，或點擊開啟「找停車場」");

				Intent intent_next = new Intent(mContext, CarParking_Page.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("edge", true);
				bundle.putBoolean("edge_gps", false);
				intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_next.putExtras(bundle);
				PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
						PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.location_warnLayout,
						itemClickPendingIntent);
				
			}
	
		}else{
			rv.setViewVisibility(R.id.location_warnLayout, View.GONE);
			rv.setViewVisibility(R.id.title_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.bus_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.ubike_layout, View.VISIBLE);
			
			// Re-read here, so a mode switched in settings takes effect on the next tick.
			edge_select = settings.getString("edge_select", "carpark");
			if(edge_select.equals("bus")){
				rv.setTextViewText(R.id.metro_channel, "等公車");
				rv.setViewVisibility(R.id.title_layout, View.VISIBLE);
				rv.setViewVisibility(R.id.bus_layout, View.VISIBLE);
				rv.setViewVisibility(R.id.ubike_layout, View.GONE);
				rv.setViewVisibility(R.id.carparking_layout, View.GONE);
				
				// Draws only while page_count is inside the list; EdgePageTimer wraps the index
				// before it calls here.
				if(bus_list != null && bus_list.size() > page_count){
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					
					try {
						
						rv.setTextViewText(R.id.station_name, bus_list.get(page_count).getString("stopZh"));
						rv.setTextViewText(R.id.bus_routeZh, bus_list.get(page_count).getString("routeZh"));
						// "0" marks the outbound leg, shown with destinationZh; any other value is
						// the return leg, shown with departureZh.
						if(bus_list.get(page_count).getString("goBack").equals("0")){
							rv.setTextViewText(R.id.bus_content, "去程\t\t往" + bus_list.get(page_count).getString("destinationZh"));
						}else{
							rv.setTextViewText(R.id.bus_content, "回程\t\t往" + bus_list.get(page_count).getString("departureZh"));
						}
						// The estimateTime rules, checked in order: empty gives the no-data label
						// (local fallback rows), 1 gives the arriving-soon label, -1 to -4 each
						// give a fixed status label, and city "22" shows the number unchanged as
						// minutes. Anything else is integer-divided by 60, e.g. "185" shows 3.
						if(bus_list.get(page_count).getString("estimateTime").equals("")){
							rv.setTextViewText(R.id.bus_time, "查無資料");
						}else if(Integer.valueOf(bus_list.get(page_count).getString("estimateTime")) <= 1 
								&& Integer.valueOf(bus_list.get(page_count).getString("estimateTime")) > 0 ){
							rv.setTextViewText(R.id.bus_time, "即將進站");
						}else if(bus_list.get(page_count).getString("estimateTime").equals("-1")){
							rv.setTextViewText(R.id.bus_time, "尚未發車");
						}else if(bus_list.get(page_count).getString("estimateTime").equals("-2")){
							rv.setTextViewText(R.id.bus_time, "此站不停");
						}else if(bus_list.get(page_count).getString("estimateTime").equals("-3")){
							rv.setTextViewText(R.id.bus_time, "末班已過");
						}else if(bus_list.get(page_count).getString("estimateTime").equals("-4")){
							rv.setTextViewText(R.id.bus_time, "已無班車");
						}else if(bus_list.get(page_count).getString("city").equals("22")){
							rv.setTextViewText(R.id.bus_time, bus_list.get(page_count).getString("estimateTime")+"分鐘");
						}else{
							rv.setTextViewText(R.id.bus_time, Integer.valueOf(bus_list.get(page_count).getString("estimateTime"))/60 + "分鐘");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Tapping the title or the card opens BusPage on the stop now shown, named in
					// "edge_stopZh".
					Intent intent_next = new Intent(mContext, BusPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("from_type", "edge");
					bundle.putBoolean("edge", true);
					try {
						bundle.putString("edge_stopZh", bus_list.get(page_count).getString("stopZh"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_CANCEL_CURRENT);
					rv.setOnClickPendingIntent(R.id.title_layout,
							itemClickPendingIntent);
					rv.setOnClickPendingIntent(R.id.bus_layout,
							itemClickPendingIntent);
					
			        
				}else if(bus_list == null){
					rv.setViewVisibility(R.id.location_warnLayout, View.VISIBLE);
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					rv.setViewVisibility(R.id.title_layout, View.GONE);
					rv.setViewVisibility(R.id.bus_layout, View.GONE);
					rv.setViewVisibility(R.id.ubike_layout, View.GONE);
					rv.setViewVisibility(R.id.carparking_layout, View.GONE);
					rv.setTextViewText(R.id.location_warn_type, "等公車");
					
					if(!checkNetWork()){
						rv.setTextViewText(R.id.location_warn_text, "目前網路無法連線，請重新確認！");
					}else{
						rv.setTextViewText(R.id.location_warn_text, "定位中，請稍候。建議定位模式為「高精確度」");
					}
					
					Intent intent_next = new Intent(mContext, BusPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("from_type", "findLine");
					bundle.putBoolean("edge", true);
					bundle.putString("edge_stopZh", "auto");
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_CANCEL_CURRENT);
					rv.setOnClickPendingIntent(R.id.location_warnLayout,
							itemClickPendingIntent);
					
				}
			}else if(edge_select.equals("ubike")){
				rv.setTextViewText(R.id.metro_channel, "YouBike");
				rv.setViewVisibility(R.id.title_layout, View.VISIBLE);
				rv.setViewVisibility(R.id.bus_layout, View.GONE);
				rv.setViewVisibility(R.id.ubike_layout, View.VISIBLE);
				rv.setViewVisibility(R.id.carparking_layout, View.GONE);
				
				if(ubike_list != null && ubike_list.length() > page_count){
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					
					try {
						rv.setTextViewText(R.id.station_name, ubike_list.getJSONObject(page_count).getString("Name"));
						// Distances of 100 or more after division by 1000 show the fixed "99UP"
						// text; otherwise nf formats the value, e.g. 2560 shows "2.6".
						if(Double.valueOf(ubike_list.getJSONObject(page_count).getString("Distance"))/1000 >= 100){
							rv.setTextViewText(R.id.ubike_distance, "距99UP公里");
						}else{
							rv.setTextViewText(R.id.ubike_distance, "距"+ nf.format(Double.valueOf(ubike_list.getJSONObject(page_count).getString("Distance"))/1000) +"公里");
						}
						rv.setTextViewText(R.id.ubike_bikeNum, ubike_list.getJSONObject(page_count).getString("Bike"));
						rv.setTextViewText(R.id.ubike_parkNum, ubike_list.getJSONObject(page_count).getString("Park"));
						
					}catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent_next = new Intent(mContext, UbikePage.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("edge", true);
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_CANCEL_CURRENT);
					rv.setOnClickPendingIntent(R.id.title_layout,
							itemClickPendingIntent);
					rv.setOnClickPendingIntent(R.id.ubike_layout,
							itemClickPendingIntent);
					
				}else if(ubike_list == null){
					rv.setViewVisibility(R.id.location_warnLayout, View.VISIBLE);
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					rv.setViewVisibility(R.id.title_layout, View.GONE);
					rv.setViewVisibility(R.id.bus_layout, View.GONE);
					rv.setViewVisibility(R.id.ubike_layout, View.GONE);
					rv.setViewVisibility(R.id.carparking_layout, View.GONE);
					rv.setTextViewText(R.id.location_warn_type, "YouBike");
					
					if(!checkNetWork()){
						rv.setTextViewText(R.id.location_warn_text, "目前網路無法連線，請重新確認！");
					}else{
						rv.setTextViewText(R.id.location_warn_text, "定位中，請稍候。建議定位模式為「高精確度」");
					}
					
					Intent intent_next = new Intent(mContext, UbikePage.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("edge", true);
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_CANCEL_CURRENT);
					rv.setOnClickPendingIntent(R.id.location_warnLayout,
							itemClickPendingIntent);
					
				}
			}else if(edge_select.equals("carpark")){
				// Car park mode hides the shared title layout, because carparking_layout carries
				// its own title.
				rv.setTextViewText(R.id.carparking_metro_channel, "汽車位");
				rv.setViewVisibility(R.id.title_layout, View.GONE);
				rv.setViewVisibility(R.id.bus_layout, View.GONE);
				rv.setViewVisibility(R.id.ubike_layout, View.GONE);
				rv.setViewVisibility(R.id.carparking_layout, View.VISIBLE);
				
				if(carpark_list != null && carpark_list.size() > page_count){
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					
					rv.setTextViewText(R.id.carparking_name, carpark_list.get(page_count).getName());
					// Same distance rule as the YouBike card, but read from the model instead of
					// JSON.
					if(carpark_list.get(page_count).getDistance()/1000 >= 100){
						rv.setTextViewText(R.id.carparking_distance, "距99UP公里");
					}else{
						rv.setTextViewText(R.id.carparking_distance, "距"+nf.format(carpark_list.get(page_count).getDistance()/1000) +"公里");
					}
					
					// -9999 is the value getNearlyCarParking_List leaves when the server sent no
					// count for this lot, so the no-info label is shown. Other negative counts
					// show blank text, and zero or more shows the count.
					if(carpark_list.get(page_count).Car_ParkNumber == -9999){
						rv.setViewVisibility(R.id.carparking_NullText_layout, View.VISIBLE);
						rv.setViewVisibility(R.id.carparking_parkText, View.GONE);
						rv.setViewVisibility(R.id.carparking_parkNum, View.GONE);
						rv.setTextViewText(R.id.carparking_NullText, "查無資訊");
					}else if(carpark_list.get(page_count).Car_ParkNumber < 0){
						rv.setViewVisibility(R.id.carparking_NullText_layout, View.GONE);
						rv.setViewVisibility(R.id.carparking_parkText, View.VISIBLE);
						rv.setViewVisibility(R.id.carparking_parkNum, View.VISIBLE);
						rv.setTextViewText(R.id.carparking_parkText, "");
						rv.setTextViewText(R.id.carparking_parkNum, "");
					}else{
						rv.setViewVisibility(R.id.carparking_NullText_layout, View.GONE);
						rv.setViewVisibility(R.id.carparking_parkText, View.VISIBLE);
						rv.setViewVisibility(R.id.carparking_parkNum, View.VISIBLE);
						rv.setTextViewText(R.id.carparking_parkText, "可停");
						rv.setTextViewText(R.id.carparking_parkNum, carpark_list.get(page_count).Car_ParkNumber+"");
					}
					
					// The tapped lot is passed as JSON built by changeJSONObject; if that throws,
					// the intent goes out without "object".
					Intent intent_next = new Intent(mContext, CarParking_ContentPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					bundle.putBoolean("favorite", false);
					bundle.putBoolean("edge", true);
					try {
						bundle.putString("object", changeJSONObject(carpark_list.get(page_count)).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					// FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras, so each
					// tick's tap carries the lot now on screen.
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.carparking_layout,
							itemClickPendingIntent);
					
			        
				}else if(carpark_list == null){
					rv.setViewVisibility(R.id.location_warnLayout, View.VISIBLE);
					edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
					rv.setViewVisibility(R.id.title_layout, View.GONE);
					rv.setViewVisibility(R.id.bus_layout, View.GONE);
					rv.setViewVisibility(R.id.ubike_layout, View.GONE);
					rv.setViewVisibility(R.id.carparking_layout, View.GONE);
					rv.setTextViewText(R.id.location_warn_type, "汽車位");
					
					if(!checkNetWork()){
						rv.setTextViewText(R.id.location_warn_text, "目前網路無法連線，請重新確認！");
					}else{
						rv.setTextViewText(R.id.location_warn_text, "定位中，請稍候。建議定位模式為「高精確度」");
					}
					
					Intent intent_next = new Intent(mContext, CarParking_Page.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("edge", true);
					bundle.putBoolean("edge_gps", false);
					intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_next.putExtras(bundle);
					PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
							PendingIntent.FLAG_CANCEL_CURRENT);
					rv.setOnClickPendingIntent(R.id.location_warnLayout,
							itemClickPendingIntent);
					
				}
			}
		
		}
		
		// The settings button is wired in every state, the location warning included.
		Intent intent_next = new Intent(mContext, Cocktail_Setting.class);
		intent_next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
		PendingIntent itemClickPendingIntent = PendingIntent.getActivity(mContext, 0, intent_next,
				PendingIntent.FLAG_CANCEL_CURRENT);
		rv.setOnClickPendingIntent(R.id.edge_setting,itemClickPendingIntent);
		
		// Pushes the same RemoteViews to every panel instance of CocktailSampleProvider; with none
		// registered, the loop does nothing.
		SlookCocktailManager mgr = SlookCocktailManager.getInstance(mContext);
		int[] cocktailIds = mgr.getCocktailIds(new ComponentName(mContext
				, CocktailSampleProvider.class));
		for (int i = 0; i < cocktailIds.length; i++) {
			mgr.updateCocktail(cocktailIds[i], rv);
		}
		
	}

	/**
	 * Stops location updates, closes the four database helpers and removes pending ticks, so no
	 * tick redraws after the service is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnecting ends the location updates; a client that is not connected has none to
		// stop.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}
		if(bus_dbHelper != null){
			bus_dbHelper.close();
		}
		if(ubike_dbHelper != null){
			ubike_dbHelper.close();
		}
		if(car_dbHelper != null){
			car_dbHelper.close();
		}
		if(fsq != null){
			fsq.close();
		}
		handler_news.removeCallbacks(EdgePageTimer);
	}
	
	/**
	 * One tick wraps page_count, draws, advances, and then either reposts itself after 5 s or
	 * starts a refresh task. When a task starts, the tick is not reposted here; the task's
	 * onPostExecute reposts it 500 ms later, which keeps a single tick chain running.
	 */
	private Runnable EdgePageTimer = new Runnable() {  
        public void run() { 
        	edge_select = settings.getString("edge_select", "carpark");
        	// Wraps before drawing: with 4 rows and page_count 4, the index goes back to 0 and row
        	// 0 is drawn.
        	if(edge_select.equals("bus")){
        		if(bus_list != null && page_count >= bus_list.size()){
            		page_count = 0;
            	}
        	}else if(edge_select.equals("ubike")){
        		if(ubike_list != null && page_count >= ubike_list.length()){
            		page_count = 0;
            	}
        	}else if(edge_select.equals("carpark")){
        		if(carpark_list != null && page_count >= carpark_list.size()){
            		page_count = 0;
            	}
        	}
        	
        	updateEdgeStatus(edge_remoteview, isLocationEnabled(mContext));
    		page_count++;
    		update_count++;
    		
    		// YouBike and car park modes refresh once update_count passes 12, which is the 13th
    		// tick or about a minute. The refresh also needs a non-zero fix and no running task of
    		// that kind.
    		if(update_count > 12 && (edge_select.equals("ubike") || edge_select.equals("carpark")) ){
    			
    			if(edge_select.equals("ubike") && currentLat != 0.0 && currentLon != 0.0 && !ubike_update){
    				new getUbikeList()
    			    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentLat,currentLon);
    			}else if(edge_select.equals("carpark") && currentLat != 0.0 && currentLon != 0.0 && !carpark_update){
    				new getNearlyCarParking_List()
    				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentLat,currentLon);
        		}else{
    				Log.d("", "runnable missing 1");
    			}
    			// Reset whether or not a task was started.
    			update_count = 0;
    			
    		}else if(update_count <= 12 
    				&& (!edge_select.equals("bus")
    				|| settings.getString("edge_bus_select", "auto").equals(currentStop)
    				|| settings.getString("edge_bus_select", "auto").equals("auto")
    				|| currentStop == null)){
    			
    			// Reached before the 13th tick in any mode other than bus. In bus mode it is
    			// reached only while the chosen stop is "auto", equals currentStop, or no stop has
    			// been queried yet. Otherwise bus mode falls through to an immediate refetch, so a
    			// stop picked in settings shows within one tick.
    			handler_news.postDelayed(this, 5000);
    			
    		}else{
    			Log.d("", "select:"+settings.getString("edge_bus_select", "auto")+"   current:"+currentStop);
    			// Bus refetch, on the 13th tick or when the chosen stop differs from currentStop.
    			if(edge_select.equals("bus") && currentLat != 0.0 && currentLon != 0.0 && !bus_update){
    				new getBusStopList()
    				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentLat,currentLon);
    			}else{
    				Log.d("", "runnable missing 2");
    			}
    			update_count = 0;
    		}
    		Log.d("", "runnable ok");
    		
        }  
    }; 
	
	/**
	 * Disconnecting the client also ends the updates requested in onConnected.
	 */
	private void stopPeriodicUpdates() {
		mLocationClient.disconnect();
	}

	private void startPeriodicUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mLocationClient, mLocationRequest, this);
	}

	/**
	 * Connection failures are ignored; the panel keeps whatever it drew last.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	/**
	 * Requests fused updates with the 5 s / 1 s request built in onStartCommand; they are
	 * delivered to onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle arg0) {		
		if (mUpdatesRequested) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient, mLocationRequest, this);
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	/**
	 * Ignores fixes with a zero latitude or longitude. The first fix sets the anchor. A later fix
	 * more than 500 from the anchor, as measured by Ubike_Calc.getDistance, moves the anchor and
	 * resets edge_bus_select to "auto", so bus mode returns to the nearest stop. A task starts
	 * here only when the current mode has no list yet; later refreshes come from EdgePageTimer.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location.getLatitude() != 0 && location.getLongitude() != 0) {
			if (check_lat == 0 && check_lon == 0) {
				check_lat = location.getLatitude();
				check_lon = location.getLongitude();
			} else if (LatLngchange(check_lat, check_lon,
					location.getLatitude(), location.getLongitude())) {
				check_lat = location.getLatitude();
				check_lon = location.getLongitude();
				
				// commit writes synchronously, so the next bus task reads "auto".
				settings.edit()
			   .putString("edge_bus_select", "auto")
			   .commit();
			}
			currentLat = location.getLatitude();
			currentLon = location.getLongitude();
			if(edge_select.equals("bus") && bus_list == null && !bus_update){
				new getBusStopList()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,location.getLatitude(),location.getLongitude());
			}else if(edge_select.equals("ubike") && ubike_list == null && !ubike_update){
				new getUbikeList()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,location.getLatitude(),location.getLongitude());
			}else if(edge_select.equals("carpark") && carpark_list == null && !carpark_update){
				new getNearlyCarParking_List()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentLat,currentLon);
			}			
		}
	}

	/**
	 * True only when the distance is strictly above 500; exactly 500 counts as no move.
	 */
	public Boolean LatLngchange(Double old_lat,Double old_lon,Double new_lat, Double new_lon ){
		if(Ubike_Calc.getDistance(old_lat, old_lon, new_lat, new_lon) > 500){
			return true;
		}else{
			return false;
		}	

    }
	/**
	 * Copies the model fields into the JSON shape passed to CarParking_ContentPage as the "object"
	 * extra, keyed by lower-case forms of the getter names.
	 */
	public JSONObject changeJSONObject(CarParking_Model park)throws JSONException{
		JSONObject object = new JSONObject();
		object.put("id", park.getId())
		.put("city", park.getCity())
		.put("lat", park.getLat())
		.put("lon", park.getLon())
		.put("area", park.getArea())
		.put("name", park.getName())
		.put("type", park.getType())
		.put("summary", park.getSummary())
		.put("address", park.getAddress())
		.put("telephone", park.getTelephone())
		.put("payex", park.getPayex())
		.put("servicetime", park.getServiceTime())
		.put("totalcar", park.getTotalCar())
        .put("totalmotor", park.getTotalMotor())
		.put("totalbike", park.getTotalBike())
        .put("totalbike", park.getTotalBike())
        .put("distance", park.getDistance());
		return object;
    }
	/**
	 * True when either the GPS or the network provider is enabled; otherwise updateEdgeStatus
	 * shows the location warning.
	 */
	public boolean isLocationEnabled(Context context){
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
    }
	/**
	 * True when there is an active network that is connected or connecting; null network info
	 * counts as offline.
	 */
	public boolean checkNetWork() {
		boolean netState = false;
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		if (ni != null && ni.isConnectedOrConnecting()){
			netState = true;
		}
		return netState;
	}

	/**
	 * Builds at most six arrival rows for one stop by joining the live stop API with route names
	 * from BusSQLite. Rows are sorted by fav_sort, so favourite matches come first. When the API
	 * yields nothing, the task falls back to a route list from the local database with no times.
	 */
	class getBusStopList extends AsyncTask<Double,Integer,ArrayList<JSONObject>> {
		/**
		 * Stays null when neither source yields rows; onPostExecute then keeps the old bus_list.
		 */
		ArrayList<JSONObject> result;
		int love_count = 0 ;
		int love_check_count = 0;

		/**
		 * Runs on the main thread before doInBackground, so bus_update is already set when any
		 * other launch site checks it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("", "bus_update");
			bus_update = true;
			edge_remoteview.setViewVisibility(R.id.progressBar, View.VISIBLE);
		}

		@Override
		protected ArrayList<JSONObject> doInBackground(Double... Location) {
			ArrayList<BusStopModel> BusStopList = null;
			// Read again here, so a stop picked after the task was created is the one used.
			bus_select_stopZh = settings.getString("edge_bus_select", "auto");
			
			if(bus_select_stopZh.equals("auto")){
				BusStopList = bus_dbHelper.getNearlyBusStop(Location[0], Location[1]);
			}
			// In auto mode with no nearby stop in the database there is nothing to query, so null
			// is returned without a network call.
			if((BusStopList == null || BusStopList.size() <= 0) && bus_select_stopZh.equals("auto")){
				return null;
			}else{
				JSONArray bus_list = null;
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = null;
				// A chosen stop is queried by name; in auto mode the first row of getNearlyBusStop
				// is used. currentStop records which stop this run covers.
				if(!bus_select_stopZh.equals("auto")){
					httpGet = new HttpGet(
							API_Connection.BusStopAPI + Uri.encode(bus_select_stopZh));
					currentStop = bus_select_stopZh;
				}else{
					httpGet = new HttpGet(API_Connection.BusStopAPI + Uri.encode(BusStopList.get(0).getstopZh()));
					currentStop = BusStopList.get(0).getstopZh();
				}
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream inputStream = httpEntity.getContent();

					BufferedReader bReader = new BufferedReader(
							new InputStreamReader(inputStream, "utf-8"), 8);
					StringBuilder sBuilder = new StringBuilder();

					String line = null;
					while ((line = bReader.readLine()) != null) {
						sBuilder.append(line + "\n");
					}
					bReader.close();
					inputStream.close();
					// Any I/O or parse failure leaves bus_list null, which selects the local
					// fallback below.
					bus_list = new JSONArray(sBuilder.toString());
					
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				} finally {
					// Shutting down the connection manager releases the connection after both
					// success and failure.
					httpClient.getConnectionManager().shutdown();
				}
				
				love_count = getBusLoveList();
				// Live rows: only rows whose stopZh equals currentStop are kept, each with a
				// fav_sort key. Favourites use estimateTime - 1000, non-favourites with a negative
				// code use estimateTime + 1000, and the rest use estimateTime. For example, a
				// favourite at 120 gives -880, a plain row at 300 gives 300 and a plain row at -1
				// gives 999, sorted in that order.
				if (bus_list != null && bus_list.length() > 0) {
					result = new ArrayList<JSONObject>();
					for(int i=0;i<bus_list.length();i++){
						try {
							JSONObject stop_object = new JSONObject();
							// A route missing from BusSQLite makes route_detail null; the
							// NullPointerException is caught below and that row is skipped.
							BusRouteModel route_detail = bus_dbHelper.getRouteDetail(bus_list.getJSONObject(i).getString("routeID"));
							
							stop_object.put("city", bus_list.getJSONObject(i).getString("city"))
							.put("stopZh", bus_list.getJSONObject(i).getString("stopZh"))
							.put("goBack", bus_list.getJSONObject(i).getString("goBack"))
							.put("routeZh", route_detail.getrouteZh())
							.put("departureZh", route_detail.getdepartureZh())
							.put("destinationZh", route_detail.getdestinationZh())
							.put("estimateTime", bus_list.getJSONObject(i).getString("estimateTime"));	

							if(currentStop.equals(bus_list.getJSONObject(i).getString("stopZh"))){
								if(BusRouteIDisFavorite(bus_list.getJSONObject(i).getString("routeID"), 
										bus_list.getJSONObject(i).getString("goBack"), 
										bus_list.getJSONObject(i).getString("stopZh"))){
									
									stop_object.put("fav_sort", Integer.valueOf(bus_list.getJSONObject(i).getString("estimateTime")) -1000);
									love_check_count++;
									
								}else{
									if(Integer.valueOf(bus_list.getJSONObject(i).getString("estimateTime")) < 0){
										stop_object.put("fav_sort", Integer.valueOf(bus_list.getJSONObject(i).getString("estimateTime")) +1000);
									}else{
										stop_object.put("fav_sort", Integer.valueOf(bus_list.getJSONObject(i).getString("estimateTime")));
									}
																	
								}
								
								result.add(stop_object);
							}
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (NullPointerException e1) {
							e1.printStackTrace();
						}					
					}
				} else if (bus_list != null && bus_list.length() <= 0
						|| bus_list == null) {

					// Fallback: lists every route at the stop from the local database with an
					// empty estimateTime, which the panel draws as the no-data label.
					ArrayList<BusStopModel> bus_route_list;
					if(!bus_select_stopZh.equals("auto")){
						bus_route_list = bus_dbHelper.getRouteByStop(bus_select_stopZh,currentLat,currentLon);
						currentStop = bus_select_stopZh;
					}else{
						bus_route_list = bus_dbHelper.getRouteByStop(BusStopList.get(0).getstopZh(),currentLat,currentLon);
						currentStop = BusStopList.get(0).getstopZh();
					}
					// No local routes either means the task returns null.
					if(bus_route_list != null && bus_route_list.size() > 0){
						result = new ArrayList<JSONObject>();
						for(int i=0;i<bus_route_list.size();i++){
							JSONObject stop_object = new JSONObject();
							BusRouteModel route_detail = bus_dbHelper.getRouteDetail(bus_route_list.get(i).getrouteID());
							
							try {
								stop_object.put("city", bus_route_list.get(i).getcity())
								.put("stopZh", bus_route_list.get(i).getstopZh())
								.put("goBack", bus_route_list.get(i).getgoBack())
								.put("routeZh", route_detail.getrouteZh())
								.put("departureZh", route_detail.getdepartureZh())
								.put("destinationZh", route_detail.getdestinationZh())
								.put("estimateTime", "");
								
								// This branch is reached when bus_list is null or empty. In both
								// cases the local routes are filled in, and those get no fav_sort.
								if(bus_list != null && bus_list.length() > 0){
									if(currentStop.equals(bus_list.getJSONObject(i).getString("stopZh"))){
										if(BusRouteIDisFavorite(bus_route_list.get(i).getrouteID(), 
												bus_route_list.get(i).getgoBack(), 
												bus_route_list.get(i).getstopZh())){
											
											stop_object.put("fav_sort", -1000);
											love_check_count++;
											
										}else{
											stop_object.put("fav_sort", 1000);
										}
										
										result.add(stop_object);
									}
								}else{
									result.add(stop_object);
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else{
						return null;
					}
					
				}
				
				if(result != null){
					// Ascending by fav_sort. Rows without the key make getInt throw, and the
					// comparator then returns 0 for that pair.
					Collections.sort(result, new Comparator<JSONObject>() {
	                    @Override
	                    public int compare(JSONObject lhs, JSONObject rhs) {
	                    	int i = 0 ;
							try {
								i = lhs.getInt("fav_sort")-rhs.getInt("fav_sort");
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                        return i;
	                    }
	                });
					
					// Keeps the first six after sorting, so favourites take the slots first.
					result = getSixContent(result);
				}
			}
			return result;
		}
		
		/**
		 * Copies the first six entries, or all of them when there are fewer; an empty input gives
		 * an empty list.
		 */
		public ArrayList<JSONObject> getSixContent(ArrayList<JSONObject> data_list){
			ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			for(int i=0;i<data_list.size();i++){
				result.add(data_list.get(i));
				if(result.size() >= 6){
					break;
				}
			}
			return result;
		}

		/**
		 * Keeps the old bus_list on a null or empty result, but always resets page_count and
		 * restarts the timer after 500 ms. removeCallbacks runs first, so only one tick chain
		 * runs.
		 */
		@Override
		protected void onPostExecute(ArrayList<JSONObject> result) {
			super.onPostExecute(result);
			bus_update = false;
			
			if (result != null && result.size() != 0) {
				Log.d("", "bus_update success");
				bus_list = result;
			}else{
				Log.d("", "bus_update fail");
			}
			page_count = 0;
			handler_news.removeCallbacks(EdgePageTimer);
			handler_news.postDelayed(EdgePageTimer, 500); 
		}
		
		/**
		 * Scans every favourite row, matching columns 7, 8 and 9 against routeID, goBack and
		 * stopZh, and returns on the first match. The finally block closes the cursor on that
		 * early return too. Any exception while reading counts as not a favourite.
		 */
		public Boolean BusRouteIDisFavorite(String routeID,String goBack,String stopZh){
			Cursor cursor =  fsq.getFavoriteAll();
			try {
				int rows_num = cursor.getCount();
				if (rows_num > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < rows_num; i++) {
						if(routeID.equals(cursor.getString(7)) && goBack.equals(cursor.getString(8))
								&& stopZh.equals(cursor.getString(9))){
							return true;
						}
						cursor.moveToNext();
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cursor.close();
			}
			return false;
		}
		
		/**
		 * Counts favourite rows whose columns 7, 8 and 9 are all non-empty; the local
		 * love_check_count shadows the field of the same name.
		 */
		public int getBusLoveList(){
			int love_check_count = 0;
			Cursor cursor =  fsq.getFavoriteAll();
			try {
				int rows_num = cursor.getCount();
				if (rows_num > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < rows_num; i++) {
						if (cursor.getString(7) != null && cursor.getString(7).length() >0
								&& cursor.getString(8) != null && cursor.getString(8).length() >0
								&& cursor.getString(9) != null && cursor.getString(9).length() >0) {
							love_check_count++;
						}
						cursor.moveToNext();
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cursor.close();
			}
			
			return love_check_count;
		}

		

	}

	/**
	 * Looks up nearby car parks in the local database, posts their id and city pairs to the
	 * car-parking API, and copies each returned car_number onto the matching model.
	 */
	class getNearlyCarParking_List extends
			AsyncTask<Double, Void, ArrayList<CarParking_Model>> {
		
		ArrayList<CarParking_Model> result = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			carpark_update = true;
			edge_remoteview.setViewVisibility(R.id.progressBar, View.VISIBLE);
		}

		@Override
		public ArrayList<CarParking_Model> doInBackground(
				Double... Location) {
			// A null helper leaves result null, so onPostExecute keeps the old list.
			if (car_dbHelper != null) {
				result = car_dbHelper.getNearlyCarParking(Location[0]
						, Location[1]);
				if (result != null && result.size() > 0) {
					// -9999 marks every lot before the request; lots the server does not answer
					// keep it and show as no-info.
					for(int j=0;j<result.size();j++){
						result.get(j).Car_ParkNumber = -9999;
					}
					
					HttpParams httpParams = new BasicHttpParams();
					HttpClient client = new DefaultHttpClient(httpParams);
					HttpPost request = new HttpPost(API_Connection.CarParking_API);
					request.setHeader("Content-Type", "application/json");
	
					try {
						// The request body is a JSON array of {id, city} objects built by
						// setPostArray.
						StringEntity se = new StringEntity(setPostArray(
								result).toString());
	
						request.setEntity(se);
	
						HttpResponse response = client.execute(request);
	
	
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								response.getEntity().getContent(), "UTF-8"));
						StringBuilder builder = new StringBuilder();
						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line).append("\n");
						}
						reader.close();
	
						JSONArray search_list = new JSONArray(builder.toString());
						int count = 0;
						// Matches on both id and city, comparing city as a string. Scanning stops
						// once 6 matches have been counted, so later response rows are ignored.
						// count grows per match, so one response row that matches two lots adds 2.
						for(int i=0;i<search_list.length();i++){
							for(int j=0;j<result.size();j++){
								if(search_list.getJSONObject(i).getString("id").equals(result.get(j).getId()) 
										&& search_list.getJSONObject(i).getString("city").equals(String.valueOf(result.get(j).getCity()))){
									
									result.get(j).Car_ParkNumber = Integer.valueOf(search_list.getJSONObject(i).getString("car_number"));
									count++;
								}
							}
							if(count >= 6){
								break;
							}
						}
						
						// Drops lots whose count is -6. This runs only when the whole exchange
						// succeeded; on failure every lot keeps -9999 and the list is returned as
						// it is.
						result = removeBigBusPark(result);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			}
			return result;
		}

		/**
		 * The progress bar is hidden whatever the result; a null or empty result keeps the old
		 * list and page_count.
		 */
		@Override
		protected void onPostExecute(ArrayList<CarParking_Model> result) {
			super.onPostExecute(result);
			carpark_update = false;
			edge_remoteview.setViewVisibility(R.id.progressBar, View.GONE);
			
			if (result != null && result.size() != 0) {
				carpark_list = result;
				page_count = 0;
			}
			handler_news.removeCallbacks(EdgePageTimer);
			handler_news.postDelayed(EdgePageTimer, 500); 
		}
		
		/**
		 * Builds one {id, city} object per lot, in list order.
		 */
		public JSONArray setPostArray(ArrayList<CarParking_Model> park_list)
				throws JSONException {
			JSONArray result = new JSONArray();
			for (int i = 0; i < park_list.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("id", park_list.get(i).getId()).put("city",
						park_list.get(i).getCity());
				result.put(object);
			}
			
			return result;
		}
		/**
		 * Returns a new list without the -6 entries and leaves the input list unchanged.
		 */
		public ArrayList<CarParking_Model> removeBigBusPark(
				ArrayList<CarParking_Model> list) {

			ArrayList<CarParking_Model> result = new ArrayList<CarParking_Model>();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).Car_ParkNumber != -6) {
					result.add(list.get(i));
				}
			}
			return result;
		}

	}

	// Ubike

	class getUbikeList extends AsyncTask<Double, Integer, JSONArray> {
		/**
		 * Stays null when the request or the parse fails before the join starts; onPostExecute
		 * then clears ubike_list.
		 */
		JSONArray result = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("", "ubike_update");
			ubike_update = true;
			edge_remoteview.setViewVisibility(R.id.progressBar, View.VISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Double... Location) {

			// The local lookup supplies names and distances in its own order; this local
			// ubike_list shadows the field.
			ArrayList<Ubike_Data_Model> ubike_list = ubike_dbHelper.banner_getNearlyUbike(Location[0],
					Location[1]);
			if (ubike_list != null && ubike_list.size() > 0) {

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(API_Connection.UbikeDataAPI);
				HttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream inputStream = httpEntity.getContent();

					BufferedReader bReader = new BufferedReader(
							new InputStreamReader(inputStream, "utf-8"), 8);
					StringBuilder sBuilder = new StringBuilder();

					String line = null;
					while ((line = bReader.readLine()) != null) {
						sBuilder.append(line + "\n");
					}
					bReader.close();
					inputStream.close();

					JSONObject ubike_data = new JSONObject(sBuilder.toString());
					result = new JSONArray();
					// The outer loop keeps the local station order, and every live product with
					// the same Name is added, taking Bike from Bike_tot and Park from Park_sus.
					// The loop stops after a station brings the total to 6 or more, so more than 6
					// rows are possible when names repeat.
					for (int i = 0; i < ubike_list.size(); i++) {
						for (int j = 0; j < ubike_data
								.getJSONArray("products").length(); j++) {
							if (ubike_data.getJSONArray("products")
									.getJSONObject(j).getString("Name")
									.equals(ubike_list.get(i).getName())) {
								JSONObject ubike_object = new JSONObject();
								ubike_object
										.put("Name", ubike_list.get(i).getName())
										.put("Distance", ubike_list.get(i).getDistance())
										.put("Bike",
												ubike_data
														.getJSONArray("products")
														.getJSONObject(j)
														.getString("Bike_tot"))
										.put("Park",
												ubike_data
														.getJSONArray("products")
														.getJSONObject(j)
														.getString("Park_sus"));
								result.put(ubike_object);
							}
						}
						
						if(result.length() >= 6){
							break;
						}
					}

				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

			}else{
				// No nearby station gives null, which clears ubike_list in onPostExecute.
				result = null;
			}

			return result;
		}

		/**
		 * Unlike the bus task, a null or empty result clears ubike_list, so the panel falls back
		 * to the locating or no-network warning.
		 */
		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			ubike_update = false;
			if (result != null && result.length()>0) {
				ubike_list = result;
			}else{
				ubike_list = null;
			}
			page_count = 0;
			handler_news.removeCallbacks(EdgePageTimer);
			handler_news.postDelayed(EdgePageTimer, 500); 
		}

	}

}
