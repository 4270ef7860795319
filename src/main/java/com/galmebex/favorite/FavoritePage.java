/*
 * Lists one kind of favorite, chosen by the from_Type extra. For HSR, the train numbers in
 * favorite column 11 are looked up in HSRSQLite and shown with HSRAdapter, and the method returns
 * early. For Ubike and Park, a favorite column's values go to an SQLite search. For
 * ConvenienceStore, the store models are built straight from favorite rows. These three kinds
 * share FavoriteAdapter and a tap handler that opens FavoriteContentWindow. Both the back icon and
 * the back key finish with the same right-side transition.
 */
package com.galmebex.favorite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galmebex.hsr.HSRAdapter;
import com.galmebex.hsr.HSRSQLite;
import com.galmebex.hsr.HSR_Model;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.ubike.ConvenienceStore_Data_Model;
import com.galmebex.ubike.Park_Data_Model;
import com.galmebex.ubike.SQLite;
import com.galmebex.ubike.Ubike_Data_Model;

import java.util.ArrayList;

/* 我的最愛列表: from_Type = Ubike / Park / ConvenienceStore / HSR */
public class FavoritePage extends Activity {

	ListView Favorite_listView;
	ImageView icon_back;
	FavoriteSQLite fsq;
	String from_Type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favoritepage);
		getActionBar().hide();
		// A missing or unknown from_Type skips all branches below and shows FavoriteAdapter with
		// three empty lists.
		from_Type = getIntent().getStringExtra("from_Type");
		fsq = new FavoriteSQLite(this);

		Favorite_listView = (ListView) findViewById(R.id.favorite_listView);
		icon_back = (ImageView) findViewById(R.id.favorite_icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if ("HSR".equals(from_Type)) {
			// 高鐵: 最愛車次(第11欄)由 HSRSQLite 取出時刻, 顯示起訖站時間
			ArrayList<HSR_Model> HSRArray = new ArrayList<HSR_Model>();
			HSRSQLite hsl = new HSRSQLite(this);
			for (String car : getFavoriteColumn(11)) {
				HSR_Model hsm = hsl.getFavoriteDetail(car);
				// Train numbers that getFavoriteDetail cannot resolve return null and are dropped
				// instead of adding an empty row.
				if (hsm != null) {
					HSRArray.add(hsm);
				}
			}
			// The helper is closed once all lookups are done; the adapter only gets the built
			// model list.
			hsl.close();
			Favorite_listView.setAdapter(new HSRAdapter(this, HSRArray, "Schedule_0", "Schedule_11", new ArrayList<String>(), fsq));
			// Returning here leaves HSR rows without the item click listener, so tapping them
			// opens no content window.
			return;
		}

		ArrayList<Ubike_Data_Model> ubikeArray = new ArrayList<Ubike_Data_Model>();
		ArrayList<Park_Data_Model> parkArray = new ArrayList<Park_Data_Model>();
		ArrayList<ConvenienceStore_Data_Model> storeArray = new ArrayList<ConvenienceStore_Data_Model>();
		if ("Ubike".equals(from_Type)) {
			// YouBike: 站名(第3欄) 查 ubike.db
			SQLite dbHelper = new SQLite(this);
			// Only the station names from column 3 are passed; the search result replaces the
			// empty list created above.
			ubikeArray = dbHelper.getUbikeSearchResult(getFavoriteColumn(3));
		} else if ("Park".equals(from_Type)) {
			// 河濱公園: 地點(第4欄) 查 ubike.db
			SQLite dbHelper = new SQLite(this);
			parkArray = dbHelper.getParkSearchResult(getFavoriteColumn(4));
		} else if ("ConvenienceStore".equals(from_Type)) {
			// 便利商店: 名稱、地址、經緯度都存在最愛資料表
			Cursor cursor = fsq.getFavoriteAll();
			// On an empty cursor the count is 0, so the loop never reads the unpositioned row.
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// A row becomes a store only when column 6 is non-null; columns 5, 1, 2 and 6 feed
				// the model and the other arguments are fixed values.
				if (cursor.getString(6) != null) {
					storeArray.add(new ConvenienceStore_Data_Model(cursor.getString(5), cursor.getDouble(1), cursor.getDouble(2),
							"phone", cursor.getString(6), 0.0, "", 0));
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		// The lists for kinds not selected stay empty, and the fourth list is passed as null.
		Favorite_listView.setAdapter(new FavoriteAdapter(this, ubikeArray, parkArray, storeArray, null, from_Type));
		// 點選項目開啟地圖視窗
		Favorite_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row opens the same window and passes no extras, so the position is not
				// handed on.
				startActivity(new Intent(FavoritePage.this, FavoriteContentWindow.class));
				overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
			}
		});
	}

	/* 取出最愛資料表某一欄的所有非空值 */
	private ArrayList<String> getFavoriteColumn(int column) {
		// Each call runs a fresh getFavoriteAll over the whole table and closes it; values keep
		// cursor order and duplicates are not removed.
		ArrayList<String> values = new ArrayList<String>();
		Cursor cursor = fsq.getFavoriteAll();
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor.getString(column) != null) {
				values.add(cursor.getString(column));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return values;
	}

	@Override
	public void onBackPressed() {
		finish();
		// The transition is set right after finish so the closing animation replaces the default
		// one.
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}
}
