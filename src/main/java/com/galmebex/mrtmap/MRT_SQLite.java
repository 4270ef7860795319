/*
 * Keeps MRT line, scenic-spot and station records in a local SQLite database and turns them into
 * arrays, JSON and nearest-station lists for the rest of the app. The three tables are created on
 * first open and filled one row at a time through the three insert methods. Each insert method
 * updates a row whose key already exists and inserts one otherwise, and clearMRT_DB empties all
 * three tables together. Every column is declared TEXT, so the readers that return doubles, floats
 * or ints depend on SQLite converting the stored text when the cursor reads it. Lookups by station
 * name return zero-filled arrays when no row matches, and getNearlyMRTStationList falls back to a
 * fixed ten-station list while the station table is empty.
 */
package com.galmebex.mrtmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galmebex.mrtcalctool.MRT_Calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor passes the fixed file name and version; Android calls onCreate the first time
 * the file is opened and onUpgrade when DATABASE_VERSION is raised above the stored version.
 */
public class MRT_SQLite extends SQLiteOpenHelper {

    // 在SQLiteOpenHelper的子類別中，必須有該建構函數
    public MRT_SQLite(Context context) {
        // 呼叫父類別建構函數
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // 資料庫名稱
    private static final String DATABASE_NAME = "mrt.db";
    // 資料庫版本
    private static final int DATABASE_VERSION = 1;

    // 使用預設的方式建立資料庫物件
    private SQLiteDatabase db = getWritableDatabase();

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Line rows hold a line name and its service text; getMRTLineArray selects them by
        // substrings of the name.
        String DATABASE_CREATE_Line_TABLE =
                "create table Traffic_MRT_Line(" +
                        "line TEXT," +
                        "service TEXT" + ");";

        // lat and lon hold the two halves of the location string split in
        // Traffic_MRT_Scenic_insert.
        String DATABASE_CREATE_Scenic_TABLE =
                "create table Traffic_MRT_Scenic(" +
                        "siteZh TEXT," +
                        "scenic TEXT," +
                        "address TEXT," +
                        "tel TEXT," +
                        "transportation TEXT," +
                        "opening TEXT," +
                        "introduction TEXT," +
                        "news TEXT," +
                        "lat TEXT," +
                        "lon TEXT "+ ");";


        // latitude and longitude drive the distance ranking, xAxis and yAxis are read as floats by
        // getMRT_Pixels, and the four facility columns are read as ints by getMRTStationInfo.
        String DATABASE_CREATE_MRTStation_TABLE =
                "create table Traffic_MRT_Station(" +
                        "siteZh TEXT," +
                        "latitude TEXT," +
                        "longitude  TEXT," +
                        "xAxis TEXT," +
                        "yAxis TEXT," +
                        "toiletsIn TEXT," +
                        "toiletsOut TEXT," +
                        "bikeOnWorkingdays TEXT," +
                        "bikeOnHolidays TEXT" + ");";

        // No column is declared unique, so one row per key comes only from the check each insert
        // method makes before writing.
        db.execSQL(DATABASE_CREATE_Line_TABLE);
        db.execSQL(DATABASE_CREATE_Scenic_TABLE);
        db.execSQL(DATABASE_CREATE_MRTStation_TABLE);
    }

