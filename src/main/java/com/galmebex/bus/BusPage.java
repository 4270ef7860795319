/*
 * Runs the bus screen, a single activity whose three tabs (index 0, 1 and 2) are switched by
 * showing and hiding layouts rather than by starting new screens. On tab 0, fused location updates
 * reach onLocationChanged, which starts getBusStopList to load nearby stops from BusSQLite, add
 * map markers and pager titles; that task then starts getBusRouteList, which builds one ListView
 * of routes per stop, and JsonReadTask fetches live estimates for the selected stop and re-sorts
 * them. AutoUpdate ticks every second to refresh estimates and to reload stops after the map is
 * dragged. Tab 1 builds a route query from a keypad, tab 2 searches routes between two chosen
 * stops, and recent route IDs are kept in SharedPreferences. Pages, markers, stop URLs and route
 * lists all share one index, currentPage.
 */
package com.galmebex.bus;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.bus.group.BusGroup_Filemanager;
import com.galmebex.bus.group.BusGroup_GroupPage;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.udnserver.SyncBusGroup_Task;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.CheckUpdate;
import com.galmebex.mrtcalctool.MRT_Calc;
import com.galmebex.ubike.TabManager;
import com.galmebex.ubike.Ubike_Calc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the location and Play services callbacks itself, so the same instance is registered
 * on the GoogleApiClient in onCreate and passed as the LocationListener to requestLocationUpdates
 * in onConnected.
 */
