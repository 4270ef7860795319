/*
 * Runs the parking finder screen: two tabs show car or motorcycle lots around the map center on a
 * map and in a list, and a third tab searches by city, district and vehicle type.
 * getNearlyCarParking_Task loads nearby lots into carpark_list, and showCarParking filters that
 * shared list by the current tab into show_list for the list and the markers, so switching tabs
 * needs no new query. Both background tasks read CarParking_SQLite and then pass the rows to
 * setParkNumber, which posts the lot ids to a web API for live counts. Location fixes and map
 * moves of more than 500 m start a new nearby query, and each new query cancels the one before it.
 */
package com.galmebex.carparking;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmebex.api.API_Connection;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.ubike.TabManager;
import com.galmebex.ubike.Ubike_Calc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找車位：汽車位、機車位、找停車場三個分頁。
 * 汽車位/機車位 以地圖與列表顯示附近停車場 (CarParking_SQLite)，剩餘車位由 CarParking_API 取得；
 * 找停車場 依縣市、行政區、車種查詢。
 * 由邊緣面板開啟時帶 "edge" (返回時回到 MainActivity)，"edge_gps" 為 false 時直接開啟找停車場。
 */
public class CarParking_Page extends FragmentActivity
implements LocationListener, ConnectionCallbacks,
OnConnectionFailedListener, OnMapReadyCallback{

	Context mContext;
	private TabHost mTabHost;
	private TabManager mTabManager;
	ImageView icon_back,icon_reload,icon_mylove;
	TextView action_title,search_noresult;
	LinearLayout maplist_layout,search_layout;
	ListView carparking_listView,search_listView;
	Spinner city_spinner,area_spinner,type_spinner;
	Button search_btn;
	ProgressBar carparking_progress;

	FavoriteSQLite fsq;
	CarParking_SQLite car_sqlite;
	CarParking_Adapter adapter,search_adapter;
	/** 附近停車場 (汽機車都有)，依分頁篩選後交給列表與地圖 */
	ArrayList<CarParking_Model> carpark_list = new ArrayList<CarParking_Model>();
	/**
	 * Row positions in carparking_listView match this list, because the adapter is built from it.
	 */
	ArrayList<CarParking_Model> show_list = new ArrayList<CarParking_Model>();
	/**
	 * Row positions in search_listView match this list.
	 */
	ArrayList<CarParking_Model> search_list = new ArrayList<CarParking_Model>();
	/** 0 汽車 , 1 機車 */
	int parking_type = 0;
	/**
	 * The vehicle type the current search_list was fetched with.
	 */
	int search_type = 0;
	/**
	 * The latest nearby query, kept so that the next call can cancel it.
	 */
	getNearlyCarParking_Task carpark_task;
	Analytics ga;

	private GoogleMap mGoogleMap;
	private LocationRequest mLocationRequest;
	private GoogleApiClient mLocationClient;
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
	/**
	 * Set to true in onCreate, which is what lets onConnected start location updates.
	 */
	boolean mUpdatesRequested = false;
	boolean located = false; // 已收到第一次定位
	public double currentLat = 25.047503,currentLon = 121.518719; // 現在位置
	public double CameraLat = 25.047503,CameraLon = 121.518719; // 地圖中心

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carparking_page);
		mContext = this;
		getActionBar().hide();
		ga = new Analytics();

		// 最愛先開 (建立 databases 目錄)，再開停車場資料庫
		fsq = new FavoriteSQLite(mContext);
		car_sqlite = new CarParking_SQLite(mContext);

		initView();
		Tab_setting();
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		// Updates come about every 5 s and never faster than 1 s, at high accuracy.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000);
		mLocationClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
		mUpdatesRequested = true;

		/*====== 檢查定位權限 ======*/
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Below API 23, without the permission, nothing requests it or connects, so the page
			// keeps the default position.
			if (Build.VERSION.SDK_INT >= 23) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			}
		}else{
			// Connecting leads to onConnected, which starts the location updates.
			mLocationClient.connect();
		}

		// 尚未定位前先以預設位置查附近停車場
		CarParkingSet();

		// 邊緣面板在沒有定位時開啟「找停車場」
		Bundle bundle = getIntent().getExtras();
		// "edge_gps" defaults to true when absent, so only an explicit false opens the search tab.
		if (bundle != null && bundle.getBoolean("edge") && !bundle.getBoolean("edge_gps", true)) {
			mTabHost.setCurrentTab(2);
		}

		ga.GoogleAnalytics_send(mContext, "/找車位/汽車位/主頁", null, null, null, 0);
	}

	void initView() {
		icon_back = (ImageView) findViewById(R.id.icon_back);
		icon_reload = (ImageView) findViewById(R.id.icon_reload);
		icon_mylove = (ImageView) findViewById(R.id.icon_mylove);
		action_title = (TextView) findViewById(R.id.carparking_action_title);
		maplist_layout = (LinearLayout) findViewById(R.id.carparking_maplist_layout);
		search_layout = (LinearLayout) findViewById(R.id.carparking_search_layout);
		carparking_listView = (ListView) findViewById(R.id.carparking_listView);
		search_listView = (ListView) findViewById(R.id.carparking_search_listView);
		carparking_progress = (ProgressBar) findViewById(R.id.carparking_progress);
		city_spinner = (Spinner) findViewById(R.id.carparking_city_spinner);
		area_spinner = (Spinner) findViewById(R.id.carparking_area_spinner);
		type_spinner = (Spinner) findViewById(R.id.carparking_type_spinner);
		search_btn = (Button) findViewById(R.id.carparking_search_btn);
		search_noresult = (TextView) findViewById(R.id.carparking_search_noresult);

		icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		icon_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CarParkingSet();
			}
		});
		// 我的最愛：找停車場分頁傳 -1 (最愛頁當汽車)
		icon_mylove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CarParking_LovePage.class);
				Bundle bundle = new Bundle();
				// Tabs 0 and 1 are passed as the vehicle type; the search tab passes -1.
				bundle.putInt("type", mTabHost.getCurrentTab() < 2 ? mTabHost.getCurrentTab() : -1);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
			}
		});

		carparking_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes show_list, which is the list the adapter was built from.
				openContentPage(show_list.get(position), parking_type);
			}
		});
		search_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContentPage(search_list.get(position), search_type);
			}
		});

		// 縣市改變時換行政區清單
		city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 loads the Taipei districts and any other position loads New Taipei.
				// Setting a new adapter resets the district selection to its first item.
				ArrayAdapter<CharSequence> area_adapter = ArrayAdapter.createFromResource(mContext,
						position == 0 ? R.array.carparking_area_taipei : R.array.carparking_area_newtaipei,
						android.R.layout.simple_spinner_item);
				area_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				area_spinner.setAdapter(area_adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 城市代碼 10 臺北市 , 22 新北市
				int city = city_spinner.getSelectedItemPosition() == 0 ? 10 : 22;
				// The district text is passed as shown, and the type spinner's position is used
				// directly as the vehicle type code.
				new getSearchCarParking_Task(city, area_spinner.getSelectedItem().toString(),
						type_spinner.getSelectedItemPosition())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Tab order sets the indices that the change listener and the favorites button depend on.
	 */
	public void Tab_setting() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);

		mTabManager.addTab(mTabHost.newTabSpec("Fragment1").setIndicator("汽車位"),
				"汽車位", R.drawable.carparking_car_selector, null, null);
		mTabManager.addTab(mTabHost.newTabSpec("Fragment2").setIndicator("機車位"),
				"機車位", R.drawable.carparking_motor_selector, null, null);
		mTabManager.addTab(mTabHost.newTabSpec("Fragment3").setIndicator("找停車場"),
				"找停車場", R.drawable.carparking_search_selector, null, null);

		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				switch (mTabHost.getCurrentTab()) {
				case 0:
				case 1:
					// The tab index doubles as parking_type, so the car tab must stay first and
					// the motorcycle tab second.
					parking_type = mTabHost.getCurrentTab();
					ga.GoogleAnalytics_send(mContext, parking_type == 0 ? "/找車位/汽車位/主頁" : "/找車位/機車位/主頁",
							null, null, null, 0);
					action_title.setText(parking_type == 0 ? "汽車位" : "機車位");
					maplist_layout.setVisibility(View.VISIBLE);
					search_layout.setVisibility(View.GONE);
					icon_reload.setVisibility(View.VISIBLE);
					// This only refilters the lots already loaded; no new query runs.
					showCarParking();
					break;
				case 2:
					ga.GoogleAnalytics_send(mContext, "/找車位/找停車場", null, null, null, 0);
					action_title.setText("找停車場");
					maplist_layout.setVisibility(View.GONE);
					search_layout.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE keeps the title bar layout unchanged.
					icon_reload.setVisibility(View.INVISIBLE);
					break;
				}
			}
		});
	}

	/**
	 * 以地圖中心查附近停車場 (距離由目前位置算)，再取剩餘車位；查詢中再查時取消前一次，以最新的為準
	 */
	public void CarParkingSet() {
		// cancel(false) does not interrupt a query or HTTP call already running, but a cancelled
		// AsyncTask skips onPostExecute, so only the newest result reaches carpark_list.
		if (carpark_task != null) {
			carpark_task.cancel(false);
		}
		carpark_task = new getNearlyCarParking_Task(CameraLat, CameraLon);
		carpark_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 依目前分頁篩出有汽車位或機車位的停車場，更新列表與地圖標記
	 */
	public void showCarParking() {
		// A new list each time, so the adapter built below never shares rows with an earlier one.
		show_list = new ArrayList<CarParking_Model>();
		for (int i = 0; i < carpark_list.size(); i++) {
			// A lot with 0 car spaces and 50 motorcycle spaces appears only on the motorcycle tab.
			if ((parking_type == 0 && carpark_list.get(i).getTotalCar() != 0)
					|| (parking_type == 1 && carpark_list.get(i).getTotalMotor() != 0)) {
				show_list.add(carpark_list.get(i));
			}
		}
		adapter = new CarParking_Adapter(mContext, show_list, fsq, parking_type, false);
		carparking_listView.setAdapter(adapter);

		// Before the map is ready only the list updates; Map_setting calls this again once the map
		// arrives.
		if (mGoogleMap != null) {
			mGoogleMap.clear();
			for (int i = 0; i < show_list.size(); i++) {
				CarParking_Model cpm = show_list.get(i);
				// A count of 12 gives "可停12台"; any negative count, such as -9, shows the no-info
				// text.
				int number = parking_type == 0 ? cpm.Car_ParkNumber : cpm.Motor_ParkNumber;
				mGoogleMap.addMarker(new MarkerOptions()
				.position(new LatLng(cpm.getLat(), cpm.getLon()))
				.title(cpm.getName())
				.snippet(number < 0 ? getString(R.string.carparking_noinfo_text) : "可停" + number + "台")
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
			}
		}
	}

	/**
	 * If building the JSON throws, no "object" extra is sent and CarParking_ContentPage finishes
	 * itself.
	 */
	public void openContentPage(CarParking_Model cpm, int type) {
		Intent intent = new Intent(mContext, CarParking_ContentPage.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putBoolean("favorite", false);
		try {
			bundle.putString("object", CarParking_LovePage.changeJSONObject(cpm).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
	}

	/**
	 * 以 [{id, city}] 向 CarParking_API 取剩餘車位，填入 Car_ParkNumber / Motor_ParkNumber。
	 * 失敗時保留 SQLite 給的 -9 (查無資訊)；成功時去掉 -6 (大型車停車場)。
	 */
	public ArrayList<CarParking_Model> setParkNumber(ArrayList<CarParking_Model> list) {
		// It does blocking network I/O, so it is called only from doInBackground. An empty or null
		// input returns at once with no request.
		if (list == null || list.size() == 0) {
			return list;
		}
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(API_Connection.CarParking_API);
		request.setHeader("Content-Type", "application/json");
		try {
			// For one lot the body looks like [{"id":"A1","city":10}].
			JSONArray post_array = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				post_array.put(new JSONObject().put("id", list.get(i).getId()).put("city", list.get(i).getCity()));
			}
			request.setEntity(new StringEntity(post_array.toString(), "UTF-8"));
			HttpResponse response = client.execute(request);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			reader.close();

			// Each returned object must have id, city, car_number and motor_number. The counts are
			// read as strings and parsed with Integer.valueOf.
			JSONArray number_list = new JSONArray(builder.toString());
			for (int i = 0; i < number_list.length(); i++) {
				JSONObject object = number_list.getJSONObject(i);
				// Each response entry is matched against every lot. City is compared as text, so
				// 10 must come back as "10".
				for (int j = 0; j < list.size(); j++) {
					if (object.getString("id").equals(list.get(j).getId())
							&& object.getString("city").equals(String.valueOf(list.get(j).getCity()))) {
						list.get(j).Car_ParkNumber = Integer.valueOf(object.getString("car_number"));
						list.get(j).Motor_ParkNumber = Integer.valueOf(object.getString("motor_number"));
					}
				}
			}

			ArrayList<CarParking_Model> result = new ArrayList<CarParking_Model>();
			for (int i = 0; i < list.size(); i++) {
				// The -6 filter runs only when the request succeeds; on an I/O or JSON error the
				// original list is returned unfiltered.
				if (list.get(i).Car_ParkNumber != -6) {
					result.add(list.get(i));
				}
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and after either caught error, so the client is always shut down.
			client.getConnectionManager().shutdown();
		}
		return list;
	}

	/**
	 * The map center is fixed when the task is created, while currentLat and currentLon are read
	 * when it runs and are used only for distances.
	 */
	class getNearlyCarParking_Task extends AsyncTask<Void, Void, ArrayList<CarParking_Model>> {
		double camera_lat, camera_lon;

		public getNearlyCarParking_Task(double camera_lat, double camera_lon) {
			this.camera_lat = camera_lat;
			this.camera_lon = camera_lon;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			carparking_progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<CarParking_Model> doInBackground(Void... params) {
			return setParkNumber(car_sqlite.getNearlyCarParking(camera_lat, camera_lon, currentLat, currentLon));
		}

		@Override
		protected void onPostExecute(ArrayList<CarParking_Model> result) {
			super.onPostExecute(result);
			carparking_progress.setVisibility(View.INVISIBLE);
			// A null result leaves the previous lots on screen.
			if (result != null) {
				carpark_list = result;
				showCarParking();
			}
		}
	}

	/**
	 * No progress bar is shown here, unlike the nearby task.
	 */
	class getSearchCarParking_Task extends AsyncTask<Void, Void, ArrayList<CarParking_Model>> {
		int city, type;
		String area;

		public getSearchCarParking_Task(int city, String area, int type) {
			this.city = city;
			this.area = area;
			this.type = type;
		}

		@Override
		protected ArrayList<CarParking_Model> doInBackground(Void... params) {
			return setParkNumber(car_sqlite.getSearchCarParking(currentLat, currentLon, city, area, type));
		}

		@Override
		protected void onPostExecute(ArrayList<CarParking_Model> result) {
			super.onPostExecute(result);
			ga.GoogleAnalytics_send(mContext, type == 1 ? "/找車位/找停車場/查詢結果/機車停車場" : "/找車位/找停車場/查詢結果/汽車停車場",
					null, null, null, 0);
			// search_type changes only when results arrive, so list clicks use the type those rows
			// were fetched with.
			search_type = type;
			search_list = result != null ? result : new ArrayList<CarParking_Model>();
			search_adapter = new CarParking_Adapter(mContext, search_list, fsq, search_type, true);
			search_listView.setAdapter(search_adapter);
			search_noresult.setVisibility(search_list.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Centers on the current position at zoom 15 and then draws whatever lots are already loaded.
	 */
	public void Map_setting() {
		if (mGoogleMap != null) {
			UiSettings us = mGoogleMap.getUiSettings();
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				mGoogleMap.setMyLocationEnabled(true);
			}
			us.setZoomControlsEnabled(false);
			us.setMapToolbarEnabled(false);
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLat, currentLon)));
			mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

			// 地圖移動超過 500 公尺時，以新的地圖中心重查
			mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// The distance is measured from the last query center, not from the last
					// camera event. A 300 m drag does nothing, while a further 300 m makes 600 m
					// and triggers a query.
					if (LatLngchange(CameraLat, CameraLon, cameraPosition.target.latitude, cameraPosition.target.longitude)) {
						CameraLat = cameraPosition.target.latitude;
						CameraLon = cameraPosition.target.longitude;
						CarParkingSet();
					}
				}
			});
			showCarParking();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map arrives asynchronously, possibly after the first nearby results, which is why
		// Map_setting redraws them.
		mGoogleMap = googleMap;
		Map_setting();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If the user denies permission, there is no connection and the default position stays.
		if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mLocationClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Both calls are guarded by the permission check, because either could run after the
		// permission was revoked.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			if (mUpdatesRequested) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
			}
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(true);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("CarParking_Page", "GoogleApiClient connection has been suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i("CarParking_Page", "GoogleApiClient connection failed");
	}

	/**
	 * 第一次定位，或位置移動超過 500 公尺才重查 (地圖中心跟著目前位置)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Fixes with a zero latitude or longitude are ignored.
		if (location.getLatitude() != 0 && location.getLongitude() != 0) {
			// The first real fix is always accepted; later fixes need to move more than 500 m.
			if (!located || LatLngchange(currentLat, currentLon, location.getLatitude(), location.getLongitude())) {
				located = true;
				currentLat = location.getLatitude();
				currentLon = location.getLongitude();
				// The map center is reset to the user's position, so the query uses it. The camera
				// move that follows then sees zero distance and starts no second query.
				CameraLat = currentLat;
				CameraLon = currentLon;
				CarParkingSet();
				if (mGoogleMap != null) {
					CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(currentLat, currentLon));
					mGoogleMap.moveCamera(center);
				}
			}
		}
	}

	/**
	 * Strictly greater than 500, so a move of exactly 500 returns false.
	 */
	public Boolean LatLngchange(double old_lat, double old_lon, double new_lat, double new_lon) {
		return Ubike_Calc.getDistance(old_lat, old_lon, new_lat, new_lon) > 500;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 從停車場資訊或我的最愛回來時重畫愛心
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (search_adapter != null) {
			search_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		// Disconnecting stops location updates while the page is not visible.
		if (mLocationClient.isConnected()) {
			mLocationClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reconnects only with permission, matching the check in onCreate.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			mLocationClient.connect();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes both database helpers opened in onCreate.
		super.onDestroy();
		if (fsq != null)
			fsq.close();
		if (car_sqlite != null)
			car_sqlite.close();
	}

	@Override
	public void onBackPressed() {
		// 取得上頁是否為邊緣主頁觸發
		Bundle bundle = getIntent().getExtras();
		// The edge flag sends the user back to MainActivity with CLEAR_TOP before this page
		// finishes.
		if (bundle != null && bundle.getBoolean("edge")) {
			Intent intent = new Intent(mContext, MainActivity.class);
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