    /**
     * Drops and recreates all three tables, so every stored record is lost on a version bump and
     * must be loaded again through the insert methods.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
        // 刪除原有的資料表
        db.execSQL("DROP TABLE IF EXISTS Traffic_MRT_Line");

        db.execSQL("DROP TABLE IF EXISTS Traffic_MRT_Scenic");

        db.execSQL("DROP TABLE IF EXISTS Traffic_MRT_Station");


        // 呼叫onCreate建立新版的資料表
        onCreate(db);
    }
    /*查詢SQL功能*/
    public Cursor getAll(String Type) {
        /*判斷type做相對應回傳*/
        Cursor result = null;
        // Closes the connection opened at construction before asking the helper for one; the
        // returned Cursor reads from the new connection and belongs to the caller, who must close
        // it.
        db.close();
        SQLiteDatabase db = this.getReadableDatabase();
        // Type must equal one of the three table names exactly; any other value, including a
        // different letter case, leaves result null, and a null Type throws NullPointerException.
        if (Type.equals("Traffic_MRT_Line")) {
            result = db.query("Traffic_MRT_Line", new String[]{"line", "service"},
                    null, null, null, null, null);
        } else if (Type.equals("Traffic_MRT_Scenic")) {
            result = db.query("Traffic_MRT_Scenic", new String[]{"siteZh", "scenic", "address", "tel", "transportation",
                            "opening", "introduction","news","lat","lon"},
                    null, null, null, null, null);
        } else if (Type.equals("Traffic_MRT_Station")) {
            result = db.query("Traffic_MRT_Station", new String[]{"siteZh", "latitude",
                            "longitude", "xAxis", "yAxis", "toiletsIn", "toiletsOut", "bikeOnWorkingdays", "bikeOnHolidays"},
                    null, null, null, null, null);
        }

        return result;
    }
    public  void clearMRT_DB(){
        SQLiteDatabase db = this.getReadableDatabase();
        // A where clause of "1" is true for every row, so each table is emptied while its schema
        // stays.
        db.delete("Traffic_MRT_Station", "1", null);
        db.delete("Traffic_MRT_Line", "1", null);
        db.delete("Traffic_MRT_Scenic", "1", null);
        db.close();
    }

    /**
     * Keyed on line: the SELECT counts rows with the same name, then either updates them with both
     * values or inserts a new row, so two calls with one line name leave a single row carrying the
     * second call's service text.
     */
    public void Traffic_MRT_Line_insert(String Line, String Service) {
        db.close();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("line", Line);
        cv.put("service", Service);
        Log.d("Traffic_MRT_Line_insert", Line + "");
        Cursor cursor = db.rawQuery("SELECT * FROM Traffic_MRT_Line WHERE line = ?", new String[]{String.valueOf(Line)});
        if (cursor.getCount() > 0) {          /*如果Line已存在更新*/
            db.update("Traffic_MRT_Line", cv, "line = ?", new String[]{String.valueOf(Line)});
        } else {      /*如果Line不存在新增*/
            db.insert("Traffic_MRT_Line", null, cv);
        }
        cursor.close();
        db.close();
    }


    /**
     * Keyed on scenic rather than siteZh, so one station can have many spots while each spot name
     * maps to one row.
     */
    public void Traffic_MRT_Scenic_insert(String siteZh, String scenic, String address,
                                          String tel, String transportation,
                                          String opening, String introduction,String news,
                                          String location) {
        db.close();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("siteZh", siteZh);
        cv.put("scenic", scenic);
        cv.put("address", address);
        cv.put("tel", tel);
        cv.put("transportation", transportation);
        cv.put("opening", opening);
        cv.put("introduction", introduction);
        cv.put("news", news);
        // location must be "lat,lon": for "25.03,121.56" lat gets "25.03" and lon "121.56"; a
        // string without a comma makes index 1 throw ArrayIndexOutOfBoundsException, and a null
        // location throws NullPointerException, both before anything is written.
        cv.put("lat", location.split(",")[0]);
        cv.put("lon", location.split(",")[1]);
        Log.d("", "bbbbbbbbbbbb  " + location.split(",")[0]);

        Cursor cursor = db.rawQuery("SELECT * FROM Traffic_MRT_Scenic WHERE scenic = ?", new String[]{String.valueOf(scenic)});
        if (cursor.getCount() > 0) {          /*如果Scenic已存在更新*/
            db.update("Traffic_MRT_Scenic", cv, "scenic = ?", new String[]{String.valueOf(scenic)});
        } else {      /*如果Scenic不存在新增*/
            db.insert("Traffic_MRT_Scenic", null, cv);
        }
        cursor.close();
        db.close();
    }

