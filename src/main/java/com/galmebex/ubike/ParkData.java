/*
 * Works on the park table of SQLite: it writes each park's distance from a point back to the
 * table, or builds an in-memory list of parks sorted by distance from a map center. Both methods
 * read every row with columns 0 to 4 as id, park, location, lat and lon, and both close the cursor
 * and the passed SQLite when they finish.
 */
package com.galmebex.ubike;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ParkData {
	Context mContext;

	public ParkData(Context context) {
		this.mContext = context;
	}

	/**
	 * Rewrites each row with its own values plus the distance from (lat, lon); errors are only
	 * logged, and sq is closed afterwards.
	 */
	public void updatePark(double lat, double lon,
			SQLite sq) {
		Cursor cursorPark = sq.getParkAll();
		try {
			cursorPark.moveToFirst();
			int rows_num_park = cursorPark.getCount();
			double currentLat = lat;
			double currentLon = lon;
			int dbid;
			String dbpark;
			String dblocation;
			double dblat, dblon;
			// A latitude of exactly 0 is taken as no location, so nothing is updated.
			if (rows_num_park != 0 && currentLat != 0) {
				for (int i = 0; i < rows_num_park; i++) {
					dbid = cursorPark.getInt(0);
					dbpark = cursorPark.getString(1);
					dblocation = cursorPark.getString(2);
					dblat = cursorPark.getDouble(3);
					dblon = cursorPark.getDouble(4);
					sq.updatePark(dbid, dbpark, dblocation, dblat, dblon,
							Ubike_Calc.getDistance(currentLat, currentLon,
									dblat, dblon));
					cursorPark.moveToNext();
				}
			}
		} catch (Exception ex) {
			Log.e("ParkData", "error: " + ex);
		} finally {
			cursorPark.close();
			sq.close();
		}
	}

	public ArrayList<Park_Data_Model> getNearlyPark(double userLat,
			double userLon, double centerLat, double centerLon, SQLite sq) {
		// Also returns an empty list when there are no rows or userLat is 0. After an exception it
		// returns whatever was built before the failure.
		Cursor cursorPark = sq.getParkAll();
		ArrayList<Park_Data_Model> Park_Data = new ArrayList<Park_Data_Model>();
		try {
			cursorPark.moveToFirst();
			int rows_num_park = cursorPark.getCount();
			double currentLat = userLat;
			double currentLon = userLon;
			if (rows_num_park != 0 && currentLat != 0) {
				for (int i = 0; i < rows_num_park; i++) {
					// Distance is measured from the user, while the sort key Favorite_Sort is the
					// distance from the map center.
					Park_Data_Model pdm = new Park_Data_Model(
							cursorPark.getString(1),
							cursorPark.getString(2), cursorPark.getDouble(3),
							cursorPark.getDouble(4),
							Ubike_Calc.getDistance(currentLat, currentLon,
									cursorPark.getDouble(3),
									cursorPark.getDouble(4)),
							Ubike_Calc.getDistance(centerLat, centerLon,
									cursorPark.getDouble(3),
									cursorPark.getDouble(4)));
					Park_Data.add(pdm);
					cursorPark.moveToNext();
				}
			}
			Collections.sort(Park_Data, new Comparator<Park_Data_Model>() {
				@Override
				public int compare(Park_Data_Model lhs, Park_Data_Model rhs) {
					// Compares the keys directly, so keys under 1 apart are still ordered,
					// e.g. 0.3 sorts before 0.9.
					return Double.compare(lhs.getFavorite_Sort(), rhs
							.getFavorite_Sort());
				}
			});

			// Keeps only the 20 parks nearest the center; lists shorter than 20 are returned
			// whole, sorted.
			if (Park_Data.size() >= 20) {
				Park_Data = new ArrayList<Park_Data_Model>(
						Park_Data.subList(0, 20));
				for (int i = 0; i < Park_Data.size(); i++) {
					Log.d("Park_Data",
							Park_Data.get(i).getPark() + " D:"
									+ Park_Data.get(i).getDistance() + " & F:"
									+ Park_Data.get(i).getFavorite_Sort());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursorPark.close();
			sq.close();
		}
		return Park_Data;
	}
}
