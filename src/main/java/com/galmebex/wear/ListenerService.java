/*
 * Answers messages from a paired device on the "/message_path" path and sends results back on the
 * same path. A "YouBike" or "BusList" request sets a pending flag and starts location updates
 * through the shared GoogleApiClient. onLocationChanged then runs Ubike_task or BusStop_task with
 * that fix, and each task stops the updates when it finishes. A "stationName:" request runs
 * BusEstimateTime_task at once, without a location. Each task prefixes its JSON result with its
 * request word and hands it to SendToDataLayerThread, which sends it to every connected node.
 */
package com.galmebex.wear;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.galmebex.api.API_Connection;
import com.galmebex.bus.BusRouteModel;
import com.galmebex.bus.BusSQLite;
import com.galmebex.bus.BusStopModel;
import com.galmebex.bus.group.BusGroup_Filemanager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own connection callback and location listener, so googleClient,
 * mLocationRequest and the two pending flags are shared between message handling, connection
 * callbacks and location callbacks.
 */
public class ListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Filled only by NearbyUbikeTask. Rows are appended, and nothing in this class removes them.
     */
    List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Created lazily by whichever task constructor runs first, then shared by BusStop_task and
     * BusEstimateTime_task.
     */
    BusSQLite sqLite;
    GoogleApiClient googleClient;
    /**
     * Holds the text of the latest message; each new message overwrites it.
     */
    String message;
    /**
     * Set in onMessageReceived and cleared in onLocationChanged when the matching task starts, so
     * one request starts one task.
     */
    boolean youBikePending;
    boolean busListPending;
    /**
     * Replaced on every incoming message; onConnected registers whichever request is current.
     */
    LocationRequest mLocationRequest;

    @Override
    public void onMessageReceived( MessageEvent messageEvent ) {
        // A new request is built on every message and the client only once; the request asks for high-accuracy
        // fixes every 5 s, never faster than 1 s apart, and is only used once onConnected
        // registers it.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);
        // Built once and then reused by later messages, by location registration and by every
        // SendToDataLayerThread.
        if (googleClient == null) {
            googleClient = new GoogleApiClient.Builder(this)
                    .addApi(com.google.android.gms.wearable.Wearable.API)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if( messageEvent.getPath().equals( "/message_path" ) ) {
            // The bytes are decoded with the platform default charset, the same charset
            // SendToDataLayerThread uses when it encodes replies.
            message = new String( messageEvent.getData() );
            Log.v("myTag", "Message path received on watch is: " + messageEvent.getPath());
            Log.v("myTag", "Message received on watch is: " + message);
            // YouBike and BusList need a location, so they only connect the client (or register
            // updates again if it is already connected) here; the actual work starts from
            // onLocationChanged once a fix arrives.
            if(message.contains("YouBike") || message.contains("BusList")) {
                // "YouBike" is tested first, so a message containing both words sets only
                // youBikePending.
                if(message.contains("YouBike")) {youBikePending = true;}
                else {busListPending = true;}
                if(googleClient.isConnected()) {
                    // Calling onConnected directly registers updates again with the freshly built
                    // mLocationRequest, because no connect callback will fire on a client that is
                    // already connected.
                    onConnected(null);
                } else {
                    googleClient.connect();
                }
            }
            else if(message.contains("stationName")) {

                // replace removes every occurrence of "stationName:", not only the leading one.
                // For example, "stationName:Main St" becomes "Main St".
                String stationName = message.replace("stationName:","");
                new BusEstimateTime_task(this,stationName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Every message on this path is broadcast whichever branch ran, so local receivers get
            // the raw text, including the YouBike and BusList requests.
            Intent msg = new Intent();
            msg.setAction(Intent.ACTION_SEND);
            msg.putExtra("message",message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
        }
        else {
            // Messages on any other path go to the base class.
            super.onMessageReceived( messageEvent );
        }
    }

    /**
     * Runs on its own thread because both await calls block until the Wearable API answers.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread( String p, String msg ) {
            path = p;
            message = msg;
        }

        public void run() {
            googleClient.connect();
            // Waits for the list of currently connected nodes. If the list is empty, the loop
            // below sends and logs nothing.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes( googleClient ).await();

            for(Node node : nodes.getNodes()) {
                // Sends the same bytes to each node one at a time and waits for each result before
                // moving to the next node.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage( googleClient, node.getId(), path, message.getBytes() ).await();
                if(result.getStatus().isSuccess()) {
                    Log.v("myTag", "Message: {OK} sent to: " + node.getDisplayName());
                    Log.v("myTag", "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    // Log an error
                    Log.v("myTag", "ERROR: failed to send Message");
                }
            }
        }
    }

    /**
     * Downloads the URL passed as the first argument and copies up to ten entries of its
     * "products" array into dataList as string maps.
     */
    private class NearbyUbikeTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected String doInBackground(String... urls){
            // GET returns an empty string on any failure, and new JSONObject("") then throws the
            // JSONException caught in onPostExecute, so dataList is left unchanged.
            return GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result){
            try {
                JSONObject topObject = new JSONObject(result);
                JSONArray jsonArray = topObject.optJSONArray("products");
                for(int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Breaks at index 10, so only indexes 0 to 9 are copied. The map created for
                    // index 10 is discarded.
                    if (i>9){
                        break;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String Name = jsonObject.getString("Name");
                    String Bike_tot = jsonObject.getString("Bike_tot");
                    String Park_sus = jsonObject.getString("Park_sus");
                    String Lat = jsonObject.getString("Lat");
                    String Lon = jsonObject.getString("Lon");
                    map.put("name",Name);
                    map.put("bike_tot",Bike_tot);
                    map.put("park_sus",Park_sus);
                    // img is always empty and distance is always the fixed string "0.5". location
                    // joins the two coordinates as "lat,lon".
                    map.put("img","");
                    map.put("location",Lat+","+Lon);
                    map.put("distance","0.5");
                    dataList.add(map);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocking GET that decodes the body as UTF-8. Any exception is swallowed, and the initial
     * empty string is returned instead.
     */
    public static String GET(String url) {
        String result = "";
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse httpResponse = httpclient.execute(httpGet);

            result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Looks up bus stops in the local database for the given fix and replies with their names as
     * "BusStopList:[{"name":...},...]".
     */
    class BusStop_task extends AsyncTask<Void,Void, JSONArray> {

        Location mLocation;
        public BusStop_task(Context mContext,Location location) {
            if(sqLite==null) {sqLite = new BusSQLite(mContext);}
            mLocation = location;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray result = new JSONArray();
            ArrayList<BusStopModel> stop_list = sqLite.getNearlyBusStop(mLocation.getLatitude(),mLocation.getLongitude());
            for(int i=0;i<stop_list.size();i++) {
                JSONObject object = new JSONObject();
                try {
                    // Entries whose name equals this literal are skipped. Every other entry
                    // becomes an object with a single "name" key.
                    if(stop_list.get(i).getstopZh().equals("臨時站")) {}
                    else {
                        object.put("name",stop_list.get(i).getstopZh());
                        result.put(object);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            // doInBackground always returns an array, so this check always passes, and an empty
            // stop list still sends "BusStopList:[]".
            if (result != null) {
                new SendToDataLayerThread("/message_path", "BusStopList:" + result).start();
            }

            // Stops the updates registered in onConnected, so further fixes arrive only after a
            // new request registers them again.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient,ListenerService.this);
        }
    }

    /**
     * Fetches arrival estimates for one stop name, then adds a map image, route names and a
     * fav_sort key to each entry and returns the entries sorted by fav_sort.
     */
    class BusEstimateTime_task extends AsyncTask<Void, Void, JSONArray> {

        Context mContext;
        String stopZh;
        public BusEstimateTime_task(Context mContext, String stopZh) {
            if(sqLite==null) {sqLite = new BusSQLite(mContext);}
            this.mContext = mContext;
            this.stopZh = stopZh;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // The stop name is URL-encoded as UTF-8, and the query asks for at most five
                // entries.
                HttpGet httpGet = new HttpGet(API_Connection.BusStop_WEARAPI + URLEncoder.encode(stopZh, "UTF-8")+"&limit=5");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream inputStream = httpEntity.getContent();
                // Reading line by line drops line breaks, so the loop adds "\n" back. The 8 is the
                // reader's buffer size in characters.
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                inputStream.close();
                bReader.close();

                JSONArray bus_array = new JSONArray(sBuilder.toString());
                Bitmap mapImg = null;
                String bitmap_string = null;
                for(int i=0;i<bus_array.length();i++) {

                    // image處理: only the first stop's map is downloaded, the rest reuse it
                    if(bitmap_string == null) {
                        String map_url = "http://maps.googleapis.com/maps/api/staticmap?center="+
                                bus_array.getJSONObject(i).getString("latitude")+","+bus_array.getJSONObject(i).getString("longitude")+
                                "&zoom=16&size=250x250&maptype=roadmap&markers=color:red%7Ccolor:red%7Clabel:C%7C"+
                                bus_array.getJSONObject(i).getString("latitude")+","+bus_array.getJSONObject(i).getString("longitude")+
                                "&sensor=false&language=zh-tw";
                        InputStream in = new java.net.URL(map_url).openStream();
                        mapImg = BitmapFactory.decodeStream(in);
                        bitmap_string = BitMapToString(mapImg);

                        bus_array.getJSONObject(i).put("img",bitmap_string);
                        in.close();

                        // Route names come from the local database, keyed by the entry's routeID.
                        BusRouteModel routeModel = sqLite.getRouteDetail(bus_array.getJSONObject(i).getString("routeID"));

                        // The -1000 offset is applied only when checkBusGroup returns true for
                        // this routeID, goBack and stopZh.
                        if(BusGroup_Filemanager.checkBusGroup(mContext,bus_array.getJSONObject(i).getString("routeID")
                                                                ,bus_array.getJSONObject(i).getString("goBack")
                                                                ,bus_array.getJSONObject(i).getString("stopZh"))) {

                            // fav_sort is derived from estimateTime. Any value containing "-"
                            // gives 9999. For city "10", the value is divided by 60 with integer
                            // division. Otherwise the raw value is used. Example: city "10" with
                            // "330" gives 5, or -995 when grouped; another city with "120" gives
                            // 120. Grouped entries therefore sort first while raw values stay
                            // below 1000.
                            if(bus_array.getJSONObject(i).getString("estimateTime").contains("-")) {
                                bus_array.getJSONObject(i).put("fav_sort",9999);
                            }
                            else if(bus_array.getJSONObject(i).getString("city").equals("10")) {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime"))/60 - 1000);
                            }
                            else {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime")) - 1000);
                            }

                        }
                        else {
                            // Same rules as the grouped branch, without the -1000 offset.
                            if(bus_array.getJSONObject(i).getString("estimateTime").contains("-")) {
                                bus_array.getJSONObject(i).put("fav_sort",9999);
                            }
                            else if(bus_array.getJSONObject(i).getString("city").equals("10")) {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime"))/60);
                            }
                            else {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime")));
                            }
                        }

                        bus_array.getJSONObject(i).put("routeZh", routeModel.getrouteZh());
                        bus_array.getJSONObject(i).put("departureZh", routeModel.getdepartureZh());
                        bus_array.getJSONObject(i).put("destinationZh", routeModel.getdestinationZh());
                    }
                    else {
                        // Later entries get the image string already encoded for the first entry,
                        // with no further download.
                        bus_array.getJSONObject(i).put("img",bitmap_string);

                        BusRouteModel routeModel = sqLite.getRouteDetail(bus_array.getJSONObject(i).getString("routeID"));

                        if(BusGroup_Filemanager.checkBusGroup(mContext,bus_array.getJSONObject(i).getString("routeID")
                                ,bus_array.getJSONObject(i).getString("goBack")
                                ,bus_array.getJSONObject(i).getString("stopZh"))) {

                            if(bus_array.getJSONObject(i).getString("estimateTime").contains("-")) {
                                bus_array.getJSONObject(i).put("fav_sort",9999);
                            }
                            else if(bus_array.getJSONObject(i).getString("city").equals("10")) {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime"))/60 - 1000);
                            }
                            else {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime")) - 1000);
                            }

                        }
                        else {
                            if(bus_array.getJSONObject(i).getString("estimateTime").contains("-")) {
                                bus_array.getJSONObject(i).put("fav_sort",9999);
                            }
                            else if(bus_array.getJSONObject(i).getString("city").equals("10")) {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime"))/60);
                            }
                            else {
                                bus_array.getJSONObject(i).put("fav_sort",Integer.valueOf(bus_array.getJSONObject(i).getString("estimateTime")));
                            }
                        }

                        bus_array.getJSONObject(i).put("routeZh", routeModel.getrouteZh());
                        bus_array.getJSONObject(i).put("departureZh", routeModel.getdepartureZh());
                        bus_array.getJSONObject(i).put("destinationZh", routeModel.getdestinationZh());
                    }
                }
                // The sorted copy is returned, so the reply lists entries in ascending fav_sort
                // order.
                return sortJsonArray(bus_array);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            // Closes the shared database helper after each run, before the reply is sent.
            sqLite.close();
            if (result != null) {
                new SendToDataLayerThread("/message_path", "stationName:" + result).start();
            } else {
                new SendToDataLayerThread("/message_path","stationName:fail").start();
            }
        }

        /**
         * Encodes the bitmap as PNG and then as Base64. The DEFAULT flag inserts line breaks,
         * which JSON escapes when the string is placed in an entry.
         */
        public String BitMapToString(Bitmap bitmap){
            ByteArrayOutputStream baos  = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }

        public JSONArray sortJsonArray(JSONArray array) throws JSONException {
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                jsons.add(array.getJSONObject(i));
            }
            // Sorts in ascending fav_sort order. If either object lacks fav_sort, compare stays 0
            // and the pair counts as equal, and Collections.sort keeps equal items in server
            // order.
            Collections.sort(jsons, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int compare = 0;
                    try {
                        int lhsSort = lhs.getInt("fav_sort");
                        int rhsSort = rhs.getInt("fav_sort");
                        // Example: lhs -995 and rhs 120 give -1115, so the grouped entry comes
                        // first.
                        compare = lhsSort - rhsSort;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return compare;
                }
            });
            // Builds a new array in sorted order. The objects inside are the same ones that were
            // modified above.
            return new JSONArray(jsons);
        }
    }

    /**
     * Asks the bike-station API for stations near the fix, adds a map image to each station and
     * replies with "YouBike:" plus the array.
     */
    class Ubike_task extends AsyncTask<String,Void,JSONArray> {

        Location mLocation;
         JSONArray result;
        public Ubike_task(Location location) {
            mLocation = location;
        }

        @Override
        protected JSONArray doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();
            // The query carries the fix's latitude and longitude and asks for at most five
            // stations.
            HttpGet httpGet = new HttpGet(API_Connection.UbikeData_WEARAPI + "?lat="+mLocation.getLatitude()+"&lon="+mLocation.getLongitude()+"&limit=5");
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream inputStream = httpEntity.getContent();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                inputStream.close();
                bReader.close();

                JSONArray ubike_array = new JSONArray(sBuilder.toString());

                // image 處理
                for(int i=0;i<ubike_array.length();i++) {
                    String map_url = "http://maps.googleapis.com/maps/api/staticmap?center="+
                                     ubike_array.getJSONObject(i).getString("Lat")+","+ubike_array.getJSONObject(i).getString("Lon")+
                                     "&zoom=16&size=250x250&maptype=roadmap&markers=color:red%7Ccolor:red%7Clabel:C%7C"+
                                     ubike_array.getJSONObject(i).getString("Lat")+","+ubike_array.getJSONObject(i).getString("Lon")+
                                     "&sensor=false&language=zh-tw";
                    InputStream in = new java.net.URL(map_url).openStream();
                    // Stores the PNG/Base64 string of the station's own map under "img".
                    ubike_array.getJSONObject(i).put("img",BitMapToString(BitmapFactory.decodeStream(in)));
                    in.close();
                }
                return ubike_array;
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d("","wear_task: success " + result.toString());
                new SendToDataLayerThread("/message_path","YouBike:" + result.toString()).start();
            } else {
                new SendToDataLayerThread("/message_path","YouBike:fail").start();
                Log.d("","wear_task: failed");
            }

            // Stops location updates whether the task succeeded or failed.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient,ListenerService.this);
        }

        public String BitMapToString(Bitmap bitmap){
            ByteArrayOutputStream baos  = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("","wear_service onConnected");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onLocationChanged(Location location) {
        Log.d("","wear_service onLocationChanged " + location.toString());
        // Each pending flag is cleared when its task starts so later location updates before
        // removeLocationUpdates runs do not start a second task; any fix that arrives with
        // nothing pending falls to the final branch.
        if((youBikePending || busListPending) && location!=null) {
            if(youBikePending) {
                youBikePending = false;
                // THREAD_POOL_EXECUTOR lets the tasks run in parallel instead of one after another
                // on the default serial executor.
                new Ubike_task(location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if(busListPending) {
                busListPending = false;
                new BusStop_task(this,location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else {
            Log.d("","wear_service onLocationChanged xxx");
        }
    }
}