    /**
     * Keyed on siteZh, the station name that every lookup method below queries by.
     */
    public void Traffic_MRT_Station_insert(String siteZh, String latitude,
                                           String longitude, String xAxis,
                                           String yAxis, String toiletsIn,
                                           String toiletsOut, String bikeOnWorkingdays,
                                           String bikeOnHolidays) {

        db.close();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("siteZh", siteZh);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("xAxis", xAxis);
        cv.put("yAxis", yAxis);
        cv.put("toiletsIn", toiletsIn);
        cv.put("toiletsOut", toiletsOut);
        cv.put("bikeOnWorkingdays", bikeOnWorkingdays);
        cv.put("bikeOnHolidays", bikeOnHolidays);

        Cursor cursor = db.rawQuery("SELECT * FROM Traffic_MRT_Station WHERE siteZh = ?", new String[]{String.valueOf(siteZh)});
        if (cursor.getCount() > 0) {          /*如果siteZh已存在更新*/
            db.update("Traffic_MRT_Station", cv, "siteZh = ?", new String[]{String.valueOf(siteZh)});
        } else {      /*如果siteZh不存在新增*/
            db.insert("Traffic_MRT_Station", null, cv);
        }
        cursor.close();
        db.close();
    }


    /**
     * Counts station rows only; getNearlyMRTStationList treats zero as an empty database even when
     * the line or scenic tables hold data.
     */
    public int checkMRTSQLite_have() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Traffic_MRT_Station ", null);

