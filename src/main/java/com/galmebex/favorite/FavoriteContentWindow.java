/*
 * Shows a map above a frame of three list views, and lets two image buttons move the split between
 * them. Each button checks whether the map container ll and the list frame fl are shown, then
 * changes one of them. The screen therefore moves among three states: map and lists together,
 * lists only, and map only. The map arrives later through getMapAsync, and onMapReady stores it
 * and sets up its location layer and gestures.
 */
package com.galmebex.favorite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.galmebex.metropolis.traffic.taipei.R;

import java.text.NumberFormat;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FavoriteContentWindow extends FragmentActivity implements OnMapReadyCallback {

    ListView Ubike_listView;
    ListView Park_listView;
    ListView ConvenienceStore_listView;

    ImageView Up_Image;
    ImageView Down_Image;
    ImageView bike_centerbar;
    NumberFormat nf = NumberFormat.getInstance();
    TextView UpdateTime;
    GoogleMap mGoogleMap;
    LinearLayout ll;
    FrameLayout fl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_content_window);
        ActionBar ab = this.getActionBar();
        // Formatted numbers keep at most one decimal place, so 2.46 formats as 2.5.
        nf.setMaximumFractionDigits(1);
        ab.hide();
        UpdateTime = (TextView) findViewById(R.id.UpdateTime);
        Ubike_listView = (ListView) findViewById(R.id.ubike_listView);
        Park_listView = (ListView) findViewById(R.id.park_listView);
        ConvenienceStore_listView = (ListView) findViewById(R.id.ConvenienceStore_listView);
        ll = (LinearLayout) findViewById(R.id.map_layout);
        fl = (FrameLayout) findViewById(R.id.ListFrameLayout);
        // At start only the first list is visible inside the frame; the other two stay laid out
        // but hidden.
        Ubike_listView.setVisibility(View.VISIBLE);
        Park_listView.setVisibility(View.INVISIBLE);
        ConvenienceStore_listView.setVisibility(View.INVISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        SupportMapFragment frag = (SupportMapFragment) manager.findFragmentById(R.id.map);
        // onMapReady runs later, once the map is loaded, so mGoogleMap is null until then.
        frag.getMapAsync(this);

        // Metrics are read once here and captured by both listeners, so later height changes use
        // these values.
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Up_Image = (ImageView) findViewById(R.id.bike_up_image);
        Down_Image = (ImageView) findViewById(R.id.bike_down_image);
        bike_centerbar = (ImageView) findViewById(R.id.bike_centerbar);




        // Moves the split upward: from split view it hides the map, and from map-only view it
        // shows the lists again at a 150 dp map height.
        Up_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up_Image
                if(ll.isShown()&&fl.isShown())
                {
                    ll.setVisibility(View.GONE);
                    // Zeroing the height as well means every branch that shows the map again must
                    // set its height explicitly.
                    ll.getLayoutParams().height = 0 ;
                }
                else if(ll.isShown()&&!Ubike_listView.isShown())
                {
                    fl.setVisibility(View.VISIBLE);
                    // Panel height is 150 px scaled by the display density: 480 dpi gives 3 *
                    // 150 = 450 px, and 240 dpi gives 1.5 * 150 = 225 px.
                    ll.getLayoutParams().height = (int) (dm.density * 150);
                }
            }
        });
        // Moves the split downward: from split view the map fills the screen, and from lists-only
        // view the map returns at 150 dp.
        Down_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Down_Image
                if(ll.isShown()&&fl.isShown())
                {
                    // The map takes the full display height minus the panel height; on a 1920 px
                    // screen at density 3 that is 1920 - 450 = 1470 px.
                    ll.getLayoutParams().height = dm.heightPixels - (int) (dm.density * 150);
                    fl.setVisibility(View.GONE);
                }
                else if(!ll.isShown()&&fl.isShown()){
                    ll.setVisibility(View.VISIBLE);
                    ll.getLayoutParams().height = (int) (dm.density * 150);

                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap=googleMap;

        // 判斷權限.
        UiSettings us = mGoogleMap.getUiSettings();
        // The my-location layer is turned on only when both fine and coarse location are granted;
        // enabling it without permission would throw a SecurityException.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        // These gesture and control settings are applied whether or not location permission was
        // granted.
        us.setZoomControlsEnabled(true);
        us.setZoomGesturesEnabled(true);
        us.setScrollGesturesEnabled(true);
        us.setCompassEnabled(true);
        us.setRotateGesturesEnabled(true);
        us.setTiltGesturesEnabled(true);

    }
}
