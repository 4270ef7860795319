/*
 * Stores favorite places in one wide table and a user profile in a second table, through a single
 * writable connection opened in the constructor. Every method first reopens that connection if it
 * has been closed. delete removes rows locally and returns a JSON array that starts with "delete"
 * and describes the removed item. getFavorite_JSONArray exports every row in an array that starts
 * with a caller-given tag. SyncMemberFavorite does the reverse: it replaces all local favorites
 * with typed JSON objects. Parking favorites share one encoding, parkingid_@_city_@_flag, which
 * sync writes and delete splits back apart.
 */
package com.galmebex.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSQLite extends SQLiteOpenHelper {
	public static final String PACKAGE_NAME = "com.galmebex.metropolis.traffic.taipei";
	/**
	 * Built once when the class loads, from the device data directory; the helper itself opens its
	 * file by name through the superclass.
	 */
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME + "/databases";
	// DataBase的相關設定
	private static final String _DBName = "Favorite.db";
	private static final String _TableName = "FavoriteTable";
    private static final String UserData_TableName = "UserData";
	// DataBase Version
	private static final int _DBVersion = 1;
	/**
	 * Shared by all methods; each one replaces it with a fresh writable handle when it is null or
	 * closed.
	 */
	private SQLiteDatabase db;

	public FavoriteSQLite(Context context) {
		super(context, _DBName, null, _DBVersion);
		// Opening here creates the file and runs onCreate on first use, so tables exist before any
		// other method runs.
		db = this.getWritableDatabase();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table has a key or unique constraint, so identical rows can be stored more than
		// once.
		String Create_SQL = "CREATE TABLE IF NOT EXISTS " + _TableName + "( "
				+ "Userid VARCHAR(50), "
				+ "Latitude DOUBLE, " 
				+ "Longitude DOUBLE,"
				+ "UbikeName TEXT, " 
				+ "ParkAddress TEXT,"
				+ "ConvenienceStoreName TEXT,"
				+ "ConvenienceStoreAddress TEXT,"
				+ "BusRouteID TEXT,"
				+ "BusGoback TEXT,"
				+ "BusStopZh TEXT,"
				+ "BuspathAttributeID TEXT,"
				+ "HSR TEXT,"
				+ "Car_Park TEXT,"
				+ "Train TEXT,"
				+ "Transport TEXT,"
				+ "Travel TEXT"
				+ ");";

		String Create_SQL2 = "CREATE TABLE IF NOT EXISTS " + UserData_TableName + "( "
				+ "Userid VARCHAR(50), "
				+ "UserName VARCHAR(50), "
				+ "UserImgUrl varchar(200),"
				+ "UserEmail varchar(100)"
				+ ");";
		
		db.execSQL(Create_SQL);
        db.execSQL(Create_SQL2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
    /**
     * Returns true when at least one row was updated or the insert succeeded.
     */
    public boolean updateUserData(String Userid,String UserName,String UserImgUrl,String UserEmail) {
        boolean bool;

        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor UCursor = db.rawQuery("SELECT * FROM " + UserData_TableName, null);
        UCursor.moveToFirst();

        ContentValues args = new ContentValues();
        args.put("Userid", Userid);
        args.put("UserName", UserName);
        args.put("UserImgUrl", UserImgUrl);
        args.put("UserEmail", UserEmail);

        // The check asks whether the table holds any row at all, not a row for this Userid. If a
        // row for another Userid exists, the update matches nothing, no row is inserted, and the
        // method returns false.
        if(UCursor.getCount()>0){
            String whereClause = "Userid = ?";
            Log.d("","update");
            bool = db.update(UserData_TableName, args, whereClause, new String[]{String.valueOf(Userid)}) > 0;
        }else{
            Log.d("","insert");
            // insert returns the new row id, or -1 on failure, so the comparison is false only on
            // failure.
            bool = db.insert(UserData_TableName, null, args) > 0;
        }

        UCursor.close();
        return bool;
    }

    /**
     * Returns the UserName of the first row SQLite yields, or an empty string when the table is
     * empty.
     */
    public String getUserName(){
        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }

        Cursor UCursor = db.rawQuery("SELECT UserName FROM UserData", null);
        UCursor.moveToFirst();
        String name = UCursor.getCount()>0 ? UCursor.getString(0) : "";
        UCursor.close();
        return name;
    };

	/**
	 * Writes one row with every column filled from the arguments, and returns the new row id or
	 * -1.
	 */
	public long create(String Userid,double Lat, double Lon,
                       String Ubike, String Park, String ConvenienceStoreName
			,String ConvenienceStoreAddress, String BusRouteID, String BusGoback, String BusStopZh, String BuspathAttributeID,
                       String HSR,String Car_Park, String Train,String Transport,String Travel) {

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		ContentValues args = new ContentValues();

        args.put("Userid", Userid);
		args.put("Latitude", Lat);
		args.put("Longitude", Lon);
		args.put("UbikeName", Ubike);
		args.put("ParkAddress", Park);
		args.put("ConvenienceStoreName", ConvenienceStoreName);
		args.put("ConvenienceStoreAddress", ConvenienceStoreAddress);
		args.put("BusRouteID", BusRouteID);
		args.put("BusGoback", BusGoback);
		args.put("BusStopZh", BusStopZh);
		args.put("BuspathAttributeID", BuspathAttributeID);
		args.put("HSR", HSR);
		args.put("Car_Park", Car_Park);
		args.put("Train", Train);
		args.put("Transport", Transport);
		args.put("Travel", Travel);
		return db.insert(_TableName, null, args);
	}

    /**
     * Value is parsed according to Type. For BusRouteID it must be "route,goback,stop". For
     * UbikeName, ParkAddress and ConvenienceStoreAddress it must be
     * "name,address,latitude,longitude". HSR and Car_Park take the whole string. Rows are matched
     * without regard to uid. Any other Type deletes nothing and returns ["delete",{}].
     */
    public String delete(String uid, String Type, String Value) {
        JSONArray delete_array = new JSONArray();
        delete_array.put("delete");
        JSONObject delete_object = new JSONObject();
        String[] value;

        if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		if(Type.equals("BusRouteID"))
		{
            value=Value.split(",");
            // Only rows matching route, direction and stop name together are removed.
            db.execSQL("DELETE FROM " + _TableName + " WHERE " + Type + " = ?"
					+" AND BusGoback = ? "
					+ " AND BusStopZh = ?", new Object[]{value[0], value[1], value[2]});
            try {
                delete_object.put("Userid", uid);
                delete_object.put("type", "busstop");
                delete_object.put("name", value[2]);
                delete_object.put("routeID", value[0]);
                delete_object.put("goback", value[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if (Type.equals("HSR")){
            db.delete(_TableName, Type + " = ?", new String[]{String.valueOf(Value)});

            try {
                delete_object.put("Userid", uid);
                delete_object.put("type", "hsrail");
                delete_object.put("name", Value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(Type.equals("UbikeName"))
        {
            value=Value.split(",");

            // Bike rows are matched by name alone, while the address and coordinates only go into
            // the JSON.
            db.delete(_TableName, Type + " = ?", new String[]{value[0]});

            try {
                delete_object.put("Userid", uid);
                delete_object.put("type", "bikesite");
                delete_object.put("name", value[0]);
                delete_object.put("address", value[1]);
                delete_object.put("latitude", value[2]);
                delete_object.put("longitude", value[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("delete_object",""+delete_object);
		}
		else if(Type.equals("ParkAddress"))
        {
            value=Value.split(",");

			// Scene rows are matched by the address, the second part, not by the name.
			db.delete(_TableName, Type + " = ?", new String[]{value[1]});

            try {
                delete_object.put("Userid", uid);
                delete_object.put("type", "scene");
                delete_object.put("name", value[0]);
                delete_object.put("address", value[1]);
                delete_object.put("latitude", value[2]);
                delete_object.put("longitude", value[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
		else if(Type.equals("ConvenienceStoreAddress"))
        {
            value=Value.split(",");

            db.delete(_TableName, Type + " = ?", new String[]{value[1]});

            try {
                delete_object.put("Userid", uid);
                delete_object.put("type", "store");
                delete_object.put("name", value[0]);
                delete_object.put("address", value[1]);
                delete_object.put("latitude", value[2]);
                delete_object.put("longitude", value[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(Type.equals("Car_Park"))
        {
            // The stored string is matched whole, and the parts are used only for the JSON;
            // "P7_@_X_@_1" yields parkingid P7, city X and type motorparking.
            value=Value.split("_@_");

            db.delete(_TableName, Type + " = ?", new String[]{Value});

            try {
                //停車場 市區路邊 0 汽車 motorParking 1 機車
                int type = Integer.valueOf(value[2]);

                // Only flag 1 maps to motorparking, so 0 or any other number reports carparking.
                if(type == 1){
                    delete_object.put("Userid", uid);
                    delete_object.put("type", "motorparking");
                    delete_object.put("parkingid", value[0]);
                    delete_object.put("city", value[1]);
                }else{
                    delete_object.put("Userid", uid);
                    delete_object.put("type", "carparking");
                    delete_object.put("parkingid", value[0]);
                    delete_object.put("city", value[1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The result is always a two-element array of the marker and one object, which is empty
        // when no branch matched.
        delete_array.put(delete_object);

        return delete_array.toString();
	}
	
	
	/**
	 * Returns an open cursor ordered by Userid; the caller must close it.
	 */
	public Cursor getFavoriteAll() {
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		String[] fields = new String[] { "Userid", "Latitude", "Longitude", "UbikeName",
				"ParkAddress", "ConvenienceStoreName"
				, "ConvenienceStoreAddress","BusRouteID", "BusGoback", "BusStopZh", 
				"BuspathAttributeID", "HSR", "Car_Park", "Train", "Transport", "Travel"};
		Cursor FavCursor = db.query(_TableName, fields, null, null, null, null,
				"Userid");

		return FavCursor;
	}

    /**
     * Returns the Userid that sorts first, or "guest" when the table is empty. A NULL Userid sorts
     * first in SQLite and would be returned as null.
     */
    public String getMember_ID(){

        String Userid="guest";
        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }
        String[] fields = new String[] { "Userid" };
        Cursor FavCursor = db.query(_TableName, fields, null, null, null, null, "Userid");
        FavCursor.moveToFirst();
        if (FavCursor.getCount() != 0){
            Userid = FavCursor.getString(0);
        }
        FavCursor.close();

        return Userid;

    }
	

	/**
	 * The first element is Post_type, followed by one object per row. Values are read as strings,
	 * so the coordinates come back as text. A NULL column makes put remove that key, so empty
	 * columns are left out of the object. A tag T with two rows gives [T, {...}, {...}].
	 */
	public JSONArray getFavorite_JSONArray(String Post_type) {

        JSONArray FavoriteArray = new JSONArray();
        FavoriteArray.put(Post_type);

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		String[] fields = new String[] { "Userid", "Latitude", "Longitude", "UbikeName",
				"ParkAddress", "ConvenienceStoreName"
				, "ConvenienceStoreAddress","BusRouteID", "BusGoback", "BusStopZh", 
				"BuspathAttributeID", "HSR", "Car_Park", "Train", "Transport", "Travel"};
		Cursor FavCursor = db.query(_TableName, fields, null, null, null, null,
				"Userid");
		FavCursor.moveToFirst();

		if (FavCursor.getCount() != 0){
			for (int i = 0; i < FavCursor.getCount(); i++) {

                JSONObject FavObject = new JSONObject();

				try {
					// Travel is read from index 15, the Travel column in the query;
					// Transport is never exported.
					FavObject.put("Userid", FavCursor.getString(0))
							.put("Latitude", FavCursor.getString(1))
							.put("Longitude",
									FavCursor.getString(2))
							.put("UbikeName", FavCursor.getString(3))
							.put("ParkAddress", FavCursor.getString(4))
							.put("ConvenienceStoreName",
									FavCursor.getString(5))
							.put("ConvenienceStoreAddress",
									FavCursor.getString(6))
							.put("BusRouteID", FavCursor.getString(7))
							.put("BusGoback", FavCursor.getString(8))
							.put("BusStopZh",
									FavCursor.getString(9))
							.put("BuspathAttributeID",
									FavCursor.getString(10))
							.put("HSR", FavCursor.getString(11))
							.put("Car_Park", FavCursor.getString(12))
							.put("Train",
									FavCursor.getString(13))
							.put("Travel",
									FavCursor.getString(15));
                    FavoriteArray.put(FavObject);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Advancing happens outside the try, so a row that fails to convert is skipped
				// rather than repeated.
				FavCursor.moveToNext();
			}
		}

		FavCursor.close();

		return FavoriteArray;
	}

	/**
	 * Returns "Sync Fail" without touching the table when the text is not a JSON array.
	 */
	public String SyncMemberFavorite(String Favorite_JSONArray){

        JSONArray FavoriteArray = null;
        try {
            FavoriteArray = new JSONArray(Favorite_JSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(FavoriteArray==null)
            return "Sync Fail";

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		// All local favorites are removed before inserting, so the table afterwards holds only
		// what the array describes.
		db.delete(_TableName, null, null); //Clean Database

        for (int i = 0; i < FavoriteArray.length(); i++) {

            ContentValues args = new ContentValues();

            try {
                JSONObject Fav_Obj = FavoriteArray.getJSONObject(i);
                args.put("Userid", Fav_Obj.optString("Userid"));

                // Each type fills only its own columns. An element with an unknown type still
                // produces a row holding just Userid.
                if (Fav_Obj.optString("type").equals("busstop")){
                    args.put("BusRouteID", Fav_Obj.optString("routeID"));
                    args.put("BusGoback", Fav_Obj.optString("goback"));
                    args.put("BusStopZh", Fav_Obj.optString("name"));
                }else if(Fav_Obj.optString("type").equals("bikesite")){
                    args.put("UbikeName", Fav_Obj.optString("name"));
                    // Coordinates arrive as strings; the DOUBLE column affinity stores numeric
                    // text as a number.
                    args.put("Latitude", Fav_Obj.optString("latitude"));
                    args.put("Longitude", Fav_Obj.optString("longitude"));
                }else if(Fav_Obj.optString("type").equals("scene")){
                    args.put("ParkAddress", Fav_Obj.optString("address"));
                    args.put("Latitude", Fav_Obj.optString("latitude"));
                    args.put("Longitude", Fav_Obj.optString("longitude"));
                }else if(Fav_Obj.optString("type").equals("store")){
                    args.put("ConvenienceStoreName", Fav_Obj.optString("name"));
                    args.put("ConvenienceStoreAddress", Fav_Obj.optString("address"));
                    args.put("Latitude", Fav_Obj.optString("latitude"));
                    args.put("Longitude", Fav_Obj.optString("longitude"));
                }else if(Fav_Obj.optString("type").equals("hsrail")){
                    args.put("HSR", Fav_Obj.optString("name"));
                }else if(Fav_Obj.optString("type").equals("carparking")){
                    // parkingid P7 in city X is stored as "P7_@_X_@_0", the form delete splits on
                    // "_@_".
                    args.put("Car_Park", Fav_Obj.optString("parkingid")+"_@_"+Fav_Obj.optString("city")+"_@_0");
                }else if(Fav_Obj.optString("type").equals("motorparking")){
                    args.put("Car_Park", Fav_Obj.optString("parkingid")+"_@_"+Fav_Obj.optString("city")+"_@_1");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If getJSONObject threw, args is empty; insert then reports failure with -1 rather
            // than throwing, and no row is added.
            db.insert(_TableName, null, args);

        }

        String[] fields = new String[] { "Userid", "Latitude", "Longitude", "UbikeName",
                "ParkAddress", "ConvenienceStoreName"
                , "ConvenienceStoreAddress","BusRouteID", "BusGoback", "BusStopZh",
                "BuspathAttributeID", "HSR", "Car_Park", "Train", "Transport", "Travel"};
        Cursor FavCursor = db.query(_TableName, fields, null, null, null, null,
                "Userid");

        // Success means only that the table is non-empty afterwards, so syncing an empty array
        // clears every favorite and still returns "Sync Fail".
        boolean hasRows = FavCursor.getCount() != 0;
        FavCursor.close();
        if (hasRows){
            return "Sync Success";
        }else
            return "Sync Fail";

    }


	/**
	 * Empties both tables but keeps the schema, so the helper stays usable afterwards.
	 */
	public void deleteAllFavorite(){
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		db.delete(_TableName, null, null);
        db.delete(UserData_TableName, null, null);
	}
}
