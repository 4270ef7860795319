/*
 * Shows one parking lot's details from a JSON string passed in the intent, and lets the user mark
 * or unmark it as a favorite. onCreate reads the extras, parses the lot, finds the views, fills
 * them in setContent, and then sends a page-view path that depends on the vehicle type and on
 * whether the page came from favorites. The key built in setContent is shared by the toggle
 * listener and isFavorite, which rereads the favorites table each time instead of caching the
 * state. For signed-in users each add or remove is also sent through SyncFavorite_Task; guests
 * change only the local table.
 */
package com.galmebex.carparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.udnserver.SyncFavorite_Task;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 單一停車場資訊：內容來自 "object" (CarParking_LovePage / CarParking_Page / Cocktail_Service 的
 * changeJSONObject)，"type" 0 汽車 1 機車，"favorite" 表示由我的最愛開啟，"edge" 表示由邊緣面板開啟。
 * 愛心存在 FavoriteSQLite 的 Car_Park 欄，key 為 id_@_city_@_type。
 */
public class CarParking_ContentPage extends Activity {

	Context mContext;
	FavoriteSQLite fsq;
	ImageView icon_back, carparking_content_favorite;
	TextView content_name, content_area, content_distance, content_total, content_address,
			content_telephone, content_servicetime, content_payex, content_summary;
	JSONObject park;
	int type;
	boolean favorite, edge;
	/**
	 * Stays "guest" unless the "MemberID" preferences hold a "userid", and guest mode skips server
	 * sync.
	 */
	String member_id = "guest";
	String fav_key;
	/**
	 * Formats kilometres with at most one decimal place.
	 */
	NumberFormat nf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.carparking_content_page);
		getActionBar().hide();

		fsq = new FavoriteSQLite(mContext);
		SharedPreferences sp_member = getSharedPreferences("MemberID", Context.MODE_PRIVATE);
		member_id = sp_member.getString("userid", member_id);
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);

		Bundle bundle = getIntent().getExtras();
		// Without extras, type stays 0 (car) and both flags stay false.
		if (bundle != null) {
			type = bundle.getInt("type");
			favorite = bundle.getBoolean("favorite");
			edge = bundle.getBoolean("edge");
		}
		// 沒有停車場資料時不顯示
		try {
			// A null bundle also throws here and takes the same path: the page finishes before any
			// view is set up.
			park = new JSONObject(bundle.getString("object"));
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		initView();
		// If a required key such as "name", "city", "totalcar", "totalmotor" or "id" is missing,
		// setContent stops at that field. Later views stay unset and the favorite button gets no
		// listener.
		try {
			setContent();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (favorite) {
			new Analytics().GoogleAnalytics_send(mContext,
					type == 1 ? "/找車位/機車位/我的最愛/停車場資訊" : "/找車位/汽車位/我的最愛/停車場資訊", null, null, null, 0);
		} else {
			new Analytics().GoogleAnalytics_send(mContext,
					type == 1 ? "/找車位/機車位/停車場資訊" : "/找車位/汽車位/停車場資訊", null, null, null, 0);
		}
	}

	void initView() {
		icon_back = (ImageView) findViewById(R.id.icon_back);
		carparking_content_favorite = (ImageView) findViewById(R.id.carparking_content_favorite);
		content_name = (TextView) findViewById(R.id.carparking_content_name);
		content_area = (TextView) findViewById(R.id.carparking_content_area);
		content_distance = (TextView) findViewById(R.id.carparking_content_distance);
		content_total = (TextView) findViewById(R.id.carparking_content_total);
		content_address = (TextView) findViewById(R.id.carparking_content_address);
		content_telephone = (TextView) findViewById(R.id.carparking_content_telephone);
		content_servicetime = (TextView) findViewById(R.id.carparking_content_servicetime);
		content_payex = (TextView) findViewById(R.id.carparking_content_payex);
		content_summary = (TextView) findViewById(R.id.carparking_content_summary);

		icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * getString and getInt throw when a key is missing, while optString returns an empty string,
	 * so only the former keys are required.
	 */
	void setContent() throws JSONException {
		content_name.setText(park.getString("name"));
		// 城市代碼 10 為臺北市，其他為新北市
		if (park.getInt("city") == 10) {
			content_area.setText(getString(R.string.carparking_city_taipei) + "\t" + park.optString("area"));
		} else {
			content_area.setText(getString(R.string.carparking_city_newtaipei) + "\t" + park.optString("area"));
		}
		// 我的最愛帶來的距離為 0，不顯示
		double distance = park.optDouble("distance", 0.0);
		// For example, 1530 m shows as "距離1.5公里", and 100000 m or more shows the 99UP text.
		if (distance <= 0) {
			content_distance.setVisibility(View.GONE);
		} else if (distance / 1000.0 >= 100.0) {
			content_distance.setText("距離99UP公里");
		} else {
			content_distance.setText("距離" + nf.format(distance / 1000.0) + "公里");
		}
		content_total.setText(getString(R.string.carparking_content_total, park.getInt("totalcar"), park.getInt("totalmotor")));
		content_address.setText(getString(R.string.carparking_content_address, park.optString("address")));
		content_telephone.setText(getString(R.string.carparking_content_telephone, park.optString("telephone")));
		content_servicetime.setText(getString(R.string.carparking_content_servicetime, park.optString("servicetime")));
		content_payex.setText(getString(R.string.carparking_content_payex, park.optString("payex")));
		content_summary.setText(park.optString("summary"));

		// For id "A1", city 10 and type 0 the key is "A1_@_10_@_0", so the same lot is a separate
		// favorite for cars and for motorcycles.
		fav_key = park.getString("id") + "_@_" + park.getInt("city") + "_@_" + type;
		setFavoriteIcon(isFavorite());
		carparking_content_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current state is read from the table on each click, and the icon changes
				// before the table is written.
				if (isFavorite()) {
					setFavoriteIcon(false);
					// The string returned by delete is passed on as the sync payload.
					String delete_result = fsq.delete(member_id, "Car_Park", fav_key);
					if (!member_id.equals("guest")) {
						new SyncFavorite_Task(mContext).execute(new String[] { "delete", delete_result });
					}
				} else {
					setFavoriteIcon(true);
					// Only the position and the key in the Car_Park slot are stored; every other
					// column is null.
					fsq.create(member_id, park.optDouble("lat"), park.optDouble("lon"), null, null, null, null, null, null,
							null, null, null, fav_key, null, null, null);
					if (!member_id.equals("guest")) {
						// Type 1 is synced as "motorparking" and anything else as "carparking".
						new SyncFavorite_Task(mContext).execute(new String[] { "insert",
								UdnMemberStorage.setSyncObject(type == 1 ? "motorparking" : "carparking", member_id,
										park.optString("name"), park.optString("id"), park.optString("city"),
										park.optString("area"), String.valueOf(type), "") });
					}
				}
			}
		});
	}

	void setFavoriteIcon(boolean have) {
		carparking_content_favorite.setImageResource(have ? R.drawable.carparking_love_have_selector
				: R.drawable.carparking_love_selector);
	}

	/** Car_Park 欄 (第 12 欄) 有這個停車場的 key */
	boolean isFavorite() {
		// Every row the cursor returns is checked, even after a match. An empty table skips the
		// loop and gives false, and any read error also leaves false.
		boolean result = false;
		Cursor cursor = fsq.getFavoriteAll();
		try {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				if (fav_key.equals(cursor.getString(12))) {
					result = true;
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * From the edge panel this returns to MainActivity with CLEAR_TOP. In both cases the page
	 * finishes with the same slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		// 由邊緣面板開啟時返回主頁
		if (edge) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
	}

	/**
	 * fsq is created before the JSON is parsed, so it exists to close even when the page finished
	 * early.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fsq != null)
			fsq.close();
	}
}
