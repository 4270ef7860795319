/*
 * Keeps a prebuilt SQLite database of bike stations and parking places: the first open copies the
 * raw resource into the app's database directory, and later opens reuse that file. The instance
 * holds one SQLiteDatabase handle in db. Each query or write method first reopens it if it is null
 * or closed, so callers can use the methods in any order. Station and park rows are read by column
 * position into Ubike_Data_Model and Park_Data_Model lists. The nearby-station method computes
 * distances from a given position and sorts by them. The two search methods close the handle when
 * done, and later calls reopen it.
 */
package com.galmebex.ubike;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.galmebex.metropolis.traffic.taipei.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends SQLiteOpenHelper for its lifecycle hooks, but the data lives in the copied file, which
 * is opened directly by path.
 */
public class SQLite extends SQLiteOpenHelper {
	/**
	 * Chunk size for copying the resource; a 1,000,000-byte resource is written as 400,000,
	 * 400,000 and 200,000 bytes.
	 */
	private final int BUFFER_SIZE = 400000; 
	public static final String PACKAGE_NAME = "com.galmebex.metropolis.traffic.taipei";
	/**
	 * Only an initial value; every constructor call overwrites this static path, so all instances
	 * share the last value set.
	 */
	public static String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/"+PACKAGE_NAME+"/databases";
	public static final String DB_NAME = "ubike.db";
	
	private Context context;
	/**
	 * The one handle all methods use; it may be null after a failed open or closed after a search,
	 * which the reopen check in each method handles.
	 */
	private SQLiteDatabase db;
	private static final int DATABASE_VERSION = 1;

