/*
 * Runs the bike screen: a map above a sliding list, with five tabs for bike stations, a
 * return-time reminder, nearby parks, nearby convenience stores and a notices list. Three sources
 * feed the same refresh path: position updates from the fused location client, camera moves on the
 * map, and a Runnable that repeats every second. An UpdateSQLTask refreshes the local SQLite data
 * and rebuilds the station list, while markers are redrawn for whichever tab is current. Shared
 * fields such as currentLat/currentLon, CameraLat/CameraLon, map_camera_move, Navi_click and
 * View_Status are read and written by these callbacks, so the order of calls matters. The map
 * exists only after location permission is granted and the client connects, so map work is mostly
 * guarded by a null check on mGoogleMap.
 */
package com.galmebex.ubike;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoritePage;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.MRT_Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The activity itself is the listener for location updates, client connection results and map
 * readiness, so it is passed as `this` to the GoogleApiClient builder, requestLocationUpdates and
 * getMapAsync.
 */
public class UbikePage extends FragmentActivity
implements LocationListener, ConnectionCallbacks,
OnConnectionFailedListener, OnMapReadyCallback{

	Context mcontext;
	Calendar calendar_recorder;
	private TabHost mTabHost;
	private TabManager mTabManager;
	/**
	 * State of the map/list split. 0 means map and list share the screen, 1 means one side is
	 * expanded (either the list pushed up to the action bar or the map pulled down over the list),
	 * and 999 means an animation is running, so further taps are ignored. When the value is 1, the
	 * arrow that is hidden shows which side is expanded: Up_Image is hidden when the list is
	 * expanded, Down_Image when the map is.
	 */
	int View_Status = 0;
	Marker PKMark;
	LinearLayout timeLayout;
	RelativeLayout mapLayout,mapListLayout,listLayout,actionbar_layout,attention_layout,bike_startRecorder_layout;
	FrameLayout bike_linearlayout;    
	PublisherAdView ubike_attention_adView,ubike_time_adView;//廣告
	LinearLayout ubike_time_adView_layout;//廣告
	ImageButton bikemaplocation;// 移動至目前位置button
	TextView UpdateTime,ubikepage_locationText,actionbar_title;
	ImageView bike_centerbar,Down_Image,Up_Image,icon_back,icon_reload,icon_mylove,bg_shadowup,bg_shadowdown;
	private ListView Ubike_listView,Park_listView,ConvenienceStore_listView,Ubike_Attention_ListView;
	TextView setDate,setTime,bike_rentTimeNumber; 
	Button bike_startRecorder;
	SharedPreferences ubike_timer,UpdateVersion;
	CountDownTimer aCounter;
	ProgressBar ubike_progress;

	public SQLite dbHelper;
	FavoriteSQLite fsq;
	static final int TIME_PICKER_DIALOG = 0,DATE_DIALOG_ID = 1;
	private int myHour;
	private int myMinute ;
	private int myDay;
	private int myYear;
	private int myMonth;
	private Long RecoderTime;
	UbikeAdapter Adapter;
	Ubike_Attention_Adapter Ubike_Attention_Adapter;
	ParkAdapter Park_Adapter;
	public ArrayList<Park_Data_Model> ParkArray;
	public ArrayList<Ubike_Data_Model> UbikeArray;
	ConvenienceStoreAdapter ConvenienceStore_Adapter;
	private ArrayList<ConvenienceStore_Data_Model> ConvenienceStoreArray;
	Marker CSMark,ubikeMark;
	UpdateSQLTask update_task;
	ConvenienceStoreData cs_task;
	Analytics ga;
	private boolean checked;
	/**
	 * Ubike_RecodeTime is the SharedPreferences file that Time_setting reads for a saved
	 * countdown; TAG is only used for logging.
	 */
	private String Ubike_RecodeTime = "Ubike_RecodeTime",TAG="UbikePage";
	/**
	 * One flag per list type, set and read through setTrackerSend and getTrackerSendStatus;
	 * onCreate resets all three to false.
	 */
	private boolean ubike_tracker_send,park_tracker_send,convenienceStore_tracker_send;
	Boolean firstOpen = true;
	/**
	 * True while a return countdown runs. It keeps the date and time fields locked, and it stops
	 * tab 1 from resetting the target to now plus 30 minutes.
	 */
	Boolean StartRecordTime = false;
	private GoogleMap mGoogleMap;
	private LocationRequest mLocationRequest;
	private GoogleApiClient mLocationClient;
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
	boolean mUpdatesRequested = false;
	/**
	 * Each route Polyline added by the navigation tasks is kept here. mGoogleMap.clear() removes
	 * the lines from the map but leaves these lists untouched.
	 */
	private ArrayList<Polyline> NaviLine = new ArrayList<Polyline>(),NaviParkLine = new ArrayList<Polyline>();
	/**
	 * Starting user position, used until a location update arrives. onCameraChange compares
	 * against these exact two numbers to tell whether a real position has replaced them.
	 */
	public double currentLat = 25.047503,currentLon = 121.518719; // 現在位置
	/**
	 * The last map centre accepted by onCameraChange, which only changes after a move of more than
	 * 500 metres. Refreshes use it instead of the user position once map_camera_move is true.
	 */
	public double CameraLat = 25.047503,CameraLon = 121.518719; // 移動位置
	private Handler handler = new Handler();
	/**
	 * Counter driven by updateTimer. A refresh runs when it equals 1, and it wraps back after
	 * reaching 30, so data reloads roughly every 30 s. The same value is shown in UpdateTime as
	 * the seconds counter.
	 */
	int timer = 1; // 更新地圖計時
	NumberFormat nf = NumberFormat.getInstance();
	SimpleDateFormat date = new SimpleDateFormat("yyyy.MM.dd",Locale.TAIWAN);
	/**
	 * Twelve-hour format with an AM/PM marker, matching the 12-hour TimePickerDialog built in
	 * onCreateDialog.
	 */
	SimpleDateFormat time = new SimpleDateFormat("hh:mm aa",Locale.TAIWAN);
	SimpleDateFormat rentTime = new SimpleDateFormat("mm:ss",Locale.TAIWAN);
	/**
	 * Navi_click is true while a route task runs, so camera changes are ignored. map_camera_move
	 * becomes true after the user pans more than 500 m, and switches refreshes to
	 * CameraLat/CameraLon.
	 */
	boolean Navi_click = false,map_camera_move = false;
	DisplayMetrics dm;
	BikeData bk = new BikeData(UbikePage.this);
	ParkData pk = new ParkData(UbikePage.this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubikepage);
		mcontext = this;
		// Every view field is assigned in initView, so it has to run before anything below touches
		// a view.
		initView();
		ga = new Analytics();

		// Global Tracker 接收狀態
		ubike_tracker_send = false;
		park_tracker_send = false;
		convenienceStore_tracker_send = false;
		// Holds the last notices version seen. getAttentionTask compares the server's VersionCode
		// with the value stored under "Traffic_ubike_attention".
		UpdateVersion = getSharedPreferences("UpdateVersion", 0);
		// Used once the client connects: updates every 5 s, never faster than every 1 s, at high
		// accuracy.
		mLocationRequest =  LocationRequest.create();
		mLocationRequest.setInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000);
		// The client is built here but only connected once fine-location permission is known to be
		// granted: in the else branch below, in onRequestPermissionsResult, or in onResume.
		mLocationClient =  new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
		mUpdatesRequested = true;   
        // Both tasks are constructed but not executed, so later getStatus() checks always have an
        // object. A PENDING task does not count as RUNNING, so the first refresh replaces it with
        // a new task.
        update_task = new UpdateSQLTask(false, 0, 0); // 更新SQLite 任務
        cs_task = new ConvenienceStoreData(currentLat,currentLon); //更新超商和超市
		fsq = new FavoriteSQLite(UbikePage.this);
		dbHelper = new SQLite(UbikePage.this);// read from database
		// 取消上下導航
		getActionBar().hide(); 
		dm = new DisplayMetrics();
		// These display metrics size the shadows through densityDpi, the list height during
		// animations, and the minimum tab width.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// 獲取當前時間
		Date date_initial = new Date();
		// The default return target is now plus 30 minutes: opening at 14:45 shows 15:15. The date
		// field is formatted from a fresh Date, so it shows today's date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date_initial);
		cal.add(Calendar.MINUTE, 30);
		calendar_recorder  = cal;
		date_initial = cal.getTime();
		setDate.setText(date.format(new Date()));
		setTime.setText(time.format(date_initial));

		// Tab_setting and List_setting both use list views and layouts found in initView;
		// List_setting also creates ParkArray, which later tab changes rely on.
		Tab_setting(); // 初始化 Tab 設定
		List_setting();
		
		/*====== 檢查定位權限 ======*/
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
        	// Reached only without fine-location permission. The request is made only on API 23
        	// and later, and both rationale branches make the same request. The answer arrives in
        	// onRequestPermissionsResult.
        	if (Build.VERSION.SDK_INT >= 23) {
        	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
        	        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        	    } else {
        	        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        	    }
        	}
        }else{
        	// Permission is already held, so connect now; onConnected then starts location updates
        	// and requests the map.
        	mLocationClient.connect();
        }
        // At this point the map does not exist yet, so this only reads the nearest stations from
        // SQLite and draws nothing.
        UbikeStationSet(currentLat,currentLon);

		// Resumes a countdown saved in preferences, if one exists.
		Time_setting(); //時間提醒設定
		
		// 確認有無網路 有網路才 sync
		ConnectivityManager cm = (ConnectivityManager)UbikePage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The notices task runs either way. With true it may download a newer notices list; with
		// false it reads the saved file or the bundled default.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			new getAttentionTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] { true });
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.NetWork_WarningText),
					Toast.LENGTH_SHORT).show();
			new getAttentionTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] { false });
		}
		
		/* ===== Google Analytics ===== */
		ga.GoogleAnalytics_send(UbikePage.this,"/騎單車/YouBike/主頁", null, null,null,0);
		
	}
	
	/**
	 * Type is matched exactly against "ubike", "park" or "convenienceStore"; any other string
	 * changes nothing.
	 */
	public void setTrackerSend(boolean tracker_send,String type){
		if(type.equals("ubike")){
			ubike_tracker_send = tracker_send; 
		}else{
			if(type.equals("park")){
				park_tracker_send  = tracker_send;
			}else{
				if(type.equals("convenienceStore")){
					convenienceStore_tracker_send = tracker_send;
				}
			}
		}
	}
	/**
	 * Any type other than the three known strings gives false.
	 */
	public boolean getTrackerSendStatus(String type){
		return type.equals("ubike") ?  ubike_tracker_send : 
			   type.equals("park") ? park_tracker_send : 
			   type.equals("convenienceStore") ? convenienceStore_tracker_send : false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
	            // Only a non-empty result whose first entry is granted connects the client and
	            // asks for the map. On denial nothing is set up, mGoogleMap stays null, and every
	            // map-guarded block is skipped.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	mLocationClient.connect();
	            	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
	               	        .findFragmentById(R.id.map);
	               	mapFragment.getMapAsync(this);
	            } 
	            return;
	    }
	}
	
	/**
	 * Loads an ad only when PublicVariable.dfpAD_status is set, and otherwise hides the view. The
	 * listener then decides visibility again when the ad arrives, by checking
	 * PublicVariable.getAD_status.
	 */
	public void dfp_loading(final PublisherAdView adview){
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		if(PublicVariable.dfpAD_status){
			adview.loadAd(adRequest);
		}else{
			adview.setVisibility(View.GONE);
		}
		
		// The listener compares view ids when the callback fires. By then initView has assigned
		// ubike_time_adView and bike_startRecorder_layout, even though this method is first called
		// for the notices ad before those two are looked up.
		adview.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if(PublicVariable.getAD_status(mcontext)){
					adview.setVisibility(View.VISIBLE);
					if(adview.getId() == ubike_time_adView.getId()){		
						ubike_time_adView_layout.setVisibility(View.VISIBLE);
						// For the reminder tab's ad, the recorder block gets weight 1.75 while the
						// ad shows. The hidden and failed paths give it weight 3, so it takes the
						// freed space.
						bike_startRecorder_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.75f));
					}
				}else{
					adview.setVisibility(View.GONE);
					if(adview.getId() == ubike_time_adView.getId()){		
						ubike_time_adView_layout.setVisibility(View.GONE);
						bike_startRecorder_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f));
					}
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
			    super.onAdFailedToLoad(errorCode);
			    adview.setVisibility(View.GONE);
			    if(adview.getId() == ubike_time_adView.getId()){
			    	ubike_time_adView_layout.setVisibility(View.GONE);	
			    	bike_startRecorder_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f));
			    }
			}

		});
	}

	/**
	 * Looks up every view and wires the clicks to myListner. It also installs the touch handlers
	 * on the up and down arrows that drive the View_Status state machine.
	 */
	void initView() {
		ubike_attention_adView = (PublisherAdView) findViewById(R.id.ubike_attention_adView);
		dfp_loading(ubike_attention_adView);

		ubike_time_adView = (PublisherAdView) findViewById(R.id.ubike_time_adView);
		dfp_loading(ubike_time_adView);

		bike_startRecorder_layout = (RelativeLayout) findViewById(R.id.bike_startRecorder_layout);
		ubike_time_adView_layout = (LinearLayout) findViewById(R.id.ubike_time_adView_layout);
		Ubike_Attention_ListView = (ListView)findViewById(R.id.ubike_attention_listview);
		
		ubike_progress = (ProgressBar)findViewById(R.id.ubike_progress);
		attention_layout = (RelativeLayout)findViewById(R.id.attention_layout);
		// The notices panel stays hidden until tab 4 is chosen.
		attention_layout.setVisibility( View.GONE);
		//沉浸式狀態列
		actionbar_layout = (RelativeLayout)findViewById(R.id.actionbar_layout);
		actionbar_title = (TextView)findViewById(R.id.action_title);
		// 地圖原點至目前位置
		bikemaplocation = (ImageButton) findViewById(R.id.bikemap_location);
		bikemaplocation.setOnClickListener(myListner);

		icon_back = (ImageView) findViewById(R.id.icon_back);
		icon_reload = (ImageView) findViewById(R.id.icon_reload);
		icon_mylove = (ImageView) findViewById(R.id.icon_mylove);
		bg_shadowup = (ImageView) findViewById(R.id.bg_shadowup);
		bg_shadowdown = (ImageView) findViewById(R.id.bg_shadowdown);
		mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
		mapListLayout = (RelativeLayout) findViewById(R.id.maplist_layout);
		timeLayout = (LinearLayout) findViewById(R.id.time_layout);
		listLayout = (RelativeLayout) findViewById(R.id.ubikeListFrameLayout); // 自行車表格
		bike_linearlayout = (FrameLayout)findViewById(R.id.bike_linearlayout);
		ubikepage_locationText = (TextView)findViewById(R.id.ubikepage_locationText);

		icon_back.setOnClickListener(myListner);
		icon_reload.setOnClickListener(myListner);
		icon_mylove.setOnClickListener(myListner);
		// 時間提醒元件
		setDate = (TextView) findViewById(R.id.setDate);
		setDate.setOnClickListener(myListner);
		setTime = (TextView) findViewById(R.id.setTime);
		setTime.setOnClickListener(myListner);
		bike_rentTimeNumber = (TextView) findViewById(R.id.bike_rentTimeNumber);
		bike_startRecorder = (Button) findViewById(R.id.bike_startRecorder);
		bike_startRecorder.setOnClickListener(myListner);
		
		UpdateTime = (TextView) findViewById(R.id.UpdateTime);
		// Starts the counter text at "1", matching the initial value of timer.
		UpdateTime.setText(getResources().getString(R.string.Sec_updateText, "1"));

		mapListLayout.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.GONE);

		Ubike_listView = (ListView)this.findViewById(R.id.ubike_listView);//ubike_listView
		Park_listView = (ListView)this.findViewById(R.id.park_listView);
		ConvenienceStore_listView = (ListView)this.findViewById(R.id.ConvenienceStore_listView);
		// The three lists share one area, and visibility picks the one for the current tab.
		Ubike_listView.setVisibility(View.VISIBLE);
		Park_listView.setVisibility(View.INVISIBLE);
		ConvenienceStore_listView.setVisibility(View.INVISIBLE);
		
		Up_Image = (ImageView) findViewById(R.id.bike_up_image);
		Down_Image = (ImageView) findViewById(R.id.bike_down_image);
		bike_centerbar = (ImageView) findViewById(R.id.bike_centerbar);
		
		// The up arrow either expands the list over the map (from state 0) or collapses an
		// expanded map back to the split (from state 1).
		Up_Image.setOnTouchListener(new OnTouchListener() {			
			private int y_down;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Up_Image
							.setImageResource(R.drawable.btn_up_on);
					// The raw screen Y at press time is compared on release to tell a tap or
					// upward drag from a downward drag.
					y_down = (int) event.getRawY();
					break;

				case MotionEvent.ACTION_UP:
					Up_Image
							.setImageResource(R.drawable.btn_up);

					int now_y = (int)event.getRawY();
					// A release less than 20 px below the press counts as a tap or upward gesture.
					// Press at 900 and release at 915 gives 15 and acts; release at 930 gives 30
					// and is ignored.
					if( now_y - y_down < 20){
						// From the split view: the list slides up under the action bar and the
						// state becomes 1.
						if (View_Status == 0){
							View_Status = 999;
							// Every moving piece shifts by minus the map height, plus the action
							// bar height, minus 2. For a 600 px map under a 150 px action bar that
							// is -448 px, so the bar's top lands just below the action bar.
							bike_centerbar
							.animate()
							.translationYBy(
									-mapLayout.getHeight()
											+ actionbar_layout.getHeight() - 2)
							.setDuration(700);
					Up_Image
					.animate()
					.translationYBy(
							-mapLayout.getHeight()
							+ actionbar_layout.getHeight() - 2)
					.setDuration(700);
							UpdateTime
									.animate()
									.translationYBy(
											-mapLayout.getHeight()
													+ actionbar_layout.getHeight() - 2)
									.setDuration(700);
							Down_Image
									.animate()
									.translationYBy(
											-mapLayout.getHeight()
													+ actionbar_layout.getHeight() - 2)
									.setDuration(700);

							// The list container is enlarged to twice the screen height while it
							// slides; onAnimationEnd sets it back to bike_linearlayout's height.
							mapListLayout.getLayoutParams().height = dm.heightPixels * 2;
							// 列表上移至Actionbar下方
							Animation animation_Up_UpListview = new TranslateAnimation(
									0, 0, 0, -mapLayout.getHeight()
											+ actionbar_layout.getHeight() - 2);
							// A TranslateAnimation only moves the drawing, so fillAfter holds the
							// last frame until onAnimationEnd sets real margins. This one lasts
							// 670 ms, a little shorter than the 700 ms property animations above.
							animation_Up_UpListview.setDuration(670);
							animation_Up_UpListview.setFillAfter(true);
							animation_Up_UpListview.setFillEnabled(true);
							animation_Up_UpListview.setAnimationListener(new AnimationListener() {
														@Override
														public void onAnimationStart(Animation animation) {
															// At the start, listLayout is pinned by layout to just under
															// the map and bar (top margin = map height + bar
															// height - 2), so the animation starts from where it
															// is drawn.
															RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(
																	RelativeLayout.LayoutParams.MATCH_PARENT,
																	RelativeLayout.LayoutParams.MATCH_PARENT);
															layout_description
																	.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
															layout_description.setMargins(
																	0,mapLayout.getHeight()+ bike_centerbar.getHeight() - 2, 0, 0);
															listLayout.setLayoutParams(layout_description);
														}
				
														@Override
														public void onAnimationRepeat(Animation animation) {
														}
				
														@Override
														public void onAnimationEnd(Animation animation) {
															// At the end, fill is dropped and the top margin is
															// set to action bar + bar - 4. That puts the list's
															// real layout position where the animation left it,
															// so it does not jump back.
															animation_Up_UpListview.setFillAfter(false);
															actionbar_layout.setBackgroundColor(Color.WHITE);
															// Integer division by 160: densityDpi 480 gives 3 ×
															// 3 = 9 px, and densityDpi 240 gives 1 × 3 = 3 px.
															bg_shadowup.getLayoutParams().height = (dm.densityDpi / 160) * 3;
															Up_Image
																	.setVisibility(View.INVISIBLE);
															RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(
																	RelativeLayout.LayoutParams.MATCH_PARENT,
																	RelativeLayout.LayoutParams.MATCH_PARENT);
															layout_description
																	.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
															layout_description
																	.setMargins(
																			0,
																			actionbar_layout.getHeight()
																					+ bike_centerbar
																							.getHeight()
																					- 4, 0,
																			0);
															listLayout.setLayoutParams(layout_description);
															// Shrinks the list container from the temporary
															// double height to the height of bike_linearlayout.
															mapListLayout.getLayoutParams().height = bike_linearlayout.getHeight();
														// 改變 Status
														    View_Status = 1;
														}									
													});
										listLayout.startAnimation(animation_Up_UpListview);
				
										// A list-mode event is sent only for tabs 0, 2 and 3; the
										// reminder and notices tabs send nothing here.
										if (mTabHost.getCurrentTab() == 0) {
											new Analytics()
													.GoogleAnalytics_send(
															UbikePage.this,
															"/騎單車/YouBike/主頁",
															"畫面操作", "全列表模式",
															null, 0);
										} else {
											if (mTabHost.getCurrentTab() == 2) {
												new Analytics()
														.GoogleAnalytics_send(
																UbikePage.this,
																"/騎單車/河濱吹風/主頁",
																"畫面操作",
																"全列表模式", null, 0);
											} else {
												if (mTabHost
														.getCurrentTab() == 3) {
													new Analytics()
															.GoogleAnalytics_send(
																	UbikePage.this,
																	"/騎單車/多多喝水/主頁",
																	"畫面操作",
																	"全列表模式",
																	null, 0);
												}
											}
										}
									} else{
									// Reached when the map was expanded, because Up_Image is only
									// visible then. The map slides up by the list's height and
									// gets its default height back.
									if (View_Status == 1) {
										View_Status = 999;
										// Thin shadow: densityDpi 480 gives 3 px.
										bg_shadowdown.getLayoutParams().height = (dm.densityDpi / 160) * 1;
										Animation animation_Up_RemoveListview = new TranslateAnimation(
												0, 0, 0, -listLayout.getHeight());
										animation_Up_RemoveListview
												.setDuration(700);
										animation_Up_RemoveListview
												.setFillAfter(true);
										animation_Up_RemoveListview
												.setFillEnabled(true);
										animation_Up_RemoveListview.setAnimationListener(new AnimationListener() {
													@Override
													public void onAnimationStart(Animation animation) {
													}
			
													@Override
													public void onAnimationRepeat(Animation animation) {
													}
			
													@Override
													public void onAnimationEnd(Animation animation) {
														animation_Up_RemoveListview.setFillAfter(false);
														// Restores the map height by device class: 398 dp,
														// 298 dp or 198 dp. At density 2.0, 198 dp becomes
														// 396 px.
														int tabletSize = getResources().getInteger(R.integer.tablet_size);
														if( tabletSize == 10){
															mapLayout.getLayoutParams().height  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 398, getResources().getDisplayMetrics());
														}else if(tabletSize == 7){
															mapLayout.getLayoutParams().height  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 298, getResources().getDisplayMetrics());
														}else{
															mapLayout.getLayoutParams().height  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 198, getResources().getDisplayMetrics());
														}
														mapLayout.requestLayout();
														// 改變 Status 

														View_Status = 0;
													}
												});
										// The map moves by a TranslateAnimation, while the bar,
										// list, arrows and UpdateTime move by property animations
										// over the same -listLayout height and 700 ms, so they stay in
										// step.
										mapLayout.startAnimation(animation_Up_RemoveListview);
			
										bike_centerbar
												.animate()
												.translationYBy(-listLayout.getHeight())
												.setDuration(700);
										listLayout.animate()
												.translationYBy(-listLayout.getHeight())
												.setDuration(700);
										Up_Image.animate()
												.translationYBy(-listLayout.getHeight())
												.setDuration(700);

										UpdateTime.animate()
												.translationYBy(-listLayout.getHeight())
												.setDuration(700);
										Down_Image.animate()
												.translationYBy(-listLayout.getHeight())
												.setDuration(700);
										// The down arrow reappears because the split view can
										// expand the map again.
										Down_Image.setVisibility(View.VISIBLE);	
									}
								}
								break;
							}
				}
				// Returning true consumes the event, so the ImageView gets no click handling of
				// its own.
				return true;
			}
		});		

		// The down arrow either expands the map over the list (from state 0) or collapses an
		// expanded list back to the split (from state 1).
		Down_Image.setOnTouchListener(new OnTouchListener() {

			private int y_down;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Down_Image
							.setImageResource(R.drawable.btn_down_on);
					y_down = (int) event.getRawY();
					break;

				case MotionEvent.ACTION_UP:
					Down_Image.setImageResource(R.drawable.btn_down);
					int now_y = (int)event.getRawY();
					// A release more than 20 px above the press is ignored. Release 30 px higher
					// gives -30; anything above -20 counts as a tap or downward drag.
					if( now_y - y_down > -20){
						// From the split view: the map grows to cover the list and the state
						// becomes 1.
						if (View_Status == 0) {
							View_Status = 999;
							// The map is first placed one list height above its spot and stretched
							// to bike_linearlayout's height minus the bar. Then every piece slides
							// down by the list height, so the map ends up filling the area while
							// the list moves out below.
							mapLayout.setY(-listLayout.getHeight());
								mapLayout.getLayoutParams().height  =  bike_linearlayout .getHeight()
		                        - bike_centerbar.getHeight() ;
					
							// A zero-distance animation on Down_Image serves only as a 700 ms
							// timer; its end callback thickens the shadow, hides the arrow and
							// sets state 1.
							Animation animation_down_ShowListview = new TranslateAnimation(
									0, 0, 0, 0);
							animation_down_ShowListview.setDuration(700);
							animation_down_ShowListview.setFillAfter(true);
							animation_down_ShowListview
									.setFillEnabled(true);
							animation_down_ShowListview.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
											Down_Image
													.animate()
													.translationYBy(
															listLayout.getHeight())
													.setDuration(700);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											animation_down_ShowListview.setFillAfter(false);
											// Thicker bottom shadow once the map is full:
											// densityDpi 320 gives 2 × 3 = 6 px.
											bg_shadowdown.getLayoutParams().height = (dm.densityDpi / 160) * 3;
											bg_shadowdown.invalidate();
											Down_Image.setVisibility(View.INVISIBLE);	
											// 改變 Status
											View_Status = 1;
											mapLayout.requestLayout();
										}
									});							
							Down_Image.startAnimation(animation_down_ShowListview);

							mapLayout.animate()
									.translationYBy(listLayout.getHeight())
									.setDuration(700);

							bike_centerbar.animate()
									.translationYBy(listLayout.getHeight())
									.setDuration(700);
							listLayout.animate()
									.translationYBy(listLayout.getHeight())
									.setDuration(700);
							Up_Image.animate()
									.translationYBy(listLayout.getHeight())
									.setDuration(700);
							UpdateTime.animate()
									.translationYBy(listLayout.getHeight())
									.setDuration(700);

							// A map-mode event is sent only for tabs 0, 2 and 3.
							if (mTabHost.getCurrentTab() == 0) {
								new Analytics()
										.GoogleAnalytics_send(
												UbikePage.this, "/騎單車/YouBike/主頁", "畫面操作",
												"全地圖模式", null, 0);
							} else {
								if (mTabHost.getCurrentTab() == 2) {
									new Analytics()
											.GoogleAnalytics_send(
													UbikePage.this,
													"/騎單車/河濱吹風/主頁",
													"畫面操作", "全地圖模式",
													null, 0);
								} else {
									if (mTabHost.getCurrentTab() == 3) {
										new Analytics()
												.GoogleAnalytics_send(
														UbikePage.this,
														"/騎單車/多多喝水/主頁",
														"畫面操作",
														"全地圖模式",
														null, 0);
									}
								}
							}
						} else {
							if (View_Status == 1) {
								View_Status = 999;
								actionbar_layout.setBackgroundColor(0xeaffffff);
								// Collapsing the expanded list: the top shadow goes back to the
								// thin height.
								bg_shadowup.getLayoutParams().height = (dm.densityDpi / 160) * 1;
			
								// 下移動畫效果
								bike_centerbar.animate()
										.translationYBy( mapLayout.getHeight()
                                                       - actionbar_layout.getHeight() + 2).setDuration(700);
								Up_Image.animate()
										.translationYBy( mapLayout.getHeight()
                                                       - actionbar_layout.getHeight() + 2).setDuration(700);
								UpdateTime.animate()
										.translationYBy( mapLayout.getHeight()
                                                       - actionbar_layout.getHeight() + 2).setDuration(700);
								Down_Image.animate()
										.translationYBy( mapLayout.getHeight()
                                                       - actionbar_layout.getHeight() + 2).setDuration(700);
			
								// The list, bar, arrows and UpdateTime all move down by map height
								// - action bar height + 2, the reverse of the expansion: +448 px
								// in the earlier example.
								Animation animationUpListView = new TranslateAnimation(0, 0, 0, mapLayout.getHeight()
									                                               - actionbar_layout.getHeight() + 2);
								animationUpListView.setDuration(700);
								animationUpListView.setFillAfter(true);
								animationUpListView.setFillEnabled(true);
								animationUpListView.setAnimationListener(new AnimationListener() {
															@Override
															public void onAnimationStart(Animation animation) {
															}
				
															@Override
															public void onAnimationRepeat(Animation animation) {
															}
				
															@Override
															public void onAnimationEnd(Animation animation) {
																// The end callback sets listLayout's margin back to map
																// height + bar height - 2, the same rule as the
																// split layout, then marks state 0.
																animationUpListView.setFillAfter(false);
																RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(
																		RelativeLayout.LayoutParams.MATCH_PARENT,
																		RelativeLayout.LayoutParams.MATCH_PARENT);
																layout_description
																		.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
																layout_description.setMargins(
																		0,
																		mapLayout.getHeight()+ bike_centerbar.getHeight() - 2, 0, 0);
																listLayout.setLayoutParams(layout_description);													
																// 改變 Status
															    View_Status = 0;
																listLayout.invalidate();
															}
														});
								listLayout.startAnimation(animationUpListView);
			
								// The up arrow is shown again because the list can be expanded
								// once more.
								Up_Image.setVisibility(View.VISIBLE);
								}
						   }
						break;
					}
			}
			return true;
			}
		});
	}
	
	/**
	 * Creates five tabs in a fixed order. The change listener and other getCurrentTab() checks
	 * rely on indices 0 YouBike, 1 return reminder, 2 riverside parks, 3 convenience stores and 4
	 * notices, so reordering tabs means updating every such comparison in this class.
	 */
	public void Tab_setting() {
		// 初始化 Tab 設定
				mTabHost = (TabHost) findViewById(android.R.id.tabhost);
				mTabHost.setup();
				mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent); // 設定
				mTabHost.getTabWidget().setDividerDrawable(null);

				mTabManager.addTab(mTabHost.newTabSpec("Fragment1").setIndicator("YouBike"),
						"YouBike", R.drawable.bike_icon_selector, null, null);
				mTabManager.addTab(mTabHost.newTabSpec("Fragment2").setIndicator("還車提醒"),
						"還車提醒", R.drawable.time_icon_selector, null, null);
				mTabManager.addTab(mTabHost.newTabSpec("Fragment3").setIndicator("河濱吹風"),
						"河濱吹風", R.drawable.scene_icon_selector, null, null);
				mTabManager.addTab(mTabHost.newTabSpec("Fragment4").setIndicator("多多喝水"),
						"多多喝水", R.drawable.drink_icon_selector, null, null);
				mTabManager.addTab(mTabHost.newTabSpec("Fragment5").setIndicator("注意事項"),
						"注意事項", R.drawable.icon_attention_selector, null, null);
						
				// icon_back => 返回按鈕 icon_reload => 重整按鈕 icon_mylove => 最愛按鈕
				mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
					// Each case sends a page view, then shows one of mapListLayout (map and list), timeLayout
					// (reminder) or attention_layout, and sets the action bar title and buttons.
					@Override
					public void onTabChanged(String tabId) {
						// 錄製Analytics : 各頁面PV值
						switch (mTabHost.getCurrentTab()) {						
						case 0:							
							ga.GoogleAnalytics_send(UbikePage.this, "/騎單車/YouBike/主頁", null,
									null,null,0);
							// 顯示TAB內容
							mapListLayout.setVisibility(View.VISIBLE);
							timeLayout.setVisibility(View.GONE);
							// 顯示reload,mylove按鈕
							icon_reload.setVisibility(View.VISIBLE);
							icon_mylove.setVisibility(View.VISIBLE);
							// Actionbar 名稱
							actionbar_title.setText("YouBike");
							
							Ubike_listView.setVisibility(View.VISIBLE);
							Park_listView.setVisibility(View.INVISIBLE);
							ConvenienceStore_listView.setVisibility(View.INVISIBLE);
							// Redraws station pins around the user and re-centres at zoom 15. Pins
							// appear only if the map already exists.
							UbikeStationSet(currentLat,currentLon);
							if(mGoogleMap != null){
								CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
								CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
								mGoogleMap.moveCamera(center);
								mGoogleMap.animateCamera(zoom);
							}
							// 顯示更新時間TextView
							UpdateTime.setVisibility(View.VISIBLE);
							attention_layout.setVisibility( View.INVISIBLE);
							break;
						case 1:
							ga.GoogleAnalytics_send(UbikePage.this, "/騎單車/還車提醒", null, null,null,0);
							// 顯示TAB內容
							if (StartRecordTime == false) {
								// A new target of now plus 30 minutes is set only when no
								// countdown is running, so a running reminder keeps its target.
								Date date_initial = new Date();
								Calendar cal = Calendar.getInstance();
								cal.setTime(date_initial);
								cal.add(Calendar.MINUTE, 30);
								calendar_recorder = cal;
								date_initial = cal.getTime();
								
								setDate.setText(date.format(new Date()));
								setTime.setText(time.format(date_initial));
							}
							// 隱藏reload,mylove按鈕
							icon_reload.setVisibility(View.GONE);
							icon_mylove.setVisibility(View.GONE);
							
							// Actionbar 名稱
							actionbar_title.setText("還車提醒");
							// Both shadows go thin for the reminder layout: densityDpi 480 gives 3
							// px.
							bg_shadowup.getLayoutParams().height = (dm.densityDpi / 160) * 1;
							bg_shadowdown.getLayoutParams().height = (dm.densityDpi / 160) * 1;
							mapListLayout.setVisibility(View.GONE);
							timeLayout.setVisibility(View.VISIBLE);
							attention_layout.setVisibility( View.INVISIBLE);
							// 清空更新時間TextView
							UpdateTime.setText("");
							break;
						case 2:
							ga.GoogleAnalytics_send(UbikePage.this, "/騎單車/河濱吹風/主頁", null, null,null,0);
							// 顯示TAB內容
							ConnectivityManager cm = (ConnectivityManager)UbikePage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
							// The network check only changes the text; no park data is fetched
							// here.
							NetworkInfo netInfo = cm.getActiveNetworkInfo();
							if (netInfo != null && netInfo.isConnected()) {
								UpdateTime.setText("");
							}else{
								UpdateTime.setText(getResources().getString(R.string.NoNetWork_Text));
							}
							// 隱藏reload,顯示mylove按鈕
							icon_reload.setVisibility(View.GONE);
							icon_mylove.setVisibility(View.VISIBLE);
							// Actionbar 名稱
							actionbar_title.setText("河濱吹風");
							
							mapListLayout.setVisibility(View.VISIBLE);
							timeLayout.setVisibility(View.GONE);
							Ubike_listView.setVisibility(View.INVISIBLE);
							Park_listView.setVisibility(View.VISIBLE);
							ConvenienceStore_listView.setVisibility(View.INVISIBLE);
							attention_layout.setVisibility( View.INVISIBLE);
							if(mGoogleMap != null){
								CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
								CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
								mGoogleMap.moveCamera(center);
								mGoogleMap.animateCamera(zoom);							
							}
							// Rebuilds ParkArray from SQLite, using both the user and camera
							// positions. The loop below then replaces every marker with park pins.
							showPark(currentLat, currentLon, CameraLat, CameraLon);
							if(!ParkArray.isEmpty()&&mGoogleMap!=null) {
								mGoogleMap.clear();
								for(int i=0;i<ParkArray.size();i++){
									LatLng PKLocation = new LatLng(ParkArray.get(i).getLat(),ParkArray.get(i).getLon());
									PKMark = mGoogleMap.addMarker(new MarkerOptions()
									.position(PKLocation)
									.title("公園名稱："+ParkArray.get(i).getPark())
									.snippet("地點："+ParkArray.get(i).getLocation()+"\r\n距離："+ParkArray.get(i).getDistance()+"公里")
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
									
									// Only the first entry of the sorted list is sent to Kinesis.
									// Favourites sort first, so this may be a favourite rather
									// than the nearest park.
									if( i == 0){
										try {
											Kinesis kinesis = new Kinesis();
											kinesis.init(mcontext);
											JSONArray attributes = new JSONArray();
											JSONObject att_object = new JSONObject();	
											att_object.put("label","最近景點")
														.put("value",ParkArray.get(i).getPark())
														.put("category","戶外休閒;自行車;運動")
														.put("action","健身;運動");
											attributes.put(att_object);
											kinesis.stream_put(mcontext, attributes, null);  
										} catch (Exception ex) {
											ex.printStackTrace();
										}				
									}
								}
							}
							if(Park_Adapter!=null)
								Park_Adapter.sendTracker();
							break;
						case 3:
							ga.GoogleAnalytics_send(UbikePage.this, "/騎單車/多多喝水/主頁", null, null,null,0);
							// 顯示TAB內容
							ConnectivityManager cm2 = (ConnectivityManager)UbikePage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo2 = cm2.getActiveNetworkInfo();
							if (netInfo2 != null && netInfo2.isConnected()) {
								UpdateTime.setText("");
							}else{
								UpdateTime.setText(getResources().getString(R.string.NoNetWork_Text));
							}
							// 隱藏reload,顯示mylove按鈕
							icon_reload.setVisibility(View.GONE);
							icon_mylove.setVisibility(View.VISIBLE);
							// Actionbar 名稱
							actionbar_title.setText("多多喝水");
							mapListLayout.setVisibility(View.VISIBLE);
							timeLayout.setVisibility(View.GONE);
							Ubike_listView.setVisibility(View.INVISIBLE);
							Park_listView.setVisibility(View.INVISIBLE);
							attention_layout.setVisibility( View.INVISIBLE);
							ConvenienceStore_listView.setVisibility(View.VISIBLE);
							// The location hint is hidden for this tab; ConvenienceStoreData also
							// hides it when results arrive.
							ubikepage_locationText.setVisibility(View.INVISIBLE);
							if(mGoogleMap != null){
								mGoogleMap.clear();
								CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
								CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
								mGoogleMap.moveCamera(center);
								mGoogleMap.animateCamera(zoom);
							}
							// Only one store query runs at a time. A new task is made only if the
							// last one is not running, centred on the camera point once the user
							// has panned, otherwise on the user.
							if (cs_task.getStatus() != AsyncTask.Status.RUNNING) {
								if(map_camera_move){
									cs_task = new ConvenienceStoreData(CameraLat, CameraLon); //更新超商和超市
								}else{
									cs_task = new ConvenienceStoreData(currentLat, currentLon); //更新超商和超市
								}						
								cs_task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							}	
							break;
						case 4:
							ga.GoogleAnalytics_send(UbikePage.this, "/騎單車/注意事項", null, null,null,0);
							// 隱藏reload,mylove按鈕
							icon_reload.setVisibility(View.GONE);
							icon_mylove.setVisibility(View.GONE);
							
							// Actionbar 名稱
							actionbar_title.setText("注意事項");
							// The notices tab hides both lists and the reminder, leaving
							// attention_layout filled by getAttentionTask.
							bg_shadowup.getLayoutParams().height = (dm.densityDpi / 160) * 1;
							bg_shadowdown.getLayoutParams().height = (dm.densityDpi / 160) * 1;
							mapListLayout.setVisibility(View.GONE);
							timeLayout.setVisibility(View.GONE);
							attention_layout.setVisibility( View.VISIBLE);
						}
					}
				});

				// Each tab is given at least a quarter of the screen width: 1080 px gives 270 px
				// per tab.
				int t = dm.widthPixels;
				TabWidget tw = mTabHost.getTabWidget();
				int cnts = tw.getChildCount();
				// 設定各TAB大小
				if (cnts > 3) {
					for (int i = 0; i < cnts; i++) {
						tw.getChildTabViewAt(i).setMinimumWidth(t / 4);
					}
				}

	}

	/**
	 * Runs on every onMapReady, which can happen more than once because onConnected asks for the
	 * map each time the client connects. The set-listener calls replace earlier listeners, so
	 * running it again re-applies settings and re-centres.
	 */
	public void Map_setting(){
		if(mGoogleMap != null){
			UiSettings us = mGoogleMap.getUiSettings();
			// The my-location layer needs both fine and coarse permission. Its own button is
			// switched off because bikemap_location does the re-centring.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
	                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
	                == PackageManager.PERMISSION_GRANTED) {
	               mGoogleMap.setMyLocationEnabled(true);
	        }	
			us.setMyLocationButtonEnabled(false);
			us.setZoomControlsEnabled(false);
			us.setZoomGesturesEnabled(true);
			us.setScrollGesturesEnabled(true);
			us.setCompassEnabled(true);
			us.setRotateGesturesEnabled(true);
			us.setTiltGesturesEnabled(true);
			us.setMapToolbarEnabled(false);		
			// 將地圖移動到目前位置且設定 Zoom 為 15
			CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
			CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
			mGoogleMap.moveCamera(center);
			mGoogleMap.animateCamera(zoom);
			
			// When Down_Image is visible (the map is not expanded), a click shows the info window
			// and pans to a point markermove(zoom) degrees of latitude north of the marker. That
			// places the marker below the centre, and returning true skips the default centring.
			// In expanded-map mode it returns false and the map's default handling runs.
			mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	    		@Override
				public boolean onMarkerClick(Marker marker) {
					boolean Touch = false;
					if(Down_Image.getVisibility()==View.VISIBLE){
						marker.showInfoWindow();
						CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude + markermove(mGoogleMap.getCameraPosition().zoom),
								marker.getPosition().longitude));				
						mGoogleMap.animateCamera(center);
						Touch = true;
					}
					return Touch;
				}
	    	   
	       });
			
	    	mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
	    	{                   
	    	@Override
	    	public void onCameraChange(CameraPosition cameraPosition)   
	    	{  	
	    		// Camera moves are ignored while a route task runs, before the first real position
	    		// replaces the starting coordinates, and for moves of 500 m or less from the last
	    		// accepted centre.
	    		if (Navi_click == false) {
	    			if(currentLat != 25.047503 && currentLon != 121.518719 ){	
	    				if(LatLngchange(new LatLng(CameraLat,CameraLon),new LatLng(cameraPosition.target.latitude,cameraPosition.target.longitude))){	
	    					// Nothing in this class clears map_camera_move. From here on, reloads
	    					// use the camera point and onLocationChanged skips its updates.
	    					map_camera_move = true;
	    					CameraLat = cameraPosition.target.latitude;
	    					CameraLon = cameraPosition.target.longitude;
	    					if(mTabHost.getCurrentTab() == 0){
	    					
	    						// For tab 0, a moved camera starts a SQLite refresh around the new
	    						// centre and draws pins there, but only when no refresh is already
	    						// running.
	    						if(!update_task.getStatus().equals(AsyncTask.Status.RUNNING)){
	    							update_task = new UpdateSQLTask(true, cameraPosition.target.latitude, cameraPosition.target.longitude);								
									update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	    							UbikeStationSet(cameraPosition.target.latitude,cameraPosition.target.longitude);					
	    						}
	    					}else{
	    						if(mTabHost.getCurrentTab() == 2){
	    							// For tab 2, parks are recomputed around the new centre and
	    							// all markers are replaced. This runs even if ParkArray is
	    							// empty, in which case the old markers stay.
	    							showPark( currentLat,  currentLon, CameraLat, CameraLon);
	    							if(!ParkArray.isEmpty()){
	    								mGoogleMap.clear();
	    								for(int i=0;i<ParkArray.size();i++){
	    									LatLng PKLocation = new LatLng(ParkArray.get(i).getLat(),ParkArray.get(i).getLon());
	    									Park_Data_Model park = ParkArray.get(i);
	    									
	    									PKMark = mGoogleMap.addMarker(new MarkerOptions()
	    									.position(PKLocation)
	    									.title("公園名稱："+park.getPark())
	    									.snippet("地點："+park.getLocation()+"\r\n距離："+park.getDistance()+"公里")
	    									.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
	    								}
	    							}
	    						}else{
	    							if(mTabHost.getCurrentTab() == 3){
	    								if (cs_task.getStatus() != AsyncTask.Status.RUNNING) {
	    									cs_task = new ConvenienceStoreData(CameraLat, CameraLon); //更新超商和超市
	    									cs_task.executeOnExecutor(
	    											AsyncTask.THREAD_POOL_EXECUTOR);
	    								}	
	    							}
	    						}
	    					}
	    				}  
	    			}
	    		}
	    	}
	    	});
			mGoogleMap.setInfoWindowAdapter(new InfoWindowAdapter() {

				// Returning null keeps the default window frame, with getInfoContents supplying
				// the inside.
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

	    	@Override
	    	public View getInfoContents(Marker marker) {
	    		View v = getLayoutInflater().inflate(R.layout.windowlayout, null);
	    		String Snippet = marker.getSnippet();
	    		String MarkTitle = marker.getTitle();
	    		
	    		TextView uTitle = (TextView) v.findViewById(R.id.uTitle);
	    		TextView uSnippet = (TextView) v.findViewById(R.id.uSnippet);
	    	
	    		// Station snippets have the form "可借12台 可還3台". The label "可借" (chars 0–2) and the
	    		// text after the count are set to 30 px, while the bike count keeps the layout's
	    		// size.
	    		if(Snippet !=null){
	    			Spannable WordtoSpan = new SpannableString(Snippet);
	    			// With two digits, as in "可借12台 …", chars 2 and 3 are digits and the large
	    			// span restarts at 5. With one digit, as in "可借5台 …", it restarts at 4. In
	    			// both cases the count and the "台" after it keep the layout's size.
	    			if(Character.isDigit(Snippet.charAt(2))&&Character.isDigit(Snippet.charAt(3))&&Snippet.contains("可借")){
	    				WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 0, 2,
	    						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 5, Snippet.length(),
	    						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			}else{
	    				if(Snippet.contains("可借")){
	    					WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 0, 2,
	    							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    					WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 4, Snippet.length(),
	    							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				}else{
	    					// Park and store snippets contain no "可借", so the whole text is set to
	    					// 30 px.
	    					WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 0, Snippet.length(),
	    							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				}
	    			}
					uTitle.setText(MarkTitle);
					uSnippet.setText(WordtoSpan);	
	    		}else{
	    			uTitle.setText(MarkTitle);
					uSnippet.setText(Snippet);		
	    		}    	
	    		return v;}
	    	});
		}

	}
	/**
	 * Each list and its adapter share one ArrayList. showPark and ConvenienceStoreData refill
	 * ParkArray and ConvenienceStoreArray in place and call notifyDataSetChanged. The station list
	 * is handled differently: UpdateSQLTask replaces it, adapter and all.
	 */
	public void List_setting(){
		//Ubike List  Adapter(context, ListData, Favorite)
		UbikeArray = new ArrayList<Ubike_Data_Model>();
		Adapter = new UbikeAdapter(UbikePage.this,UbikeArray,fsq);
		Ubike_listView.setAdapter(Adapter);
		Ubike_listView.setVisibility(View.VISIBLE);
		Ubike_listView.setTextFilterEnabled(true);// 過濾文字
		//Park List  Adapter(context, ListData, Favorite)
		ParkArray = new ArrayList<Park_Data_Model>();
		Park_Adapter = new ParkAdapter(UbikePage.this,ParkArray,fsq);
		Park_listView.setAdapter(Park_Adapter);
		Park_listView.setTextFilterEnabled(true);// 過濾文字
		//ConvenienceStore List  Adapter(context, ListData, Favorite)
		ConvenienceStoreArray = new ArrayList<ConvenienceStore_Data_Model>();
		ConvenienceStore_Adapter = new ConvenienceStoreAdapter(UbikePage.this,ConvenienceStoreArray,fsq);
		ConvenienceStore_listView.setAdapter(ConvenienceStore_Adapter);
		ConvenienceStore_listView.setTextFilterEnabled(true);// 過濾文字
		
		Ubike_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// The position indexes UbikeArray directly, so it must be the same list the
					// current adapter was built from.
					Toast.makeText(getApplicationContext(), UbikeArray.get(position).getName(), Toast.LENGTH_SHORT).show();		
					// 移動至該 Marker
					if(mGoogleMap != null){
						CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(Double.valueOf(UbikeArray.get(position).getuLat()),Double.valueOf(UbikeArray.get(position).getuLon())));
						CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
						mGoogleMap.moveCamera(center);
						mGoogleMap.animateCamera(zoom);		

			        	// Google Map 清除Line
			        	mGoogleMap.clear();
						
						// 多點多線路徑規劃
						NaviUbike_Task ubike_click = new NaviUbike_Task(position);
						// The click has already cleared the map, so the route task's onPostExecute
						// draws only the walking line and this one station's pin.
						ubike_click.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
			}
		});
		// 河濱吹風列表點擊
		Park_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Toast.makeText(getApplicationContext(), ParkArray.get(position).getPark(), Toast.LENGTH_SHORT).show();
				// 移動至該 Marker
				if(mGoogleMap != null){
					CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(ParkArray.get(position).getLat(),ParkArray.get(position).getLon()));
					// Parks open at zoom 13 and stores at zoom 16, compared with 15 for stations.
					CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
					mGoogleMap.moveCamera(center);
					mGoogleMap.animateCamera(zoom);
					
		        	// Google Map 清除Line
		        	mGoogleMap.clear();
					
					// 多點多線路徑規劃
					NaviPark_Task Park_click = new NaviPark_Task(position);
					Park_click.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		// 多多喝水列表點擊
		ConvenienceStore_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Toast.makeText(getApplicationContext(), ConvenienceStoreArray.get(position).getName(), Toast.LENGTH_SHORT).show();
				// 移動至該 Marker
				if(mGoogleMap != null){
					CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(ConvenienceStoreArray.get(position).getLat(),ConvenienceStoreArray.get(position).getLon()));
					CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
					mGoogleMap.moveCamera(center);
					mGoogleMap.animateCamera(zoom);
						
					// Google Map 清除Line
					mGoogleMap.clear();
							
					// 多點多線路徑規劃
					NaviConvenienceStore_Task ConvenienceStore_click = new NaviConvenienceStore_Task(position);
					ConvenienceStore_click.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
	}

	public void Time_setting(){
		ubike_timer = getSharedPreferences(Ubike_RecodeTime, 0);
		RecoderTime = ubike_timer.getLong("time", 0);
		// 有記錄中的還車時間則繼續倒數
		if(RecoderTime!=0){
			// A non-zero "time" in the Ubike_RecodeTime preferences is taken as milliseconds
			// remaining. The screen is switched to the running state and a CountDownTimer of that
			// length is started. Zero, the default when nothing is stored, leaves the reminder
			// idle.
			StartRecordTime = true;
			setDate.setClickable(false);
			setTime.setClickable(false);
			bike_startRecorder.setText("重新設定");
			bike_rentTimeNumber.setTextColor(0xff404d5e);
			setDate.setTextColor(0xff6f6f6f);
			setTime.setTextColor(0xff6f6f6f);
			bike_startRecorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.rentbike_stop_selector));
			// Hours, minutes and seconds from milliseconds: 5,430,000 ms is 5430 s, giving
			// 5430/3600 = 1, 5430/60 % 60 = 30 and 5430 % 60 = 30, shown as "01:30:30".
			bike_rentTimeNumber.setText(String.format("%02d:%02d:%02d", 
						TimeUnit.MILLISECONDS.toSeconds(RecoderTime)/3600,
						TimeUnit.MILLISECONDS.toSeconds(RecoderTime)/60 % 60,
						TimeUnit.MILLISECONDS.toSeconds(RecoderTime) % 60
					));
			aCounter = new CountDownTimer(RecoderTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					bike_rentTimeNumber.setText( String.format("%02d:%02d:%02d", 
							TimeUnit.MILLISECONDS.toSeconds(ubike_timer.getLong("time", 0)/3600),
							TimeUnit.MILLISECONDS.toSeconds(ubike_timer.getLong("time", 0)/60) % 60,
							TimeUnit.MILLISECONDS.toSeconds(ubike_timer.getLong("time", 0)) % 60));
				}
				@Override
				public void onFinish() {
					// When the countdown ends, the display shows zero and the date and time fields
					// unlock for a new target.
					bike_rentTimeNumber.setText("00:00:00");
					StartRecordTime = false;
					setDate.setClickable(true);
					setTime.setClickable(true);
					bike_startRecorder.setText("開始借車");
					bike_startRecorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.rentbike_selector));					
					aCounter.cancel();
				}
			};
			aCounter.start();
		}	
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
        // The client connects and the refresh loop restarts only with permission. removeCallbacks
        // comes first so returning to the screen never queues the Runnable twice. The first run
        // comes after 3 s and refreshes at once if timer is 1.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationClient.connect();
            handler.removeCallbacks(updateTimer);
    		handler.postDelayed(updateTimer,3000);
        }
	}
	@Override
	public void onStop() {
		// Disconnecting and removing the Runnable means no location updates or refreshes run while
		// the screen is not visible.
		if (mLocationClient.isConnected()) {    
	           mLocationClient.disconnect();
	    }
		handler.removeCallbacks(updateTimer);
		super.onStop();
	}
	/**
	 * Returns true when Play services is available. Otherwise it shows the error dialog that Play
	 * services supplies, inside a DialogFragment, and returns false.
	 */
	private boolean servicesConnected() {
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == resultCode) {
			Log.d("LocationSample",
					getString(R.string.play_services_available));
			return true;
		} else {
			Dialog errorDialog =
					GooglePlayServicesUtil.getErrorDialog(resultCode,this, 0);
			if (errorDialog != null) {
				ErrorDialogFragment errorFragment =new ErrorDialogFragment();
				errorFragment.setDialog(errorDialog);
				errorFragment.show(getSupportFragmentManager(), "LocationSample");
			}
			return false;
		}
	}
	/**
	 * Holds a ready-made Dialog so the fragment manager can show it and restore it. onCreateDialog
	 * returns whatever setDialog stored, which is null if setDialog was never called.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog;
		public ErrorDialogFragment() {
			super();
			mDialog = null;
		}
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}
	private void showErrorDialog(int errorCode) {
		// Request code 9000 is the same one onConnectionFailed uses for resolution.
		Dialog errorDialog =
				GooglePlayServicesUtil.getErrorDialog(errorCode,this,
						9000);
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment =
					new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(),
					"LocationSample");
		}
	}  
   
     @Override
	public void onMapReady(GoogleMap googleMap) {
    	// Reached through getMapAsync from onConnected or from the permission result; Map_setting
    	// needs the map stored first.
    	mGoogleMap = googleMap;   
    	Map_setting();
	}
     
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SQLite helper and the favourites helper are closed with the activity, and the
		// refresh loop is removed.
		dbHelper.close();  
		fsq.close();
		handler.removeCallbacks(updateTimer);
			            
	}

	@Override
	public void onBackPressed() {

		// 取得上頁是否為邊緣主頁觸發
		Bundle bundle = UbikePage.this.getIntent().getExtras();
		// Opened with a true "edge" extra, back goes to MainActivity with CLEAR_TOP instead of
		// just finishing; both paths use the same slide animation.
		if (bundle != null && bundle.getBoolean("edge") == true) {
			// 點選返回跳至邊緣主頁
			Intent intent = new Intent(UbikePage.this, MainActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);   
			overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			finish();
		} else {
			finish();
			overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
		}
	}

	// 時間顯示視窗 設定
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Managed dialogs opened through showDialog are created once per id and then cached, so
		// onPrepareDialog below resets their values each time they open.
		AlertDialog dialog = null;
		switch (id) {
		case TIME_PICKER_DIALOG:
			// is24HourView is false, so the picker uses a 12-hour clock. The title is set whenever
			// the time changes.
			dialog = new TimePickerDialog(this, timeSetListener, myHour, myMinute,false) {
				@Override
				public void onTimeChanged(TimePicker view, int myHour,int myMinute) {
					setTitle("設定還車時間");
				}
			};
			break;
		case DATE_DIALOG_ID:
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, datePickerListener, myYear, myMonth, myDay) {
				@Override
				public void onDateChanged(DatePicker view, int year,int month, int day) {
					setTitle("設定還車日期");
				}
			};
			Calendar currentDate = Calendar.getInstance();
			datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
			// The date range runs from just before now (so today is the earliest day) to now plus
			// 99 hours, matching the 99-hour limit the set listeners enforce.
			currentDate.add(Calendar.HOUR, 99);
			datePickerDialog.getDatePicker().setMaxDate(
					currentDate.getTimeInMillis());
			datePickerDialog.getDatePicker().setCalendarViewShown(false);
			dialog = datePickerDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case TIME_PICKER_DIALOG:
			TimePickerDialog timePicker = (TimePickerDialog) dialog;
			
			// Presets now plus 30 minutes. At 14:45, 45 + 30 = 75 ≥ 60 gives 15:15; at 23:40 the
			// hour wraps, (23 + 1) % 24 = 0, giving 0:10.
			if(Calendar.getInstance().get(Calendar.MINUTE) + 30 >= 60){
				timePicker.updateTime( (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1) % 24, Calendar.getInstance().get(Calendar.MINUTE) + 30 - 60 );
			} else {
				timePicker.updateTime( Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE) + 30 );
			}	
				break;
		case DATE_DIALOG_ID:
			DatePickerDialog datePicker = (DatePickerDialog) dialog;
			// The date picker always opens on today, whatever was picked before.
			datePicker.updateDate(Calendar.getInstance().get(Calendar.YEAR),
					Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			break;
		}
	}

	// 時間/日期元件設置部分
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker v, int h, int m) {
			Calendar previous = (Calendar) calendar_recorder.clone();
			myHour = h;
			myMinute = m;

			// Seconds are zeroed, so the target falls on a whole minute.
			calendar_recorder.set(Calendar.HOUR_OF_DAY, myHour);
			calendar_recorder.set(Calendar.MINUTE, myMinute);
			calendar_recorder.set(Calendar.SECOND, 0);
			
			long diff = calendar_recorder.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
			// A time is accepted only if it lies in the future and within 99 hours. A 1 h 30 min
			// 30 s gap shows "01:30:30". A past or too-distant time leaves both fields and the
			// target unchanged.
			if (diff > 0 && (TimeUnit.MILLISECONDS.toSeconds(diff) / 3600) <= 99) {

				setTime.setText(time.format(calendar_recorder.getTime()));
				String remainingTimeText =  String.format(Locale.TAIWAN,"%02d:%02d:%02d", 
									TimeUnit.MILLISECONDS.toSeconds(diff)/3600,
									TimeUnit.MILLISECONDS.toSeconds(diff)/60 % 60,
									TimeUnit.MILLISECONDS.toSeconds(diff) % 60
						);
				bike_rentTimeNumber.setText(remainingTimeText);

			} else {
				calendar_recorder = previous;
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
			Calendar previous = (Calendar) calendar_recorder.clone();
			myYear = selectedYear;
			myMonth = selectedMonth;
			myDay = selectedDay;
			// The chosen day is written into calendar_recorder, keeping the hour and minute
			// already set there.
			calendar_recorder.set(Calendar.YEAR, myYear);
			calendar_recorder.set(Calendar.MONTH, myMonth);
			calendar_recorder.set(Calendar.DAY_OF_MONTH, myDay);

			
			long diff = calendar_recorder.getTimeInMillis()
					- Calendar.getInstance().getTimeInMillis();

			// Same 0 < diff ≤ 99 h rule: picking five days ahead at the same time gives about 120
			// h and is rejected.
			if (diff > 0
					&& (TimeUnit.MILLISECONDS.toSeconds(diff) / 3600) <= 99) {
				setDate.setText(date.format(calendar_recorder.getTime()));
				diff = calendar_recorder.getTimeInMillis()
						- Calendar.getInstance().getTimeInMillis();
				String remainingTimeText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS
						.toSeconds(diff) / 3600,
						TimeUnit.MILLISECONDS.toSeconds(diff) / 60 % 60,
						TimeUnit.MILLISECONDS.toSeconds(diff) % 60);
				bike_rentTimeNumber.setText(remainingTimeText);
			} else {
				calendar_recorder = previous;
			}
		}

	};

	// 按鈕設定區 ==> 
	private OnClickListener myListner = new OnClickListener() {
        @SuppressWarnings("deprecation")
		public void onClick(View v) {
			// One listener serves back, reload, favourites, the reminder fields and buttons, and
			// the my-location button, switching on the view id.
			switch (v.getId()) {
			case R.id.icon_back:
				// 取得上頁是否為邊緣主頁觸發
				Bundle bundle = UbikePage.this.getIntent().getExtras();
				if (bundle != null && bundle.getBoolean("edge") == true) {
					// 點選返回跳至邊緣主頁
					Intent intent = new Intent(UbikePage.this, MainActivity.class);
				    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);   
					overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
					finish();
				}else{
					UbikePage.this.finish();
					UbikePage.this.overridePendingTransition(R.anim.translate_r2,R.anim.translate_r1);
				}			
				break;
			case R.id.icon_reload:
				ConnectivityManager cm = (ConnectivityManager)UbikePage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// Reload works only with a connection. The SQLite task and the store query each
				// start only if they are not already running, centred on the camera once the user
				// has panned.
				if (netInfo != null && netInfo.isConnected()) {
					Toast.makeText(UbikePage.this, "更新中...", Toast.LENGTH_LONG).show();
					
        			if (!update_task.getStatus().equals(AsyncTask.Status.RUNNING)) {
        				if(map_camera_move){
        					update_task = new UpdateSQLTask(true, CameraLat, CameraLon);
        					update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				}else{
        					update_task = new UpdateSQLTask(false, 0, 0); // 更新SQLite 任務
        					update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				}
	        		}
	        		if(map_camera_move){
	        			if (cs_task.getStatus() != AsyncTask.Status.RUNNING) {
  					   	cs_task = new ConvenienceStoreData(CameraLat,CameraLon); // 更新超商和超市
  					   	cs_task.executeOnExecutor(
  								AsyncTask.THREAD_POOL_EXECUTOR);
	        			}
	        		}else{
	        			if (cs_task.getStatus() != AsyncTask.Status.RUNNING) {
	  					   	cs_task = new ConvenienceStoreData(currentLat,currentLon); // 更新超商和超市
	  					   	cs_task.executeOnExecutor(
	  								AsyncTask.THREAD_POOL_EXECUTOR);
		        			}        			
        			}
        			// Restarts the 30-second count. The Runnable raises timer to 1 on its next
        			// pass, so its refresh branch runs again within about two seconds, skipping
        			// the SQLite task if the one just started is still running.
        			timer = 0;
				}else{
					Toast.makeText(UbikePage.this, R.string.NetWork_WarningText, Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.icon_mylove:
				// Each tab checks a different favourites column before opening FavoritePage:
				// column 3 for stations, 4 for parks, 5 for stores. With no entry, a plain dialog
				// says none were added.
				switch(mTabHost.getCurrentTab()){
				case 0:
					if(CheckFavoriteHave(3)==true){
						Intent intent_favorite = new Intent();
						intent_favorite.setClass(UbikePage.this, FavoritePage.class);
						intent_favorite.putExtra("from_Type", "Ubike");
						startActivity(intent_favorite);
						UbikePage.this.overridePendingTransition(R.anim.translate_l2,R.anim.translate_l1);
					}else{
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(UbikePage.this);
				    	MyAlertDialog.setMessage("您沒有增加任何最愛站點！");
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
								}
					     };
					     MyAlertDialog.setNeutralButton(R.string.Button_OK, OkClick);
					     MyAlertDialog.show();
					}
					break;
				case 2:
					if(CheckFavoriteHave(4)==true){
						Intent intent_favorite = new Intent();
						intent_favorite.setClass(UbikePage.this, FavoritePage.class);
						intent_favorite.putExtra("from_Type", "Park");
						startActivity(intent_favorite);
						UbikePage.this.overridePendingTransition(R.anim.translate_l2,R.anim.translate_l1);
					}else{
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(UbikePage.this);
				    	MyAlertDialog.setMessage("您沒有增加任何最愛站點！");
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
								}
					     };
					     MyAlertDialog.setNeutralButton(R.string.Button_OK, OkClick);
					     MyAlertDialog.show();
					}
					break;					
				case 3:
					if(CheckFavoriteHave(5)==true){
						Intent intent_favorite = new Intent();
						intent_favorite.setClass(UbikePage.this, FavoritePage.class);
						intent_favorite.putExtra("from_Type", "ConvenienceStore");
						startActivity(intent_favorite);
						UbikePage.this.overridePendingTransition(R.anim.translate_l2,R.anim.translate_l1);
					}else{
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(UbikePage.this);
				    	MyAlertDialog.setMessage("您沒有增加任何最愛站點！");
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
								}
					     };
					     MyAlertDialog.setNeutralButton("確定", OkClick);
					     MyAlertDialog.show();
					}
					break;					
				}
				break;

			case R.id.setDate:
				showDialog(DATE_DIALOG_ID);
				break;
			case R.id.setTime:
				showDialog(TIME_PICKER_DIALOG);
				break;
			case R.id.bike_startRecorder:
				// Stopping cancels the on-screen countdown and stops Ubike_Recorder_Service, then
				// unlocks the date and time fields.
				if(StartRecordTime == true){
					StartRecordTime = false;
					setDate.setClickable(true);
					setTime.setClickable(true);
					bike_rentTimeNumber.setTextColor(0xff6f6f6f);
					setDate.setTextColor(0xff404d5e);
					setTime.setTextColor(0xff404d5e);
					bike_startRecorder.setText("開始借車");
					bike_startRecorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.rentbike_selector));
					
					aCounter.cancel();
					
					Intent intent = new Intent(UbikePage.this, Ubike_Recorder_Service.class);
					stopService(intent);
				} else {
					StartRecordTime = true;
					setDate.setClickable(false);
					setTime.setClickable(false);
					bike_startRecorder.setText("重新設定");
					bike_startRecorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.rentbike_stop_selector));
					
					bike_rentTimeNumber.setTextColor(0xff404d5e);
					setDate.setTextColor(0xff6f6f6f);
					setTime.setTextColor(0xff6f6f6f);
					Intent i = new Intent(UbikePage.this,Ubike_Recorder_Service.class);
					// The service gets the remaining milliseconds plus 1: a target 30 minutes away
					// passes 1,800,001.
					i.putExtra("time", calendar_recorder.getTimeInMillis()- Calendar.getInstance().getTimeInMillis() + 1);
					startService(i);
					
					// The timer's length is the remaining time. onTick recomputes from
					// calendar_recorder and the clock rather than millisUntilFinished, so the
					// display follows the wall clock.
					aCounter = new CountDownTimer(calendar_recorder.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(),1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							String remainingTimeText =  String.format(Locale.TAIWAN,"%02d:%02d:%02d", 
									TimeUnit.MILLISECONDS.toSeconds(calendar_recorder.getTimeInMillis()- Calendar.getInstance().getTimeInMillis()+ 1)/3600,
									TimeUnit.MILLISECONDS.toSeconds(calendar_recorder.getTimeInMillis()- Calendar.getInstance().getTimeInMillis()+ 1)/60 % 60,
									TimeUnit.MILLISECONDS.toSeconds(calendar_recorder.getTimeInMillis()- Calendar.getInstance().getTimeInMillis()+ 1) % 60
					);
							bike_rentTimeNumber.setText(remainingTimeText);
						}

						@Override
						public void onFinish() {
							bike_rentTimeNumber.setText("00:00:00");

							StartRecordTime = false;
							setDate.setClickable(true);
							setTime.setClickable(true);
							bike_startRecorder.setText("開始借車");
							bike_startRecorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.rentbike_selector));
							
							aCounter.cancel();
						}
					};
					aCounter.start();
					
					Analytics ga = new Analytics();
					ga.GoogleAnalytics_send(UbikePage.this,  "/騎單車/還車提醒",
					        "還車提醒", "還車提醒", null, (calendar_recorder.getTimeInMillis()- Calendar.getInstance().getTimeInMillis()+ 1)/60);
				}
				break;
			case R.id.bikemap_location:				
				// Re-centres on the last known user position at zoom 15, whatever the camera
				// position is.
				if(mGoogleMap != null){
					CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
					CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
					mGoogleMap.moveCamera(center);
					mGoogleMap.animateCamera(zoom);
				}
				break;
			}
		}
	};

	/**
	 * Refreshes the local park and station data off the main thread. On success it replaces the
	 * station list, adapter and all. OnCameraMove chooses whether parks are refreshed around the
	 * user or around the camera.
	 */
	private class UpdateSQLTask extends
			AsyncTask<Void, Void, ArrayList<Ubike_Data_Model> > {

		 boolean OnCameraMove = false;
		 double camera_lat , camera_lon;
		 
		 public UpdateSQLTask(boolean OnCameraMove,double camera_lat ,double camera_lon){
			 this.OnCameraMove = OnCameraMove;
			 this.camera_lat = camera_lat;
			 this.camera_lon = camera_lon;
		 }
		 
		 @Override  
		    protected void onPreExecute() {  
		        super.onPreExecute();  
		        // 尚未開始執行，在此顯示進度提示
		        Log.d("updateSQL", "status:start");  
		        ubike_progress.setVisibility(View.VISIBLE);
		    }       
		    @Override
		    protected void onProgressUpdate(Void... values) {  
		        super.onProgressUpdate(values);
		    }  
		    @Override  
		    protected ArrayList<Ubike_Data_Model>  doInBackground(Void... params) {  
		    	 // This local list hides the field of the same name. Any exception makes the
		    	 // result null, so onPostExecute keeps the current list.
		    	 ArrayList<Ubike_Data_Model>  UbikeArray = null ;
		        try {  
		        	// A location-driven run passes 0, 0 as camera coordinates, and the station
		        	// update still receives both the user and the camera pair.
		        	if(OnCameraMove == false){
		        		pk.updatePark(currentLat, currentLon, dbHelper);
		        		UbikeArray = bk.updateUbikeData(currentLat, currentLon, camera_lat, camera_lon, API_Connection.UbikeDataAPI, dbHelper);
		        	}else{
		        		pk.updatePark(camera_lat, camera_lon, dbHelper);
		        		UbikeArray = bk.updateUbikeData(currentLat, currentLon, camera_lat, camera_lon, API_Connection.UbikeDataAPI, dbHelper);
		        	}	        	
		        } catch (Exception ex) {  
		            ex.printStackTrace();  
		            UbikeArray = null;
		        }  
		       	return  UbikeArray;
		    }     
		    @Override
		    protected void onPostExecute(ArrayList<Ubike_Data_Model>  result) {
		    	super.onPostExecute(result);           
		        // 終於完成，將進度提示拿掉
		        ubike_progress.setVisibility(View.INVISIBLE);
		          if(result != null){
		        	  UbikeArray = result;
					  // A new adapter over the result replaces the old one, because the station
					  // list is not refilled in place the way the park and store lists are.
					  Adapter = new UbikeAdapter(mcontext,UbikeArray,fsq);
					  Ubike_listView.setAdapter(Adapter);
					  Adapter.notifyDataSetChanged();
					  Ubike_listView.invalidate();
					  // Kinesis gets the first station's name only for location-driven refreshes.
					  // An empty result makes get(0) throw, which is caught and logged.
					  if(OnCameraMove == false){
							try {
								Kinesis kinesis = new Kinesis();
								kinesis.init(mcontext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();	
								att_object.put("label","最近YouBike站點")
											.put("value",result.get(0).getName())
											.put("category","戶外休閒;自行車;運動")
											.put("action","健身;運動;通勤");
								attributes.put(att_object);
								kinesis.stream_put(mcontext, attributes, null);  
							} catch (Exception ex) {
								ex.printStackTrace();
							}	
	
					  }  
		          }   
		    }  
	}
	
	/**
	 * Fetches a walking route from the user to the chosen park off the main thread, then draws it
	 * with the park's pin. Navi_click blocks camera-change handling while it runs.
	 */
	class NaviPark_Task extends AsyncTask<Void, Void, PolylineOptions>{
		int ParkNumber = 0;
		public NaviPark_Task(int position){
			ParkNumber = position;
		}
		@Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();        
	        Navi_click = true;
	    }  
		@Override
		protected PolylineOptions doInBackground(Void... params) {			
			PolylineOptions options = null;
			try {
				LatLng fromPosition = new LatLng(currentLat,currentLon);
			    LatLng toPosition = new LatLng(ParkArray.get(ParkNumber).getLat(),ParkArray.get(ParkNumber).getLon());
			    GMapV2Direction md = new GMapV2Direction();
			    // GMapV2Direction returns a Document for the walking route, and getDirection turns
			    // it into the route's points, added in order to an 8 px blue line.
			    Document doc = md.getDocument(fromPosition, toPosition, "walking"); 
			    ArrayList<LatLng> directionPoint = md.getDirection(doc);
			     
			    options = new PolylineOptions()
			                            .width(8)
			                            .color(Color.BLUE)
			                            .visible(true);
			    
			    for(int i = 0 ; i < directionPoint.size() ; i++)
			    {         
			        options.add(directionPoint.get(i));
			    }                            
			    			
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including a missing Document, yields null, so no line is drawn but
				// the pin below is still added.
				options = null;
			}
			return options;
	}
		@Override
	    protected void onPostExecute(PolylineOptions result) {
			super.onPostExecute(result);
			if(result != null){
				if(mGoogleMap!=null){
					Polyline polyline = mGoogleMap.addPolyline(result);
					NaviParkLine.add(polyline);
				}  				
			}

			// The click cleared the map, so the park's pin must be added again alongside the
			// route.
			LatLng PKLocation = new LatLng(ParkArray.get(ParkNumber).getLat(),ParkArray.get(ParkNumber).getLon());

			Park_Data_Model park = ParkArray.get(ParkNumber);
			PKMark = mGoogleMap.addMarker(new MarkerOptions()
			.position(PKLocation)
			.title("公園名稱："+park.getPark())
			.snippet("地點："+park.getLocation()+"\r\n距離："+park.getDistance()+"公里")
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));

			// Clearing the flag lets later camera moves trigger refreshes again.
			Navi_click = false;
			}
	}
	
	/**
	 * Same flow as the park task, for a station: walking route from the user, blue line, then a
	 * bike pin with the same snippet format the info window adapter expects.
	 */
	class NaviUbike_Task extends AsyncTask<Void, Void, PolylineOptions>{
		int UbikeNumber = 0;
		public NaviUbike_Task(int position){
			UbikeNumber = position;
		}
		@Override  
		protected void onPreExecute() {  
			super.onPreExecute();    
			Navi_click = true;
		}  
		@Override
		protected PolylineOptions doInBackground(Void... params) {
			PolylineOptions options = null;
			try {
				LatLng fromPosition = new LatLng(currentLat,currentLon);
				// Station coordinates are stored as strings, so they are parsed with
				// Double.valueOf; a value that cannot be parsed lands in the catch and gives no
				// line.
				LatLng toPosition = new LatLng(Double.valueOf(UbikeArray.get(UbikeNumber).getuLat()),Double.valueOf(UbikeArray.get(UbikeNumber).getuLon()));
				GMapV2Direction md = new GMapV2Direction();
				Document doc = md.getDocument(fromPosition, toPosition, "walking"); 
				ArrayList<LatLng> directionPoint = md.getDirection(doc);

				options = new PolylineOptions()
				.width(8)
				.color(Color.BLUE)
				.visible(true);

				for(int i = 0 ; i < directionPoint.size() ; i++)
				{         
					options.add(directionPoint.get(i));
				}      

			} catch (Exception ex) {
				ex.printStackTrace();
				options = null;
			}
			return options;
		}
		@Override
		protected void onPostExecute(PolylineOptions result) {
			super.onPostExecute(result);

			if(result != null){
				if(mGoogleMap!=null){
					Polyline polyline = mGoogleMap.addPolyline(result);
					NaviLine.add(polyline);
				}  				
			}

			// The pin reuses the "可借…台 可還…台" snippet, so the info window enlarges it the same way
			// as pins from UbikeStationSet.
			LatLng ULocation = new LatLng(Double.valueOf(UbikeArray.get(UbikeNumber).getuLat()),Double.valueOf(UbikeArray.get(UbikeNumber).getuLon()));
			ubikeMark = mGoogleMap.addMarker(new MarkerOptions()
			.position(ULocation)
			.title(""+UbikeArray.get(UbikeNumber).getName())
			.snippet("可借"+UbikeArray.get(UbikeNumber).getBike()+"台 可還"+UbikeArray.get(UbikeNumber).getPark()+"台")
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_bike)));
 			
			Navi_click = false;
		}
	}
	
	/**
	 * Same flow for a convenience store: walking route from the user, then a pin whose snippet
	 * gives the address and distance in metres.
	 */
	class NaviConvenienceStore_Task extends AsyncTask<Void, Void, PolylineOptions>{
		int ConvenienceStoreNumber = 0;
		public NaviConvenienceStore_Task(int position){
			ConvenienceStoreNumber = position;
		}
		@Override  
		protected void onPreExecute() {  
			super.onPreExecute();    
			Navi_click = true;
		}  
		@Override
		protected PolylineOptions doInBackground(Void... params) {
			PolylineOptions options = null;
			try {
				LatLng fromPosition = new LatLng(currentLat,currentLon);
				LatLng toPosition = new LatLng(ConvenienceStoreArray.get(ConvenienceStoreNumber).getLat(),ConvenienceStoreArray.get(ConvenienceStoreNumber).getLon());
				GMapV2Direction md = new GMapV2Direction();
				Document doc = md.getDocument(fromPosition, toPosition, "walking"); 
				ArrayList<LatLng> directionPoint = md.getDirection(doc);

				options = new PolylineOptions()
				.width(8)
				.color(Color.BLUE)
				.visible(true);

				for(int i = 0 ; i < directionPoint.size() ; i++)
				{         
					options.add(directionPoint.get(i));
				}      

			} catch (Exception ex) {
				ex.printStackTrace();
				options = null;
			}
			return options;
		}
		@Override
		protected void onPostExecute(PolylineOptions result) {
			super.onPostExecute(result);

			if(result != null){
				if(mGoogleMap!=null){
					Polyline polyline = mGoogleMap.addPolyline(result);
					NaviLine.add(polyline);
				}  				
			}

			LatLng CSLocation = new LatLng(ConvenienceStoreArray.get(ConvenienceStoreNumber).getLat(),ConvenienceStoreArray.get(ConvenienceStoreNumber).getLon());
			CSMark = mGoogleMap.addMarker(new MarkerOptions()
			.position(CSLocation)
			.title("便利商店："+ConvenienceStoreArray.get(ConvenienceStoreNumber).getName())
			.snippet("地址："+ConvenienceStoreArray.get(ConvenienceStoreNumber).getAddress()+"\r\n距離："+ConvenienceStoreArray.get(ConvenienceStoreNumber).getDistance()+"公尺")
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
 			
			// Clears the flag set in onPreExecute, re-enabling camera-change refreshes.
			Navi_click = false;
		}
	}
		
	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			ConnectivityManager cm = (ConnectivityManager) UbikePage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			// Each run either refreshes on the one-second count (online) or falls back to the
			// local database (offline), then reposts itself.
			if (netInfo != null && netInfo.isConnected()) {

				// The seconds counter is shown on tabs other than 2 and 3, and blank text there.
				if (mTabHost.getCurrentTab() != 2
						&& mTabHost.getCurrentTab() != 3) {

					UpdateTime.setText(getResources().getString(R.string.Sec_updateText, String.valueOf(timer)));
				} else {
					UpdateTime.setText("");
				}

				// The refresh branch runs only on the pass where timer is 1: the first pass after
				// start and the pass right after each wrap.
				if (timer == 1) {
					 // Before any pan, the refresh centres on the user; after a pan, on
					 // CameraLat/CameraLon. Station pins are redrawn only on tab 0.
					 if(!map_camera_move){
							if (!update_task.getStatus().equals(AsyncTask.Status.RUNNING)) {
								update_task = new UpdateSQLTask(false, 0, 0); // 更新SQLite 任務								
								update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							// ParkArray is rebuilt on every refresh whatever the tab, so switching
							// to tab 2 finds current data.
							showPark(currentLat, currentLon, CameraLat, CameraLon); // update ParkArray
							if(mTabHost.getCurrentTab() == 0){
								if(mGoogleMap != null){
									mGoogleMap.clear();
								}							
								UbikeStationSet(currentLat,currentLon);		
							}
					 }else{
						    if (!update_task.getStatus().equals(AsyncTask.Status.RUNNING)) {
								update_task = new UpdateSQLTask(true, CameraLat, CameraLon); // 更新SQLite 任務							
								update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						    }
							showPark(currentLat, currentLon, CameraLat, CameraLon); // update ParkArray
							if(mTabHost.getCurrentTab() == 0){
								if(mGoogleMap != null){
									mGoogleMap.clear();
								}
								UbikeStationSet(CameraLat,CameraLon);							
							}
					 }
				} else {

					// Timer reaches 30, is set to 0, then raised to 1 below, so the next pass
					// refreshes: one refresh every 30 passes, about 30 s.
					if (timer >= 30) {
						timer = 0;
					}
				}
			}else{
				// Offline: the text shows the no-network message, and if the station list is empty
				// it is filled from the nearest stations in SQLite.
				UpdateTime.setText(getResources().getString(R.string.NoNetWork_Text));	
				if (UbikeArray == null || UbikeArray.size() <= 0) {
					UbikeArray = dbHelper.banner_getNearlyUbike(currentLat, currentLon);
					 Adapter = new UbikeAdapter(mcontext,UbikeArray,fsq);
					 Ubike_listView.setAdapter(Adapter);
					 Adapter.notifyDataSetChanged();
					 Ubike_listView.invalidate();			
				}
			}
			// Timer keeps rising while offline. Once back online, a value of 30 or more is reset,
			// so refreshing resumes within a couple of passes.
			timer++;
			// 重複Runnable
			handler.postDelayed(this, 1000);
		}
	};
	

	// 在地圖的範圍內產生最近站點資訊
	public void UbikeStationSet(double lat, double lon) {
		// Reads the nearest stations around (lat, lon) from SQLite. When the list is non-empty and
		// the map exists, it replaces all markers with station pins. A null or empty list leaves
		// the current markers, and errors are only logged.
		try {
			ArrayList<Ubike_Data_Model> station_list = dbHelper.banner_getNearlyUbike(lat, lon);
			if (station_list != null && station_list.size() != 0) {
		
				if (mGoogleMap != null){		
					mGoogleMap.clear();	
					for (int i = 0; i < station_list.size() ; i++) {								
				   		   if (mGoogleMap != null) {
									LatLng ULocation = new LatLng(Double.valueOf(station_list.get(i).getuLat()),Double.valueOf(station_list.get(i).getuLon()));
									ubikeMark = mGoogleMap.addMarker(new MarkerOptions()
											.position(ULocation)
											.title(station_list.get(i).getName())
											.snippet("可借"+ station_list.get(i).getBike()+ "台 "+"可還"+ station_list.get(i).getPark()+ "台")
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_bike)));
							}
							// The loop stops after index 19, so at most 20 pins are drawn however
							// many stations the query returns.
							if (i >= 19) {
								break;
							}   		   			
					}
				}			
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The helper is closed after every call, whether the query succeeded or not.
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}   
	/**
	 * Refills ParkArray in place from the nearest parks, turning metres into kilometres with one
	 * decimal. It then puts favourites first and notifies the park adapter.
	 */
	private void showPark(double Lat, double Lon,double cLat,double cLon) {
		NumberFormat nf = NumberFormat.getInstance();
		// A local NumberFormat set to one fraction digit, unlike the class-level one used for
		// store distances.
		nf.setMaximumFractionDigits(1);
		ParkArray.clear();
		ArrayList<Park_Data_Model> nearbyParks = pk.getNearlyPark(Lat, Lon, cLat, cLon, dbHelper);
		for (int i = 0; i < nearbyParks.size(); i++) {
			// A distance of 2360 m becomes 2.36 and formats as "2.4". Grouping commas such as
			// "1,234.5" are stripped before parsing back to a double.
			Park_Data_Model pdm = new Park_Data_Model(nearbyParks.get(i).getPark(), nearbyParks.get(i).getLocation(), nearbyParks.get(i).getLat(), nearbyParks.get(i).getLon(), 
					Double.valueOf(nf.format((nearbyParks.get(i).getDistance()/1000)).replaceAll(",", "")),nearbyParks.get(i).getFavorite_Sort()/1000);	
							
			//判斷是否有加入最愛景點
			if(isFavorite(pdm)){
				pdm.Favorite_Sort = -100000.0+pdm.getFavorite_Sort();
			}else{
				pdm.Favorite_Sort = pdm.getFavorite_Sort();
			}				
			ParkArray.add(pdm);
		}
		// Sorts in ascending order of Favorite_Sort, which puts favourites first and the rest
		// after.
		Collections.sort(ParkArray, new Comparator<Park_Data_Model>() {
            @Override
            public int compare(Park_Data_Model lhs, Park_Data_Model rhs) {
                return Double.compare(lhs.getFavorite_Sort(), rhs.getFavorite_Sort());
            }
        });

		// The adapter holds this same ParkArray, so notifying it shows the refilled contents.
		Park_Adapter.notifyDataSetChanged();
		Park_listView.invalidate();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If
		 * the error has a resolution, try sending an Intent to start a
		 * Google Play services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			// Request code 9000 matches the one showErrorDialog passes for the same kind of Play
			// services resolution.
			try {    
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, 9000);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, display a dialog to the
			 * user with the error.
			 */
			showErrorDialog(connectionResult.getErrorCode());
		}

	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
        // Either fine or coarse permission is enough here. Location updates follow
        // mLocationRequest, and the map is requested afterwards, so Map_setting runs after each
        // successful connect.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Register a listener to receive location updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
           	        .findFragmentById(R.id.map);
           	mapFragment.getMapAsync(this);
        }            
	}
	
	/**
	 * Adds a newline after every line read, including the last. An IOException is logged and
	 * whatever was read so far is returned.
	 */
	private String convertStreamToString(InputStream in) {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuilder jsonstr = new StringBuilder();
		String line = null;
		try {
			while ((line = br.readLine()) != null)
				jsonstr.append(line + "\n");
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonstr.toString();
	}

	/**
	 * Queries a web service for stores around (Lat, Lon), computes each store's distance from the
	 * user, and on a non-empty result refills ConvenienceStoreArray with favourites first, redraws
	 * store pins and reports the first name to Kinesis.
	 */
	public class ConvenienceStoreData extends
					AsyncTask<Double, Integer, ArrayList<ConvenienceStore_Data_Model> > {
				double Lat ;
				double Lon ;
				
				 public ConvenienceStoreData(double Lat,double Lon){
					 this.Lat = Lat;
					 this.Lon = Lon;
				 }
				 
				 @Override  
				    protected void onPreExecute() {  
				        super.onPreExecute();  
				        // 尚未開始執行，在此顯示進度提示
				        ubike_progress.setVisibility(View.VISIBLE);
				    }       
				    @Override  
				    protected ArrayList<ConvenienceStore_Data_Model>  doInBackground(Double... Location) {  
				    	 // The list starts empty rather than null, so any failure below returns an
				    	 // empty result and onPostExecute keeps the current list and pins.
				    	 ArrayList<ConvenienceStore_Data_Model>  ConvenienceStoreList = new ArrayList<ConvenienceStore_Data_Model>() ;
				    	    HttpClient client = new DefaultHttpClient();
				    		// The coordinates are appended as query parameters to
				    		// API_Connection.CVS_URL.
				    		HttpGet get = new HttpGet(API_Connection.CVS_URL+"Lat="+ Lat+ "&Lon="+Lon);
				    		try {
				    			InputStream in = client.execute(get).getEntity()
				    					.getContent();
				    			JSONObject object = new JSONObject(convertStreamToString(in));
								JSONArray products = object.getJSONArray("products");
								// Entries are read only when "success" equals "1". "products" is
								// read before that check, so a response without it throws and
								// yields an empty list.
								if(object.getString("success").equals("1")){
									for(int j = 0 ;j < products.length() ; j++ ){
										// The distance runs from the user's position, not the
										// query point, and passes through the class-level
										// NumberFormat. For example 1234.5678 formats as
										// "1,234.568", and with the comma removed parses back as
										// 1234.568.
										ConvenienceStore_Data_Model cdm2 = new ConvenienceStore_Data_Model(
												products.getJSONObject(j).getString("CVS_name"),
												Double.valueOf((products.getJSONObject(j).getString("CVS_latitude"))),
												Double.valueOf((products.getJSONObject(j).getString("CVS_longitude"))),
												"phone",products.getJSONObject(j).getString("CVS_vicinity"),
												Double.valueOf(nf.format(Ubike_Calc.getDistance(currentLat, currentLon, Double.valueOf(products.getJSONObject(j).getString("CVS_latitude")),Double.valueOf(products.getJSONObject(j).getString("CVS_longitude")))).replace(",","")),
												products.getJSONObject(j).getString("CVS_reference"),
												Double.valueOf(nf.format(Ubike_Calc.getDistance(currentLat, currentLon, Double.valueOf(products.getJSONObject(j).getString("CVS_latitude")),Double.valueOf(products.getJSONObject(j).getString("CVS_longitude")))).replace(",","")));
										ConvenienceStoreList.add(cdm2);
									}
								}
				    		}catch (Exception e) {
								e.printStackTrace();
				    		}					   	 
				       	return  ConvenienceStoreList;
				    }     
				    @Override
				    protected void onProgressUpdate(Integer... progress) {
				    	super.onProgressUpdate(progress);
				    }
				    @Override
				    protected void onPostExecute(ArrayList<ConvenienceStore_Data_Model>  result) {
				    	super.onPostExecute(result);           
				        // An empty or null result changes nothing, and the progress bar stays as
				        // onPreExecute left it.
				        if(result != null && result.size() !=0){
				        	ConvenienceStoreArray.clear();
				        	ubikepage_locationText.setVisibility(View.INVISIBLE);
				        	 for(int i = 0 ;i < result.size() ;i++){				        	
				 			   // Favourites get -100000 + distance: a favourite 800 m away gets
				 			   // -99200 and sorts ahead of a non-favourite 300 m away at 300.
				 			   if(isFavorite(result.get(i))==true){
									result.get(i).Favorite_Sort = -100000.0 + result.get(i).getDistance();
								}else{
									result.get(i).Favorite_Sort = result.get(i).getDistance();
								}	
				 			   ConvenienceStoreArray.add(result.get(i));
				 		   }
					       // Sorts in ascending order of Favorite_Sort: favourites first, then the
					       // rest.
					       Collections.sort(ConvenienceStoreArray, new Comparator<ConvenienceStore_Data_Model>() {
					            @Override
					            public int compare(ConvenienceStore_Data_Model lhs, ConvenienceStore_Data_Model rhs) {
					                return Double.compare(lhs.getFavorite_Sort(), rhs.getFavorite_Sort());
					            }
					        });
				        	 // All existing markers are replaced with store pins, whose snippets
				        	 // give the distance in metres.
				        	 if(mGoogleMap != null){
									mGoogleMap.clear();
									for(int i=0;i<ConvenienceStoreArray.size();i++){
									    LatLng CSLocation = new LatLng(ConvenienceStoreArray.get(i).getLat(),ConvenienceStoreArray.get(i).getLon());
						        	    CSMark = mGoogleMap.addMarker(new MarkerOptions()
						        	    .position(CSLocation)
						        	    .title("便利商店："+ConvenienceStoreArray.get(i).getName())
						        	    .snippet("地址："+ConvenienceStoreArray.get(i).getAddress()+"\r\n距離："+ConvenienceStoreArray.get(i).getDistance()+"公尺")
						        	    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
									}										
				        	 }
				        	// Only the first store after sorting is reported, so a favourite is
				        	// reported in place of the nearest store when one exists.
				        	try {
								Kinesis kinesis = new Kinesis();
								kinesis.init(mcontext);
								JSONArray attributes = new JSONArray();

								JSONObject att_object = new JSONObject();	
								att_object.put("label","最近便利商店")
											.put("value",ConvenienceStoreArray.get(0).getName())
											.put("category","購物;戶外休閒;自行車;運動")
											.put("action","健身;運動");
								attributes.put(att_object);

								kinesis.stream_put(mcontext, attributes, null);  
							} catch (Exception ex) {
								ex.printStackTrace();
							}
				        	ubike_progress.setVisibility(View.INVISIBLE);
				        	ConvenienceStore_Adapter.notifyDataSetChanged();
				        	ConvenienceStore_listView.invalidate();
				        }
				        // Clears Navi_click whether or not results arrived.
				        Navi_click = false;
				    }  
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates with a latitude or longitude of exactly 0 are ignored.
		if (location.getLatitude() != 0 && location.getLongitude() != 0) {
			// 判斷相距 500公尺才動態更新data 或 手動更新
			if( map_camera_move == false){
				// Position tracking applies only while the user has not panned; once
				// map_camera_move is true this whole block is skipped.
				ubikepage_locationText.setVisibility(View.INVISIBLE);
				LatLng oldLocation = new LatLng(currentLat, currentLon); // 當前位置											
				// 新位置條件比較
				LatLng newLocation = new LatLng(location.getLatitude(),location.getLongitude());
				// The stored position changes only after a move of more than 500 m, so small
				// drifts trigger no reload.
				if (LatLngchange(oldLocation,newLocation) == true) {

					currentLat = location.getLatitude();
					currentLon = location.getLongitude();
					if(mGoogleMap != null){
						mGoogleMap.clear();
					}
					
					// Tab 0 starts a SQLite refresh and redraws station pins only when no refresh
					// is running. Tab 2 redraws from the existing ParkArray without recomputing
					// it. Tab 3 starts a new store query.
					if(mTabHost.getCurrentTab() == 0){
						if(!update_task.getStatus().equals(AsyncTask.Status.RUNNING)){
							update_task = new UpdateSQLTask(false, 0, 0); // 更新SQLite 任務						
							update_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							UbikeStationSet(currentLat,currentLon);
						}							
					}else
					{
						if (mTabHost.getCurrentTab() == 2) {
	        				if(!ParkArray.isEmpty()){
	        					if(mGoogleMap != null){
	        						mGoogleMap.clear();
									for(int i = 0;i<ParkArray.size();i++){
										LatLng PKLocation = new LatLng(ParkArray.get(i).getLat(),ParkArray.get(i).getLon());
										Park_Data_Model park = ParkArray.get(i);
										PKMark = mGoogleMap.addMarker(new MarkerOptions()
										.position(PKLocation)
										.title("公園名稱："+park.getPark())
										.snippet("地點："+park.getLocation()+"\r\n距離："+park.getDistance()+"公里")
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
										if( i == 0){
											try {
												Kinesis kinesis = new Kinesis();
												kinesis.init(mcontext);
												JSONArray attributes = new JSONArray();

												JSONObject att_object = new JSONObject();	
												att_object.put("label","最近景點")
															.put("value",ParkArray.get(i).getPark())
															.put("category","戶外休閒;自行車;運動")
															.put("action","健身;運動");
												attributes.put(att_object);

												kinesis.stream_put(mcontext, attributes, null);  
											} catch (Exception ex) {
												ex.printStackTrace();
											}				
										}
									}
								}	        					
	        				}					
						} else if (mTabHost.getCurrentTab() == 3) {
							// The new store task is not stored in cs_task, so later RUNNING checks
							// see the previous task.
							if(ConvenienceStoreArray != null){
								if(cs_task.getStatus() != AsyncTask.Status.RUNNING){
									new ConvenienceStoreData(currentLat,currentLon).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR); //更新超商和超市
								}
							}
						}
					}
					// Each accepted move re-centres the map on the new position at zoom 15, on
					// every tab.
					if(mGoogleMap != null){
						CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
						CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
						mGoogleMap.moveCamera(center);
						mGoogleMap.animateCamera(zoom);
					}
			}
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	public Boolean LatLngchange(final LatLng oldLocation,final LatLng newLocation) {
		// True only for a move of more than 500 by Ubike_Calc.getDistance: 501 gives true, and
		// exactly 500 gives false.
		if (Ubike_Calc.getDistance(oldLocation.latitude, oldLocation.longitude, newLocation.latitude, newLocation.longitude) > 500) {
			return true;
		} else {
			return false;
		}
	}

	public void checkTaipei(Location location) {
		// 不在台北
		if (!checked) {
			// Warns when the position is more than 50 km from the fixed point, with the distance
			// converted from metres by dividing by 1000.
			if (MRT_Calc.getDistance(location.getLatitude(),
					location.getLongitude(), 25.288688, 121.560188) / 1000 > 50) {
				Toast.makeText(UbikePage.this, getString(R.string.taipei_warning_text),Toast.LENGTH_SHORT).show();
			}
		}
		// Checked is set after the first call whatever the distance, so the warning can appear at
		// most once per activity.
		checked = true;
	}
	
	public Boolean CheckFavoriteHave(int checkNum){

		// Returns true as soon as any favourites row has a non-null value in column checkNum; an
		// empty table returns false.
		Cursor cursor = fsq.getFavoriteAll();
		int rows_num = cursor.getCount();

		if(rows_num > 0) {
			cursor.moveToFirst();
			for(int i = 0; i < rows_num ; i++) {
				// Column 3 is used for stations, 4 for parks and 5 for stores, as passed by the
				// favourites button.
				String Data = cursor.getString(checkNum);
				if(Data != null){
					return true;
				}		
					cursor.moveToNext();
			}
		}		
		cursor.close();
		return false;
	}
	
	public Boolean isFavorite(Object o){
		try {
			//取得Favorite list
			Cursor cursor = fsq.getFavoriteAll();
			// Matches an item against the favourites table by type: station name against column 3,
			// park location against column 4, store address against column 6. Any error is logged
			// and reported as no match.
			cursor.moveToFirst();
			int rows_num = cursor.getCount();
			if(rows_num > 0) {
				// For each type the cursor is closed in finally, including when a match returns
				// early; an empty table closes it below.
				if(o instanceof Ubike_Data_Model){
					Ubike_Data_Model ubike_obj = (Ubike_Data_Model)o;
					try {
						for(int i = 0; i < rows_num ; i++) {
							if((ubike_obj.getName().equals(cursor.getString(3)))){
									return true;
							}
							cursor.moveToNext();
						}					
					} finally {
						cursor.close();
	
					}
				}else{
					if(o instanceof Park_Data_Model){
						Park_Data_Model park_obj = (Park_Data_Model)o;
						try {
							cursor.moveToFirst();
							for(int i = 0; i < rows_num ; i++) {
								if((park_obj.getLocation().equals(cursor.getString(4)))){
										return true;
								}
								cursor.moveToNext();
							}	
						} finally {
							cursor.close();
						}
					}else{
						if(o instanceof ConvenienceStore_Data_Model){
							ConvenienceStore_Data_Model cvs_obj = (ConvenienceStore_Data_Model)o;
							try {
								cursor.moveToFirst();
								for(int i = 0; i < rows_num ; i++) {
									if((cvs_obj.getAddress().equals(cursor.getString(6)))){
											return true;
									}
									cursor.moveToNext();
								}	
							} finally {
								cursor.close();
							}
						}
					}
				}				
			} else {
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	public float markermove(float zoom){
		// Latitude offset, in degrees, added to a clicked marker so the camera centres north of
		// it. Higher zoom gives a smaller offset, since the same screen distance covers fewer
		// degrees.
		double res = 0.002;
		  // Zoom 16.5 falls in the 16.3 band: 0.002 − 0.00076923077 × 1.5 ≈ 0.00085. Zoom 15 to
		  // just below 16.3 gives a flat 0.002.
		  if(zoom>= 17.1){
			   res = 0.001 - (0.00076923077f  * ((float)zoom-16.3));
		  }else{
			   if(zoom>= 16.3){
				    res = 0.002 - (0.00076923077f  * ((float)zoom-15));
			   }
			   else{
				    if(zoom>= 15){
				    	res = 0.002;
				    }else{
				    	if(zoom>= 13.7){
				    		// Zoom 14 gives 0.002 + 0.00076923077 × 0.3 × 1.2 ≈ 0.00228.
				    		res =  0.002 + (0.00076923077f  * ((float)zoom-13.7))*1.2;
				    	}
					    else{
						     if(zoom>= 12.4){
						    	 res = 0.002 + (0.00076923077f  * ((float)zoom-12.4))*1.5;
						     }
						     else{
						    	 // Below zoom 12.4 the offset is a fixed 0.006.
						    	 res = 0.006;
						     }
					    }
				    }
			   }
		  }
		  return (float) res;
	}
	/**
	 * Loads the notices list. It checks a version endpoint and downloads a newer list when needed,
	 * saving it to a private file; otherwise it uses that saved file or the copy bundled in
	 * assets. Either way the items are sorted by weight before they reach the adapter.
	 */
	public class getAttentionTask extends AsyncTask<Boolean, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Boolean... NetWork_Status) {
			JSONArray Ubike_Attention_Array = null;
			HttpClient client = new DefaultHttpClient();
			FileOutputStream outputStream = null;   
			// Set only when the server's version for "Traffic_ubike_attention" differs from the
			// stored one; the new version is saved once the notices have been written.
			Boolean UpdateOrNot = false;
			int NewVersion = 0;
			
			// The version check is attempted even when the caller passed false; whatever it finds,
			// a download happens only with true.
			HttpPost httppost = new HttpPost(API_Connection.Traffic_UpdateCheck);

			try {
				HttpResponse response = client.execute(httppost);
				JSONArray jsonResponse = new JSONArray(inputStreamToString(
						response.getEntity().getContent()).toString());

				for (int i = 0; i < jsonResponse.length(); i++) {
					if (jsonResponse.getJSONObject(i).getString("TableName")
							.equals("Traffic_ubike_attention")) {
						// An inequality test, so any change in the server's version, up or down,
						// counts as an update.
						if (jsonResponse.getJSONObject(i).getInt("VersionCode") != UpdateVersion
								.getInt("Traffic_ubike_attention", 0)) {
							NewVersion = jsonResponse.getJSONObject(i).getInt("VersionCode");

							UpdateOrNot = true;
						}
					}

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 網路成功接收
			if (NetWork_Status[0] && UpdateOrNot) {
				// 網路抓取最新的json格式

				try {
					// Downloads the full notices JSON, sorts it by weight, and then writes it
					// below.
					HttpGet get = new HttpGet(API_Connection.Ubike_AttentionData);
					InputStream in;
					in = client.execute(get).getEntity().getContent();

					Ubike_Attention_Array = new JSONArray(
							convertStreamToString(in));			
					Ubike_Attention_Array = sortJsonArray(Ubike_Attention_Array);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 更新ubike_attention.json檔案
				if (Ubike_Attention_Array != null) {
					try {
						// The file is private to the app and replaced on each write; the local branch
						// later reads the same name. A failed download leaves the saved file as it was.
						outputStream = openFileOutput("ubike_attention.json",Context.MODE_PRIVATE);
						outputStream.write(Ubike_Attention_Array.toString().getBytes());
						// 更新版本號
						UpdateVersion.edit().putInt("Traffic_ubike_attention", NewVersion).apply();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// 讀取Json內部檔案
				StringBuilder local_jsonfile = new StringBuilder();
				try {
					// Without a download, the saved file is preferred; the asset copy is used only
					// when no file has been saved yet.
					if (new File(mcontext.getFilesDir()
							+ "/ubike_attention.json").exists()) {
						FileInputStream inputStream = openFileInput("ubike_attention.json");
						BufferedReader r = new BufferedReader(
								new InputStreamReader(inputStream));

						String line = r.readLine();
						while (line != null) {
							local_jsonfile.append(line);
							line = r.readLine();
						}
						r.close();
						inputStream.close();
					} else {
						// 從asset檔案夾中取
						try {
							InputStream Input = getAssets().open("ubike_attention_defaultData/ubike_attention.json");

							// available() is used as the asset's full size, and the whole file is
							// read into one buffer.
							int size = Input.available();
							byte[] buffer = new byte[size];
							Input.read(buffer);
							Input.close();

							local_jsonfile.append(new String(buffer).toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Parsing and sorting happen after either source, so local data is ordered the
					// same way as downloaded data.
					Ubike_Attention_Array = new JSONArray(
							local_jsonfile.toString()); 
					Ubike_Attention_Array = sortJsonArray(Ubike_Attention_Array);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return Ubike_Attention_Array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			// The adapter is rebuilt on every run with the array produced; when the download or
			// every source failed there is none, and the list is left as it was.
			if (result == null) return;
			Ubike_Attention_Adapter = new Ubike_Attention_Adapter(mcontext, result);
			Ubike_Attention_ListView.setAdapter(Ubike_Attention_Adapter);
			Ubike_Attention_Adapter.notifyDataSetChanged();
		}

		public JSONArray sortJsonArray(JSONArray array) throws JSONException {
			ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				jsons.add(array.getJSONObject(i));
			}
			Collections.sort(jsons, new Comparator<JSONObject>() {
	    		@Override
	    		public int compare(JSONObject lhs, JSONObject rhs) {  
	    			// Descending by weight, with a missing weight read as 0: weights 1, 5 and 3
	    			// come out as 5, 3, 1.
	    			return  rhs.optInt("weight")-lhs.optInt("weight");  
	    		} 
 	       });
			// A new array is built from the sorted objects; the input array is left in its
			// original order.
			return new JSONArray(jsons);
		}

		private StringBuilder inputStreamToString(InputStream is) {
			String rLine = "";
			StringBuilder answer = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			try {
				// Lines are joined with no separator. A read error stops the loop silently and
				// returns what was read so far.
				while ((rLine = rd.readLine()) != null) {
					answer.append(rLine);
				}
			} catch (IOException e) {
			}
			return answer;
		}
	}
}
