/*
 * Copies a bundled SQLite file of parking lots from the raw resources into the app's database
 * directory, then reads it back as lists of CarParking_Model. The constructor resolves DB_PATH and
 * calls openDatabase. That method writes the resource out when the file is missing, or when the
 * version stored in the "cardb_sp" preferences is below DATABASE_VERSION. Each of the four query
 * methods opens its own connection to the same path, maps fifteen columns into a model, closes the
 * connection and cursor, and returns the list. Three of them sort the list by distance.
 */
package com.galmebex.carparking;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.ubike.Ubike_Calc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CarParking_SQLite extends SQLiteOpenHelper {

	/**
	 * Serves as the SQLiteOpenHelper version and is also compared with the stored "cardb_version".
	 * Raising it makes openDatabase overwrite the on-disk file with the raw resource on the next
	 * open.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DB_NAME = "car_parking.db";
	public static final String PACKAGE_NAME = "com.galmebex.metropolis.traffic.taipei";
    /**
     * Static and reassigned by every constructor. The query methods read it, so an instance must
     * be constructed before they are called.
     */
    public static String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/databases";
	/**
	 * Chunk size in bytes for the resource copy; it only changes how many reads the copy takes.
	 */
	private final int BUFFER_SIZE = 400000;
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Holds "cardb_version", the version of the resource last copied to disk. A missing key reads
	 * as 1.
	 */
	SharedPreferences cardb_sp;
	
	public CarParking_SQLite(Context ctx) {
		super(ctx, DB_NAME ,null , DATABASE_VERSION);
		
		this.context = ctx;
		// Must be set before openDatabase runs below, because that method reads and writes the
		// stored version through it.
		cardb_sp = ctx.getSharedPreferences("cardb_sp", Context.MODE_PRIVATE);
		// 資料庫目錄取自 Context (多使用者或其他環境下不一定是 /data/data)
		DB_PATH = ctx.getDatabasePath(DB_NAME).getParent();
		
		// Opening here copies the file if needed, so getDatabase has a handle without going
		// through getReadableDatabase.
		if (database == null) {
			database = openDatabase(DB_PATH + "/" + DB_NAME);	
        }
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Ignores the helper's db argument and replaces the database field through the public
		// openDatabase.
		openDatabase();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table on the field's handle, then reopens through onCreate. Whether the file
		// is recopied depends only on the stored preference version.
		if (oldVersion < DATABASE_VERSION) {
			database.execSQL("DROP TABLE IF EXISTS Traffic_CarParking");
			onCreate(database);
		}
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

    /**
     * Rebuilds the full path from DB_PATH and replaces the field with the result, which is null if
     * the copy failed.
     */
    public void openDatabase() {
        System.out.println(DB_PATH + "/" + DB_NAME);
        database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }
    
    /**
     * Returns an open handle, or null on a file or IO error. Example: on first install the file is
     * absent, so the resource is copied and 2 is stored. Later, with DATABASE_VERSION 3 and 2
     * stored, 2 < 3, so the file is overwritten and 3 is stored. With 2 stored and
     * DATABASE_VERSION 2, the existing file is opened untouched.
     */
    private SQLiteDatabase openDatabase(String dbfile) {

        try {
        	//判斷根目錄中是否有db
    		File db = new File(dbfile);
    		if (!db.exists()) {
    			/**放進根目錄**/
    			InputStream is = context.getResources().openRawResource(R.raw.car_parking);
    			FileOutputStream fos = new FileOutputStream(dbfile);
    			
    			byte[] buffer = new byte[BUFFER_SIZE];
    			int count = 0;
    			// read returns -1 at end of stream, which ends the loop; only the count bytes
    			// actually read are written.
    			while ((count = is.read(buffer)) > 0) {
    				fos.write(buffer, 0, count);
    			}
    			
    			fos.close();
    			is.close();
    			
    			//新版本，記錄
                if (cardb_sp!=null) {
                	// apply saves asynchronously; the version is recorded only after both streams
                	// are closed.
                	cardb_sp.edit().putInt("cardb_version", DATABASE_VERSION).apply();     
                }
    			
    		} else {
    			//舊版本，更新
    			if (cardb_sp!=null && cardb_sp.getInt("cardb_version", 1) < DATABASE_VERSION)
    			{
    				InputStream is = context.getResources().openRawResource(R.raw.car_parking);
    				FileOutputStream fos = new FileOutputStream(dbfile);
        			
        			byte[] buffer = new byte[BUFFER_SIZE];
        			int count = 0;
        			while ((count = is.read(buffer)) > 0) {
        				fos.write(buffer, 0, count);
        			}
        			
        			fos.close();
        			is.close();
        			
        			cardb_sp.edit().putInt("cardb_version", DATABASE_VERSION).apply(); 
    			}    			
    		}       	   
        	
            // Sets the field as well as returning the handle; the callers then assign the same
            // value again.
            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            return database;
            
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();
        }
        // Reached after either catch. Callers store this null in the field, after which
        // closeDatabase throws NullPointerException.
        return null;
    }
    
    public ArrayList<CarParking_Model> getNearlyCarParking(double currentLat, double currentLon) {
    	
    	//先取附近的L、R座標值
    	//範圍大約是800公尺
    	double range = (8 *  0.0009);

		// Example: currentLat 25.0330 gives Latitude BETWEEN 25.0258 AND 25.0402. The box is
		// square in degrees; the real distance is computed per row below.
		double L_Latitude = currentLat - range;
    	double R_Latitude = currentLat + range;
    	double L_Longitude = currentLon - range;
    	double R_Longitude = currentLon + range;
    	
    	ArrayList<CarParking_Model> carpark_list = new ArrayList<CarParking_Model>();
    	SQLiteDatabase database = null;
    	Cursor cursor2 = null;
		
    	try {
    		// Opens a separate connection by path instead of using the field, so this method works
    		// even when the field is null.
    		database = SQLiteDatabase.openDatabase(DB_PATH + "/" +  DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    		// The bounds are concatenated as decimal text. GROUP BY Id collapses rows sharing an
    		// Id to one row. The column indices in the constructor call below must follow this
    		// SELECT list.
    		cursor2 = database.rawQuery("SELECT Id, City, Latitude, Longitude, Area,  Name, Type , Summary, Address , Telephone , Payex , ServiceTime , TotalCar , TotalMotor , TotalBike  FROM Traffic_CarParking WHERE Latitude BETWEEN " + L_Latitude + " AND " + R_Latitude + " AND Longitude BETWEEN " + L_Longitude + " AND " + R_Longitude + " GROUP BY Id", null);
    		cursor2.moveToFirst();
    		// moveToFirst with a getCount loop: on an empty cursor the body never runs and an
    		// empty list is returned.
    		for (int i=0; i< cursor2.getCount(); i++) {
    			// The distance argument uses columns 2 and 3, the row's Latitude and Longitude,
    			// measured from the given position.
    			CarParking_Model cpm = new CarParking_Model(cursor2.getString(0) , 
    														cursor2.getInt(1) , 
    														cursor2.getDouble(2),
    														cursor2.getDouble(3) , 
    														cursor2.getString(4) , 
    														cursor2.getString(5) , 
    														cursor2.getString(6) , 
    														cursor2.getString(7) , 
    														cursor2.getString(8) , 
    														cursor2.getString(9) , 
    														cursor2.getString(10) , 
    														cursor2.getString(11) , 
    														cursor2.getInt(12) , 
    														cursor2.getInt(13) , 
    														cursor2.getInt(14) ,
    														Ubike_Calc.getDistance(currentLat, currentLon, cursor2.getDouble(2), cursor2.getDouble(3)),
    														-9,
    														-9,
    														-9
    														);    			
    			carpark_list.add(cpm);
    			cursor2.moveToNext();
    		}
    		
    		// Distances are compared as doubles; equal distances keep their query order, since
    		// Collections.sort is stable.
    		Collections.sort(carpark_list, new Comparator<CarParking_Model>() {
				@Override
				public int compare(CarParking_Model lhs, CarParking_Model rhs) {
					return Double.compare(lhs.getDistance(), rhs.getDistance());
				}
			});
    		
    	} catch (Exception ex) {
			// Any failure, including a missing file, returns the rows added so far. If the failure
			// happens before sorting, those rows stay in query order.
			ex.printStackTrace();
		} finally {
    		// Both are null-checked, because the failure may come before either is assigned.
    		if (database != null) database.close();
			if (cursor2 != null) { cursor2.close(); cursor2 = null;}		
    	}
    	return carpark_list;
    }
    
    /**
     * Centres the search box on the camera position but measures distance from the current
     * position. When the map is panned away, the results come from the viewed area yet are sorted
     * by distance from the user.
     */
    public ArrayList<CarParking_Model> getNearlyCarParking(double CameraLat, double CameraLon, double currentLat, double currentLon) {
    	
    	//先取附近的L、R座標值
    	//範圍大約是800公尺
		double range = (8 *  0.0009);

		double L_Latitude = CameraLat - range;
    	double R_Latitude = CameraLat + range;
    	double L_Longitude = CameraLon - range;
    	double R_Longitude = CameraLon + range;
    	
    	ArrayList<CarParking_Model> carpark_list = new ArrayList<CarParking_Model>();
    	SQLiteDatabase database = null;
    	Cursor cursor2 = null;
		
    	try {
    		database = SQLiteDatabase.openDatabase(DB_PATH + "/" +  DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    		cursor2 = database.rawQuery("SELECT Id, City, Latitude, Longitude, Area,  Name, Type , Summary, Address , Telephone , Payex , ServiceTime , TotalCar , TotalMotor , TotalBike  FROM Traffic_CarParking WHERE Latitude BETWEEN " + L_Latitude + " AND " + R_Latitude + " AND Longitude BETWEEN " + L_Longitude + " AND " + R_Longitude + " GROUP BY Id", null);
    		cursor2.moveToFirst();
    		for (int i=0; i< cursor2.getCount(); i++) {
    			CarParking_Model cpm = new CarParking_Model(cursor2.getString(0) , 
    														cursor2.getInt(1) , 
    														cursor2.getDouble(2),
    														cursor2.getDouble(3) , 
    														cursor2.getString(4) , 
    														cursor2.getString(5) , 
    														cursor2.getString(6) , 
    														cursor2.getString(7) , 
    														cursor2.getString(8) , 
    														cursor2.getString(9) , 
    														cursor2.getString(10) , 
    														cursor2.getString(11) , 
    														cursor2.getInt(12) , 
    														cursor2.getInt(13) , 
    														cursor2.getInt(14) ,
    														Ubike_Calc.getDistance(currentLat, currentLon, cursor2.getDouble(2), cursor2.getDouble(3)),
    														-9,
    														-9,
    														-9
    														);    			
    			carpark_list.add(cpm);
    			cursor2.moveToNext();
    		}
    		
    		Collections.sort(carpark_list, new Comparator<CarParking_Model>() {
				@Override
				public int compare(CarParking_Model lhs, CarParking_Model rhs) {
					return Double.compare(lhs.getDistance(), rhs.getDistance());
				}
			});
    		
    	} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
    		if (database != null) database.close();
			if (cursor2 != null) { cursor2.close(); cursor2 = null;}		
    	}
    	return carpark_list;
    }
    
    /**
     * Filters on exact City and Area. type 0 drops rows with TotalCar 0, type 1 drops rows with
     * TotalMotor 0, and any other value keeps both. Area is bound as a parameter, while city is
     * concatenated as an integer.
     */
    public ArrayList<CarParking_Model> getSearchCarParking(double currentLat , double currentLon , int city , String Area , int type) {
    	ArrayList<CarParking_Model> carpark_list = new ArrayList<CarParking_Model>();
    	Cursor cursor2 = null;
    	SQLiteDatabase database = null;
    	
    	try {
    		database = SQLiteDatabase.openDatabase(DB_PATH + "/" +  DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    		// Logs with an empty tag.
    		Log.d("","serach_result:" + city + " , " + Area + " , " + type) ;
    		//Type : 0汽車 , 1機車 , 其他不篩選
    		if (type == 0)
    			cursor2 = database.rawQuery("SELECT Id, City, Latitude, Longitude, Area,  Name, Type , Summary, Address , Telephone , Payex , ServiceTime , TotalCar , TotalMotor , TotalBike  FROM Traffic_CarParking WHERE `City` = " + city + " AND `Area` = ? AND `TotalCar` != 0  GROUP BY Id", new String[] { String.valueOf(Area) });  	
    		else if (type == 1)
    			cursor2 = database.rawQuery("SELECT Id, City, Latitude, Longitude, Area,  Name, Type , Summary, Address , Telephone , Payex , ServiceTime , TotalCar , TotalMotor , TotalBike  FROM Traffic_CarParking WHERE `City` = " + city + " AND `Area` = ? AND `TotalMotor` != 0  GROUP BY Id", new String[] { String.valueOf(Area) });  			
    		else
    			cursor2 = database.rawQuery("SELECT Id, City, Latitude, Longitude, Area,  Name, Type , Summary, Address , Telephone , Payex , ServiceTime , TotalCar , TotalMotor , TotalBike  FROM Traffic_CarParking WHERE `City` = " + city + " AND `Area` = ? GROUP BY Id", new String[] { String.valueOf(Area) }); 
    		cursor2.moveToFirst();
    		
    		for (int i=0;i<cursor2.getCount();i++) {
    			CarParking_Model cpm = new CarParking_Model(cursor2.getString(0) , 
    														cursor2.getInt(1) , 
    														cursor2.getDouble(2),
    														cursor2.getDouble(3) , 
    														cursor2.getString(4) , 
    														cursor2.getString(5) , 
    														cursor2.getString(6) , 
    														cursor2.getString(7) , 
    														cursor2.getString(8) , 
    														cursor2.getString(9) , 
    														cursor2.getString(10) , 
    														cursor2.getString(11) , 
    														cursor2.getInt(12) , 
    														cursor2.getInt(13) , 
    														cursor2.getInt(14) ,
    														Ubike_Calc.getDistance(currentLat, currentLon, cursor2.getDouble(2), cursor2.getDouble(3)),
    														-9,
    														-9,
    														-9
    														);    			
    			
    			carpark_list.add(cpm);
    			cursor2.moveToNext();
    		}
    		
    		// Sorts ascending by distance from currentLat/currentLon; Double.compare places NaN
    		// after every number.
    		Collections.sort(carpark_list, new Comparator<CarParking_Model>() {
				@Override
				public int compare(CarParking_Model lhs, CarParking_Model rhs) {
					return Double.compare(lhs.getDistance(), rhs.getDistance());
				}
			});
    		
    	} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
    		if (database != null) database.close();
			if (cursor2 != null) { cursor2.close(); cursor2 = null; }		
    	}
    	return carpark_list;
    }
    
    
    /**
     * Each entry has the form id_@_city_@_type, and only entries whose type equals select_type are
     * looked up. Example: "A12_@_1_@_0" with select_type 0 queries Id 'A12' AND City 1. Results
     * keep the list's order and are not sorted.
     */
    public ArrayList<CarParking_Model> getLoveCarParking(ArrayList<String> carparking_list , int select_type){
    	ArrayList<CarParking_Model> result = new ArrayList<CarParking_Model>();
    	Cursor cursor2 = null;
    	
    	SQLiteDatabase database = null;
    	try {
			database = SQLiteDatabase.openDatabase(DB_PATH + "/" +  DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			for (int i=0;i<carparking_list.size();i++) {
				// Too few parts or a non-integer type throws, which the catch absorbs. Lookups
				// stop there and the entries found so far are returned.
				String id = carparking_list.get(i).split("_@_")[0];
				String city = carparking_list.get(i).split("_@_")[1];
				int carpark_type = Integer.valueOf(carparking_list.get(i).split("_@_")[2]);
				if (carpark_type == select_type) {
					if (cursor2 != null) cursor2.close();
					// SELECT * depends on the table's column order matching indices 0–14 used
					// below, unlike the other queries, which name their columns.
					cursor2 = database.rawQuery("SELECT * FROM Traffic_CarParking WHERE Id = ? AND City = " + city, new String[] { id });
					
    				cursor2.moveToFirst();
    				for (int j=0; j< cursor2.getCount(); j++) { 					
    					// Rows whose column 12 text is empty are skipped; the same column is then
    					// read as an int.
    					if (cursor2.getString(12).length() > 0) {
    						CarParking_Model cpm = new CarParking_Model(cursor2.getString(0) , 
    																	cursor2.getInt(1) , 
    																	cursor2.getDouble(2),
    																	cursor2.getDouble(3) , 
    																	cursor2.getString(4) , 
    																	cursor2.getString(5) , 
    																	cursor2.getString(6) , 
    																	cursor2.getString(7) , 
    																	cursor2.getString(8) , 
    																	cursor2.getString(9) , 
    																	cursor2.getString(10) , 
    																	cursor2.getString(11) , 
    																	cursor2.getInt(12) , 
    																	cursor2.getInt(13) , 
    																	cursor2.getInt(14) ,
    																	0.0,
    																	-9,
    																	-9,
    																	-9
    																	);

    						result.add(cpm);  
    					}
        				cursor2.moveToNext();
    				}	    							
				}				
			}
			// The finally block closes the database and the last cursor; each earlier cursor
			// is closed before it is replaced.
    	} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database != null) database.close();
			if (cursor2 != null) { cursor2.close(); cursor2 = null; }		
    	}
    	return result;
    }
    
    
    /**
     * Closes only the field's handle. The query methods open and close their own connections.
     */
    public void closeDatabase() throws NullPointerException {
        database.close();
    }
}