public class BusPage extends FragmentActivity implements
	LocationListener,
	GoogleApiClient.ConnectionCallbacks, 
	GoogleApiClient.OnConnectionFailedListener,
	OnMapReadyCallback{
	
	//Google Map
	private GoogleMap mGoogleMap;
	/**
	 * Built in onCreate, connected in onResume or after permission is granted, and disconnected in
	 * onStop; location updates only flow while it is connected.
	 */
	private GoogleApiClient mLocationClient;
	/**
	 * Asks for high-accuracy fixes every 5 seconds, accepting them as often as every 1 second when
	 * another client triggers them.
	 */
	private LocationRequest mLocationRequest;
	/**
	 * Request code that onRequestPermissionsResult matches to decide whether to start the map,
	 * location client and AutoUpdate loop.
	 */
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
	
	/**
	 * Layout state for the map/list split: 0 is the split view, 1 is one pane expanded, and 999
	 * marks an animation in progress; both touch handlers act only on 0 or 1, so a tap during the
	 * 700 ms animation is ignored.
	 */
	int View_Status = 0;
	static String TAG = "BusPage";
    private TabHost mTabHost;
    private TabManager mTabManager;

	/**
	 * Set after the first call to checkTaipei, so the out-of-area warning toast can appear at most
	 * once per activity instance.
	 */
	private boolean checked=false;	//檢查是否已經判斷過
	ImageButton busmap_location;
	
	RelativeLayout actionbar_layout;
	LinearLayout bussearchline_layout;
	
	ActionBar ab;
	FrameLayout bus_search_framelayout ;
	RelativeLayout searchStopLine_Layout;
	EditText StartStopButton;
	EditText EndStopButton;
	Button findbus_ChangeButton;
	Button Bus_SearchButton;
	ImageButton StartStop_delete;
	ImageButton EndStop_delete;
    ListView BusSearchList;
    BusSearcherListAdapter bussearcherlistAdapter;
    BusSearcherListAdapter BusStopSearchAdapter;
    ListView searchStopLine_Layout_list;
    TextView bus_search_default;
    TextView searchStopLine_title;
    
    PublisherAdView bussearch_adView;
    PublisherAdView findbus_adView;
    PublisherAdView searchStopLine_adView;
    LinearLayout findbus_adView_layout;
    RelativeLayout Bus_SearchButton_layout;
    
    TextView actionbar_title;
    Marker busMark;
    Button Back_MainKB;
    Button Red;
    Button Green;
    Button One;
    Button Two;
    Button Three;
    Button Blue;
    Button Orange;
    Button Four;
    Button Five;
    Button Six;
    Button Brown;
    Button Little;
    Button Seven;
    Button Eight;
    Button Nine;
    Button More;
    Button Reset;
    Button Zero;
    Button Delete;
    TextView updateTime;
    TextView buspage_locationText;

    TableLayout Bus_KB_TableLayout1;
    TableLayout Bus_KB_TableLayout2;
    Button NangangSoft;
    Button NeSecience;
    Button MainLine;
    Button City;
    Button FirstNavi;
    Button Other;

	ImageView Up_Image;
	ImageView Down_Image;
	ImageView bus_centerbar;
	
	
	ImageView icon_reload;
	ImageView icon_mylove;
	ImageView icon_back;
	
    public BusSQLite dbHelper;
    
	/**
	 * One map per pager page holding "name", "lat" and "lon"; entry i lines up with
	 * BusStopURLList, marker_list and pages. onCreate seeds a single placeholder entry so the
	 * pager shows a title before any stop has loaded.
	 */
	private List<Map<?, ?>> list = new ArrayList<Map<?, ?>>();
	/**
	 * Created during field setup, so it posts to the main thread's looper; AutoUpdate runs on it
	 * and may touch views.
	 */
	private Handler handler =new Handler();
	private ViewPager viewPager;
	
	private MyViewPagerAdapter adapter;
	/**
	 * Seconds since the last non-empty estimate response; JsonReadTask resets it to 0, and
	 * AutoUpdate starts a new fetch each tick once it reaches 15.
	 */
	protected int timer = 0;
	/**
	 * Countdown set to 2 when the camera moves far; AutoUpdate decrements it once per second and
	 * queries stops when it hits 0, so the reload starts about two ticks after the drag (2 → 1 →
	 * 0).
	 */
	int map_update_timer=0;
	private PagerTabStrip pagetab ;
	RelativeLayout ListRelativeLayout;
	RelativeLayout map_layout;
	LinearLayout findbus_layout;
	FrameLayout bus_framelayout;
	RelativeLayout maplist_layout;
	ArrayList<String> list_content = new ArrayList<String>();
    /**
     * Backing list of bussearcherlistAdapter; it is cleared and refilled in place, so the adapter
     * only needs notifyDataSetChanged, not a new adapter.
     */
    public ArrayList<BusRouteModel> BusArraylist = new ArrayList<BusRouteModel>();
    ArrayList<BusRouteModel> bsm_list;
	ArrayList<BusRouteModel> BusSearchStopList = new ArrayList<BusRouteModel>();
    TextView busText;

	/**
	 * Route query typed on the keypad; digit and colour keys append to it, category keys replace
	 * it, and BusSearchResult clears it when nothing matches.
	 */
	String searchRoute = "";
	NumberFormat nf = NumberFormat.getInstance(); 

	/**
	 * Starts at fixed coordinates and is replaced by the first accepted fix; onCameraChange
	 * compares against these same literals to ignore camera moves until a real location exists.
	 */
	Double currentLat=25.046200;
	Double currentLon=121.517476;	//Current Location
	/**
	 * Centre used for the last stop query; getBusRouteList and the recentring after a reload use
	 * it, and onCameraChange measures drag distance from it.
	 */
	Double CameraLat=25.046200;
	Double CameraLon=121.517476;	//Camera Location
	/**
	 * Becomes true once the user drags the map more than 600 units from the last query centre;
	 * after that onLocationChanged stops recentring and Map_setting skips its initial camera move.
	 */
	Boolean map_camera_move = false;
	/**
	 * Index of the selected stop page, shared by BusStopURLList, BusListContentArray, list,
	 * marker_list and pages; getBusStopList resets it to 0 before each new stop set.
	 */
	protected int currentPage=0;
	public ArrayList<BusListContent_Model> BusListContent = new ArrayList<BusListContent_Model>();
	/**
	 * One route list per stop, replaced wholesale by getBusRouteList; JsonReadTask writes
	 * estimates into the current page's list and sorts it in place.
	 */
	public ArrayList<ArrayList<BusListContent_Model>> BusListContentArray= new ArrayList<ArrayList<BusListContent_Model>>(); 
	/**
	 * Each entry is API_Connection.BusStopAPI followed by the stop name; code elsewhere strips
	 * that prefix to recover the stop name for intents, preferences and marker lookups.
	 */
	ArrayList<String> BusStopURLList= new ArrayList<String>();
    BusPageAdapter busAdapter;
    ArrayList<Marker> marker_list;
    /**
     * With BusSearchStop_EndStop, holds the two-step stop choice of ShowBusDialogList: null means
     * not chosen yet, and both are reset to null after a search runs.
     */
    private String BusSearchStop_StartStop;
    private String BusSearchStop_EndStop;

    Context mContext;
    FavoriteSQLite fsq;

    
    
    /**
     * True from getBusStopList.onPreExecute until getBusRouteList.onPostExecute; AutoUpdate skips
     * a camera-triggered reload while it is set, so two stop reloads do not overlap.
     */
    boolean bus_searching = false;	//公車抓取的狀態
    /**
     * Page selected after each reload; getBusStopList sets it when the intent carries "edge" and a
     * stop name equals "edge_stopZh", and nothing resets it between reloads.
     */
    int edge_page_count = 0;	//球頁面的buspageid
    Menu mainMenu;	//menu 的option
    /**
     * Shared by reference with CustomPagerAdapter, so clearing and refilling it in getBusRouteList
     * changes the pages that adapter serves.
     */
    Vector<View> pages = new Vector<View>();	// 每個站牌的listview
	CustomPagerAdapter CustomPagerAdapter;
    /**
     * Uses the given view's window token, so any view attached to this window works, as the touch
     * listener on findbus_layout relies on.
     */
    protected void hideKeyboard(View view) {
    	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}
    
    /**
     * Preferences file "user_feature": "bus_open_history" chooses the opening tab and
     * "bus_search_history" stores recent route IDs as "(id,id,...)".
     */
    SharedPreferences sp_user_feature ; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view lookups in initView and initBusSearchLineView must run before the tab setup
		// below, which sets visibility on those views; dbHelper is created before
		// setBusSearchHistory reads from it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buspage);
		mContext = this;
		//favorite SQL init
		fsq = new FavoriteSQLite(this);
		
		// Limits the distance in marker snippets to one decimal; for example 1234.56 formats as
		// "1,234.6" and the grouping comma is later stripped to give "1234.6".
		nf.setMaximumFractionDigits(1); 
        DisplayMetrics displayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	
    	// The request is only used once the client connects and onConnected passes it to
    	// requestLocationUpdates.
    	mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	mLocationRequest.setFastestInterval(1000);
    	mLocationClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Placeholder page entry so the stop pager shows one title before the first location fix
		// replaces the list.
		Map<Object , Object> Tabmap = new HashMap<Object , Object>();
		Tabmap.put("drawableId", R.drawable.action_search);
		Tabmap.put("name", "搜尋中...");
		list.add(Tabmap);
		
    	initView();
        initBusSearchLineView();
        dbHelper = new BusSQLite(this);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();

        
        // The tabs are added in the order 0, 1, 2, and the startup branches and tab listener below
        // rely on those indexes.
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        mTabHost.getTabWidget().setDividerDrawable(null);

        mTabManager.addTab(mTabHost.newTabSpec("Fragment1").setIndicator("等公車"),"等公車", R.drawable.icon_waitbus_selector, null, null);
        mTabManager.addTab(mTabHost.newTabSpec("Fragment2").setIndicator("查路線"),"查路線", R.drawable.icon_searchline_selector, null, null);
        mTabManager.addTab(mTabHost.newTabSpec("Fragment3").setIndicator("找班次"),"找班次", R.drawable.icon_searchno_selector, null, null);
        
        
        //=============檢查是否有記錄過公車頁面===============
        sp_user_feature = mContext.getSharedPreferences("user_feature", 0);
        // The flag is set true when tab 0 is opened and false when tab 1 is opened, so the screen
        // reopens on whichever of the two was used last. The tab listener is attached only further
        // down, so setCurrentTab here does not fire it and each branch sets visibility and
        // analytics itself.
        if (sp_user_feature.getBoolean("bus_open_history", false)){
        	//曾經開過公車頁面
        	mTabHost.setCurrentTab(0);
			Analytics ga= new Analytics();
			ga.GoogleAnalytics_send(BusPage.this,"/等公車/等公車/主頁",null,null,null,0);
			maplist_layout.setVisibility(View.VISIBLE);
			bus_search_framelayout.setVisibility(View.INVISIBLE);
			searchStopLine_Layout.setVisibility(View.INVISIBLE);
        }else{
        	//從未開過公車頁面
        	mTabHost.setCurrentTab(1);
			Analytics ga= new Analytics();
			ga.GoogleAnalytics_send(BusPage.this,"/等公車/查路線/主頁",null,null,null,0);
			icon_reload.setVisibility(View.GONE);
			icon_mylove.setVisibility(View.GONE);
			actionbar_title.setText("查路線");
			maplist_layout.setVisibility(View.INVISIBLE);
			bus_search_framelayout.setVisibility(View.VISIBLE);
			findbus_layout.setVisibility(View.INVISIBLE);
			bussearchline_layout.setVisibility(View.VISIBLE);
			// mainMenu is assigned only in onCreateOptionsMenu, so this check skips the menu items
			// when the menu does not exist yet.
			if(mainMenu !=null){
				mainMenu.findItem(R.id.favorite).setVisible(false);
				mainMenu.findItem(R.id.refresh).setVisible(false);
			}
			searchStopLine_Layout.setVisibility(View.INVISIBLE);
			sp_user_feature.edit().putBoolean("bus_open_history", false).apply();
        	setBusSearchHistory();
        }
        //=============檢查是否有記錄過公車頁面===============
        
        String from_Type = "";
        // An intent with "from_type" equal to "findLine" forces the route-search tab regardless of
        // the history flag.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null){
        	from_Type = bundle.getString("from_type");
        }
        
        if (from_Type !=null && from_Type.equals("findLine")){
    		mTabHost.setCurrentTab(1);
			icon_reload.setVisibility(View.GONE);
			icon_mylove.setVisibility(View.GONE);
			actionbar_title.setText("查路線");
			maplist_layout.setVisibility(View.INVISIBLE);
			bus_search_framelayout.setVisibility(View.VISIBLE);
			findbus_layout.setVisibility(View.INVISIBLE);
			bussearchline_layout.setVisibility(View.VISIBLE);
			searchStopLine_Layout.setVisibility(View.INVISIBLE);
	    }
        
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {  
            public void onTabChanged(String tabId) {
            	// Chooses the layout by tab index; each case sets every relevant container's
            	// visibility because the three tabs share the same views.
            	switch(mTabHost.getCurrentTab()){
            	case 0:
        			Analytics ga= new Analytics();
        			ga.GoogleAnalytics_send(BusPage.this,"/等公車/等公車/主頁",null,null,null,0);
        			icon_reload.setVisibility(View.VISIBLE);
        			icon_mylove.setVisibility(View.VISIBLE);
        			actionbar_title.setText("等公車");
        			busText.setText("");
        			maplist_layout.setVisibility(View.VISIBLE);
        			bus_search_framelayout.setVisibility(View.INVISIBLE);
        			findbus_layout.setVisibility(View.INVISIBLE);
        			bussearchline_layout.setVisibility(View.INVISIBLE);
        			if(mainMenu !=null){
        				mainMenu.findItem(R.id.favorite).setVisible(true);
        				mainMenu.findItem(R.id.refresh).setVisible(true);
        			}
        			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        			if(networkInfo==null || !networkInfo.isConnected()){
        				Toast.makeText(getApplicationContext(), getResources().getString(R.string.NetWork_WarningText), Toast.LENGTH_SHORT).show();
        			}
        			// Records tab 0 as last used, so the next onCreate opens the map tab.
        			sp_user_feature.edit().putBoolean("bus_open_history", true).apply();
            		break;
            	case 1://查路線
        			Analytics ga1= new Analytics();
        			ga1.GoogleAnalytics_send(BusPage.this,"/等公車/查路線/主頁",null,null,null,0);
        			icon_reload.setVisibility(View.GONE);
        			icon_mylove.setVisibility(View.GONE);
        			actionbar_title.setText("查路線");
        			maplist_layout.setVisibility(View.INVISIBLE);
        			bus_search_framelayout.setVisibility(View.VISIBLE);
        			findbus_layout.setVisibility(View.INVISIBLE);
        			bussearchline_layout.setVisibility(View.VISIBLE);
        			if(mainMenu !=null){
        				mainMenu.findItem(R.id.favorite).setVisible(false);
        				mainMenu.findItem(R.id.refresh).setVisible(false);
        			}
        			searchStopLine_Layout.setVisibility(View.INVISIBLE);
        			// Opening tab 1 clears the flag and reloads the history list so the keypad
        			// screen starts with recent routes.
        			sp_user_feature.edit().putBoolean("bus_open_history", false).apply();
        			setBusSearchHistory();
            		break;
            	case 2://找班次
        			Analytics ga2= new Analytics();
        			ga2.GoogleAnalytics_send(BusPage.this,"/等公車/找班次/主頁",null,null,null,0);
        			icon_reload.setVisibility(View.GONE);
        			icon_mylove.setVisibility(View.GONE);
        			actionbar_title.setText("找班次");
        			busText.setText("");
        			maplist_layout.setVisibility(View.INVISIBLE);
        			bus_search_framelayout.setVisibility(View.VISIBLE);
        			findbus_layout.setVisibility(View.VISIBLE);
        			bussearchline_layout.setVisibility(View.INVISIBLE);
        			if(mainMenu !=null){
        				mainMenu.findItem(R.id.favorite).setVisible(false);
        				mainMenu.findItem(R.id.refresh).setVisible(false);
        			}
            		break;
            	default:
            		break;
            	}
            }
		});
		
		// Gives each tab at least a third of the screen width, e.g. 1080 px wide → 360 px per tab;
		// applied only when three or more tabs exist.
		int screenWidth = displayMetrics.widthPixels;
        TabWidget tabWidget = mTabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        if (count >= 3) {
            for (int i = 0; i < count; i++) {
                tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth) / 3);
            }
        }
        
		// Getting reference to the SupportMapFragment
		SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		
		// Getting GoogleMap object from the fragment
		fragment.getMapAsync(this);
		
		// On API 23 and above both branches request fine location the same way; the result returns
		// to onRequestPermissionsResult, which then starts location updates and AutoUpdate.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            	if (Build.VERSION.SDK_INT > 22){
	    			this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION );
            	}
            } else {
            	if (Build.VERSION.SDK_INT > 22){
	    			this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION );
            	}
            }
        }
		// Treats a release as a tap unless the finger moved down 20 px or more: pressing at y=500
		// and lifting at 515 gives 15 and acts, lifting at 530 gives 30 and is ignored; any upward
		// drag passes.
		Up_Image.setOnTouchListener(new OnTouchListener(){			
			private int y_down;
			@Override  
	        public boolean onTouch(View v, MotionEvent event) {  
				switch (event.getAction()) {  
	            case MotionEvent.ACTION_DOWN:
	            	Up_Image.setImageResource(R.drawable.btn_up_on);
	            	y_down = (int)event.getRawY();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	Up_Image.setImageResource(R.drawable.btn_up);
	            	int now_y = (int)event.getRawY();
	            	if (now_y-y_down < 20){
    					// From the split view, slides the list up over the map so it ends just
    					// under the action bar, hides Up and moves to state 1.
    					if (View_Status==0){
    						View_Status = 999;
    						actionbar_layout.setBackgroundColor(Color.rgb(255, 255, 255));
    						// Controls move by map height minus action bar height so they stop
    						// under the bar; e.g. map 600 px and bar 150 px give a shift of -450
    						// px.
    						bus_centerbar.animate().translationYBy(-map_layout.getHeight()+actionbar_layout.getHeight()).setDuration(700);
    						Up_Image.animate().translationYBy(-map_layout.getHeight()+actionbar_layout.getHeight()).setDuration(700);
    						updateTime.animate().translationYBy(-map_layout.getHeight()+actionbar_layout.getHeight()).setDuration(700);
    						Down_Image.animate().translationYBy(-map_layout.getHeight()+actionbar_layout.getHeight()).setDuration(700);
    						// Temporarily makes the container twice the screen height so the
    						// sliding list is not clipped during the animation; onAnimationEnd
    						// sets it back to the frame height minus the tab host.
    						maplist_layout.getLayoutParams().height = displayMetrics.heightPixels*2;
    						Animation animation = new TranslateAnimation(0, 0, 0, -map_layout.getHeight()+actionbar_layout.getHeight());
    				         animation.setDuration(670);
    				         // Fill-after keeps the list at its moved position until
    				         // onAnimationEnd replaces the translation with real layout margins,
    				         // after which fill-after is switched off.
    				         animation.setFillAfter(true);
    				         animation.setFillEnabled(true);
    				         animation.setAnimationListener(new AnimationListener(){
    								@Override
    								public void onAnimationEnd(Animation anim) {
    								     animation.setFillAfter(false);
    								     Up_Image.setVisibility(View.INVISIBLE);
    							         // Ends with a top margin of action bar plus centre bar
    							         // height, the layout that matches where the animation
    							         // left the list.
    							         RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(  
    							             LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
    							         layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
    							         layout_description.setMargins(0, actionbar_layout.getHeight()+bus_centerbar.getHeight(), 0, 0);  
    							         ListRelativeLayout.setLayoutParams(layout_description); 
    							         maplist_layout.getLayoutParams().height = (bus_framelayout.getHeight()-mTabHost.getHeight());
    									View_Status = 1;
    				
    								}

    								@Override
    								public void onAnimationRepeat(Animation anim) {
    									
    								}

    								@Override
    								public void onAnimationStart(Animation anim) {
    									// At the start the list is laid out just below the map and
    									// centre bar, the split position the translation begins
    									// from.
    									RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(  
    								             LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
    									layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
    									layout_description.setMargins(0, map_layout.getHeight()+bus_centerbar.getHeight(), 0, 0);  
    							         ListRelativeLayout.setLayoutParams(layout_description);  
    								}
    							});
    							ListRelativeLayout.startAnimation(animation);

    	            			Analytics ga= new Analytics();
    	            			ga.GoogleAnalytics_send(BusPage.this, "/等公車/等公車/主頁", "畫面操作", "全列表模式",null,0);
    	            		} else if (View_Status==1){
    	            			View_Status = 999;
    							Animation animation = new TranslateAnimation(0, 0, 0, -ListRelativeLayout.getHeight());
    					        animation.setDuration(700);
    					        animation.setFillAfter(true);
    					        animation.setFillEnabled(true);
						        animation.setAnimationListener(new AnimationListener(){
									@Override
									public void onAnimationEnd(Animation anim) {
									     animation.setFillAfter(false);
									     // Restores the split-view map height from the tablet_size
									     // resource: 10 gives 398 dp, 7 gives 298 dp, anything
									     // else 198 dp; at density 2.0, 198 dp is 396 px.
									     int tablet_size = getResources().getInteger(R.integer.tablet_size);
									     if (tablet_size ==10){
									    	 map_layout.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 398, getResources().getDisplayMetrics());
									     } else if (tablet_size ==7){
									    	 map_layout.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 298, getResources().getDisplayMetrics());
									     } else {
									    	 map_layout.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 198, getResources().getDisplayMetrics());
									     }
									     map_layout.requestLayout(); 
    	            			         View_Status = 0;				
									}

									@Override
									public void onAnimationRepeat(Animation anim) {
									}
									@Override
									public void onAnimationStart(Animation anim) {
									}
								});
    							map_layout.startAnimation(animation);
    							bus_centerbar.animate().translationYBy(-ListRelativeLayout.getHeight()).setDuration(700);
    							ListRelativeLayout.animate().translationYBy(-ListRelativeLayout.getHeight()).setDuration(700);
    							Up_Image.animate().translationYBy(-ListRelativeLayout.getHeight()).setDuration(700);
    							updateTime.animate().translationYBy(-ListRelativeLayout.getHeight()).setDuration(700);
    							Down_Image.animate().translationYBy(-ListRelativeLayout.getHeight()).setDuration(700);
    							Down_Image.setVisibility(View.VISIBLE);
    	            		}
	            	}
	            	
	            	break;
	            }
				return true;
			}		
		});
		

		
		// Treats a release as a tap unless the finger moved up 20 px or more, the mirror of the Up
		// button's test.
		Down_Image.setOnTouchListener(new OnTouchListener(){	
			private int y_down;
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	            switch (event.getAction()) {  
	            case MotionEvent.ACTION_DOWN:
	            	Down_Image.setImageResource(R.drawable.btn_down_on);
	            	y_down = (int)event.getRawY();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	Down_Image.setImageResource(R.drawable.btn_down);
	            	int now_y = (int)event.getRawY();
	            	if (now_y-y_down > -20){
	            		// From the split view, puts the map above the screen by the list height
	            		// and enlarges it to the frame minus tab host and centre bar, then slides
	            		// everything down by the list height so the map fills the view and the
	            		// list leaves.
	            		if (View_Status==0){
	            			View_Status = 999;
	    					map_layout.setY(-ListRelativeLayout.getHeight());
	    					map_layout.getLayoutParams().height = (bus_framelayout.getHeight()-mTabHost.getHeight() - bus_centerbar.getHeight());
	        				// A zero-distance animation used only as a 700 ms timer; its callbacks
	        				// move Down down, then hide it and set state 1.
	        				Animation animation = new TranslateAnimation(0, 0, 0, 0);
	        	            animation.setDuration(700);
	        		         animation.setFillAfter(true);
	        		         animation.setFillEnabled(true);
	        		         animation.setAnimationListener(new AnimationListener(){
							@Override
							public void onAnimationEnd(Animation anim) {
							     animation.setFillAfter(false);
							        Down_Image.setVisibility(View.INVISIBLE);
	            			    View_Status = 1;	
							}

							@Override
							public void onAnimationRepeat(Animation anim) {
							}

							@Override
							public void onAnimationStart(Animation anim) {
						        Down_Image.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
							}
	        			});
	        			      Down_Image.startAnimation(animation);
	        			      map_layout.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
	        		          bus_centerbar.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
	        		          ListRelativeLayout.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
	        		          Up_Image.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
	        		          updateTime.animate().translationYBy(ListRelativeLayout.getHeight()).setDuration(700);
	        		          
        			
        			Analytics ga= new Analytics();
        			ga.GoogleAnalytics_send(BusPage.this, "/等公車/等公車/主頁", "畫面操作", "全地圖模式",null,0);
	            		} else if(View_Status==1){
		            		View_Status = 999;
		            		actionbar_layout.setBackgroundColor(Color.argb(234, 255, 255, 255));
		    				bus_centerbar.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
		    				Up_Image.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
		    				updateTime.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
		    				Down_Image.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
		    				Animation animation = new TranslateAnimation(0, 0, 0, map_layout.getHeight()-actionbar_layout.getHeight());
		    		         animation.setDuration(700);
		    		         animation.setFillAfter(true);
		    		         animation.setFillEnabled(true);
		    		         animation.setAnimationListener(new AnimationListener(){
								@Override
								public void onAnimationEnd(Animation anim) {
								     animation.setFillAfter(false);
								     RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(  
								             LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
								     layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
								     layout_description.setMargins(0, map_layout.getHeight()+bus_centerbar.getHeight(), 0, 0);  
								     ListRelativeLayout.setLayoutParams(layout_description);
								     View_Status = 0;
								}

								@Override
								public void onAnimationRepeat(Animation anim) {
								}

								@Override
								public void onAnimationStart(Animation anim) {
								}
							});
		    		        ListRelativeLayout.startAnimation(animation);
		    		        Up_Image.setVisibility(View.VISIBLE);
	            		}
	            	}
	            	break;
	            }
	            return true;  
	        }  
	    });
		
		// With neither GPS nor network location enabled, nearby stops cannot be found, so the
		// screen switches to the route-search tab instead.
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if ((!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )){
				mTabHost.setCurrentTab(1);
				icon_reload.setVisibility(View.GONE);
				icon_mylove.setVisibility(View.GONE);
				actionbar_title.setText("查路線");
				maplist_layout.setVisibility(View.INVISIBLE);
				bus_search_framelayout.setVisibility(View.VISIBLE);
				findbus_layout.setVisibility(View.INVISIBLE);
				bussearchline_layout.setVisibility(View.VISIBLE);
				searchStopLine_Layout.setVisibility(View.INVISIBLE);
		}
		
		//===============我的最愛預設資料Insert===============
		try{
			// Exceptions are printed and ignored so a failure to create default favourites does
			// not stop the screen from opening.
			BusGroup_Filemanager.createDefaultBusGroup(mContext, fsq,false);
		}catch(Exception ex){ex.printStackTrace();}
		//===============我的最愛預設資料Insert===============
		
		new SyncBusGroup_Task(BusPage.this,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Called from onMapReady; does nothing while the map is null, and shows the my-location layer
	 * only when both fine and coarse location are granted.
	 */
	public void Map_setting(){
		if(mGoogleMap !=null){

			UiSettings us = mGoogleMap.getUiSettings();

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
			
			// Centres on the current location at zoom 15 unless the user has already dragged the
			// map, so a late map load does not undo the drag.
			if (!map_camera_move){
	    		CameraUpdate center=
	                CameraUpdateFactory.newLatLng(new LatLng(currentLat,
	                                                         currentLon));
	    		CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);
	    		
	    		mGoogleMap.moveCamera(center);
	    		mGoogleMap.animateCamera(zoom);
			}
			
			mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){

				@Override
				public void onMapClick(LatLng point) {
				}
	        });
			// Marker taps are handled only while Down is visible, the split view; it flips the
			// pager to that stop and centres a little north of the marker using markermove.
			// Returning false in other states leaves the tap to the map's default handling.
			mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker marker) {
					if (Down_Image.getVisibility()==View.VISIBLE){
						marker.showInfoWindow();
						if (viewPager != null && BusStopURLList !=null ){
							filpBusPage(marker.getTitle());
						}
						CameraUpdate center=
								
				                CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude+markermove(mGoogleMap.getCameraPosition().zoom),
				                                                         marker.getPosition().longitude));
						mGoogleMap.moveCamera(center);
						mGoogleMap.animateCamera(center);
						return true;
					} else {
						return false;
					}
				}
	        });
			// Ignores camera moves until a real fix has replaced the default coordinates; a move
			// of more than 600 from the last query centre records the new centre, returns to the
			// first page, clears markers and schedules a stop reload two ticks later.
			mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
		        public void onCameraChange(CameraPosition position){
					if (position !=null&&currentLat != 25.046200 && currentLon!=121.517476){
						Double distance = Ubike_Calc.getDistance(CameraLat, CameraLon, position.target.latitude, position.target.longitude);
						if (distance>600){
							map_camera_move = true;
							currentPage=0;
							map_update_timer = 2;
							CameraLat = position.target.latitude;
							CameraLon = position.target.longitude;
							mGoogleMap.clear();
						} 
					}
				  }	
			});
			// getInfoWindow returns null so the map keeps its default frame and fills it with
			// getInfoContents, showing the marker's title and snippet.
			mGoogleMap.setInfoWindowAdapter(new InfoWindowAdapter(){
				@Override
				public View getInfoContents(Marker marker) {
					View v  = getLayoutInflater().inflate(R.layout.bus_windowlayout, null);
					String Snippet=marker.getSnippet();
					String MarkTitle = marker.getTitle();
					TextView uTitle = (TextView) v.findViewById(R.id.bTitle);
					TextView uSnippet = (TextView) v.findViewById(R.id.bSnippet);
					uTitle.setText(MarkTitle);
					uSnippet.setText(Snippet);
					return v;
				}

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}
			});
		}	
	}
	
	/**
	 * One click handler for the toolbar icons, the map locate button and both keypads, switching
	 * on the clicked view's id.
	 */
	private OnClickListener myListner=new OnClickListener(){
        public void onClick(View v){
        	switch(v.getId()){
        	case R.id.icon_reload:
        		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
    			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    			// Reload fetches estimates only for the current page's stop and only when
    			// connected and at least one stop is loaded.
    			if(networkInfo !=null && networkInfo.isConnected()){
    				if(!BusStopURLList.isEmpty()){
    					JsonReadTask task = new JsonReadTask();  
    		            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
    		            		BusStopURLList.get(currentPage));
    				}
    			} else {
    				Toast.makeText(getApplicationContext(), R.string.NetWork_WarningText, Toast.LENGTH_LONG).show();
    			}
        		break;
        	case R.id.icon_back:
        		//============檢查Back偵測====================
        		//檢查層階
				if (searchStopLine_Layout.isShown()){
					Animation translate_b1 = AnimationUtils.loadAnimation(mContext,R.anim.translate_b1);
					searchStopLine_Layout.startAnimation(translate_b1);
					searchStopLine_Layout.setVisibility(View.GONE);
				} else {
			        Bundle bundle = getIntent().getExtras();
					if(bundle !=null && bundle.getBoolean("edge")){
						Intent intent = new Intent();
	    		        intent.setClass(mContext, MainActivity.class);
	    		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		        startActivity(intent);
	    		        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	            		finish();
					} else {
						finish();
						overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
					}
				}
				//============檢查Back偵測 END=================
        		break;
        	case R.id.busmap_location:
        		// Recentres on the last accepted device location at zoom 15 without resetting
        		// map_camera_move.
        		if (mGoogleMap != null){
					CameraUpdate center=
	                CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
					CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);
					mGoogleMap.moveCamera(center);
					mGoogleMap.animateCamera(zoom);
        		}
        		break;

        		
        		
        	//======================查路線=======================
            case R.id.StartStop_delete:
            	StartStopButton.setText("");
            	break;
            case R.id.EndStop_delete:
            	EndStopButton.setText("");
            	break;
            // Swaps the start and end stop texts through a temporary string.
            case R.id.findbus_ChangeButton:
            	String temp = StartStopButton.getText().toString();
            	StartStopButton.setText(EndStopButton.getText().toString());
            	EndStopButton.setText(temp);
            	break;
            // Starts the two-dialog stop selection from the start text, then records the start;end
            // pair through Kinesis.stream_put; errors in that recording are printed and ignored.
            case R.id.Bus_SearchButton:
            	BusSearchStop_StartStop = null;
            	BusSearchStop_EndStop = null;
            	ShowBusDialogList(StartStopButton.getText().toString() ,true);
        		try {
        			Kinesis kinesis = new Kinesis();
        			kinesis.init(mContext);
    	            JSONArray attributes = new JSONArray();
        			JSONObject att_object = new JSONObject();
        			att_object.put("label", "公車起訖站")
        					.put("value", StartStopButton.getText().toString() + ";" + EndStopButton.getText().toString())
        					.put("category", "大眾運輸")
        					.put("action", "通勤;購物");
        			attributes.put(att_object);
        			kinesis.stream_put(mContext,attributes,null);

    			} catch (Exception e) {
    				e.printStackTrace();
    			} 
            	break;
            // Category keys replace the query with a fixed word and search at once, unlike the
            // digit and colour keys, which append.
            case R.id.NangangSoft:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"南軟";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.NeSecience:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"內科";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.MainLine:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"幹線";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.City:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"市民";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.FirstNavi:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"先導";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Other:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"其他";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            // Returns to the first keypad table, clears the query and shows the default hint
            // instead of results.
            case R.id.Back_MainKB:
            	searchRoute = "";
            	bus_search_default.setVisibility(View.VISIBLE);
            	BusSearchList.setVisibility(View.INVISIBLE);
            	Bus_KB_TableLayout1.setVisibility(View.VISIBLE);
            	Bus_KB_TableLayout2.setVisibility(View.GONE);
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            // Colour and digit keys append to the query and search again; e.g. "紅" then "3"
            // searches "紅3". The result lists are cleared first because BusSearchResult only
            // appends.
            case R.id.Red:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"紅";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Green:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"綠";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.One:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"1";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Two:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"2";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Three:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"3";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Blue:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"藍";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Orange:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"橘";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Four:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"4";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Five:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"5";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Six:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"6";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Brown:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"棕";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Little:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"小";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Seven:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"7";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Eight:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"8";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            case R.id.Nine:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"9";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            // Switches to the second keypad table, which holds the category keys, and clears the
            // query.
            case R.id.More:
            	Bus_KB_TableLayout1.setVisibility(View.GONE);
            	Bus_KB_TableLayout2.setVisibility(View.VISIBLE);
            	searchRoute = "";
            	bus_search_default.setVisibility(View.VISIBLE);
            	BusSearchList.setVisibility(View.INVISIBLE);
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            // Clears the query and the displayed text, then shows the stored history list instead
            // of the hint.
            case R.id.Reset:
            	searchRoute = "";
            	ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            	busText.setText(searchRoute);
            	bus_search_default.setVisibility(View.VISIBLE);
            	BusSearchList.setVisibility(View.INVISIBLE);
            	bussearcherlistAdapter.notifyDataSetChanged();
            	setBusSearchHistory();
            	break;
            case R.id.Zero:
            	bus_search_default.setVisibility(View.INVISIBLE);
            	BusSearchList.setVisibility(View.VISIBLE);
        		list_content.clear();
        		BusArraylist.clear();
            	searchRoute=searchRoute+"0";
            	BusSearchResult();
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
            // Removes the last character and searches again, e.g. "307" → "30"; with an empty
            // query it shows the history list. A one-character query becomes "" and is still
            // searched.
            case R.id.Delete:
            	if(searchRoute.length()>=1){
            	String temp1 = searchRoute.substring(0,searchRoute.length()-1);
            	searchRoute="";
            	searchRoute=temp1;
        		list_content.clear();
        		BusArraylist.clear();            	
            	BusSearchResult();
            	bus_search_default.setVisibility(View.INVISIBLE);
        		BusSearchList.setVisibility(View.VISIBLE);
            	} else{
            	bus_search_default.setVisibility(View.VISIBLE);
            	BusSearchList.setVisibility(View.INVISIBLE);
            	setBusSearchHistory();
            	}
            	bussearcherlistAdapter.notifyDataSetChanged();
            	break;
        	 // Opens the favourite group page only when BusGroup_Filemanager reports a saved
        	 // group; otherwise it shows an alert with a no-op OK button.
        	 case R.id.icon_mylove:
        		 if (CheckFavoriteHave()){
                     Intent intent_favorite = new Intent();
                     intent_favorite.setClass(mContext, BusGroup_GroupPage.class);
                     intent_favorite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent_favorite);
                     overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);		
        		 } else {
        	    	AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mContext);  
        			MyAlertDialog.setMessage("您沒有增加任何最愛站點！");  
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){  
                         public void onClick(DialogInterface dialog, int which){
                         }  
                    };  
                    MyAlertDialog.setNeutralButton(R.string.Button_OK, OkClick);  
                    MyAlertDialog.show();  
        		 }
        		
        		break;
        	}
        }
    };
	

	
    /**
     * One-second loop that reposts itself at the end of run, so removeCallbacks in onStop and
     * onBackPressed is what stops it; onResume removes before posting so only one loop runs.
     */
    private Runnable AutoUpdate = new Runnable(){
		public void run() {	
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Shows the location hint only while the pager has no child views and both location
			// providers are off.
			if (viewPager.getChildCount()==0 && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				buspage_locationText.setVisibility(View.VISIBLE);
			} else {
				buspage_locationText.setVisibility(View.INVISIBLE);
			}
			if(networkInfo !=null && networkInfo.isConnected()){
				// Once timer reaches 15 a fetch starts; timer keeps counting until JsonReadTask
				// resets it, so an empty or failed response makes a new fetch start on every later
				// tick.
				if (timer>=15){
					if (!BusStopURLList.isEmpty()){
							JsonReadTask task;
							try {
								task = new JsonReadTask();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
										BusStopURLList.get(currentPage));
							} catch (Exception e) {
								e.printStackTrace();
							}  
					}
				}
				timer++;
				updateTime.setText("於"+ timer+"秒前更新");
			} else {
				updateTime.setText("無網路連線");
			}
				
			// Counts the drag-triggered reload down to 0, then queries stops around the camera
			// centre unless a stop reload is already in progress.
			if (map_update_timer!=0){
				map_update_timer--;
					if (map_update_timer==0){
						if (!bus_searching){	//公車重撈下是關閉的
							new getBusStopList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
									, CameraLat,CameraLon);
						}
					}
				}
			
		    handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Looks up the two search tabs' views and wires every keypad key to myListner; the list
	 * adapter is created over BusArraylist before it is attached.
	 */
	public void initBusSearchLineView(){		
		searchStopLine_Layout = (RelativeLayout)findViewById(R.id.searchStopLine_Layout);
		StartStopButton = (EditText)findViewById(R.id.StartStopButton);
		EndStopButton = (EditText)findViewById(R.id.EndStopButton);
		findbus_ChangeButton = (Button)findViewById(R.id.findbus_ChangeButton);
		Bus_SearchButton = (Button)findViewById(R.id.Bus_SearchButton);
		searchStopLine_Layout_list = (ListView)findViewById(R.id.searchStopLine_Layout_list);
		searchStopLine_title = (TextView)findViewById(R.id.searchStopLine_title);
		searchStopLine_Layout.setVisibility(View.INVISIBLE);
		
		StartStop_delete = (ImageButton)findViewById(R.id.StartStop_delete);
		EndStop_delete = (ImageButton)findViewById(R.id.EndStop_delete);
		bussearcherlistAdapter = new BusSearcherListAdapter(this,BusArraylist,"",fsq);
		Bus_KB_TableLayout1 = (TableLayout)findViewById(R.id.Bus_KB_TableLayout1);
		Bus_KB_TableLayout2 = (TableLayout)findViewById(R.id.Bus_KB_TableLayout2);
		Bus_KB_TableLayout2.setVisibility(View.GONE);
		Red = (Button)findViewById(R.id.Red);
		Green = (Button)findViewById(R.id.Green);
		One = (Button)findViewById(R.id.One);
		Two = (Button)findViewById(R.id.Two);
		Three = (Button)findViewById(R.id.Three);
		Blue = (Button)findViewById(R.id.Blue);
		Orange = (Button)findViewById(R.id.Orange);
		Four = (Button)findViewById(R.id.Four);
		Five = (Button)findViewById(R.id.Five);
		Six = (Button)findViewById(R.id.Six);
		Brown = (Button)findViewById(R.id.Brown);
		Little = (Button)findViewById(R.id.Little);
		Seven = (Button)findViewById(R.id.Seven);
		Eight = (Button)findViewById(R.id.Eight);
		Nine = (Button)findViewById(R.id.Nine);
		More = (Button)findViewById(R.id.More);
		Reset = (Button)findViewById(R.id.Reset);
		Zero = (Button)findViewById(R.id.Zero);
		Delete = (Button)findViewById(R.id.Delete);
		NangangSoft = (Button)findViewById(R.id.NangangSoft);
		NeSecience = (Button)findViewById(R.id.NeSecience);
		MainLine = (Button)findViewById(R.id.MainLine);
		City = (Button)findViewById(R.id.City);
		FirstNavi = (Button)findViewById(R.id.FirstNavi);
		Other = (Button)findViewById(R.id.Other);
		Back_MainKB = (Button)findViewById(R.id.Back_MainKB);
		
		findbus_ChangeButton.setOnClickListener(myListner);
		Bus_SearchButton.setOnClickListener(myListner);
		StartStop_delete.setOnClickListener(myListner);
		EndStop_delete.setOnClickListener(myListner);
		Red.setOnClickListener(myListner);
		Green.setOnClickListener(myListner);
		One.setOnClickListener(myListner);
		Two.setOnClickListener(myListner);
		Three.setOnClickListener(myListner);
		Blue.setOnClickListener(myListner);
		Orange.setOnClickListener(myListner);
		Four.setOnClickListener(myListner);
		Five.setOnClickListener(myListner);
		Six.setOnClickListener(myListner);
		Brown.setOnClickListener(myListner);
		Little.setOnClickListener(myListner);
		Seven.setOnClickListener(myListner);
		Eight.setOnClickListener(myListner);
		Nine.setOnClickListener(myListner);
		More.setOnClickListener(myListner);
		Reset.setOnClickListener(myListner);
		Zero.setOnClickListener(myListner);
		Delete.setOnClickListener(myListner);
		NangangSoft.setOnClickListener(myListner);
		NeSecience.setOnClickListener(myListner);
		MainLine.setOnClickListener(myListner);
		City.setOnClickListener(myListner);
		FirstNavi.setOnClickListener(myListner);
		Other.setOnClickListener(myListner);
		Back_MainKB.setOnClickListener(myListner);
        BusSearchList = (ListView)findViewById(R.id.BusSearchList);
    	BusSearchList.setVisibility(View.INVISIBLE);
    	bus_search_default = (TextView)findViewById(R.id.bus_search_default);
    	bus_search_default.setVisibility(View.VISIBLE);
        BusSearchList.setAdapter(bussearcherlistAdapter);
        BusSearchList.setTextFilterEnabled(true);
        BusSearchList.setOnItemClickListener(new OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		

        		// Stores the route in the search history, then opens bussearchresultpage with the
        		// route name (pathAttributeZh when present, else routeZh), the current stop if one
        		// is loaded, goBack "0", routeID and city.
        		insertBusSearchHistory(BusArraylist.get(position).getrouteID());
        		Intent BusSearchResult = new Intent();
        		BusSearchResult.setClass(BusPage.this, bussearchresultpage.class);
        		Bundle bundle = new Bundle();
        		if (BusArraylist.get(position).getpathAttributeZh()==null)
            		bundle.putString("routeZh",BusArraylist.get(position).getrouteZh());
            	else
            		bundle.putString("routeZh",BusArraylist.get(position).getpathAttributeZh());
        		if (BusStopURLList !=null && BusStopURLList.size()>currentPage && BusStopURLList.get(currentPage) != null){
            		bundle.putString("current_stop",BusStopURLList.get(currentPage).replace(API_Connection.BusStopAPI, ""));	
        		}
        		bundle.putString("enter_type", "line"); 
        		bundle.putString("goBack", "0");
        		bundle.putString("routeID", BusArraylist.get(position).getrouteID());
        		bundle.putString("city", BusArraylist.get(position).getcity());
        		BusSearchResult.putExtra("BusPage_clickType", "linelist");
        		BusSearchResult.putExtras(bundle);
        		startActivity(BusSearchResult);
        		overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
        	}
        });
	}
	
	/**
	 * Two-step stop picker: the first dialog fills the start stop and opens a second dialog for
	 * the end text; the second choice runs searchStopLine and shows the result overlay.
	 */
	private void ShowBusDialogList(String BusStopName,boolean StartBusStop ){
		ArrayList<String> BusStopList = dbHelper.searchStopName(BusStopName);
		
		CharSequence[] cs = BusStopList.toArray(new CharSequence[BusStopList.size()]);
		// With no matching stops and a non-empty name, shows a not-found alert instead of an empty
		// list.
		if(cs.length<=0&& BusStopName!=""){
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(BusPage.this);  
			MyAlertDialog.setMessage("找不到"+BusStopName+"的相關站牌");  
            MyAlertDialog.setNeutralButton(R.string.Button_OK, null);  
            MyAlertDialog.show();  
		} else {
	    	AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(BusPage.this);  
	    	if(StartBusStop){
	    		MyAlertDialog.setTitle(getResources().getString(R.string.bus_searchservice_StartStopSelectTitle_Text));
	    	}
	    	else{
	    		MyAlertDialog.setTitle(getResources().getString(R.string.bus_searchservice_EndStopSelectTitle_Text));
	    	}
	
	        DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener(){  
	             public void onClick(DialogInterface dialog, int which){
	                // The step is chosen by which of the two fields is still null, not by
	                // StartBusStop, which only sets the dialog title.
	                if (BusSearchStop_StartStop == null){
	                	StartStopButton.setText(cs[which]);
	                	BusSearchStop_StartStop = cs[which].toString();
	                	
	            		ShowBusDialogList(EndStopButton.getText().toString() ,false);
	             	} else if (BusSearchStop_EndStop == null){
	             		EndStopButton.setText(cs[which]);
	             		BusSearchStop_EndStop = cs[which].toString();
	             		// Resets both choices after querying so the next search starts again with
	             		// the start stop.
	             		BusSearchStopList = dbHelper.searchStopLine(BusSearchStop_StartStop, BusSearchStop_EndStop);
	             		searchStopLine_title.setText("從\t"+BusSearchStop_StartStop+"\t\r\n到\t"+BusSearchStop_EndStop);
	             		BusStopSearchAdapter = new BusSearcherListAdapter(mContext,BusSearchStopList,BusSearchStop_StartStop,fsq);
	             		BusSearchStop_StartStop = null;
	             		BusSearchStop_EndStop=null;
	             		searchStopLine_Layout_list.setAdapter(BusStopSearchAdapter);
	                     searchStopLine_Layout_list.setOnItemClickListener(new OnItemClickListener(){
	                     	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                     		Intent BusSearchResult = new Intent();
	                     		BusSearchResult.setClass(BusPage.this, bussearchresultpage.class);
	                     		Bundle bundle = new Bundle();
	                     		// Opens the result page with the route name, the current stop if
	                     		// one is loaded, goBack taken from pathAttributeId, routeID and
	                     		// city, and "enter_type" set to "stop".
	                     		if (BusSearchStopList.get(position).getpathAttributeZh()!=null&&BusSearchStopList.get(position).getpathAttributeZh()!="SearchStop")
	                     		{
		                     		
		                     		bundle.putString("routeZh",BusSearchStopList.get(position).getpathAttributeZh());
	                     		}
		                     	else{
		                     		bundle.putString("routeZh",BusSearchStopList.get(position).getrouteZh());
		                     	}
		                     	bundle.putString("enter_type", "stop");
		                     	if (BusStopURLList !=null && BusStopURLList.size()>currentPage && BusStopURLList.get(currentPage) != null){
                		        	bundle.putString("current_stop",BusStopURLList.get(currentPage).replace(API_Connection.BusStopAPI, ""));
		                     	}
		                     	bundle.putString("goBack", BusSearchStopList.get(position).getpathAttributeId());
                 		        bundle.putString("routeID", BusSearchStopList.get(position).getrouteID());
                 		        bundle.putString("city", BusSearchStopList.get(position).getcity());
                 		        BusSearchResult.putExtras(bundle);
                         		startActivity(BusSearchResult);
                         		overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
	                     	}
	                      });
	             		
	                     bussearcherlistAdapter.changeHistoryMode(false);
	             		BusStopSearchAdapter.notifyDataSetChanged();
		             	// The overlay slides in only when at least one route links the two stops;
		             	// otherwise an alert says no route connects them.
		             	if(BusSearchStopList.size()>0 )
		             	{
			             	searchStopLine_Layout.setVisibility(View.VISIBLE);
			             	
							Animation translate_b1 = AnimationUtils.loadAnimation(mContext,R.anim.translate_t2);
							searchStopLine_Layout.startAnimation(translate_b1);
							Analytics ga= new Analytics();
							ga.GoogleAnalytics_send(mContext,"/等公車/找班次/查詢結果",null,null,null,0);
		             	}
		             	else{
		        			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mContext);  

		        			MyAlertDialog.setMessage("這兩站無路線可抵達!");  
		                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){  
		                         public void onClick(DialogInterface dialog, int which){
		                         }  
		                    };  
		                    MyAlertDialog.setNeutralButton(R.string.Button_OK, OkClick);  
		                    MyAlertDialog.show();  

		             	}
	             		
	             		
	             	}
	            }  
	       };  
	    MyAlertDialog.setItems(cs,ListClick);
	    MyAlertDialog.setNeutralButton("取消",  
	                null);  	
	    MyAlertDialog.show();  
       } 
	 
	}
	
	
	/**
	 * Appends every route matching searchRoute to BusArraylist, so callers clear the lists first.
	 * With no match it clears the query and shows the hint, so the next key starts a fresh query.
	 */
	public void BusSearchResult(){
        
        bsm_list = dbHelper.getSearchRoute(searchRoute);

	        if (bsm_list.size()<=0){
	          ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
	          searchRoute = "";
	          busText.setText(searchRoute);
	          bus_search_default.setVisibility(View.VISIBLE);
	          BusSearchList.setVisibility(View.INVISIBLE);
	        }
	        else{
	          busText.setText(searchRoute);
	          
	          for(int i=0;i<bsm_list.size();i++)
	          {
	        	  BusArraylist.add(bsm_list.get(i));
	        	  list_content.add(bsm_list.get(i).getpathAttributeZh()+"\r\n"+bsm_list.get(i).getdepartureZh()+"-"+bsm_list.get(i).getdestinationZh());
	          }
	        }
			bussearcherlistAdapter.changeHistoryMode(false);
        	bussearcherlistAdapter.notifyDataSetChanged();
        
	}
	
	//===========權限詢問=============
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
	    // On grant, asks for the map again so Map_setting can enable the my-location layer,
	    // connects the location client and starts AutoUpdate; a denial leaves location off.
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	            	mLocationClient.connect();
	            	handler.postDelayed(AutoUpdate, 1000);
	            }
	            return;
	        }
	    }
	}

    @Override
    public void onStart(){
    	// Runs the update check with the key "Traffic_stop" each time the screen becomes visible.
    	super.onStart();
    	CheckUpdate.UpdateOrNot(this, "Traffic_stop");
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Location and the refresh loop start only when fine location is granted; the loop is
    	// removed before posting so repeated resumes do not stack callbacks.
    	int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		//有權限時再動作
		if (permissionCheck == PackageManager.PERMISSION_GRANTED){
    		mLocationClient.connect();
			handler.removeCallbacks(AutoUpdate);
            handler.postDelayed(AutoUpdate, 1000);
    	}
    }

    @Override
    public void onStop(){
    	// Stops the refresh loop and ends location updates by disconnecting the client before the
    	// activity stops.
    	handler.removeCallbacks(AutoUpdate);
    	if(mLocationClient.isConnected()){
    		mLocationClient.disconnect();
    	}

    	super.onStop();
    }
    
    
	@Override
	public void onDestroy() {
		super.onDestroy();
    	// Both databases are closed here, so any task still running after destroy would find them
    	// closed.
    	dbHelper.close();
    	fsq.close();
	}
	
	/**
	 * Wraps a Play services error dialog in a DialogFragment so the fragment manager shows it and
	 * keeps it across configuration changes.
	 */
	public static class ErrorDialogFragment extends DialogFragment {  
	    // Global field to contain the error dialog  
	    private Dialog mDialog;  
	    // Default constructor. Sets the dialog field to null  
	    public ErrorDialogFragment() {  
	        super();  
	        mDialog = null;  
	    } 
	    // Set the dialog to display  
	    public void setDialog(Dialog dialog) {  
	        mDialog = dialog;  
	    } 
	    // Return a Dialog to the DialogFragment.  
	    @Override  
	    public Dialog onCreateDialog(Bundle savedInstanceState) {  
	        return mDialog;  
	    }
	}
	
	/**
	 * Request code 9000 matches the one used for resolution in onConnectionFailed; no dialog is
	 * shown when Play services cannot provide one.
	 */
	private void showErrorDialog(int errorCode) {  
		// Get the error dialog from Google Play services  
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000);  
		// If Google Play services can provide an error dialog  
		if (errorDialog != null) {  
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();  
			errorFragment.setDialog(errorDialog);    
			errorFragment.show(getSupportFragmentManager(), "LocationSample");
		}  
	}
	  
	@Override  
	public void onMapReady(GoogleMap googleMap) {
		// Stores the map before Map_setting, which returns early while mGoogleMap is null.
		mGoogleMap = googleMap;
		Map_setting();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(R.menu.buspagemenu, menu);
         // Kept so the tab listener can show or hide the favourite and refresh items when tabs
         // change.
         mainMenu = menu;
         return true;
    }

	@Override
	public void onBackPressed(){
		// Same exit rules as the back icon, but it also stops AutoUpdate before finishing.
		if (searchStopLine_Layout.isShown()){
			Animation translate_b1 = AnimationUtils.loadAnimation(mContext,R.anim.translate_b1);
			searchStopLine_Layout.startAnimation(translate_b1);
			searchStopLine_Layout.setVisibility(View.GONE);
		} else {
        	handler.removeCallbacks(AutoUpdate);
	        Bundle bundle = getIntent().getExtras();
			if(bundle !=null && bundle.getBoolean("edge")){
				Intent intent = new Intent();
    		       intent.setClass(mContext, MainActivity.class);
    		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		        startActivity(intent);
    		        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
            	finish();
			} else {
				finish();
				overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			}
		}
	}
	
	/**
	 * Loads an ad only when PublicVariable.dfpAD_status is set; otherwise the view is hidden. On
	 * load, getAD_status decides again whether to show it, and the layouts around each ad are
	 * adjusted to match.
	 */
	public void dfp_loading(final PublisherAdView adview){
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		if (PublicVariable.dfpAD_status){
			adview.loadAd(adRequest);
		} else {
			adview.setVisibility(View.GONE);
		}

		adview.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
				super.onAdLoaded();
				if (PublicVariable.getAD_status(mContext)){
					adview.setVisibility(View.VISIBLE);
					// Picks the layout change by view id: the route hint gets a 50 dp top margin
					// to clear the banner, and the stop-search layout gets weight 1.75 with an ad
					// or 3 without; searchStopLine_adView is only shown or hidden.
					if (adview.getId()==bussearch_adView.getId()){
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bus_search_default.getLayoutParams();
						params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
						bus_search_default.setLayoutParams(params);
					} else if (adview.getId()==findbus_adView.getId()){
						findbus_adView_layout.setVisibility(View.VISIBLE);
						Bus_SearchButton_layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,0,1.75f));
					}
				} else {
					adview.setVisibility(View.GONE);
					if (adview.getId()==bussearch_adView.getId()){
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bus_search_default.getLayoutParams();
						params.topMargin = 0;
						bus_search_default.setLayoutParams(params);
					} else if (adview.getId()==findbus_adView.getId()){
						findbus_adView_layout.setVisibility(View.GONE);
						Bus_SearchButton_layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,0,3f));
					}
				}
			}
			
			@Override
			public void onAdFailedToLoad(int error){
				super.onAdFailedToLoad(error);
				adview.setVisibility(View.GONE);
				if (adview.getId()==bussearch_adView.getId()){
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bus_search_default.getLayoutParams();
					params.topMargin = 0;
					bus_search_default.setLayoutParams(params);
				} else if (adview.getId()==findbus_adView.getId()){
					findbus_adView_layout.setVisibility(View.GONE);
					Bus_SearchButton_layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,0,3f));
				}
			}
		});
	}
	
	//==============================
	//	      初始化介面
	//==============================
	private void initView() {
		// Must run before any listener or tab code in onCreate, since it assigns the fields they
		// use.
		Bus_SearchButton_layout =(RelativeLayout)findViewById(R.id.Bus_SearchButton_layout);
		findbus_adView_layout =(LinearLayout)findViewById(R.id.findbus_adView_layout);
		bussearch_adView = (PublisherAdView) findViewById(R.id.bussearch_adView);
		dfp_loading(bussearch_adView);
		findbus_adView = (PublisherAdView) findViewById(R.id.findbus_adView);
		dfp_loading(findbus_adView);
		searchStopLine_adView =(PublisherAdView) findViewById(R.id.searchStopLine_adView);
		dfp_loading(searchStopLine_adView);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Selecting a page fetches estimates for that stop, saves its name under "edge_bus_select"
		// in "edge_setting", centres the map just north of it using markermove, and opens its
		// marker's info window. Errors such as an empty URL list are printed and ignored.
		viewPager.setOnPageChangeListener(new OnPageChangeListener(){
		    @Override
		    public void onPageScrollStateChanged(int state) {
		    }
			@Override
			public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int i) {
				currentPage = i;
				try {
					JsonReadTask task = new JsonReadTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							BusStopURLList.get(currentPage));
					SharedPreferences settings = mContext.getSharedPreferences("edge_setting", 0);
					settings.edit()
					.putString("edge_bus_select", BusStopURLList.get(currentPage).replace(API_Connection.BusStopAPI, ""))
					.apply();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				//==============Move Map Camera==============
				if (list!=null && list.size()>currentPage){
					if(mGoogleMap != null){
						CameraUpdate center=
				                CameraUpdateFactory.newLatLng(new LatLng((Double)list.get(i).get("lat")+markermove(mGoogleMap.getCameraPosition().zoom),(Double)list.get(i).get("lon")));
						mGoogleMap.moveCamera(center);
						mGoogleMap.animateCamera(center);
					}
					if (marker_list !=null && marker_list.size() > currentPage){
						marker_list.get(currentPage).showInfoWindow();
					}
				}
			}}) ;
		//==============Pager==============
		pagetab = (PagerTabStrip)findViewById(R.id.pagetab); 
		// The pager starts with MyViewPagerAdapter; getBusRouteList later swaps in
		// CustomPagerAdapter and getBusStopList swaps back, so the adapter type depends on the
		// load stage.
		adapter = new MyViewPagerAdapter(this);
	    viewPager.setAdapter(adapter);
	    adapter.setData(list);
	    adapter.notifyDataSetChanged();

		pagetab.setTabIndicatorColor(0xffe4e4e4) ;
		pagetab.setBackgroundColor(0xffe4e4e4);
		pagetab.setTextColor(0xff313131);
		pagetab.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 17);
		pagetab.setPadding(0, 0, 0, 0) ;
		
	    
	    bus_framelayout = (FrameLayout)findViewById(R.id.bus_framelayout);
	    maplist_layout = (RelativeLayout)findViewById(R.id.maplist_layout);  
	    bus_search_framelayout = (FrameLayout)findViewById(R.id.bus_search_framelayout);
	    updateTime = (TextView)findViewById(R.id.UpdateTime);
	    buspage_locationText = (TextView)findViewById(R.id.buspage_locationText);
	    actionbar_title = (TextView)findViewById(R.id.bus_action_title);

		
		Up_Image = (ImageView)findViewById(R.id.bus_up_image);
		Down_Image = (ImageView)findViewById(R.id.bus_down_image);
		bus_centerbar = (ImageView)findViewById(R.id.bus_centerbar);

		busmap_location = (ImageButton)findViewById(R.id.busmap_location);
	
		icon_reload = (ImageView)findViewById(R.id.icon_reload);
		icon_mylove = (ImageView)findViewById(R.id.icon_mylove);
		icon_back = (ImageView)findViewById(R.id.icon_back);
		icon_reload.setOnClickListener(myListner);
		icon_mylove.setOnClickListener(myListner);
		icon_back.setOnClickListener(myListner);
		busmap_location.setOnClickListener(myListner);
		map_layout = (RelativeLayout)findViewById(R.id.map_layout);
		findbus_layout = (LinearLayout)findViewById(R.id.findbus_layout);
		findbus_layout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {  
				hideKeyboard(v);
				return false;
			}});
		bussearchline_layout = (LinearLayout)findViewById(R.id.bussearchline_layout);
		ListRelativeLayout = (RelativeLayout) findViewById(R.id.ListRelativeLayout);
		// The platform action bar is hidden and actionbar_layout serves as the bar; ab stays null
		// when the window has no action bar.
		if(getActionBar() !=null){
			ab = getActionBar();
			ab.hide();
			if(android.os.Build.VERSION.SDK_INT >= 14){
				ab.setHomeButtonEnabled(true);
				ab.setDisplayShowHomeEnabled(true);
			}
			
		}
		actionbar_layout = (RelativeLayout)findViewById(R.id.actionbar_layout);
		busText = (TextView) findViewById(R.id.actionbar_layout_bussearch_text);
		busText.setText("");
	}
	
    
    /**
     * Refreshes the current stop page when CustomPagerAdapter is attached; otherwise, if the
     * stop-to-stop overlay is visible, refreshes its list.
     */
    public void refreshPage(){
    	if (viewPager.getAdapter() instanceof CustomPagerAdapter){
	    	CustomPagerAdapter adapter = (CustomPagerAdapter) viewPager.getAdapter();
	    	Vector<View> views = adapter.getPages();
	    	ListView listview = (ListView)views.get(currentPage);
	    	BusPageAdapter bus_adapter = (BusPageAdapter)listview.getAdapter();
	    	bus_adapter.notifyDataSetChanged();
    	} else if (searchStopLine_Layout.isShown()){
    		BusStopSearchAdapter.notifyDataSetChanged();
    	}
    }
    
	  /**
	   * Lets Play services resolve the failure with request code 9000 when it can; otherwise shows
	   * its error dialog.
	   */
	  @Override
	  public void onConnectionFailed(ConnectionResult connectionResult) {  
		      if (connectionResult.hasResolution())
		      {
		        try
		        {
		          connectionResult.startResolutionForResult(this, 9000);
		        }
		        catch (IntentSender.SendIntentException e)
		        {
		          e.printStackTrace();
		        }
		      }
		      else
		      {
		        showErrorDialog(connectionResult.getErrorCode());
		      }
	  }

	  @Override
	  public void onConnected(Bundle connectionHint) {
		  // Updates start once the client connects, provided fine or coarse location is granted;
		  // this instance receives them in onLocationChanged.
		  if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
		  }
	  }

	  @Override
	  public void onConnectionSuspended(int cause) {  
	  }
    
	  @Override
	  public void onLocationChanged(Location location) {
		  // Fixes at 0.00 latitude or longitude are ignored. Others always hide the location hint,
		  // but only the first fix or a move of more than 100 from the last accepted point, while
		  // the user has not dragged the map, updates the centre, clears markers and reloads stops.
		  if (location.getLatitude()!=0.00&&location.getLongitude()!=0.00){
			  checkTaipei(location);
			  buspage_locationText.setVisibility(View.INVISIBLE);
			  LatLng oldLocation = new LatLng(currentLat, currentLon);
			  LatLng newLocation = new LatLng(location.getLatitude(),
						location.getLongitude());
			  Boolean LatLngchange;
			  LatLngchange = LatLngchange(oldLocation,newLocation);
			  if ((LatLngchange || (currentLat == 25.046200 && currentLon == 121.517476)) && !map_camera_move){
				  currentLat = location.getLatitude();
				  currentLon = location.getLongitude();
				  CameraLat = location.getLatitude();
				  CameraLon = location.getLongitude();

				  if (mGoogleMap !=null){
					  mGoogleMap.clear();
					  	CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat,currentLon));
				  		CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
				  		mGoogleMap.moveCamera(center);
				  		mGoogleMap.animateCamera(zoom);
				  }
				  new getBusStopList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentLat,currentLon);
			  }
		  }
	  }

	
	  //判斷原始與當下的位置大小為100公尺以上才更新
	public Boolean LatLngchange(LatLng oldLocation,LatLng newLocation){
		// Strictly greater than 100 by Ubike_Calc.getDistance: a distance of 100 returns false and
		// 100.1 returns true.
		Boolean latLngchange;
		Double distance = Ubike_Calc.getDistance(oldLocation.latitude, oldLocation.longitude, 
				newLocation.latitude, newLocation.longitude);
		Log.d(TAG, "location distance" + distance);
		if(distance > 100)
			latLngchange = true;
		else
			latLngchange = false; 
		return latLngchange;
	}
	  /**
	   * 檢查是否在台北市
	   * @param location
	   */
	  public void checkTaipei(Location location){
		  if (checked==false){
			  Double distance = MRT_Calc.getDistance(location.getLatitude(), location.getLongitude()
					  ,25.288688,121.560188);
			  distance = distance/1000;
			  if (distance>50){
				  Toast.makeText(this, getString(R.string.taipei_warning_text), Toast.LENGTH_SHORT).show();
			  }
		  }
		  checked=true;
	  }
	  
	  /**
	   * Loads nearby stops from BusSQLite off the main thread, then on the main thread rebuilds
	   * pager titles, stop URLs and markers and chains getBusRouteList.
	   */
	  class getBusStopList extends AsyncTask<Double, Integer, ArrayList<BusStopModel>>{
		  ArrayList<BusStopModel> BusStopList;
		  @Override
			 protected void onPreExecute() {
				super.onPreExecute();
				// Page index returns to 0 before the new stop list arrives so it cannot point past
				// the end of a shorter list.
				currentPage = 0;	//站牌換站
				bus_searching = true;
			}
			  
		  
		  @Override
		  protected ArrayList<BusStopModel> doInBackground(Double... Location) {
			  BusStopList =new ArrayList<BusStopModel>();
			  BusStopList=dbHelper.getNearlyBusStop(Location[0], Location[1]);
			  return BusStopList;
		  }
		 
		    @Override
		    protected void onPostExecute(ArrayList<BusStopModel> result) {
		        super.onPostExecute(result);
		        list.clear();
		        BusStopURLList.clear();
		        marker_list = new ArrayList<Marker>();
		        Bundle bundle = getIntent().getExtras();
		        for (int i =0;i<result.size();i++){
		        	if (i==0){
		        		// The nearest stop, the first result, fills the start field of the
		        		// stop-search tab and is recorded through Kinesis.stream_put.
		        		StartStopButton.setText(result.get(i).getstopZh());
		        		try {
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);
				            JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
							att_object.put("label", "公車站牌")
									.put("value", result.get(i).getstopZh())
									.put("category", "大眾運輸")
									.put("action", "通勤;購物");
							attributes.put(att_object);
							kinesis.stream_put(mContext,attributes,null);

						} catch (Exception e) {
							e.printStackTrace();
						} 
		        	}
		        	if(bundle !=null && bundle.getBoolean("edge")
		        			&& bundle.getString("edge_stopZh").equals(result.get(i).stopZh)){
		        		edge_page_count = i;
		        	}
		        	// Adds the URL, pager entry and marker for each stop at the same index i,
		        	// which currentPage and filpBusPage depend on.
		        	BusStopURLList.add(API_Connection.BusStopAPI + result.get(i).stopZh);
					Map<Object , Object> Tabmap = new HashMap<Object , Object>();
					Tabmap.put("drawableId", R.drawable.action_search);
					Tabmap.put("name", result.get(i).getstopZh());
					Tabmap.put("lat", result.get(i).getLat());
					Tabmap.put("lon", result.get(i).getLon());
					list.add(Tabmap);
			         // Add marker
			         if(mGoogleMap != null){
		        		LatLng BLocation = new LatLng(result.get(i).getLat(),result.get(i).getLon());


			         // Titles carry the prefix "公車站:" that filpBusPage strips to find the page;
			         // the snippet shows the distance from the current location.
			         busMark = mGoogleMap.addMarker(new MarkerOptions()
			         .position(BLocation)
			         .title("公車站:"+result.get(i).getstopZh())
			         .snippet("距離:"+nf.format(Ubike_Calc.getDistance(currentLat, currentLon, result.get(i).getLat(), result.get(i).getLon())).replace(",","") +"公尺")
	                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_bus)));
			         marker_list.add(busMark);
			     	}
		        }
		        // Reattaches the title-only adapter so the new stop names show while route lists
		        // are still loading.
		        viewPager.setAdapter(adapter);
				adapter.setData(list);
			    adapter.notifyDataSetChanged();
			    viewPager.setCurrentItem(edge_page_count);
		    	if (result!=null){
		    		buspage_locationText.setVisibility(View.INVISIBLE);
		    		new getBusRouteList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,result);
		    	}
		    }
	  }
	  
	  /**
	   * For each stop, reads its routes and each route's details from BusSQLite and wraps them in
	   * BusListContent_Model with the constant 10000 in two constructor slots until JsonReadTask
	   * fills live estimates.
	   */
	  class getBusRouteList extends AsyncTask<ArrayList<BusStopModel>, Integer, ArrayList<ArrayList<BusListContent_Model>>>{
		  ArrayList<BusListContent_Model> BusListContent_List;
		  ArrayList<BusStopModel> RouteList = new ArrayList<BusStopModel>();
		  ArrayList<ArrayList<BusListContent_Model>> BusRouteList;
		  
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        BusListContentArray.clear();
		    }
		  
		  @Override
		  protected ArrayList<ArrayList<BusListContent_Model>> doInBackground(ArrayList<BusStopModel>... params) {
			  BusRouteList = new ArrayList<ArrayList<BusListContent_Model>>(); 
			  for (int i = 0;i<params[0].size();i++){
				  RouteList = dbHelper.getRouteByStop(params[0].get(i).stopZh, CameraLat, CameraLon);
				  BusListContent_List = new ArrayList<BusListContent_Model>();
				  for (int j = 0;j<RouteList.size();j++){
					  BusRouteModel busRoute = dbHelper.getRouteDetail(RouteList.get(j).getrouteID());
					  try {
						  BusListContent_Model blcm = new BusListContent_Model(10000, 
								  busRoute.getrouteZh(), 
								  busRoute.getdepartureZh(), 
								  busRoute.getdestinationZh(),
								  RouteList.get(j).getgoBack(), 
								  busRoute.getrouteID(), 
								  busRoute.getpathAttributeId(), 
								  busRoute.getpathAttributeZh(), 
								  params[0].get(i).stopZh,
								  10000,
								  busRoute.getcity()
								  );
						  
						  BusListContent_List.add(blcm);
					  } catch (NullPointerException ex){
						  Log.e(TAG, "getBusRouteList error"+ex);
					  } catch (Exception ex){
						  ex.printStackTrace();
					  }
				  }
				  // Added even when empty so the outer list index still matches the stop index.
				  BusRouteList.add(BusListContent_List);
			  }
				return BusRouteList;		  }
		 
		    /**
		     * Builds one ListView per stop, tagged with its index so JsonReadTask can find the
		     * visible one, installs CustomPagerAdapter, fetches estimates for the current page,
		     * selects the edge page and recentres on the query centre.
		     */
		    @Override
		    protected void onPostExecute(ArrayList<ArrayList<BusListContent_Model>> result) {
		        super.onPostExecute(result);
		        try{
			        bus_searching = false;
			        pages.clear();
		    		BusListContentArray = result;
					CustomPagerAdapter = new CustomPagerAdapter(mContext,pages,BusListContentArray);
			        for (int i = 0;i<BusListContentArray.size();i++){
				        //==============ListView Adapter==============
			    		ListView listview = new ListView(mContext);


			    		listview.setTag(i);
			    		listview.setBackgroundResource(R.drawable.white);
			    		listview.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics()));
			    		listview.setOnItemClickListener(new OnItemClickListener(){
			            	public void onItemClick(AdapterView<?> parent, View view, int position,
			            			long id) {
			            		Intent BusSearchResult = new Intent();
			            		BusSearchResult.setClass(BusPage.this, bussearchresultpage.class);
			            		Bundle bundle = new Bundle();
			            		// Uses currentPage, the page on screen, to pick the route list,
			            		// and passes "enter_type" "bus" with the stop name recovered from
			            		// its URL.
			            		if (BusListContentArray.get(currentPage).get(position).getpathAttributeZh()!=null){
				            		bundle.putString("routeZh",BusListContentArray.get(currentPage).get(position).getpathAttributeZh());
			            		}
			                	else{
			                		bundle.putString("routeZh",BusListContentArray.get(currentPage).get(position).getrouteZh());
			                	}
			            		bundle.putString("enter_type", "bus");
		            		    bundle.putString("current_stop",BusStopURLList.get(currentPage).replace(API_Connection.BusStopAPI, ""));
			            		bundle.putString("goBack", BusListContentArray.get(currentPage).get(position).getgoBack());
			            		bundle.putString("routeID", BusListContentArray.get(currentPage).get(position).getrouteID());
	                 		    bundle.putString("city", BusListContentArray.get(currentPage).get(position).getCity());
			            		BusSearchResult.putExtra("BusPage_clickType", "mainlist");
			            		BusSearchResult.putExtras(bundle);
			            		startActivity(BusSearchResult);
			            		overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
			            	}
			            });
						 busAdapter =new BusPageAdapter(BusPage.this,BusListContentArray.get(i));
						 listview.setAdapter(busAdapter);
						 pages.add(listview);
			        }      
			        viewPager.setAdapter(CustomPagerAdapter);
		            JsonReadTask task = new JsonReadTask();  
			        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
			        		BusStopURLList.get(currentPage));
			        viewPager.setCurrentItem(edge_page_count);
					if(mGoogleMap != null){
						CameraUpdate center=
				                CameraUpdateFactory.newLatLng(new LatLng(CameraLat,
				                                                         CameraLon));
			    		CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);
			    		mGoogleMap.moveCamera(center);
			    		mGoogleMap.animateCamera(zoom);
					}
		        }catch(Exception ex){ex.printStackTrace();}
		    }
	  }

	  /**
	   * Shows a blocking progress dialog while the default favourite groups are created in the
	   * background, and dismisses it when done.
	   */
	  class createDefaultGroup extends AsyncTask<Void, Void, Void> {
			ProgressDialog progress_dialog;
			
			@Override protected void onPreExecute() {
				super.onPreExecute();
				progress_dialog = ProgressDialog.show(mContext, "預設群組建立中", "loading...", true);
			}
			@Override protected Void doInBackground(Void... params) {
				try{
					BusGroup_Filemanager.createDefaultBusGroup(mContext, fsq,false);
				}catch(Exception ex){ ex.printStackTrace(); }
				return null;
			}
			@Override protected void onPostExecute(Void result) {
				super.onPostExecute(result);progress_dialog.dismiss();
			}
	    }
	  
	  
	
	  /**
	   * Fetches the estimate JSON array for one stop URL with a GET and a 6 second connect
	   * timeout, reading the body as UTF-8 lines; any failure returns null, which leaves the
	   * estimates unchanged.
	   */
	  private class JsonReadTask extends AsyncTask<String, Void, JSONArray> {
			JSONArray result=null;
			String stopURL;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The reload icon spins only while tab 0 is shown, and onPostExecute stops it
				// under the same test.
				if (mTabHost.getCurrentTab()==0){
					RotateAnimation rotate = new RotateAnimation(0,359,
			                Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(1000);
					rotate.setRepeatCount(Animation.INFINITE);
					rotate.setRepeatMode(Animation.INFINITE);
					icon_reload.startAnimation(rotate); 	}
			}
 
			@Override            
			protected JSONArray doInBackground(String... params) {
				HttpURLConnection conn = null;
				try { 	
					stopURL = params[0];
					// The stop name is sent URL-encoded, as bussearchresultpage sends its route name.
					URL url = new URL(API_Connection.BusStopAPI + URLEncoder.encode(params[0].replace(API_Connection.BusStopAPI, ""), "UTF-8"));
					conn = (HttpURLConnection) url.openConnection();
				    conn.setRequestMethod("GET");
				    conn.setUseCaches(false);
				    conn.setConnectTimeout(6000);
				    conn.setRequestProperty("Content-Type", "application/json");	 
				    
				    InputStream in = new BufferedInputStream(conn.getInputStream());
				    
				    BufferedReader bReader = new BufferedReader(new InputStreamReader(
				            in, "utf-8"), 1024);
				    StringBuilder sBuilder = new StringBuilder();
				 
				    String line = null;
				    while ((line = bReader.readLine()) != null) {
				        sBuilder.append(line + "\n");
				    }
				
				    result = new JSONArray(sBuilder.toString());
				    in.close();
				    bReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) conn.disconnect();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(JSONArray result) {
				if (mTabHost.getCurrentTab()==0){
					icon_reload.clearAnimation();
				}
				if (result!=null && BusStopURLList.indexOf(stopURL)==currentPage)
			       try {
			        // Only a non-empty response resets timer, so an empty array keeps the
			        // every-tick refresh going.
			        if(result.length()!=0){
				       timer = 0;
			        }
			    	for(int i=0;i<result.length();i++){
				    	for(int j=0; j<BusListContentArray.get(currentPage).size();j++){
			    			// An estimate applies to the route entry with the same routeID and
			    			// goBack on the current page; entries with no match keep their
			    			// previous values.
			    			if (BusListContentArray.get(currentPage).get(j).getrouteID().equals(result.getJSONObject(i).getString("routeID")) && 
			    					BusListContentArray.get(currentPage).get(j).getgoBack().equals(result.getJSONObject(i).getString("goBack"))){
			    				// Maps estimates to the sort value: empty → 1000, -4 → 1001, -3 →
			    				// 999, -2 → 998, -1 → 997; a non-negative value with city "22" is
			    				// kept as is, and any other is divided by 60, e.g. 185 → 3.
			    				if (result.getJSONObject(i).getString("estimateTime").equals("")){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = 1000;
			    				} else if (result.getJSONObject(i).optInt("estimateTime")==-4){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = 1001;
			    				} else if (result.getJSONObject(i).optInt("estimateTime")==-3){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = 999;
			    				} else if (result.getJSONObject(i).optInt("estimateTime") == -2){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = 998;
			    				} else if (result.getJSONObject(i).optInt("estimateTime") == -1){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = 997;
			    				} else if (result.getJSONObject(i).optInt("estimateTime")>=0&&
			    						result.getJSONObject(i).getString("city").equals("22") ){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = result.getJSONObject(i).optInt("estimateTime");
			    				} else if (result.getJSONObject(i).optInt("estimateTime")>=0&&
			    						result.getJSONObject(i).getString("city").equals("10") ){
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = result.getJSONObject(i).optInt("estimateTime")/60;
			    				} else {
			    					BusListContentArray.get(currentPage).get(j).EstimateTime = result.getJSONObject(i).optInt("estimateTime")/60;
			    				}

			                   // Favourites get 1000 subtracted, so a favourite at 5 sorts as
			                   // -995, ahead of a non-favourite at 2.
			                   if (BusRouteIDisFavorite(BusListContentArray.get(currentPage).get(j))){
			                	   // favorites sort ahead of other routes
			                	   BusListContentArray.get(currentPage).get(j).Favorite_Sort = BusListContentArray.get(currentPage).get(j).getEstimateTime() - 1000;
			                   } else {
			                	   BusListContentArray.get(currentPage).get(j).Favorite_Sort = BusListContentArray.get(currentPage).get(j).getEstimateTime();
			                   }
			                   
				    		}
			    		}
			    	}
			    	// Sorts the current page's list in place by ascending Favorite_Sort; it is the
			    	// same list the page's BusPageAdapter shows.
			    	Collections.sort(BusListContentArray.get(currentPage), new Comparator<BusListContent_Model>() {
			    	    public int compare(BusListContent_Model lhs, BusListContent_Model rhs) {
			    	        return lhs.getFavorite_Sort() - rhs.getFavorite_Sort();
			    	    }
			    	});
			    	// Keeps the first visible row so the refresh does not scroll the list back to
			    	// the top.
			    	ListView listview = (ListView)viewPager.findViewWithTag(viewPager.getCurrentItem());
		    		int currentPosition = listview.getFirstVisiblePosition();
			    	CustomPagerAdapter.notifyDataSetChanged();
			    	listview.setSelection(currentPosition);
			       }catch(Exception ex){ex.printStackTrace();} 
			}
	  }
	  
	  public Boolean CheckFavoriteHave(){
	    	Boolean favorite_have = false;

	    	favorite_have = BusGroup_Filemanager.checkBusGroup(mContext);
	    	return favorite_have;	  
	  }

	  /**
	   * A favourite is identified by route, direction (goBack) and stop name together.
	   */
	  public Boolean BusRouteIDisFavorite(BusListContent_Model bus_object)
	    {
	    	Boolean check_bus_object = false;
	    	check_bus_object = BusGroup_Filemanager.checkBusGroup(mContext,
					bus_object.getrouteID(), 
					bus_object.getgoBack(),
					bus_object.getstopZh());

	    	return check_bus_object;
	    }
	  
	  /**
	   * Serves the prebuilt ListViews in pages. notifyDataSetChanged stores the page count, and
	   * getItemPosition then returns POSITION_NONE that many times, so every page is re-created on
	   * refresh.
	   */
	  public class CustomPagerAdapter extends PagerAdapter {
		    private Context mContext;
		    private Vector<View> pages;
		    private ArrayList<ArrayList<BusListContent_Model>> list;
		    private int mChildCount = 0;
		    CustomPagerAdapter(Context context,Vector<View> pages,ArrayList<ArrayList<BusListContent_Model>> list) {
		      mContext = context;
		      this.pages = pages;
		      this.list = list;
		    }
		    @Override  
		    public void notifyDataSetChanged() {  
		    	mChildCount = getCount();  
		         super.notifyDataSetChanged();  
		    } 
		    @Override  
	        public int getItemPosition(Object object) {  
	            if ( mChildCount > 0) {  
	                mChildCount--;  
	                return POSITION_NONE;  
	            }  
	           return super.getItemPosition(object);       
	        } 
		    @Override
		    public Object instantiateItem(ViewGroup container, int position) {
		      View page = pages.get(position);
		      container.addView(page);
		      return page;
		    }	  
		    /**
		     * Title is the stop name of the page's first route; an empty page throws and the title
		     * stays "".
		     */
		    @Override
		    public CharSequence getPageTitle(int position) {
		    	String Title = "";
		    	try {
		    		Title = list.get(position).get(0).getstopZh();
		    	}catch (NullPointerException npe){
		    		npe.printStackTrace();
		    	}catch (Exception e){
		    		e.printStackTrace();
		    	}
		      return  Title;
		    }
	   
		    @Override
		    public int getCount() {
		      return pages.size();
		    }   
		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		    	return view.equals(object);
		    }
		    @Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		      container.removeView((View) object);
		    }
		    public Vector<View> getPages() {
		        return pages;
		      }
	  }
	  
	  /**
	   * Latitude offset for centring north of a marker, shrinking as zoom grows: 15–16.3 → 0.002,
	   * 16.5 → 0.002-1.5×0.00076923077 ≈ 0.000846, 14 → 0.002+0.3×0.00076923077×1.2 ≈ 0.002277,
	   * below 12.4 → 0.006.
	   */
	  public float markermove(float zoom){
		  double ratio;
		  if (zoom>=17.1){
			  ratio = 0.001-((zoom-(float)16.3)* 0.00076923077);
		  } else if (zoom>=16.3){
			  ratio = 0.002- ((zoom-(float)15.0)* 0.00076923077);	//16.3-17.1之間的解析度
		  } else if (!(zoom>=15)){
			  if (zoom >= 13.7 ){
				  ratio = 0.002 + ((float)(zoom-13.7) * 0.00076923077*(float)1.2);
			  } else if (zoom >= 12.4){
				  ratio = 0.002 + ((float)(zoom-12.4) * 0.00076923077*(float)1.5);
			  }  else {
				  ratio = 0.006;	//for ZoomLevel < 12.4
			  }
		  } else {
			  ratio = 0.002;
		  }
		  return (float) ratio;
	  }
	  /**
	   * Strips the URL prefix from each entry and the title prefix from the target, then selects
	   * the first page whose stop names match.
	   */
	  public void filpBusPage(String target){
		  for (int i=0;i<BusStopURLList.size();i++){
			  if (BusStopURLList.get(i).replace(API_Connection.BusStopAPI, "").equals(target.replace("公車站:", ""))){
					viewPager.setCurrentItem(i);
					break;
			  }
		  }
	  }
	  
		/**
		 * Toggles the current page's visibility to force a redraw before notifying its adapter;
		 * does nothing when the page does not exist yet.
		 */
		public void refreshList(){
			if (pages.size()>currentPage){
				ListView list = (ListView)pages.get(currentPage);
				list.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				BusPageAdapter adapter = (BusPageAdapter)list.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * "()" is the empty history, and the stored string is passed as-is to
		 * getSearchRouteHistory; with no rows found it falls back to the hint, and the adapter is
		 * switched into history mode.
		 */
		public void setBusSearchHistory(){
	    	if (sp_user_feature !=null && !sp_user_feature.getString("bus_search_history","()").equals("()")){
	    		bus_search_default.setVisibility(View.INVISIBLE);
		    	BusSearchList.setVisibility(View.VISIBLE);
		        list_content.clear();
		        BusArraylist.clear();  
		        bsm_list = dbHelper.getSearchRouteHistory(sp_user_feature.getString("bus_search_history","()"));
			        if (bsm_list.size()<=0){
			          ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
			          searchRoute = "";
			          busText.setText(searchRoute);
			          bus_search_default.setVisibility(View.VISIBLE);
			          BusSearchList.setVisibility(View.INVISIBLE);
			        }
			        else{
			          busText.setText(searchRoute);
			          
			          for(int i=0;i<bsm_list.size();i++)
			          {
			        	  BusArraylist.add(bsm_list.get(i));
			        	  list_content.add(bsm_list.get(i).getpathAttributeZh()+"\r\n"+bsm_list.get(i).getdepartureZh()+"-"+bsm_list.get(i).getdestinationZh());
			          }
			        }
					bussearcherlistAdapter.changeHistoryMode(true);
		        	bussearcherlistAdapter.notifyDataSetChanged();
	    	} else {
		          ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		          searchRoute = "";
		          busText.setText(searchRoute);
		          bus_search_default.setVisibility(View.VISIBLE);
		          BusSearchList.setVisibility(View.INVISIBLE);
	    	}
		}
		
		/**
		 * Stores IDs as "(a,b,c)", newest last, e.g. "(a)" plus b → "(a,b)". With 20 or more
		 * entries the first is dropped before appending, so a full list stays at 20; repeats are
		 * not checked.
		 */
		public void insertBusSearchHistory(String routID){
			if (sp_user_feature !=null){
		    	if (sp_user_feature.getString("bus_search_history", "()").equals("()")){
		    		sp_user_feature.edit().putString("bus_search_history", "("+ routID +")").apply();
		    	} else {
		    		String[] temp = sp_user_feature.getString("bus_search_history", "()").replace("(", "").replace(")", "").split(",");
		    		if (temp.length>=20){
		    			String result = "";
		    			for (int i=1;i<temp.length;i++){
		    				result = result + temp[i] + ",";
		    			}
		    			result = result + routID;
			    		sp_user_feature.edit().putString("bus_search_history", "("+ result +")").apply();
		    		} else {
			    		sp_user_feature.edit().putString("bus_search_history", sp_user_feature.getString("bus_search_history", "()").replace(")", "") +","+routID+")").apply();
		    		}
		    	}
			}
		}
		
		/**
		 * "deleteAll" resets the history to "()". Otherwise every entry equal to routeID is removed,
		 * so "(a,b,a)" less a gives "(b)". The history list is reloaded afterwards.
		 */
		public void deleteBusSearchHistory(String routeID){
			if (sp_user_feature !=null){
		    	if (sp_user_feature.getString("bus_search_history", "()").equals("()") || routeID.equals("deleteAll")){
		    		if (routeID.equals("deleteAll")){
		    			//刪除整個
		    			sp_user_feature.edit().putString("bus_search_history", "()").apply();
		    		}
		    	} else {
		    		String temp = sp_user_feature.getString("bus_search_history", "()").replace("(", "").replace(")", "");
		    		temp = removeHistoryID(temp, routeID);
		    		sp_user_feature.edit().putString("bus_search_history", "("+temp +")").apply();
		    	}
			} else {
				// Reads the preferences when the field is still null, then runs the same removal
				// steps as the branch above.
				sp_user_feature = mContext.getSharedPreferences("user_feature", 0);
		    	if (sp_user_feature.getString("bus_search_history", "()").equals("()") || routeID.equals("deleteAll")){
		    		if (routeID.equals("deleteAll")){
		    		//刪除整個
		    		sp_user_feature.edit().putString("bus_search_history", "()").apply();
		    		}
		    	} else {
		    		String temp = sp_user_feature.getString("bus_search_history", "()").replace("(", "").replace(")", "");
		    		temp = removeHistoryID(temp, routeID);
		    		sp_user_feature.edit().putString("bus_search_history", "("+temp +")").apply();
		    	}
			}
	    	// Reloads the displayed list so it reflects the changed history at once.
	    	setBusSearchHistory();
		}
		
		private String removeHistoryID(String temp, String routeID){
			StringBuilder kept = new StringBuilder();
			for (String id : temp.split(",")){
				if (!id.equals(routeID)){
					if (kept.length() > 0) kept.append(",");
					kept.append(id);
				}
			}
			return kept.toString();
		}
}
