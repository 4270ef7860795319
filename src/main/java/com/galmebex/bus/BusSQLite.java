/*
 * Gives the app read-only access to the bundled bus stop and route database, copying the packaged
 * raw resource into the app's database directory on first use and then opening that file directly.
 * Every public query is synchronized and gets its handle through getDB, which reopens the file if
 * close() has run, so a close followed by more queries still works. Stop rows become BusStopModel
 * objects through getStop, and route rows become BusRouteModel objects through getRoute. Both read
 * columns by position, so STOP_COLUMNS and ROUTE_COLUMNS must keep their order. The nearby and
 * by-stop lookups work out distances from the caller's position, sort by them, and keep only the
 * nearest row for each name or each route direction.
 */
package com.galmebex.bus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.MRT_Calc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 公車資料庫 bus.db：第一次開啟時由 R.raw.bus 複製到 databases 目錄，之後由 DB_Downloader 以新版覆蓋。
 * 各查詢在資料庫被 close 後會重新開啟。
 */
public class BusSQLite extends SQLiteOpenHelper {
	static String TAG = "BusSQLite";
	public static final String DB_NAME = "bus.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Chunk size in bytes used when copying the raw resource to disk.
	 */
	private final int BUFFER_SIZE = 400000;
	/* 附近站牌的範圍(公尺)與數量 */
	private static final double NEARLY_DISTANCE = 1000;
	private static final int NEARLY_COUNT = 10;
	/* 同名站牌只取離查詢點這個距離(公尺)內的 */
	private static final double STOP_DISTANCE = 2000;

	private Context context;
	/**
	 * The one handle all queries share; it may be null or closed, and getDB replaces it in either
	 * case.
	 */
	private SQLiteDatabase db;

	/**
	 * Opens the database in the constructor, so the first-run copy happens here on the calling
	 * thread.
	 */
	public BusSQLite(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.context = context;
		db = openDatabase();
	}

	/**
	 * The file is opened through openDatabase and never through the helper's own getters, so these
	 * callbacks are left empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 開啟資料庫，沒有檔案時先複製 App 內附的 bus.db
	private SQLiteDatabase openDatabase() {
		// A copy happens only when the file is absent. Once bus.db exists it is opened as it is,
		// which lets a newer file written over it take effect.
		File dbfile = context.getDatabasePath(DB_NAME);
		try {
			if (!dbfile.exists()) {
				dbfile.getParentFile().mkdirs();
				// The copy goes to a .tmp file and is renamed afterwards, so an interrupted copy
				// never leaves a partial file under the real name.
				File tmpfile = new File(dbfile.getPath() + ".tmp");
				InputStream is = context.getResources().openRawResource(R.raw.bus);
				try {
					FileOutputStream fos = new FileOutputStream(tmpfile);
					try {
						byte[] buffer = new byte[BUFFER_SIZE];
						int count = 0;
						while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
				tmpfile.renameTo(dbfile);
			}
			// Read-only, with NO_LOCALIZED_COLLATORS so the file needs no locale metadata table to
			// open.
			return SQLiteDatabase.openDatabase(dbfile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception ex) {
			Log.e(TAG, "openDatabase error", ex);
		}
		// Any failure while copying or opening ends up here, and callers then get null.
		return null;
	}

	/**
	 * Reopens lazily after close() or after a failed open, so each query tries the file again.
	 */
	private SQLiteDatabase getDB() {
		if (db == null || !db.isOpen()) {
			db = openDatabase();
		}
		return db;
	}

