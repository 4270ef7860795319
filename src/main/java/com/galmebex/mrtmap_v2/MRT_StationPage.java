/*
 * Shows one metro station on a map above a two-tab pager, loading the station's coordinates,
 * facilities, nearby scenic spots and line types from MRT_SQLite and MRT_Calc in a background
 * task. Location permission gates startup. Once it is granted, the location client connects, the
 * map is requested asynchronously and getStation_Data runs. The task's result is kept in the
 * static mrt_object, which the pager fragments can read through the public getters. The fused
 * location client keeps currentLat and currentLon updated for the center button, and two arrow
 * images drive a state machine in View_Status that slides the map and content panes over each
 * other. Tapping another station's marker reloads everything for that station.
 */
package com.galmebex.mrtmap_v2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmebex.amazon.Kinesis;
import com.galmebex.bus.BusPage;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.MRT_Calc;
import com.galmebex.mrtmap.MRT_SQLite;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location listener, Play services connection callback and map-ready callback, so
 * all three are registered with this single instance.
 */
public class MRT_StationPage extends FragmentActivity implements  LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    Context mContext;

    //mrt_info
    DisplayMetrics dm;
    /**
     * Result of the latest accepted getStation_Data run, with keys lat, lon, toiletsIn,
     * toiletsOut, bikeOnWorkingdays, bikeOnHolidays, scenic_list and linetype_list, each present
     * only when its query succeeded. Being static, it outlives this activity and is shared by
     * every instance.
     */
    static JSONObject mrt_object;
    /**
     * Name of the station currently wanted. Each new getStation_Data overwrites it in its
     * constructor, and onPostExecute applies only results whose name still matches.
     */
    String target_station="";
    /**
     * Markers for the current scenic spots, rebuilt by setScenicMarker and searched by title in
     * move_to_Scenic.
     */
    ArrayList<Marker> scenic_markerlist;


    //網頁物件
    FrameLayout mrtstation_layout;
    ViewPager mrt_data_viewpager;
    RelativeLayout actionbar_layout,map_layout,maplist_layout,ContentLayout;
    ImageView mrt_up_image,mrt_down_image,mrt_centerbar,icon_back;
    ImageButton map_location;

    //googlemap
    GoogleMap mGoogleMap;
    /**
     * Starting map center until the first nonzero fix arrives in onLocationChanged; the center
     * button and Map_setting both read these.
     */
    public double currentLat = 25.047503, currentLon = 121.518719;
    GoogleApiClient mLocationClient;
    LocationRequest mLocationRequest;

    //sql
    MRT_SQLite dbHelper;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
    /**
     * Panel state shared by both arrow listeners: 0 is the default split view, 1 is either the
     * expanded content or the expanded map, and 999 marks a running animation. While it is 999,
     * taps fall through both branches until onAnimationEnd sets 0 or 1.
     */
    int View_Status=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrt_stationpage_layout);

        if(getActionBar()!=null){
            getActionBar().hide();
        }

        mContext = this;
        // Screen metrics are captured once here; only heightPixels is read, to size maplist_layout
        // during the upward slide.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The database helper is created before initView and before any load task uses it, and it
        // is closed again in onStop.
        dbHelper = new MRT_SQLite(getApplicationContext());

        // Views and their listeners must exist before a data task can set the pager adapter in
        // onPostExecute.
        initView();

        //取得傳送過來的捷運站
        target_station = getIntent().getExtras().getString("target_station");

        //初始化locationRequest
        mLocationRequest = LocationRequest.create();
        // Updates come every 5000 ms normally, but fixes are accepted as often as every 1000 ms
        // when they are available sooner.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);

        // This activity is registered as both callbacks, so onConnected starts location updates
        // once connect() succeeds.
        mLocationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Without the fine-location grant nothing is loaded here, and the work is deferred to
        // onRequestPermissionsResult. Below API 23 this branch makes no request at all.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            if ( Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }else{
            // These are the same three steps as in onRequestPermissionsResult. onPostExecute draws
            // markers only if mGoogleMap is already set, and Map_setting itself adds none.
            mLocationClient.connect();

            //Map setting
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            // Runs on the thread-pool executor so station loads run in parallel instead of
            // queueing on the serial default. The target_station check in onPostExecute keeps only
            // the newest result.
            new getStation_Data(target_station).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Records the scenic page view at startup, the same path onPageSelected sends for page 0.
        Analytics ga = new Analytics();
        ga.GoogleAnalytics_send(this, "/坐捷運/周邊景點/"+target_station, null, null, null, 0);
    }

    /**
     * Only the location request code is handled. A grant repeats the deferred startup from
     * onCreate, while a denial or a cancellation (empty grantResults) leaves the screen without
     * map or data.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.connect();

                    //Map setting
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);

                    new getStation_Data(target_station).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Looks up the views and wires the pager, back, center and both arrow handlers. mrt_down_image
     * is assigned last, but the up handler only touches it inside touch events, after initView has
     * returned.
     */
    private void initView(){
        mrtstation_layout = (FrameLayout) findViewById(R.id.mrtstation_layout);
        actionbar_layout = (RelativeLayout)findViewById(R.id.actionbar_layout);
        maplist_layout = (RelativeLayout)findViewById(R.id.maplist_layout);
        mrt_data_viewpager = (ViewPager) findViewById(R.id.mrt_data_viewpager);
        // Sends an analytics page path per tab, scenic for position 0 and service info for any
        // other, matching MRTPageAdapter's page order.
        mrt_data_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position==0){
                    Analytics ga = new Analytics();
                    ga.GoogleAnalytics_send(MRT_StationPage.this, "/坐捷運/周邊景點/"+target_station,null,null,null,0);
                }else{
                    Analytics ga = new Analytics();
                    ga.GoogleAnalytics_send(MRT_StationPage.this, "/坐捷運/服務資訊/"+target_station,null,null,null,0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PagerTabStrip pagetab = (PagerTabStrip)findViewById(R.id.mrt_pagetab);
        pagetab.animate();
        pagetab.setTabIndicatorColor(0xffe4e4e4);

        icon_back = (ImageView)findViewById(R.id.icon_back);
        icon_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Uses the same exit transition as onBackPressed.
                overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
            }
        });

        //置中按鈕
        map_location = (ImageButton)findViewById(R.id.map_location);
        // Recenters on the last known location at zoom 15; it does nothing before onMapReady has
        // set mGoogleMap.
        map_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGoogleMap!=null){
                    CameraUpdate center= CameraUpdateFactory.newLatLng(new LatLng(currentLat, currentLon));
                    CameraUpdate zoom= CameraUpdateFactory.zoomTo(15f);
                    mGoogleMap.moveCamera(center);
                    mGoogleMap.animateCamera(zoom);
                }
            }
        });

        mrt_centerbar = (ImageView)findViewById(R.id.mrt_centerbar);
        ContentLayout = (RelativeLayout)findViewById(R.id.ContentLayout);

        map_layout = (RelativeLayout)findViewById(R.id.map_layout);
        mrt_up_image = (ImageView)findViewById(R.id.mrt_up_image);
        // Up arrow: the raw screen Y is recorded on press and compared on release to decide
        // whether to act.
        mrt_up_image.setOnTouchListener(new View.OnTouchListener() {
            private int y_down;
            private int now_y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mrt_up_image.setImageResource(R.drawable.btn_up_on);
                        y_down = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mrt_up_image.setImageResource(R.drawable.btn_up);
                        now_y = (int)event.getRawY();

                        // Acts when the finger ends less than 20 px below the press point. For
                        // example, a press at 500 and release at 515 gives 15 and passes, a
                        // release at 530 gives 30 and is ignored, and any upward move passes.
                        if((now_y - y_down < 20)){   //上
                            // From the split view, the content pane slides up over the map to just
                            // below the action bar.
                            if(View_Status==0&&View_Status!=999) {
                                View_Status = 999;
                                // The action bar is opaque white while content covers the map; the
                                // down arrow's state-1 branch restores the translucent 0xEA value.
                                actionbar_layout.setBackgroundColor(0xFFFFFFFF);
                                // Each control moves by the same distance as the content
                                // animation, map height minus action bar height, for example 600 -
                                // 150 = 450 px up.
                                mrt_centerbar.animate().translationYBy(-map_layout.getHeight() + actionbar_layout.getHeight()).setDuration(700);
                                mrt_up_image.animate().translationYBy(-map_layout.getHeight() + actionbar_layout.getHeight()).setDuration(700);
                                mrt_down_image.animate().translationYBy(-map_layout.getHeight() + actionbar_layout.getHeight()).setDuration(700);
                                // The container is temporarily set to twice the screen height, for
                                // example 3840 px on a 1920 px screen, so the sliding pane has
                                // room; onAnimationEnd resets it to the root layout height.
                                maplist_layout.getLayoutParams().height = dm.heightPixels*2;
                                // A view animation only moves the drawing. Fill-after holds the
                                // pane at its end position until onAnimationEnd rewrites the
                                // layout margins to match.
                                final Animation animation = new TranslateAnimation(0, 0, 0, -map_layout.getHeight() + actionbar_layout.getHeight());
                                animation.setDuration(670);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // At the start the pane is pinned below the map plus the
                                        // center bar, its resting split-view position, so the
                                        // translation begins from a known layout.
                                        RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                        layout_description.setMargins(0, map_layout.getHeight() + mrt_centerbar.getHeight(), 0, 0);
                                        ContentLayout.setLayoutParams(layout_description);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        animation.setFillAfter(false);
                                        // Hiding this arrow leaves only the down arrow. That is
                                        // how this state 1 is told apart from the state 1 set by
                                        // the down arrow's first branch.
                                        mrt_up_image.setVisibility(View.INVISIBLE);
                                        RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                        // The new top margin, action bar plus center bar, equals
                                        // the animated end position, so clearing fill-after causes
                                        // no visible jump.
                                        layout_description.setMargins(0, actionbar_layout.getHeight() + mrt_centerbar.getHeight(), 0, 0);
                                        ContentLayout.setLayoutParams(layout_description);
                                        maplist_layout.getLayoutParams().height = mrtstation_layout.getHeight();
                                        View_Status = 1;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                ContentLayout.startAnimation(animation);
                            }else if(View_Status==1&&View_Status!=999){
                                View_Status = 999;
                                // This branch is reached from the expanded map, which the down
                                // arrow produced. Map, bar, arrows and content move back up by the
                                // content height, and the content pane becomes visible again as
                                // the slide starts.
                                final Animation animation = new TranslateAnimation(0, 0, 0, -ContentLayout.getHeight());
                                animation.setDuration(700);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        ContentLayout.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        animation.setFillAfter(false);
                                        // The map height is restored from the tablet_size integer
                                        // resource: 10 gives 398 dp, 7 gives 298 dp and anything
                                        // else 198 dp. Each value is converted to pixels with the
                                        // display density, so 198 dp at density 2.0 becomes 396
                                        // px.
                                        int size = getResources().getInteger(R.integer.tablet_size);
                                        if(size==10){
                                            map_layout.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 398, getResources().getDisplayMetrics());
                                        }else if(size==7){
                                            map_layout.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 298, getResources().getDisplayMetrics());
                                        }else{
                                            map_layout.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 198, getResources().getDisplayMetrics());
                                        }
                                        // requestLayout makes the new height take effect after the
                                        // animation.
                                        map_layout.requestLayout();
                                        View_Status=0;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                // map_layout gets the view animation, while the other views use
                                // property animators of the same 700 ms duration.
                                map_layout.startAnimation(animation);
                                mrt_centerbar.animate().translationYBy(-ContentLayout.getHeight()).setDuration(700);
                                ContentLayout.animate().translationYBy(-ContentLayout.getHeight()).setDuration(700);
                                mrt_up_image.animate().translationYBy(-ContentLayout.getHeight()).setDuration(700);
                                mrt_down_image.animate().translationYBy(-ContentLayout.getHeight()).setDuration(700);
                                // Both arrows are visible again once back in the split view.
                                mrt_down_image.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                return true;
            }
        });

        mrt_down_image = (ImageView)findViewById(R.id.mrt_down_image);
        mrt_down_image.setOnTouchListener(new View.OnTouchListener() {
            private int y_down;
            private int now_y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mrt_down_image.setImageResource(R.drawable.btn_down_on);
                        y_down = (int)event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        mrt_down_image.setImageResource(R.drawable.btn_down);
                        now_y = (int)event.getRawY();
                        // Mirror of the up test: acts when the finger ends less than 20 px above
                        // the press point. A press at 500 and release at 485 gives -15 and passes,
                        // while a release at 470 gives -30 and is ignored.
                        if((now_y - y_down > -20)){     //下
                            // From the split view the map grows to fill the root minus the center
                            // bar, and everything below it is pushed down by the content height.
                            if(View_Status==0&&View_Status!=999) {
                                View_Status = 999;

                                // The map is first moved up by the content height and then
                                // translated down by the same amount. It therefore ends at its
                                // original top, while its height already covers the freed space.
                                map_layout.setY(-ContentLayout.getHeight());
                                map_layout.getLayoutParams().height = mrtstation_layout.getHeight()-mrt_centerbar.getHeight();
                                // A zero-distance translation serves only as a 700 ms timer, whose
                                // listener changes the state when the property animations finish.
                                final Animation animation = new TranslateAnimation(0, 0, 0, 0);
                                animation.setDuration(700);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        mrt_down_image.animate().translationYBy(ContentLayout.getHeight()).setDuration(700);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        animation.setFillAfter(false);
                                        mrt_down_image.setVisibility(View.INVISIBLE);
                                        // With the content GONE and the down arrow invisible, only
                                        // the up arrow remains to return to the split view.
                                        ContentLayout.setVisibility(View.GONE);
                                        View_Status = 1;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                mrt_down_image.startAnimation(animation);
                                map_layout.animate().translationYBy(ContentLayout.getHeight()).setDuration(700);
                                mrt_centerbar.animate().translationYBy(ContentLayout.getHeight()).setDuration(700);
                                ContentLayout.animate().translationYBy(ContentLayout.getHeight()).setDuration(700);
                                mrt_up_image.animate().translationYBy(ContentLayout.getHeight()).setDuration(700);

                            }else if(View_Status==1&&View_Status!=999){
                                // From the content-expanded state, the pane slides back down by
                                // map height minus action bar height, the inverse of the up
                                // arrow's first branch.
                                View_Status = 999;
                                actionbar_layout.setBackgroundColor(0xEAFFFFFF);
                                mrt_centerbar.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
                                mrt_up_image.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
                                mrt_down_image.animate().translationYBy(map_layout.getHeight()-actionbar_layout.getHeight()).setDuration(700);
                                final Animation animation = new TranslateAnimation(0, 0, 0,map_layout.getHeight()-actionbar_layout.getHeight());
                                animation.setDuration(700);
                                animation.setFillAfter(true);
                                animation.setFillEnabled(true);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        animation.setFillAfter(false);
                                        // After the slide, a top margin of map height plus center
                                        // bar places the pane at its split-view position, matching
                                        // the end of the animation.
                                        RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                        layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                        layout_description.setMargins(0,map_layout.getHeight()+mrt_centerbar.getHeight(),0,0);
                                        ContentLayout.setLayoutParams(layout_description);
                                        View_Status = 0;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                ContentLayout.startAnimation(animation);
                                mrt_up_image.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Stores the map and applies its settings; markers come only from getStation_Data's
     * onPostExecute.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap=googleMap;
        Map_setting();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
    }
    /**
     * Reconnects after onStop has disconnected, but only with the fine grant and when no
     * connection is open or pending, so the connect() from onCreate is not doubled.
     */
    @Override
    public  void  onStart(){
        super.onStart();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                && !mLocationClient.isConnected() && !mLocationClient.isConnecting()){
            mLocationClient.connect();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // On the first resume the client is usually still connecting, so updates start from
        // onConnected instead; this path covers a resume while already connected.
        if (servicesConnected() && mLocationClient.isConnected()) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)||(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            }
        }
    }
    /**
     * Returns true only when Play services reports success. Otherwise it shows the platform's
     * error dialog, when one exists, through BusPage's dialog fragment and returns false.
     */
    private boolean servicesConnected(){
        boolean connected = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resultCode == ConnectionResult.SUCCESS){
            Log.d("LocationSample", getString(R.string.play_services_available));
            connected = true;
        }else{
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode , this, 0);
            if (dialog != null) {
                BusPage.ErrorDialogFragment errorFragment = new BusPage.ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                errorFragment.show(getSupportFragmentManager(), "LocationSample");
            }
        }
        return connected;
    }
    /**
     * Disconnecting ends the location updates, and the database helper is closed on every stop.
     */
    @Override
    public void onStop(){
        super.onStop();
        if(mLocationClient.isConnected()){
            mLocationClient.disconnect();
        }
        dbHelper.close();
    }

    //---- Google Map Setting ----//
    public void Map_setting(){
        if(mGoogleMap!=null){
            //UI Setting
            UiSettings us=mGoogleMap.getUiSettings();
            // The blue location dot is enabled only when both grants are held, while location
            // updates elsewhere accept either one.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)&&(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            // The built-in my-location button is off; map_location handles recentering instead.
            us.setMyLocationButtonEnabled(false);
            us.setZoomControlsEnabled(false);
            us.setZoomGesturesEnabled(true);
            us.setScrollGesturesEnabled(true);
            us.setCompassEnabled(true);
            us.setRotateGesturesEnabled(true);
            us.setTiltGesturesEnabled(true);
            us.setMapToolbarEnabled(false);

            // The initial camera is the current location at zoom 15; a finished data load then
            // recenters on the station.
            CameraUpdate center= CameraUpdateFactory.newLatLng(new LatLng(currentLat, currentLon));
            CameraUpdate zoom= CameraUpdateFactory.zoomTo(15f);

            mGoogleMap.moveCamera(center);
            mGoogleMap.animateCamera(zoom);

            // Marker titles starting with 捷運站 are the station markers created in onPostExecute.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    if(marker.getTitle().startsWith("捷運站")){
                        // Stripping the 捷運站： prefix and turning the full-width slash into /
                        // recovers the name that is compared with target_station.
                        if(!marker.getTitle().replace("捷運站：","").replace("／","/").equals(target_station)){
                            // For another station, its data is loaded and true is returned, so the
                            // map's default marker handling is skipped; the info window was
                            // already shown above.
                            new getStation_Data(marker.getTitle().replace("捷運站：", "").replace("／","/")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            return true;
                        }else{
                            // For the current station or a scenic marker, returning false lets the
                            // map apply its default marker handling as well.
                            return false;
                        }
                    }else{
                        return false;
                    }
                }
            });

            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    @Override
    public void onConnected(Bundle bundle) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)||(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onLocationChanged(Location location) {
        // Fixes with a zero latitude or longitude are ignored, and the previous coordinates are
        // kept.
        if( (location.getLatitude()!=0) && (location.getLongitude()!=0) ) {
            currentLat = location.getLatitude();
            currentLon = location.getLongitude();
        }
    }

    /**
     * Returns null until a load has filled mrt_object. It throws JSONException when the loaded
     * object has no linetype_list, which happens when MRT_Calc returned no line types.
     */
    public JSONArray getLinedata() throws JSONException{
        if(mrt_object!=null&&dbHelper!=null){
            return dbHelper.getMRTLineArray(mrt_object.getJSONArray("linetype_list"));
        }
        return null;
    }
    public JSONObject getMRT_object() {
        return mrt_object;
    }
    public String getCurrentStation(){
        return target_station;
    }

    /**
     * Centers on the first scenic marker whose title contains scenic_name. It does nothing before
     * the markers or the map exist.
     */
    public void move_to_Scenic(String scenic_name){
        if(scenic_markerlist==null||scenic_markerlist.size()==0||mGoogleMap==null){return;}
        for(int i=0;i<scenic_markerlist.size();i++) {
            if (scenic_markerlist.get(i).getTitle().contains(scenic_name)) {
                // The offset is computed from the zoom before the zoomTo(15) below runs. At zoom
                // 13, for example, the shift is about 0.0027 degrees rather than the 0.002 used at
                // 15.
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(scenic_markerlist.get(i).getPosition().latitude+markermove(mGoogleMap.getCameraPosition().zoom), scenic_markerlist.get(i).getPosition().longitude));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15f);
                mGoogleMap.moveCamera(center);
                mGoogleMap.animateCamera(zoom);
                scenic_markerlist.get(i).showInfoWindow();
                break;
            }
        }
    }

    // latitude offset added to the camera center for the given zoom level
    public float markermove(float zoom){
        // Worked values with slope x of about 0.00077 per zoom level: 0.006 below 12.4; 0.002 +
        // x*0.6*1.5, about 0.0027, at 13; 0.002 + x*0.3*1.2, about 0.0023, at 14; a flat 0.002
        // from 15 to just under 16.3; 0.001 at 16.3; and about 0.00038 at 17.1. A positive value
        // puts the camera north of the point, so the point appears below screen center.
        double latOffset;
        float x = 0.00076923077f;

        if( zoom>=17.1){
            latOffset=0.001-x*(zoom-16.3);
        }else  if( zoom>=16.3){
            latOffset=0.002-x*(zoom-15);
        }else  if( zoom>=15){
            latOffset=0.002;
        }else  if( zoom>=13.7){
            latOffset=0.002+x*(zoom-13.7)*1.2;
        }else  if( zoom>=12.4){
            latOffset=0.002+x*(zoom-12.4)*1.5;
        }else{
            latOffset=0.006;
        }

        return (float)latOffset;
    }

    /**
     * Replaces scenic_markerlist with one marker per entry, titled from 景點名稱 and placed at
     * lat/lon. When the map is not ready it does nothing and leaves the old list in place; old
     * markers are removed by the clear() in onPostExecute.
     */
    public void setScenicMarker(JSONArray scenic_list) throws JSONException{
        if(mGoogleMap!=null){
            scenic_markerlist = new ArrayList<Marker>();
            Marker marker=null;
            for(int i=0;i<scenic_list.length();i++) {
                LatLng BLocation = new LatLng(Double.valueOf(scenic_list.getJSONObject(i).getDouble("lat")), Double.valueOf(scenic_list.getJSONObject(i).getDouble("lon")));
                marker = mGoogleMap.addMarker(new MarkerOptions().position(BLocation).title(scenic_list.getJSONObject(i).getString("景點名稱")).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
                scenic_markerlist.add(marker);
            }
        }
    }

    /**
     * Loads one station's data: doInBackground queries the database and MRT_Calc, and
     * onPostExecute applies the result to the pager and map only if it is still the wanted
     * station.
     */
    class getStation_Data extends AsyncTask<Void, Void, JSONObject> {

        String MRT_Name;
        ArrayList<JSONObject> mrt_list;
        getStation_Data(String MRT_Name){
            this.MRT_Name=MRT_Name;
            // Setting target_station here, on the UI thread at creation, makes the newest task the
            // only one whose result is accepted. For example, tapping A and then B quickly drops
            // A's result even if A finishes last.
            target_station=MRT_Name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                Kinesis kinesis = new Kinesis();
                kinesis.init(mContext);
                JSONArray attributes = new JSONArray();
                JSONObject att_object = new JSONObject();
                // Sends one attribute record with the station name through Kinesis before loading;
                // any failure is printed and does not stop the load.
                att_object.put("label", "捷運站").put("value", MRT_Name).put("category", "觀光旅遊;大眾運輸").put("action", "通勤;購物");
                attributes.put(att_object);
                kinesis.stream_put(mContext,attributes,null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Builds the result from independent queries, where each failure only leaves its own keys
         * out, so the returned object is never null.
         */
        @Override
        protected JSONObject doInBackground(Void... arg0) {
            JSONObject result = new JSONObject();
            try{
                // The full station list feeds the station markers; it stays null if the query
                // throws.
                mrt_list = dbHelper.getMRTStationList();
            }catch (JSONException jsonex){
                jsonex.printStackTrace();
            }catch (Exception ex){
                ex.printStackTrace();
            }

            double[] lalo_array = dbHelper.getMRT_Location(MRT_Name);
            if(lalo_array!=null){
                try{
                    result.put("lat", lalo_array[0]);
                    result.put("lon", lalo_array[1]);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // Facility values by index: 0 and 1 are toilets inside and outside, and 2 and 3 are
            // the bike values for workdays and holidays.
            int[] info_array = dbHelper.getMRTStationInfo(MRT_Name);
            if(info_array!=null){
                try{
                    result.put("toiletsIn", info_array[0]);
                    result.put("toiletsOut", info_array[1]);
                    result.put("bikeOnWorkingdays", info_array[2]);
                    result.put("bikeOnHolidays", info_array[3]);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // Collects scenic spots for the nearby stations in list order, adding each station's
            // spots whole. It stops once at least three stations have been scanned and at least
            // three spots gathered. Five spots at the first station still scans the second and
            // third, while counts 1, 0, 1, 2 stop before the fifth station with four spots.
            try{
                JSONArray scenic_list = dbHelper.getMRTScenicArray();
                String[] stationList = dbHelper.getNearlyMRTStationList(MRT_Name);
                JSONArray scenic_result = new JSONArray();
                for(int j=0;j<stationList.length;j++){
                    if(j>=3&&scenic_result.length()>=3){
                        break;
                    }
                    for(int i=0;i<scenic_list.length();i++) {
                        if (scenic_list.getJSONObject(i).get("捷運站").equals(stationList[j])) {
                            scenic_result.put(scenic_list.getJSONObject(i));
                        }
                    }
                }
                result.put("scenic_list",scenic_result);
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Line types from MRT_Calc feed the pager; the key is left out when the list is null
            // or empty.
            ArrayList<Integer> linetype_list = MRT_Calc.getMRT_Linetype(MRT_Name);
            if(linetype_list!=null&&linetype_list.size()!=0){
                JSONArray linetype_result = new JSONArray();
                for(int i=0;i<linetype_list.size();i++){
                    linetype_result.put(linetype_list.get(i));
                }
                try{
                    result.put("linetype_list",linetype_result);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Stale results, where a newer task has changed target_station, are dropped entirely.
            if(result!=null && MRT_Name.equals(target_station)) {
                mrt_object = result;
                // A new adapter is set for every accepted load.
                MRTPageAdapter adapter = new MRTPageAdapter(getSupportFragmentManager(),getApplicationContext());
                mrt_data_viewpager.setAdapter(adapter);
                if(mGoogleMap!=null){
                    // Clearing removes the previous station and scenic markers before they are
                    // redrawn.
                    mGoogleMap.clear();
                    try {
                        // Centers on the station at zoom 15, shifted north by the 0.002 degrees
                        // that markermove gives for zoom 15. A missing lat sends control to the
                        // catch and skips all markers.
                        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(mrt_object.getDouble("lat")+ markermove(15),mrt_object.getDouble("lon")));
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15f);
                        mGoogleMap.moveCamera(center);
                        mGoogleMap.animateCamera(zoom);

                        if (mrt_list != null) {
                            for (int i = 0; i < mrt_list.size(); i++) {
                                LatLng BLocation = new LatLng(Double.valueOf(mrt_list.get(i).getString("lat")), Double.valueOf(mrt_list.get(i).getString("lon")));
                                Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(BLocation).title("捷運站：" + mrt_list.get(i).getString("siteZh")).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_mrt)));
                                // The current station's info window opens automatically.
                                if (mrt_list.get(i).getString("siteZh").equals(target_station)) {
                                    marker.showInfoWindow();
                                }
                            }
                        }
                        // Throws into the catch if scenic_list is missing, which skips only the
                        // scenic markers.
                        setScenicMarker(mrt_object.getJSONArray("scenic_list"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    Log.d("mrt_scenic","mrt_scenic fail");
                }
            }

        }
    }

    /**
     * Two fixed tabs: position 0 is scenic spots and position 1 is service info, and getItem
     * creates a new fragment for each by position.
     */
    public static class MRTPageAdapter extends FragmentPagerAdapter {
        Context mContext;
        public MRTPageAdapter(FragmentManager fm,Context mContext) {
            super(fm);
            this.mContext =mContext;
        }
        @Override
        public int getCount() {
            return 2;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return (position==0) ? "周邊景點" : "服務資訊";
        }
        @Override
        public Fragment getItem(int position) {
            Fragment serviceinfo_fragment;
            if(position==0){
                serviceinfo_fragment=MRT_Scenic_Fragment.newInstance(mContext);
            }else{
                serviceinfo_fragment=MRT_Serviceinfo_Fragment.newInstance(mContext);
            }
            return serviceinfo_fragment;
        }
    }

}
