/*
 * Shows a news item's location as a marker on a Google map. onCreate parses the coordinates,
 * headline and source from the extras, sets the title text, and asks the map fragment for its map.
 * onMapReady then places the marker and zooms to it, but only if the coordinates parsed.
 */
package com.galmebex.upaper;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmebex.metropolis.traffic.taipei.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新聞地點的地圖頁；extras "newsGPS" ("緯度,經度") 與 "news_object" (新聞 JSON)。
 */
public class UPaper_MapPage extends FragmentActivity implements OnMapReadyCallback {

	ImageButton news_close;
	TextView map_title;
	LatLng news_location;
	String headline = "", source = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upaper_mappage);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				// A missing extra, a value without a comma or non-numeric text each throw a
				// runtime exception, caught below, which leaves news_location null.
				String[] gps = bundle.getString("newsGPS").split(",");
				news_location = new LatLng(Double.valueOf(gps[0].trim()), Double.valueOf(gps[1].trim()));

				// Coordinates are parsed first, so bad JSON still leaves the marker in place with
				// an empty headline.
				JSONObject news_object = new JSONObject(bundle.getString("news_object"));
				// optString gives an empty string when a key is absent, but getJSONObject throws
				// when "entity" or "info" is missing.
				headline = news_object.getJSONObject("entity").optString("headline");
				source = news_object.getJSONObject("info").optString("sourceName");
			} catch (JSONException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		map_title = (TextView) findViewById(R.id.map_title);
		map_title.setText(headline);
		news_close = (ImageButton) findViewById(R.id.news_close);
		news_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.upaper_map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// 座標讀不到時只顯示地圖
		if (news_location != null) {
			googleMap.addMarker(new MarkerOptions().position(news_location).title(headline).snippet(source));
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(news_location));
			// The camera first jumps to the point, then animates to zoom level 15.
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
	}
}
