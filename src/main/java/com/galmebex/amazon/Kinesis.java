/*
 * Builds a JSON record describing the user, the device and a list of events, and sends it to a
 * Kinesis stream through a KinesisRecorder. init must run before stream_put, because the
 * background task uses the recorder that init creates. stream_put starts an AsyncTask on the
 * shared thread pool. Its doInBackground assembles the record with setPutJsonObject, saves it
 * under the stream name and submits the queue, then onPostExecute logs success or failure. User
 * identifiers come from the "SNS_ids" preferences file, and the push token comes from a
 * preferences file named after MainActivity.
 */
package com.galmebex.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * amazon的stremKinesis
 * 取得user 的生命線資訊,並且送出
 *
 */
public class Kinesis {
    /**
     * Every saved record is tagged with this stream name.
     */
    private String StremName = "udn_APP_user_behavior_put";
    //獲取cognito_ID
    private String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";

    CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Stays null until init runs, so a put made before init throws inside doInBackground and is
     * logged as "fail".
     */
    KinesisRecorder recorder;

    SharedPreferences settings_data;

    public void init(Context mContext) {
        settings_data = mContext.getSharedPreferences("SETTING_DATA", mContext.MODE_PRIVATE);
        // Initialize the Amazon Cognito credentials provider //init Kinesis.client
        credentialsProvider = new CognitoCachingCredentialsProvider(
                mContext,
                IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_EAST_1 // Region
        );

        // Records are kept under the app's private files directory until submitted. The stream is
        // addressed in AP_NORTHEAST_1, while the credentials come from a US_EAST_1 pool.
        recorder = new KinesisRecorder(mContext.getFilesDir(),
                Regions.AP_NORTHEAST_1,
                credentialsProvider);
    }

    /**
     * stream post
     *
     * @params activity mContext
     * @params JSONArray attributes -> 事件
     */
    public void stream_put(Context mContext, JSONArray attributes, JSONObject articles) {
        // Only a NullPointerException thrown on the calling thread while creating or starting the
        // task is caught here; failures in the background work are handled inside the task.
        try {
            new putStream_task(mContext, attributes, articles).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定put進資料的json object
     *
     * @param JSONArray _attributes 事件
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject setPutJsonObject(Context mContext, JSONArray _attributes, JSONObject articles) throws JSONException {
        // This method builds its own credentials provider instead of the field, so it works even
        // when init has not run.
        JSONObject result = new JSONObject();
        //取得 cognitoId
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                mContext,
                IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_EAST_1 // Region
        );
        SharedPreferences sns_sp = mContext.getSharedPreferences("SNS_ids", mContext.MODE_PRIVATE);
        // With org.json, put with a null value removes the key, so lineId and cookieId never
        // appear. Any preference that is missing is also left out of the record rather than sent
        // as null.
        result.put("lineId", null)
                .put("facebookId", sns_sp.getString("FB_ID", null))
                .put("cookieId", null)
                .put("googleId", sns_sp.getString("GPLUS_ID", null))
                .put("udnId", sns_sp.getString("UDN_ID", null))
                .put("appId", mContext.getPackageName())
                .put("app_version", "1.7.2")
                .put("location", sns_sp.getString("user_location_kinesis", null))
                .put("timestamp", System.currentTimeMillis())
                .put("attributes", _attributes)
                .put("cognitoId", credentialsProvider.getIdentityId())
                .put("deviceId", Build.SERIAL)
                .put("device_type", "Android")
                .put("push_token", getPushToken(mContext))
                .put("device_name", Build.MANUFACTURER + "," + Build.MODEL)
                .put("device_os", Build.VERSION.RELEASE);
        // articles is sent as its JSON text in a single string field, not as a nested object, and
        // is omitted entirely when null.
        if (articles != null) {
            result.put("articleIDs", articles.toString());
        }
        return result;
    }

    /**
     * Returns the stored registration_id, or null when it was never saved; a null value drops
     * push_token from the record.
     */
    private String getPushToken(Context mContext) {
        SharedPreferences sp_push = mContext.getSharedPreferences(MainActivity.class.getSimpleName(), mContext.MODE_PRIVATE);
        if (sp_push != null) {
            return sp_push.getString("registration_id", null);
        } else {
            return null;
        }
    }


    /**
     * Each instance handles one put. The fields hold the caller's arguments, and put_json keeps
     * the last built record.
     */
    private class putStream_task extends AsyncTask<Void, Void, Boolean> {

        Context mContext;
        JSONArray attributes;
        JSONObject articles;
        JSONObject put_json;

        putStream_task(Context mContext, JSONArray attributes, JSONObject articles) {
            this.mContext = mContext;
            this.attributes = attributes;
            this.articles = articles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // saveRecord only queues the bytes; submitAllRecords then sends everything queued,
                // including records left over from earlier failed submits. Any exception on this
                // path, whether JSON, network or a null recorder, results in false.
                put_json = setPutJsonObject(mContext, attributes, articles);
                recorder.saveRecord(put_json.toString().getBytes(), StremName);
                recorder.submitAllRecords();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // result is never null, since doInBackground returns true or false on every path.
            if (result) {
                Log.d("putRecode", "PutRecord result: " + "success");
            } else {
                Log.d("putRecode", "PutRecord result: " + "fail");
            }
        }
    }

}
