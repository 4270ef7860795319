/*
 * Keeps a local SQLite table of bike stations in step with a remote JSON feed, and returns the
 * stations nearest a point. updateUbikeData fetches the feed over HTTP and reads the stored rows
 * to collect their names and ids. If the feed reports success, it drops rows whose names are gone
 * (via deleteOldBikeData), updates matching rows and inserts new ones, and builds its result from
 * the feed; otherwise the result comes from the stored rows. The list is sorted by distance and
 * cut to at most 20. getNearlyUbike separately rewrites every row's stored distance for a given
 * position.
 */
package com.galmebex.ubike;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeData {
	Context mContext;
	String html;
    String[] Index;
    String[] Bike;
    String[] Park;
    String[] Address;
    String[] Name;

    String[] ubike;
    /**
     * Opened and closed only by deleteOldBikeData; the methods that take a dbHelper parameter
     * shadow this field and use the caller's helper instead.
     */
    public SQLite dbHelper;

    // saving data
    String dbname = "";
    /**
     * Together with dbname, these fields hold the current cursor row inside getNearlyUbike; each
     * row overwrites them, so afterwards they keep the last row's values.
     */
    String dbaddress = "";
    int dbid = 0;
    int dbpark = 0;
    int dbbike = 0;
    double dblon = 0;
    double dblat = 0;

    Double uLat[];
    Double uLon[];
    Double Distance[];
    
    String[] Arraytemp = null;
    
    public BikeData(Context context)
    {
    	mContext =context;
    }

    //get nearly ubike data
    public void getNearlyUbike(double currentLat,double currentLon,SQLite dbHelper)
    {
        // Expected column order is 0 id, 1 name, 2 lat, 3 lon, 4 park, 5 bike, 6 address; each row
        // is written back with the same values plus a freshly computed distance.
        Cursor cursor = null;
        try {
            cursor = dbHelper.getAll();
            cursor.moveToFirst();
            int rows_num = cursor.getCount();
            if (rows_num != 0) {
                // A latitude of exactly 0 is taken as having no position, so no row is rewritten.
                if (currentLat != 0) {

                    for (int i = 0; i < rows_num; i++) {
                        dbid = cursor.getInt(0);
                        dbname = cursor.getString(1);
                        dblat = cursor.getDouble(2);
                        dblon = cursor.getDouble(3);
                        dbpark = cursor.getInt(4);
                        dbbike = cursor.getInt(5);
                        dbaddress = cursor.getString(6);
                        dbHelper.update(dbid, dbname, dblat, dblon, dbpark, dbbike, dbaddress, Ubike_Calc.getDistance(currentLat, currentLon, dblat, dblon));
                        cursor.moveToNext();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the helper the caller passed in, so the caller must reopen it before using it
            // again.
            cursor.close();
            dbHelper.close();
        }
    }
    
    // delete old data
    public void deleteOldBikeData(ArrayList<String> oldbike_list, JSONArray newbike_list)
    {
        // Any earlier helper is closed and replaced, so the deletions below always run on a fresh
        // connection.
        if(dbHelper!=null)
        {
            // db open
            dbHelper.close();
            dbHelper = new SQLite(mContext);
        }
        else
        {
            // db open
            dbHelper = new SQLite(mContext);
        }
        
        ArrayList<String> newbike_names = new ArrayList<String>();
        for(int i = 0; i<newbike_list.length();i++)
        {
            try {
                // An entry lacking a "Name" string throws JSONException; it is logged and skipped,
                // so only named stations count as present.
                newbike_names.add(newbike_list.optJSONObject(i).getString("Name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each database station whose name is absent from the payload is passed to deleteBike
        // before the update loop runs.
        for(String oldbike : oldbike_list)
        {
            if(!newbike_names.contains(oldbike))
            {
                dbHelper.deleteBike(oldbike);
            }
        }
        
        // The helper opened above is closed here; the caller's own helper stays untouched and is
        // used next for updates.
        dbHelper.close();
        
    }

    // Load data & Check & create Database
    public ArrayList<Ubike_Data_Model> updateUbikeData(double currentLat, double currentLon, double cameraLat, double cameraLon, String SyncURL, SQLite dbHelper)
    {

        double mLAT, mLON;

        // Both camera coordinates must be non-zero, e.g. cameraLat 25.03 with cameraLon 0 falls
        // back to the current position.
        if(cameraLat!=0&&cameraLon!=0)
        {
            mLAT = cameraLat;
            mLON = cameraLon;
        }
        else
        {
            mLAT = currentLat;
            mLON = currentLon;
        }

        // ubike list
        ArrayList<String> UbikeStation = new ArrayList<String>();
        // Parallel to UbikeStation: index i of each list describes the same database row, so
        // indexOf on a name yields that row's id.
        ArrayList<Integer> UbikeStationID = new ArrayList<Integer>();

        // station list
        ArrayList<Ubike_Data_Model> temp = null;

        Log.d("updateSQL", "status:start #1");

        // request ubike api sync data
        StringBuilder sBuilder = null;
        JSONArray ubikearray;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(SyncURL);
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // Only the connect timeout is set, so a slow read is not bounded here; any failure
            // before the StringBuilder exists leaves sBuilder null and skips the JSON step.
            conn.setConnectTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader bReader = new BufferedReader(new InputStreamReader(
                    in, "utf-8"), 1024);
            String line;
            sBuilder = new StringBuilder();
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line + "\n");
            }
            in.close();
            bReader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        
        Log.d("updateSQL", "status:start #2");

        // read database
        Cursor cursor = null;
        try {
            cursor = dbHelper.getAll();
            cursor.moveToFirst();
            int rows_num = cursor.getCount();
            // Built from the stored rows so there is a result even when the download or parse
            // fails; both distance arguments are measured from mLAT/mLON.
            temp = new ArrayList<Ubike_Data_Model>();
            for (int i = 0; i < rows_num; i++) {
                // save db old data
                UbikeStation.add(cursor.getString(1));
                UbikeStationID.add(cursor.getInt(0));

                Ubike_Data_Model bsm = new Ubike_Data_Model(
                        cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), Ubike_Calc.getDistance(
                        mLAT, mLON, cursor.getDouble(2),
                        cursor.getDouble(3)), Ubike_Calc.getDistance(
                        mLAT, mLON, cursor.getDouble(2),
                        cursor.getDouble(3)));
                temp.add(bsm);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if(sBuilder!=null)
        {
            Log.d("updateSQL", "status:start #3");
             try
             {
                 // Removes an HTML meta tag that can precede the JSON body, since JSONObject would
                 // reject it.
                 JSONObject ubikeobj = new JSONObject(sBuilder.toString().replace("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />",""));
                // Unless "success" equals 1, temp keeps the database-based list and the database
                // is not changed.
                if(ubikeobj.getInt("success")==1)
                {
                    ubikearray = ubikeobj.getJSONArray("products");
                    // check old data and delete
                    deleteOldBikeData(UbikeStation, ubikearray);
                    // The database-based list is discarded; from here the result holds only feed
                    // stations.
                    temp = new ArrayList<Ubike_Data_Model>();
                    // update db
                    for (int i = 0; i<ubikearray.length(); i++)
                    {
                        JSONObject ustation = ubikearray.optJSONObject(i);
                        // The id given to the model is the feed index i, not the database id;
                        // fields read are Name, Lat, Lon, Park_sus, Bike_tot and Address.
                        Ubike_Data_Model object = new Ubike_Data_Model(String.valueOf(i), ustation.getString("Name"), String.valueOf(ustation.getDouble("Lat")), String.valueOf(ustation.getDouble("Lon")), String.valueOf(ustation.getInt("Park_sus")),String.valueOf(ustation.getInt("Bike_tot")), ustation.getString("Address"), Ubike_Calc.getDistance(mLAT, mLON,ustation.getDouble("Lat"), ustation.getDouble("Lon")), Ubike_Calc.getDistance(mLAT, mLON, ustation.getDouble("Lat"), ustation.getDouble("Lon")));
                        temp.add(object);
                        // A station is matched by name against the names read from the database:
                        // known names are updated under their database id, new ones are inserted.
                        if (UbikeStation.contains(ustation.getString("Name"))) {
                            // The stored distance is measured from the current position, while the
                            // list entry above uses mLAT/mLON, which may be the camera position.
                            dbHelper.update(UbikeStationID.get(UbikeStation.indexOf(ustation.getString("Name"))), ustation.getString("Name"), ustation.getDouble("Lat"), ustation.getDouble("Lon"), ustation.getInt("Park_sus"), ustation.getInt("Bike_tot"), ustation.getString("Address"), Ubike_Calc.getDistance(currentLat, currentLon, ustation.getDouble("Lat"), ustation.getDouble("Lon")));
                        } else {
                            dbHelper.create(ustation.getString("Name"), ustation.getDouble("Lat"), ustation.getDouble("Lon"), ustation.getInt("Park_sus"), ustation.getInt("Bike_tot"), ustation.getString("Address"), Ubike_Calc.getDistance(currentLat, currentLon, ustation.getDouble("Lat"), ustation.getDouble("Lon")));
                        }

                    }
                }

             } catch (JSONException e) {
                 e.printStackTrace();
             }
        }
        
        Log.d("updateSQL", "status:start #4");

        if (temp != null) {
            // Ascending order, so the nearest station comes first.
            Collections.sort(temp, new Comparator<Ubike_Data_Model>() {
                public int compare(Ubike_Data_Model lhs,
                                   Ubike_Data_Model rhs) {
                    return Double.compare(lhs.getDistance(),
                            rhs.getDistance());
                }
            });

            // Only lists of 20 or more are cut, e.g. 35 stations leave the 20 nearest; a list of
            // 12 is kept whole with its original distances.
            if (temp.size() >= 20) {
                temp = new ArrayList<Ubike_Data_Model>(temp.subList(0, 20));
                for (int i = 0; i < temp.size(); i++) {
                    // After cutting, each distance is recomputed from the current position,
                    // although the order came from camera-based distances.
                    temp.get(i).setDistance(
                            Ubike_Calc.getDistance(currentLat,
                                    currentLon,
                                    Double.valueOf(temp.get(i)
                                            .getuLat()),
                                    Double.valueOf(temp.get(i)
                                            .getuLon())));
                }

            }
        }
        
        // Null only if reading the database threw before the list at the start of the read step
        // was created.
        return temp;
    }
}