        int count = cursor.getCount();
        cursor.close();
        return count;

    }


    /**
     * Loops over every matching row, so with duplicates the last one wins; an unknown name leaves
     * {0.0, 0.0}, which looks the same as a stored position of 0,0.
     */
    public double[] getMRT_Location(String MRTName) {
        double[] MRT_Locations;
        MRT_Locations = new double[2];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT latitude,longitude FROM Traffic_MRT_Station WHERE siteZh = ?", new String[]{String.valueOf(MRTName)});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            MRT_Locations[0] = cursor.getDouble(0);
            MRT_Locations[1] = cursor.getDouble(1);
            cursor.moveToNext();
        }
        cursor.close();
        return MRT_Locations;
    }

    /**
     * Same lookup as getMRT_Location but returns xAxis and yAxis as floats, again {0, 0} when the
     * name has no row.
     */
    public float[] getMRT_Pixels(String MRTName) {
        float[] MRT_Pixels;
        MRT_Pixels = new float[2];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT xAxis,yAxis FROM Traffic_MRT_Station WHERE siteZh = ?", new String[]{String.valueOf(MRTName)});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            MRT_Pixels[0] = cursor.getFloat(0);
            MRT_Pixels[1] = cursor.getFloat(1);
            cursor.moveToNext();
        }
        cursor.close();
        return MRT_Pixels;
    }

    /**
     * One JSONObject per station in query order, coordinates converted to doubles; an empty table
     * gives an empty list.
     */
    public ArrayList<JSONObject> getMRTStationList() throws JSONException {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT siteZh,latitude,longitude FROM Traffic_MRT_Station ", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            JSONObject object = new JSONObject();
            object.put("siteZh", cursor.getString(0))
                    .put("lat", cursor.getDouble(1))
                    .put("lon", cursor.getDouble(2));
            result.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Result order is toiletsIn, toiletsOut, bikeOnWorkingdays, bikeOnHolidays, each read through
     * Cursor.getInt from the stored text; no matching row leaves all four at 0.
     */
    public int[] getMRTStationInfo(String MRTName) {
        int[] MRTstatus;
        MRTstatus = new int[4];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT toiletsIn,toiletsOut,bikeOnWorkingdays,bikeOnHolidays FROM Traffic_MRT_Station WHERE siteZh = ?", new String[]{String.valueOf(MRTName)});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            MRTstatus[0] = cursor.getInt(0);
            MRTstatus[1] = cursor.getInt(1);
            MRTstatus[2] = cursor.getInt(2);
            MRTstatus[3] = cursor.getInt(3);
            cursor.moveToNext();
        }
        cursor.close();
        return MRTstatus;
    }


    /*回傳陣列型態*/
    public JsonArray getMRTLineJsonArray() {
        // Every line row goes into a Gson array under Chinese keys for name and service, whereas
        // getMRTLineArray uses org.json, English keys and a filter by line id.
        JsonArray result = new JsonArray();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT line,service FROM Traffic_MRT_Line ", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {

            JsonObject obj = new JsonObject();
            obj.addProperty("路線", cursor.getString(0));
            obj.addProperty("服務概況", cursor.getString(1));
            result.add(obj);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Ids 1 to 5 each pick one main line and -1, -2 the two branch lines, matched as substrings of
     * the stored name. Each row is tested against every id, so results follow table order, an id
     * listed twice adds the row twice, unknown ids add nothing, and a non-numeric element makes
     * getInt throw JSONException. For example ids [2, -1] return the rows whose names contain
     * 淡水信義線 or 新北投支線.
     */
    public JSONArray getMRTLineArray(JSONArray line_ids) throws JSONException {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT line,service FROM Traffic_MRT_Line ", null);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            for (int j = 0; j < line_ids.length(); j++) {
                JSONObject line_object = new JSONObject();
                if (line_ids.getInt(j) == 1 && cursor.getString(0).contains("文山內湖線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == 2 && cursor.getString(0).contains("淡水信義線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == 3 && cursor.getString(0).contains("松山新店線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == 4 && cursor.getString(0).contains("中和新蘆線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == 5 && cursor.getString(0).contains("板南線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == -1 && cursor.getString(0).contains("新北投支線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                } else if (line_ids.getInt(j) == -2 && cursor.getString(0).contains("小碧潭支線")) {
                    line_object.put("line_name", cursor.getString(0))
                            .put("line_service", cursor.getString(1));
                    result.put(line_object);
                }
            }
            // Advances only after all ids are checked, so every id is tested against the same row.
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }


    /**
     * Scenic rows as a Gson array with Chinese keys, leaving out lat and lon; closes the
     * connection before returning.
     */
    public JsonArray getMRTViewJsonArray() {
        JsonArray result = new JsonArray();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT siteZh,scenic,address,tel,transportation,opening,introduction,news FROM Traffic_MRT_Scenic ", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            JsonObject obj = new JsonObject();
            obj.addProperty("捷運站", cursor.getString(0));
            obj.addProperty("景點名稱", cursor.getString(1));
            obj.addProperty("景點位址", cursor.getString(2));
            obj.addProperty("聯絡電話", cursor.getString(3));
            obj.addProperty("交通資訊", cursor.getString(4));
            obj.addProperty("開放時間", cursor.getString(5));
            obj.addProperty("景點介紹", cursor.getString(6));
            obj.addProperty("最新活動", cursor.getString(7));
            result.add(obj);
            cursor.moveToNext();
        }


        cursor.close();
        db.close();
        return result;
    }

    /**
     * org.json counterpart of getMRTViewJsonArray that also carries lat and lon as the stored
     * strings.
     */
    public JSONArray getMRTScenicArray() throws JSONException {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT siteZh,scenic,address,tel,transportation,opening,introduction,news,lat,lon FROM Traffic_MRT_Scenic ", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            JSONObject obj = new JSONObject();
            // Full-width slashes in station names become ASCII ones, so "A／B" becomes "A/B"; a
            // null siteZh throws NullPointerException here.
            obj.put("捷運站", cursor.getString(0).replace("／", "/"));
            obj.put("景點名稱", cursor.getString(1));
            obj.put("景點位址", cursor.getString(2));
            obj.put("聯絡電話", cursor.getString(3));
            obj.put("交通資訊", cursor.getString(4));
            obj.put("開放時間", cursor.getString(5));
            obj.put("景點介紹", cursor.getString(6));
            obj.put("最新活動", cursor.getString(7));
            obj.put("lat", cursor.getString(8));
            obj.put("lon", cursor.getString(9));
            result.put(obj);
            cursor.moveToNext();
        }


        cursor.close();
        db.close();
        return result;
    }


    /**
     * Pairs a station name with its distance from the focus station so getNearlyMRTStationList can
     * sort stations by distance.
     */
    class MRTStation_model {

        public MRTStation_model(String _MRT_Name, double _distance) {
            this.MRT_Name = _MRT_Name;
            this.distance = _distance;
        }

        public String MRT_Name;
        public double distance;

        public String getMRT_Name() {
            return this.MRT_Name;
        }

        public void setMRT_Name(String MRT_Name) {
            this.MRT_Name = MRT_Name;
        }

        public double getdistance() {
            return this.distance;
        }

        public void setdistance(double distance) {
            this.distance = distance;
        }


    }


    //get the Nearly MRT Station.
    public String[] getNearlyMRTStationList(String MRTName) {
        // Stays 0.0 if MRTName has no row, so distances are then measured from coordinate 0,0.
        Double focusMRT_Lat = 0.0;
        Double focusMRT_Lon = 0.0;
        ArrayList<MRTStation_model> MRT_List = new ArrayList<MRTStation_model>();
        // Always ten slots; with fewer than ten stations the remaining slots stay null.
        String[] MRTList = new String[10];

        SQLiteDatabase db = this.getReadableDatabase();
        //if mrt.db have .
        if (checkMRTSQLite_have() != 0) {

            // Reads the focus station's coordinates, the last matching row winning as in
            // getMRT_Location.
            Cursor cursor = db.rawQuery("SELECT latitude,longitude FROM Traffic_MRT_Station WHERE siteZh = ?", new String[]{String.valueOf(MRTName)});
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                focusMRT_Lat = cursor.getDouble(0);
                focusMRT_Lon = cursor.getDouble(1);
                cursor.moveToNext();
            }
            cursor.close();
            cursor = db.rawQuery("SELECT siteZh,latitude,longitude FROM Traffic_MRT_Station ", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // Every station, the focus one included, is scored by MRT_Calc.getDistance from
                // the focus coordinates.
                MRTStation_model MRTObj = new MRTStation_model(cursor.getString(0), MRT_Calc.getDistance(focusMRT_Lat, focusMRT_Lon, cursor.getDouble(1), cursor.getDouble(2)));
                MRT_List.add(MRTObj);
                cursor.moveToNext();
            }

            // Ascending by distance; Collections.sort is stable, so equal distances keep query
            // order.
            Collections.sort(MRT_List, new Comparator<MRTStation_model>() {
                @Override
                public int compare(MRTStation_model lhs, MRTStation_model rhs) {
                    return Double.compare(lhs.getdistance(), rhs.getdistance());
                }
            });


            // Copies the nearest names with double quotes stripped; the break after index 9 keeps
            // writes inside the ten-slot array, so with 25 stations only the first ten sorted
            // names are kept.
            for (int i = 0; i < MRT_List.size(); i++) {
                MRTList[i] = MRT_List.get(i).getMRT_Name().replace("\"", "");

                if (i >= 9)
                    break;
            }
            cursor.close();
            db.close();

        } else {
            // Used only when the station table is empty: a fixed list of ten station names.
            MRTList[0] = "台北車站";
            MRTList[1] = "臺大醫院";
            MRTList[2] = "中山";
            MRTList[3] = "中正紀念堂";
            MRTList[4] = "西門";
            MRTList[5] = "善導寺";
            MRTList[6] = "民權西路";
            MRTList[7] = "古亭";
            MRTList[8] = "小南門";
            MRTList[9] = "東門";

        }


        return MRTList;
    }


}
