/*
 * Shows the metro map as a local HTML page in a WebView and lets the user pick a start and an end
 * station. Stations are picked either by tapping them on the map, which calls back into Java
 * through the JavaScript bridge, or from the fused location fix, which fills the start with the
 * nearest station. The picked names live in the two station buttons and the
 * StartStation/EndStation fields. The search button passes them to mrt_linepage, and the arrow
 * buttons open MRT_StationPage. A background task refreshes or seeds the station database, and a
 * long drag on the map slides the options panel down until a station tap brings it back.
 */
package com.galmebex.mrtmap_v2;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.galmebex.amazon.Kinesis;
import com.galmebex.bus.BusPage;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.CheckUpdate;
import com.galmebex.mrtcalctool.MRT_Calc;
import com.galmebex.mrtmap.MRT_SQLite;
import com.galmebex.ubike.Ubike_Calc;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location listener and Play services connection callback; mLocationClient
 * is connected in onCreate, onRequestPermissionsResult or onStart, and disconnected in onStop.
 */
public class mrt_mainpage extends FragmentActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Panel state shared by the touch listener, the animation listeners and MRT_select.
     * options_shown is false while the options panel is slid down, animate_running blocks a new
     * slide while one is running, and msg_layout_area_up becomes true again only when an upward
     * slide ends. A slide down needs true, false, true and a slide up needs false, false, false,
     * so overlapping drags or taps do not stack two 160dp moves.
     */
    boolean options_shown = true;

    ImageButton btn_station_change,btn_start_next,btn_end_next;
    Button StartMRTStation_btn, EndMRTStation_btn, btn_search;
    LinearLayout mrt_options_layout;
    MRT_SQLite dbHelper;
    WebView mrtmap_webview;
    /**
     * Screen size in pixels, filled in onCreate; its x is halved to centre the tapped station in
     * scrollToElement, and it stays 0,0 on API levels below both checks in onCreate.
     */
    Point size;

    ImageView icon_toilet_in_image,icon_toilet_out_image,icon_ubike_work_image,icon_ubike_holi_image;
    RelativeLayout mrt_msg_layout;
    /**
     * Name of the station nearest the last accepted location fix, or of the first tapped station
     * when no fix has arrived; while empty, MRT_select puts the first tapped station into the end
     * button.
     */
    private String currentMRT = "";
    /**
     * Map id of currentMRT from MRT_Calc.getCurrentMRT_id, passed to the page's setLocation
     * function.
     */
    private int currentid = 0;
    boolean msg_layout_area_up = true;
    boolean animate_running = false;

    ImageView icon_back,shadow_line;
    Handler handler = new Handler();
    /**
     * Duration in milliseconds of both the slide-down and slide-up animations.
     */
    int animation_Duration=350;

    /**
     * Set by the first map tap; after that, location fixes stop overwriting the start station
     * button.
     */
    boolean map_clicked = false;

    //Google Location Service
    private double currentLat, currentLon;
    /**
     * Asks for high-accuracy updates every 5 s but no more often than every 1 s; built once in
     * onCreate and reused by both onConnected and onResume.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;
    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    public final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;

    //capture target MRT_Station
    String StartStation,EndStation;

    /**
     * Slides the options panel and shadow line back up by 160dp (TypedValue unit 1 is dip) when
     * the panel is down, idle and the message area is not yet back up; UP_animationListener
     * restores msg_layout_area_up when the slide finishes.
     */
    Runnable layout_runnable = new Runnable() {

        @Override
        public void run() {
            if (!options_shown && !animate_running && !msg_layout_area_up) {
                options_shown = true;
                mrt_options_layout.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics()) * -1).setDuration(animation_Duration).setListener(UP_animationListener);
                shadow_line.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics()) * -1).setDuration(animation_Duration);
            }

        }

    };

    /**
     * Attached to the slide-down animation; it only tracks animate_running and leaves
     * msg_layout_area_up false, which is what allows the next slide up.
     */
    Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            animate_running = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animate_running = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

    };

    /**
     * Attached to the slide-up animation; setting msg_layout_area_up only at the end keeps the
     * touch listener from starting a slide down before the panel has fully returned.
     */
    Animator.AnimatorListener UP_animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            animate_running = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            msg_layout_area_up = true;
            animate_running = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

    };

    /**
     * Click handler shared by the back icon and all buttons, dispatched on view id; the two
     * station buttons are registered too but have no case, so tapping them does nothing here.
     */
    private View.OnClickListener clickListner = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    finish();
                    // Back icon and hardware back key both close with the same right-slide
                    // animation pair.
                    overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
                    break;
                case R.id.btn_station_change:
                    // Both fields become non-null only after each side has been set once, so the
                    // swap is skipped until a start and an end exist; the fields are re-read from
                    // the buttons afterwards to stay in step with the shown text.
                    if (StartStation != null && EndStation != null) {
                        // 切換順向後重設狀態
                        String temp = (String) EndMRTStation_btn.getText();
                        EndMRTStation_btn.setText(StartMRTStation_btn.getText());
                        StartMRTStation_btn.setText(temp);
                        StartMRTStation_btn.setTextColor(Color.WHITE);

                        StartStation = (String) StartMRTStation_btn.getText();
                        EndStation = (String) EndMRTStation_btn.getText();
                    }
                    break;
                case R.id.btn_start_next:
                    // Opens the detail page for the start station only when a name is shown; the
                    // name travels under the key target_station.
                    if (StartMRTStation_btn.getText().length() != 0) {
                        Intent intent = new Intent();
                        intent.setClass(mrt_mainpage.this, MRT_StationPage.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("target_station", (String) StartMRTStation_btn.getText());
                        intent.putExtras(bundle);

                        startActivity(intent);
                        overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
                    }
                    break;
                case R.id.btn_end_next:
                    // Besides being non-empty, the end text must differ from the placeholder
                    // prompt compared here before the detail page opens.
                    if (EndMRTStation_btn.getText().length() != 0 && !EndMRTStation_btn.getText().equals("點選地圖上的站點")) {
                        Intent intent = new Intent();
                        intent.setClass(mrt_mainpage.this, MRT_StationPage.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("target_station", (String) EndMRTStation_btn.getText());
                        intent.putExtras(bundle);

                        startActivity(intent);
                        overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
                    }
                    break;
                case R.id.btn_search:
                    // Checks for an active, connected network first; without one, only a short
                    // toast is shown.
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                    if (networkInfo == null || !networkInfo.isConnected()) {
                        Toast.makeText(getApplicationContext(), "無法連線，請檢查網路狀態", Toast.LENGTH_SHORT).show();
                    } else {
                        // A route search starts only when both names are shown, the end is not the
                        // placeholder prompt and the two differ; for example, the same station on
                        // both sides makes this a no-op.
                        if(StartMRTStation_btn.getText().length()!=0 && EndMRTStation_btn.getText().length()!=0 && !EndMRTStation_btn.getText().equals("點選地圖上的站點") && !StartMRTStation_btn.getText().equals(EndMRTStation_btn.getText())){
                            Intent BusSearchResult = new Intent();
                            BusSearchResult.setClass(mrt_mainpage.this, mrt_linepage.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("start_station", (String) StartMRTStation_btn.getText());
                            bundle.putString("end_station", (String) EndMRTStation_btn.getText());
                            BusSearchResult.putExtras(bundle);
                            startActivity(BusSearchResult);
                            overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
                            }
                        }
                    break;
            }
        }
    };

    /**
     * Order matters here: initView must run before the page loads and before any listener touches
     * the layouts. The location client is connected right away only if fine location is already
     * granted; otherwise the connection waits for onRequestPermissionsResult.
     */
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrt_mainpage_layout);

        getActionBar().hide();
        dbHelper = new MRT_SQLite(getApplicationContext());

        size = new Point();
        Display display = getWindowManager().getDefaultDisplay();

        // getRealSize (API 17+) includes the system bars, getSize (API 13+) excludes them, and
        // below API 13 size keeps 0,0.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }
        initView();
        // Loaded after initView, so the bridge named android is registered before the page's
        // scripts can call it.
        mrtmap_webview.loadUrl("file:///android_asset/map_v2/mrtmap.html");

        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();
        // Set the update interval
        mLocationRequest.setInterval(5000);
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the fastest update interval to one second
        mLocationRequest.setFastestInterval(1000);

        // The activity receives connection callbacks and location updates; connect() is called
        // later from the permission branch below, from onRequestPermissionsResult or from onStart.
        mLocationClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        //MRT Default Data
        new getMRT_Data().execute();

        //Google Analytics
        Analytics ga = new Analytics();
        ga.GoogleAnalytics_send(this, "/坐捷運/捷運地圖", null, null, null, 0);

        //check permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                // no explanation needed, we can request the permission.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            // Permission already granted: connect now, and onConnected then starts the updates.
            mLocationClient.connect();
        }

        //put kinesis
        try {
            // Any exception from Kinesis setup or upload is caught and printed, so the activity
            // still opens.
            Kinesis kinesis = new Kinesis();
            kinesis.init(this);
            JSONArray attributes = new JSONArray();
            JSONObject att_object = new JSONObject();
            // JSONObject.put with a null value removes the key, so the single record sent carries
            // only category and action.
            att_object.put("label", null).put("value", null)
                    .put("category", "大眾運輸").put("action", "通勤;購物");
            attributes.put(att_object);
            kinesis.stream_put(this, attributes, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // An empty results array means the request was cancelled; only an explicit grant
                // connects the client, and a denial leaves it unconnected.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.connect();
                }
                break;
        }
    }

    /**
     * Looks up every view and wires the listeners; the slide animations, MRT_select and
     * setMRTStationInfoWindow all rely on these fields being set.
     */
    private void initView() {
        icon_back = (ImageView) findViewById(R.id.icon_back);
        icon_back.setOnClickListener(clickListner);
        shadow_line = (ImageView) findViewById(R.id.shadow_line);

        mrtmap_webview = (WebView) findViewById(R.id.mrtmap_webview);
        // JavaScript and DOM storage are needed by the map page; pinch zoom is on but the
        // on-screen zoom buttons are hidden, and wide viewport plus overview mode start the page
        // zoomed out to fit the width.
        mrtmap_webview.getSettings().setJavaScriptEnabled(true);
        mrtmap_webview.getSettings().setBuiltInZoomControls(true);
        mrtmap_webview.getSettings().setSupportZoom(true);
        mrtmap_webview.getSettings().setDisplayZoomControls(false);
        mrtmap_webview.getSettings().setUseWideViewPort(true);
        mrtmap_webview.getSettings().setLoadWithOverviewMode(true);
        mrtmap_webview.getSettings().setDomStorageEnabled(true);
        // Exposes JavaScriptInterface to the page as window.android, through which the page calls
        // showAlert and MRT_select.
        mrtmap_webview.addJavascriptInterface(new JavaScriptInterface(), "android");
        mrtmap_webview.setWebChromeClient(new WebChromeClient());
        mrtmap_webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Only a move event more than 300 ms after the finger went down counts as
                        // a drag, so quick taps on stations do not hide the panel.
                        if (event.getEventTime() - event.getDownTime() > 300) {
                            // Slides the panel down by 160dp (for example 320 px at density 2) and
                            // hides the station info box; the flags are cleared before animating,
                            // so further move events in the same drag are ignored.
                            if (options_shown && !animate_running && msg_layout_area_up) {
                                msg_layout_area_up = false;
                                options_shown = false;
                                if (mrt_msg_layout.isShown()) {
                                    mrt_msg_layout.setVisibility(View.INVISIBLE);
                                }
                                mrt_options_layout.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics())).setDuration(animation_Duration).setListener(animationListener);
                                shadow_line.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics())).setDuration(animation_Duration);
                            }
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms
                // and passes taps to the page.
                return false;
            }
        });
        mrt_options_layout = (LinearLayout) findViewById(R.id.mrt_options_layout);

        StartMRTStation_btn = (Button) findViewById(R.id.StartMRTStation_btn);
        StartMRTStation_btn.setOnClickListener(clickListner);
        EndMRTStation_btn = (Button) findViewById(R.id.EndMRTStation_btn);
        EndMRTStation_btn.setOnClickListener(clickListner);

        btn_station_change = (ImageButton) findViewById(R.id.btn_station_change);
        btn_station_change.setOnClickListener(clickListner);

        btn_start_next = (ImageButton) findViewById(R.id.btn_start_next);
        btn_start_next.setOnClickListener(clickListner);
        btn_end_next = (ImageButton) findViewById(R.id.btn_end_next);
        btn_end_next.setOnClickListener(clickListner);

        btn_search = (Button) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(clickListner);

        mrt_msg_layout = (RelativeLayout) findViewById(R.id.mrt_msg_layout);
        //set MRT information icon
        icon_toilet_in_image = (ImageView) findViewById(R.id.icon_toilet_in_image);
        icon_toilet_out_image = (ImageView) findViewById(R.id.icon_toilet_out_image);
        icon_ubike_work_image = (ImageView) findViewById(R.id.icon_ubike_work_image);
        icon_ubike_holi_image = (ImageView) findViewById(R.id.icon_ubike_holi_image);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
    }

    /**
     * Hides the info box, sets each of the four indicators to icon_false for 0 or icon_true for
     * any other value, then shows the box again.
     */
    public void setMRTStationInfoWindow(int toiletIn, int toiletOut, int ubikeWork, int ubikeHoli) {
        mrt_msg_layout.setVisibility(View.INVISIBLE);

        if (toiletIn == 0) {
            icon_toilet_in_image.setImageResource(R.drawable.icon_false);
        } else {
            icon_toilet_in_image.setImageResource(R.drawable.icon_true);
        }
        if (toiletOut == 0) {
            icon_toilet_out_image.setImageResource(R.drawable.icon_false);
        } else {
            icon_toilet_out_image.setImageResource(R.drawable.icon_true);
        }
        if (ubikeWork == 0) {
            icon_ubike_work_image.setImageResource(R.drawable.icon_false);
        } else {
            icon_ubike_work_image.setImageResource(R.drawable.icon_true);
        }
        if (ubikeHoli == 0) {
            icon_ubike_holi_image.setImageResource(R.drawable.icon_false);
        } else {
            icon_ubike_holi_image.setImageResource(R.drawable.icon_true);
        }

        mrt_msg_layout.setVisibility(View.VISIBLE);

    }

    /**
     * Reconnects when the activity returns to the foreground with permission held, undoing the
     * disconnect in onStop.
     */
    public void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && !mLocationClient.isConnected()) {
            mLocationClient.connect();
        }
    }

    /**
     * If the client is already connected on resume, updates are requested here; if not,
     * onConnected requests them once the connection completes.
     */
    public void onResume() {
        super.onResume();
        if (servicesConnected()) {
            if (mLocationClient.isConnected()) {
                //Google Location Listener
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
                }
            }
        }
    }

    /**
     * Returns true when Play services is usable; otherwise it shows the error dialog for the
     * result code, if one exists, inside BusPage's dialog fragment and returns false, which skips
     * the update request in onResume.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("LocationSample", getString(R.string.play_services_available));
            return true;
            // Google Play services was not available for some reason
        } else {
            // Display an error dialog
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);

            if (dialog != null) {
                BusPage.ErrorDialogFragment errorFragment = new BusPage.ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                errorFragment.show(getSupportFragmentManager(), "LocationSample");
            }
            return false;
        }
    }

    /**
     * Disconnecting ends location updates and the database helper is closed; onStart reconnects
     * the client.
     */
    public void onStop() {
        super.onStop();
        if (mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
        dbHelper.close();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Either fine or coarse permission is enough to start updates with mLocationRequest.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //Google Location Listener
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // currentLat and currentLon start at 0,0 and change only when a fix is accepted, so each
        // new fix is compared with the last accepted one rather than with the previous report.
        LatLng oldLocation = new LatLng(currentLat, currentLon);
        LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());

        if (LatLngchange(oldLocation, newLocation)) {
            currentLat = location.getLatitude();
            currentLon = location.getLongitude();

            // The string from MRT_Calc.Distance is used as a station name: it is mapped to a map
            // id and passed to the page's setLocation function.
            currentMRT = MRT_Calc.Distance(currentLat, currentLon);
            currentid = MRT_Calc.getCurrentMRT_id(currentMRT);
            mrtmap_webview.loadUrl("javascript:setLocation(" + currentid + ")");

            // Until the user taps a station on the map, each accepted fix refills the start with
            // the nearest station.
            if (!map_clicked) {
                StartMRTStation_btn.setText(currentMRT);
                StartStation = (String) StartMRTStation_btn.getText();
            }
        }
    }

    /**
     * True when the two points are more than 200 apart as measured by Ubike_Calc.getDistance;
     * smaller moves leave the station, marker and start button unchanged.
     */
    public Boolean LatLngchange(LatLng oldLocation, LatLng newLocation) {
        if (Ubike_Calc.getDistance(oldLocation.latitude, oldLocation.longitude, newLocation.latitude, newLocation.longitude) > 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the station database current: online it lets CheckUpdate decide whether to refresh,
     * and offline it seeds the database from the bundled JSON asset only when checkMRTSQLite_have
     * reports zero.
     */
    class getMRT_Data extends AsyncTask<String, Integer, String> {
        String Result = "";

        @Override
        protected String doInBackground(String... params) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                CheckUpdate.UpdateOrNot(mrt_mainpage.this, "Traffic_MRT_Station");
            } else {
                if (dbHelper.checkMRTSQLite_have() > 0) {
                    Log.d("", "mrt_data: already");
                } else {
                    Log.d("", "mrt_data: none");
                    try {
                        InputStream MRT_Input = getAssets().open("mrt_defaultData.json");
                        int size = MRT_Input.available();

                        byte[] buffer = new byte[size];

                        MRT_Input.read(buffer);

                        MRT_Input.close();

                        Result = new String(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If the asset could not be read, Result is still empty, new JSONArray throws
                    // and the catch prints it, so nothing is inserted.
                    try {
                        JSONArray jsonResponse = new JSONArray(Result);
                        // The asset is an array of arrays: index 0 holds lines, 1 scenic spots and
                        // 2 stations, and any further outer entries are read but ignored. Every
                        // field has its __newline__ markers turned into real line breaks before
                        // insertion.
                        for (int i = 0; i < jsonResponse.length(); i++) {
                            JSONArray jsonChildArray = jsonResponse.getJSONArray(i);
                            for (int j = 0; j < jsonChildArray.length(); j++) {
                                JSONObject jsonChildNode = jsonChildArray.getJSONObject(j);
                                if (i == 0) {
                                    dbHelper.Traffic_MRT_Line_insert(jsonChildNode.getString("路線").replace("__newline__", "\n"), jsonChildNode.getString("服務概況").replace("__newline__", "\n"));
                                    Log.d("", "reupdate: " + jsonChildNode.getString("路線"));
                                } else if (i == 1) {
                                    dbHelper.Traffic_MRT_Scenic_insert(jsonChildNode.getString("捷運站").replace("__newline__", "\n"),
                                            jsonChildNode.getString("景點名稱").replace("__newline__", "\n"),
                                            jsonChildNode.getString("景點位址").replace("__newline__", "\n"),
                                            jsonChildNode.getString("聯絡電話").replace("__newline__", "\n"),
                                            jsonChildNode.getString("交通資訊").replace("__newline__", "\n"),
                                            jsonChildNode.getString("開放時間").replace("__newline__", "\n"),
                                            jsonChildNode.getString("景點介紹").replace("__newline__", "\n"),
                                            jsonChildNode.getString("最新活動").replace("__newline__", "\n"),
                                            jsonChildNode.getString("經緯度").replace("__newline__", "\n"));
                                } else if (i == 2) {
                                    dbHelper.Traffic_MRT_Station_insert(jsonChildNode.getString("MRT_Name").replace("__newline__", "\n"),
                                            jsonChildNode.getString("Latitude").replace("__newline__", "\n"),
                                            jsonChildNode.getString("Longitude").replace("__newline__", "\n"),
                                            jsonChildNode.getString("xAxis").replace("__newline__", "\n"),
                                            jsonChildNode.getString("yAxis").replace("__newline__", "\n"),
                                            jsonChildNode.getString("toiletsIn").replace("__newline__", "\n"),
                                            jsonChildNode.getString("toiletsOut").replace("__newline__", "\n"),
                                            jsonChildNode.getString("bikeOnWorkingdays").replace("__newline__", "\n"),
                                            jsonChildNode.getString("bikeOnHolidays").replace("__newline__", "\n"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            return Result;
        }
    }

    /**
     * Methods called from the map page's JavaScript; they arrive off the UI thread, so each hands
     * its view work to runOnUiThread.
     */
    public class JavaScriptInterface {

        @SuppressLint("SetJavaScriptEnabled")
        @JavascriptInterface
        public void showAlert() {
            // JavaScript calls arrive off the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a short notice and dismisses it 1500 ms later; the Handler is created
                    // on the UI thread, so the dismiss runs there too.
                    final AlertDialog mAlertDialog = new AlertDialog.Builder(mrt_mainpage.this).create();
                    mAlertDialog.setMessage("機捷沿線各站暫無資訊，將盡快提供");
                    mAlertDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAlertDialog.dismiss();
                        }
                    }, 1500);
                }
            });

        }

        @SuppressLint("SetJavaScriptEnabled")
        @JavascriptInterface
        public void MRT_select(final int id) throws JSONException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first four entries returned for the tapped station's name are passed in
                    // order as toiletIn, toiletOut, ubikeWork and ubikeHoli to fill the info box.
                    int MRTStatus[] = dbHelper.getMRTStationInfo(MRT_Calc.getCurrentMRTName(id));
                    setMRTStationInfoWindow(MRTStatus[0], MRTStatus[1], MRTStatus[2], MRTStatus[3]);

                    // Once both ends are set, a new tap shifts the old end into the start and
                    // makes the tapped station the end: start A, end B, tap C gives start B, end
                    // C.
                    if (StartStation != null && EndStation != null) {
                        //如果起站和終點站都有選查，直接交換
                        String temp = (String) EndMRTStation_btn.getText();
                        EndMRTStation_btn.setText(MRT_Calc.getCurrentMRTName(id));
                        StartMRTStation_btn.setText(temp);
                        StartMRTStation_btn.setTextColor(Color.WHITE);

                        StartStation = (String) StartMRTStation_btn.getText();
                        EndStation = (String) EndMRTStation_btn.getText();
                    } else if (currentMRT.equals("") && StartMRTStation_btn.getText().length() == 0) {
                        //如果都沒有定位和點選任何站，將目前所選點定義為終點站
                        EndMRTStation_btn.setTextColor(Color.WHITE);
                        EndMRTStation_btn.setText(MRT_Calc.getCurrentMRTName(id));
                        EndStation = (String) EndMRTStation_btn.getText();
                        // Because currentMRT is no longer empty, the next tap falls into the last
                        // branch and fills the empty start: tap A gives end A, then tap B gives
                        // start B, end A.
                        currentMRT = EndStation;
                        //必須在此把currentMRT這個站設定成所選的站
                    } else {
                        // Fills the start if it is still empty, otherwise the end; with a located
                        // start, the first tap therefore becomes the end.
                        if (StartMRTStation_btn.getText().length() == 0) {
                            StartMRTStation_btn.setTextColor(Color.WHITE);
                            StartMRTStation_btn.setText(MRT_Calc.getCurrentMRTName(id));
                            StartStation = (String) StartMRTStation_btn.getText();
                        } else {
                            EndMRTStation_btn.setTextColor(Color.WHITE);
                            EndMRTStation_btn.setText(MRT_Calc.getCurrentMRTName(id));
                            EndStation = (String) EndMRTStation_btn.getText();
                        }

                    }

                    // The swap and search buttons get their active look only when both ends are
                    // set and differ; the same station on both ends shows the grey look.
                    if (StartStation != null && EndStation != null && !StartStation.equals(EndStation)) {
                        //將交換按鈕顯示
                        btn_station_change.setImageResource(R.drawable.btn_shift_selector);
                        btn_search.setBackgroundResource(R.drawable.orange_button_selector);
                    } else {
                        btn_station_change.setImageResource(R.drawable.btn_shift01_off);
                        btn_search.setBackgroundResource(R.drawable.gray_button_selector);
                    }

                    // Brings the panel back up if a drag had slid it down, with the same guard and
                    // listener as layout_runnable.
                    if (!options_shown && !animate_running && !msg_layout_area_up) {
                        options_shown = true;
                        mrt_options_layout.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics()) * -1).setDuration(animation_Duration).setListener(UP_animationListener);
                        shadow_line.animate().translationYBy(TypedValue.applyDimension(1, 160, getResources().getDisplayMetrics()) * -1).setDuration(animation_Duration);
                    }
                    // From here on, location fixes no longer overwrite the start button.
                    map_clicked = true;
                    // Centres the tapped station horizontally and places it at 1/2.5 of the view
                    // height, dividing pixels by the scale to get page units; with size.x 1080,
                    // height 1500 and scale 2, the call gets 270 and 300.
                    mrtmap_webview.loadUrl("javascript:scrollToElement(" + id + "," + size.x / 2 / mrtmap_webview.getScale() + "," + (mrtmap_webview.getMeasuredHeight() / 2.5) / mrtmap_webview.getScale() + ")");
                }
            });
        }
    }

}