	/**
	 * Closes this class's own handle first, then the helper's state.
	 */
	@Override
	public synchronized void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		super.close();
	}

	/**
	 * Indices follow STOP_COLUMNS (0 stopID … 7 city), and the constructor takes Lon (6) before
	 * Lat (5). Distance stays null when no position is given, so only lists with a position may be
	 * filtered or sorted by distance.
	 */
	private BusStopModel getStop(Cursor cursor, Double lat, Double lon) {
		Double distance = (lat == null) ? null : MRT_Calc.getDistance(lat, lon, cursor.getDouble(5), cursor.getDouble(6));
		return new BusStopModel(cursor.getString(7), cursor.getString(0), cursor.getString(4),
				cursor.getDouble(6), cursor.getDouble(5), cursor.getString(3), cursor.getString(2),
				cursor.getString(1), distance);
	}

	/**
	 * Order matters: getStop reads these columns by index.
	 */
	private static final String STOP_COLUMNS = "stopID, routeID, goBack, SeqNo, stopZh, Lat, Lon, city";

	private BusRouteModel getRoute(Cursor cursor) {
		return new BusRouteModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
	}

	/**
	 * Order matters: getRoute reads these columns by index.
	 */
	private static final String ROUTE_COLUMNS = "city, routeID, routeZh, departureZh, destinationZh, pathAttributeId, pathAttributeZh";

	/**
	 * Ascending by distance; it unboxes both values, so every stop being sorted must have a
	 * non-null distance.
	 */
	private static Comparator<BusStopModel> byDistance = new Comparator<BusStopModel>() {
		public int compare(BusStopModel s1, BusStopModel s2) {
			return s1.getdistance().compareTo(s2.getdistance());
		}
	};

	// 附近的站牌(同名站牌只留最近的一個)，由近到遠
	public synchronized ArrayList<BusStopModel> getNearlyBusStop(Double lat, Double lon) {
		// Results go through a bounding box, then an exact 1000 m check, then sorting, then
		// removal of duplicate names, then a cap of ten entries.
		ArrayList<BusStopModel> all = new ArrayList<BusStopModel>();
		// 約 0.01 度 (1 公里) 的方框先篩選
		Cursor cursor = getDB().rawQuery("SELECT " + STOP_COLUMNS + " FROM bus_stop WHERE Lat BETWEEN ? AND ? AND Lon BETWEEN ? AND ?",
				new String[] { String.valueOf(lat - 0.01), String.valueOf(lat + 0.01), String.valueOf(lon - 0.011), String.valueOf(lon + 0.011) });
		while (cursor.moveToNext()) {
			BusStopModel stop = getStop(cursor, lat, lon);
			if (stop.getdistance() <= NEARLY_DISTANCE) {
				all.add(stop);
			}
		}
		cursor.close();
		Collections.sort(all, byDistance);
		ArrayList<BusStopModel> result = new ArrayList<BusStopModel>();
		ArrayList<String> names = new ArrayList<String>();
		for (BusStopModel stop : all) {
			// After sorting, the first stop of each name wins. For example, A at 120 m, A at 300 m
			// and B at 500 m give A(120), B(500).
			if (!names.contains(stop.getstopZh()) && result.size() < NEARLY_COUNT) {
				names.add(stop.getstopZh());
				result.add(stop);
			}
		}
		return result;
	}

	// 停靠該站牌的路線(每條路線每個方向一筆)，只算查詢點附近的同名站牌
	public synchronized ArrayList<BusStopModel> getRouteByStop(String stopZh, Double lat, Double lon) {
		ArrayList<BusStopModel> result = new ArrayList<BusStopModel>();
		ArrayList<String> keys = new ArrayList<String>();
		Cursor cursor = getDB().rawQuery("SELECT " + STOP_COLUMNS + " FROM bus_stop WHERE stopZh = ?", new String[] { stopZh });
		while (cursor.moveToNext()) {
			BusStopModel stop = getStop(cursor, lat, lon);
			// Each nearby match is kept, one row for each route direction that stops there.
			if (stop.getdistance() <= STOP_DISTANCE) {
				result.add(stop);
			}
		}
		cursor.close();
		Collections.sort(result, byDistance);
		ArrayList<BusStopModel> unique = new ArrayList<BusStopModel>();
		for (BusStopModel stop : result) {
			// The key joins route and direction; route "R1" in direction "0" gives "R1_0". Because
			// the list is sorted, the nearest stop for each key is the one kept.
			if (!keys.contains(stop.getrouteID() + "_" + stop.getgoBack())) {
				keys.add(stop.getrouteID() + "_" + stop.getgoBack());
				unique.add(stop);
			}
		}
		return unique;
	}

	// 路線資料，查無時回傳 null
	public synchronized BusRouteModel getRouteDetail(String routeID) {
		BusRouteModel route = null;
		// Only the first matching row is used if several exist.
		Cursor cursor = getDB().rawQuery("SELECT " + ROUTE_COLUMNS + " FROM bus_route WHERE routeID = ?", new String[] { routeID });
		if (cursor.moveToFirst()) {
			route = getRoute(cursor);
		}
		cursor.close();
		return route;
	}

	// 路線所有站牌：去程在前，依站序
	public synchronized ArrayList<BusStopModel> getAllStopByrouteID(String routeID) {
		ArrayList<BusStopModel> result = new ArrayList<BusStopModel>();
		Cursor cursor = getDB().rawQuery("SELECT " + STOP_COLUMNS + " FROM bus_stop WHERE routeID = ? ORDER BY goBack, SeqNo", new String[] { routeID });
		while (cursor.moveToNext()) {
			// No position is passed, so every stop here has a null distance.
			result.add(getStop(cursor, null, null));
		}
		cursor.close();
		return result;
	}

	// 以路線名稱查詢(鍵盤輸入的字)
	public synchronized ArrayList<BusRouteModel> getSearchRoute(String search) {
		ArrayList<BusRouteModel> result = new ArrayList<BusRouteModel>();
		// Shorter names come first, so searching "5" lists "5", then "25", then "205".
		Cursor cursor = getDB().rawQuery("SELECT " + ROUTE_COLUMNS + " FROM bus_route WHERE routeZh LIKE ? OR pathAttributeZh LIKE ? ORDER BY length(routeZh), routeZh",
				new String[] { "%" + search + "%", "%" + search + "%" });
		while (cursor.moveToNext()) {
			result.add(getRoute(cursor));
		}
		cursor.close();
		return result;
	}

	// 查詢紀錄，參數為 "(routeID,routeID,...)"
	public synchronized ArrayList<BusRouteModel> getSearchRouteHistory(String history) {
		ArrayList<BusRouteModel> result = new ArrayList<BusRouteModel>();
		// "(a,b)" becomes ["a","b"], and the loop builds one "?" per id, giving "?,?".
		String[] ids = history.replace("(", "").replace(")", "").split(",");
		String marks = "";
		for (int i = 0; i < ids.length; i++) {
			marks = marks + (i == 0 ? "?" : ",?");
		}
		// Rows come back in query order, not in the order of the history string.
		Cursor cursor = getDB().rawQuery("SELECT " + ROUTE_COLUMNS + " FROM bus_route WHERE routeID IN (" + marks + ")", ids);
		while (cursor.moveToNext()) {
			result.add(getRoute(cursor));
		}
		cursor.close();
		return result;
	}

	// 站牌名稱查詢(不重複)
	public synchronized ArrayList<String> searchStopName(String search) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = getDB().rawQuery("SELECT DISTINCT stopZh FROM bus_stop WHERE stopZh LIKE ? ORDER BY stopZh", new String[] { "%" + search + "%" });
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}

	// 從起站可搭到訖站的路線：同一方向且起站在前；pathAttributeZh 標為 "SearchStop"，pathAttributeId 為去回程
	public synchronized ArrayList<BusRouteModel> searchStopLine(String startStop, String endStop) {
		ArrayList<BusRouteModel> result = new ArrayList<BusRouteModel>();
		// The self-join matches a start and an end stop on the same route and direction, with the
		// start's SeqNo lower. DISTINCT removes repeats when either name occurs more than once on
		// a route.
		Cursor cursor = getDB().rawQuery("SELECT DISTINCT r.city, r.routeID, r.routeZh, r.departureZh, r.destinationZh, s.goBack"
				+ " FROM bus_stop s JOIN bus_stop e ON s.routeID = e.routeID AND s.goBack = e.goBack AND s.SeqNo < e.SeqNo"
				+ " JOIN bus_route r ON r.routeID = s.routeID"
				+ " WHERE s.stopZh = ? AND e.stopZh = ? ORDER BY r.routeZh, s.goBack",
				new String[] { startStop, endStop });
		while (cursor.moveToNext()) {
			result.add(new BusRouteModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5), "SearchStop"));
		}
		cursor.close();
		return result;
	}
}