	public SQLite(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.context = context;
		// 資料庫目錄取自 Context (多使用者或其他環境下不一定是 /data/data)
		DB_PATH = context.getDatabasePath(DB_NAME).getParent();
		if (db == null) {
			// Opening here means the resource copy happens at construction; if it fails, db stays
			// null and the next method call tries again.
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the helper itself creates its database; the passed handle is ignored and
		// the copied file is opened into db instead.
		openDatabase();
	}

	/**
	 * With DATABASE_VERSION fixed at 1 and this body empty, an existing copied file is never
	 * replaced.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing
	}

	public SQLiteDatabase getDatabase() {
		return db;
	}
	/**
	 * Replaces the shared handle; later methods use it as is unless it is null or closed.
	 */
	public void setDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	// 開啟資料庫
	public void openDatabase() {
		System.out.println(DB_PATH + "/" + DB_NAME);
		db = openDatabase(DB_PATH + "/" + DB_NAME);
	}

	// 開啟資料庫
	private SQLiteDatabase openDatabase(String dbfile) {
		try {
			// Copies only when the file is absent, so any file already present is opened as it is.
			if (!(new File(dbfile).exists())) {
				// 讀取資料庫檔案
				InputStream is = this.context.getResources().openRawResource(
						R.raw.ubike);

				// 建立檔案
				FileOutputStream fos = null;
				try {
					// If the file can't be created, this throws FileNotFoundException, which is
					// logged below and makes the method return null.
					fos = new FileOutputStream(dbfile);
					byte[] buffer = new byte[BUFFER_SIZE];
					int count = 0;

					// read returns -1 at the end of the stream, so the > 0 test ends the loop.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					// Clearing fos marks a finished copy; the finally block treats a non-null fos
					// as a copy cut short by an exception.
					fos = null;
				} finally {
					try {
						if (fos != null) {
							// 複製未完成時刪除檔案, 下次開啟時重新複製
							new File(dbfile).delete();
							fos.close();
						}
					} finally {
						// The resource stream is closed on every path, even if closing fos throws.
						is.close();
					}
				}
			}

			// Also stores the handle in db, so callers that assign the return value set the same
			// object again.
			db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			return db;
		} catch (FileNotFoundException e) {
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
		}catch (Exception ex) {
	           ex.printStackTrace();
	    }
		// Reached only after an exception; callers that assign the result set db to null, so the
		// next method call attempts the open again.
		return null;
	}

	public Cursor getAll() {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		// Rows are ordered ascending by the stored distance column, not by any live position.
		return db.query("station", new String[] { "_ID", "name", "latitude",
				"longitude", "park", "bike", "address", "distance" }, null,
				null, null, null, "distance");
	}
	
	public Cursor getParkAll() {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		return db.query("park", new String[] { "_ID", "park", "location", "latitude",
				"longitude", "distance" }, null,
				null, null, null, "distance");
	}

	public Cursor get(long rowId) throws SQLException {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		// rowId is a long, so the concatenated filter is always a plain number; moveToFirst places
		// the cursor on the first match, or returns false when the cursor is empty.
		Cursor c = db.query(true, "station", new String[] { "_ID", "name",
				"latitude", "longitude", "park", "bike", "address", "distance" }, "_ID=" + rowId,
				null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public void create(String name, double latitude, double longitude, int park,
			int bike, String address, double distance) {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("park", park);
		args.put("bike", bike);
		args.put("address", address);
		args.put("distance", distance);

		// insert returns -1 on failure, and that result is dropped here, so callers get no signal.
		db.insert("station", null, args);
	}

	public void createPark(String park, String location,
			double latitude, double longitude, double distance) {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		ContentValues args = new ContentValues();
		args.put("park", park);
		args.put("location", location);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("distance", distance);
	
		db.insert("park", null, args);
	}
	
	public Boolean update(long rowId, String name, double latitude, double longitude, int park,
			int bike, String address, double distance) {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("park", park);
		args.put("bike", bike);
		args.put("address", address);
		args.put("distance", distance);

		// True when at least one row with that _ID changed; an unknown rowId changes zero rows and
		// gives false.
		return db.update("station", args, "_ID=" + rowId, null) > 0 ? true
				: false;
	}
	
	public Boolean updatePark(long rowId, String park, String location,
			double latitude, double longitude, double distance) {
		if (db == null || db.isOpen() == false) {
			db = openDatabase(DB_PATH + "/" + DB_NAME);
		}

		ContentValues args = new ContentValues();
		args.put("park", park);
		args.put("location", location);
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		args.put("distance", distance);
		
		return db.update("park", args, "_ID=" + rowId, null) > 0 ? true
				: false;
	}
	
	public ArrayList<Ubike_Data_Model> getUbikeSearchResult(ArrayList<String> UbikeList){
	      ArrayList<Ubike_Data_Model> ubdmList = new ArrayList<Ubike_Data_Model>();
	      Cursor cursor = null;
	          if (db == null || db.isOpen() == false) {
	              db = openDatabase(DB_PATH + "/" + DB_NAME);
	          }
		      for(int i=0;i<UbikeList.size();++i)
		      {	  
				   // group by name folds rows sharing a name into one, so each requested name adds
				   // at most one model, and a name listed twice is added twice.
				   cursor = db.rawQuery("SELECT * FROM station WHERE name = ? group by name",
						   new String[] { String.valueOf(UbikeList.get(i)) });
				   cursor.moveToFirst();
		           for (int j = 0; j < cursor.getCount(); j++) {
		        	    // Columns are read by position from SELECT *, so they depend on the
		        	    // table's column order; column 7 fills both distance arguments.
		        	    Ubike_Data_Model bsm = new Ubike_Data_Model(cursor
												        	    	.getString(0),
												        	    	cursor.getString(1),
												        	    	cursor.getString(2),
												        	    	cursor.getString(3), 
												        	    	cursor.getString(4),
												        	    	cursor.getString(5), 
												        	    	cursor.getString(6),
												        	    	cursor.getDouble(7),
												        	    	cursor.getDouble(7));
								ubdmList.add(bsm);
								cursor.moveToNext();
		           }
		           cursor.close();
		      }
		          // With an empty list no query runs and cursor stays null; otherwise the last
		          // cursor is already closed.
		          if (cursor != null && !cursor.isClosed()) {
		            cursor.close();
		        }
		          // Closes the shared handle even after an empty search; the next method call
		          // reopens it through the null-or-closed check.
		          db.close();      
	      return ubdmList;
	}
	
	/** UBIKE **/
	public ArrayList<Ubike_Data_Model> banner_getNearlyUbike(double currentLat, double currentLon){
	            ArrayList<Ubike_Data_Model> ubdmList = new ArrayList<Ubike_Data_Model>();
	            Cursor cursor = null;
	            try {
		            if (db == null || db.isOpen() == false) {
		                db = openDatabase(DB_PATH + "/" + DB_NAME);
		            }
				    // Reads every station; the stored distance column is not used, and a distance
				    // from the given position replaces it.
				    cursor = db.rawQuery("SELECT * FROM station ", null);
				    cursor.moveToFirst();
		              for (int j = 0; j < cursor.getCount(); j++) {
		            	  // Columns 2 and 3 are taken as the station's latitude and longitude and
		            	  // measured from currentLat and currentLon; the one result fills both
		            	  // distance arguments.
		            	  Ubike_Data_Model bsm = new Ubike_Data_Model(cursor
													        	      .getString(0),
													        	      cursor.getString(1),
													        	      cursor.getString(2),
													        	      cursor.getString(3), 
													        	      cursor.getString(4),
													        	      cursor.getString(5), 
													        	      cursor.getString(6),
													        	      Ubike_Calc.getDistance(
													        	    		  currentLat, 
													        	    		  currentLon, 
													        	    		  cursor.getDouble(2), 
													        	    		  cursor.getDouble(3)),
													        	      Ubike_Calc.getDistance(
													        	    		  currentLat, 
													        	    		  currentLon, 
													        	    		  cursor.getDouble(2), 
													        	    		  cursor.getDouble(3)));
								ubdmList.add(bsm);
								cursor.moveToNext();
		              }
		            // Results are ordered nearest first; stations with equal distances keep
		            // their query order, since Collections.sort is stable.
		            Collections.sort(ubdmList, new Comparator<Ubike_Data_Model>(){
		                      public int compare(Ubike_Data_Model bsm1, Ubike_Data_Model bsm2) {
		                          return Double.compare(bsm1.getDistance(), bsm2.getDistance());
		                      }
		              });
		              if (cursor != null && !cursor.isClosed()) {
		                cursor.close();
		            }
	            }catch (Exception ex) {
		           // An exception inside the loop returns the rows built so far, unsorted.
		           ex.printStackTrace();
		        }
	            
	            // Unlike the two search methods, this leaves the handle open.
	            return ubdmList;
	}
	
	
	public ArrayList<Park_Data_Model> getParkSearchResult(ArrayList<String> ParkList){
	      ArrayList<Park_Data_Model> pdmList = new ArrayList<Park_Data_Model>();
	      Cursor cursor = null;
	      try{
	          if (db == null || db.isOpen() == false) {
	              db = openDatabase(DB_PATH + "/" + DB_NAME);
	          	}
			     for(int i=0;i<ParkList.size();++i)
			     {	  
					   // With no grouping, every park row at a location is added; columns 1 to 5
					   // are used, _ID in column 0 is skipped, and column 5 is passed twice.
					   cursor = db.rawQuery("SELECT * FROM park WHERE location = ?",
							   new String[] { String.valueOf(ParkList.get(i)) });
					   cursor.moveToFirst();
			           for (int j = 0; j < cursor.getCount(); j++) {
			        	   Park_Data_Model pdm = new Park_Data_Model(cursor.getString(1),
														               cursor.getString(2),
														               cursor.getDouble(3),
														               cursor.getDouble(4), 
														               cursor.getDouble(5),
														               cursor.getDouble(5));
								pdmList.add(pdm);
								cursor.moveToNext();
			           }
			           cursor.close();
			      }
			   if (cursor != null && !cursor.isClosed()) {
		            cursor.close();
		      }
	      	}		 
		  catch (Exception ex) {
	           ex.printStackTrace();
	       }
	      // Runs after the catch as well, so the handle is closed even when a query throws.
	      if (db != null) {
	          db.close();
	      }
	      return pdmList;
	}
	
	public void deleteBike(String Bike_Name){	          
	          if (db == null || db.isOpen() == false) {
	              db = openDatabase(DB_PATH + "/" + DB_NAME);
			}
	          // Deletes every station row with that name; String.valueOf turns a null argument
	          // into the text "null".
	          db.delete("station", "name = ?", new String[] { String.valueOf(Bike_Name) });
	}
}
