/*
 * Registers and unregisters this device for pushes under a tag by sending HTTP GET requests to a
 * push server in the background. send and remove each start a new AsyncTask on the shared thread
 * pool executor. The task builds a query string from the fixed package name, the token, the device
 * id read once in the constructor, and the tag, then reads the whole response body. It logs
 * success if any body was read and failure if not. Nothing is returned to the caller, so the
 * outcome shows up only in the log.
 */
package com.galmebex.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * AWS伺服器 推播功能的類別
 */
public class AWSPush {

    /**
     * Log tag used by the onPostExecute of both tasks; the constructor logs under its own literal
     * tag.
     */
    private static final String TAG = AWSPush.class.getSimpleName();
    /** AWS推播伺服器路徑 */
    private final String awsPush_url = "https://push-api.example/admin/snsdata.php";
    /** AWS刪除推播伺服器路徑 */
    private final String awsDel_url = "https://push-api.example/admin/del_tagdata_topic.php";

    /** 傳進來的 package_name */
    private final String packagename = "com.galmebex.metropolis.traffic.taipei";
    /** 傳進來的 token */
    private final String apptoken = "YOUR_SNS_PLATFORM_APPLICATION_ARN";


    /**
     * Set once in the constructor and appended to both request URLs, so the register and delete
     * requests from one instance carry the same device id.
     */
    private String deviceid;


    /**
     * 建構子<br>
     * 初始化裝置id (不會因重新安裝 app 而改變)
     */
    public AWSPush() {
        // Read on the calling thread before any task runs, so both tasks see the value captured at
        // construction.
        deviceid = Build.SERIAL;
        Log.d("AWSPush", "AWSPush initialed." );
    }

    /**
     * 註冊推播服務
     * @param mContext  上下文元件
     * @param registerID GCM registration id
     * @param send_tag AWS service name
     */
    public void send(Context mContext, String registerID, String send_tag) {
        // A new task is created on each call because an AsyncTask can be executed only once;
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on the
        // default serial executor.
        new SendDataToSNS(mContext, registerID, send_tag)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 註銷推播服務
     * @param mContext  上下文元件
     * @param removeTag AWS service name
     */
    public void remove(Context mContext, String removeTag){
        // The delete request carries only the package name, device id, tag and token, so no
        // registration id is needed here.
        new SendDataDelete(mContext, removeTag)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * AWS 註冊服務task
     */
    private class SendDataToSNS extends AsyncTask<Void, Void, String> {
        /** 上下文元件 */
        Context mContext;
        /** GCM registration id */
        String registerID;
        /** AWS service name */
        String send_tag;

        /** 建構子 */
        SendDataToSNS(Context mContext, String registerID, String send_tag) {
            this.mContext = mContext;
            this.registerID = registerID;
            this.send_tag = send_tag;
        }

        /** 尚未執行doInBackground() */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /** 連線http並取得回傳 */
        @Override
        protected String doInBackground(Void... params) {
            // Stays null when registerID is null or empty or when an IOException occurs, and
            // onPostExecute reports that as fail.
            String result = null;
            URL url;
            try {
                // Without a registration id no request is sent at all, and the task reports fail
                // without any network traffic.
                if (registerID != null && registerID.length() != 0) {
                    // The manufacturer and model are joined by a comma and URL-encoded as UTF-8,
                    // as is the tag; for example, a device "Acme" "X1" becomes
                    // user_data=Acme%2CX1.
                    String add_url = awsPush_url + "?package_name=" + packagename + "&register_id="
                            + registerID + "&user_data="
                            + URLEncoder.encode(Build.MANUFACTURER+","+ Build.MODEL, "utf-8")
                            + "&token=" + apptoken
                            + "&tag=" + URLEncoder.encode(send_tag, "utf-8")
                            + "&deviceid=" + deviceid;
                    url = new URL(add_url);

                    HttpURLConnection connect = (HttpURLConnection) url.openConnection();
                    try {
                        connect.setRequestMethod("GET");
                        // The 7000 ms limit applies to the connection that getInputStream opens
                        // below.
                        connect.setConnectTimeout(7000);

                        // getInputStream sends the GET; HttpURLConnection throws IOException for
                        // response codes of 400 and above, which ends in the catch with a null
                        // result.
                        InputStream in = new BufferedInputStream(connect.getInputStream());
                        BufferedReader bReader = new BufferedReader(
                                new InputStreamReader(in, "utf-8"), 8);
                        StringBuilder sBuilder = new StringBuilder();
                        try {
                            String line = null;
                            while ((line = bReader.readLine()) != null) {
                                sBuilder.append(line + "\n");
                            }
                        } finally {
                            in.close();
                            bReader.close();
                        }
                        // An empty body still gives "" rather than null, so it counts as success;
                        // any body read from a 2xx reply does the same, whatever its content.
                        result = sBuilder.toString();
                    } finally {
                        // disconnect runs even when reading throws, before the exception reaches
                        // the outer catch.
                        connect.disconnect();
                    }
                }
            } catch (IOException ex) {
                // The catch also covers MalformedURLException and UnsupportedEncodingException,
                // since both are IOException subclasses.
                ex.printStackTrace();
            }
            return result;
        }

        /** 取得 AWS服務器 回傳結果 */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d(TAG, "AWS Push_add TAG: " + this.send_tag + " result = success");
            } else {
                Log.d(TAG, "AWS Push_add TAG: " + this.send_tag + " result = fail");
            }
        }
    }

    /**
     * AWS 刪除註冊服務task
     */
    private class SendDataDelete extends AsyncTask<Void, Void, String> {
        /** 上下文元件 */
        Context mContext;
        /** 要刪除的服務名稱 */
        String remove_tag;

        /** 建構子 */
        SendDataDelete(Context mContext, String remove_tag) {
            this.mContext = mContext;
            this.remove_tag = remove_tag;
        }

        /** 連線http並取得回傳 */
        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            URL url;

            try {
                // The delete task has no registration-id guard, so it always attempts a request.
                String delete_url = awsDel_url + "?package_name=" + packagename +
                        "&deviceid=" + deviceid +
                        "&tag=" + URLEncoder.encode(remove_tag, "utf-8") +
                        "&token=" + apptoken;
                url = new URL(delete_url);

                HttpURLConnection connect = (HttpURLConnection) url.openConnection();
                try {
                    connect.setRequestMethod("GET");
                    connect.setConnectTimeout(7000);

                    InputStream in = new BufferedInputStream(connect.getInputStream());
                    BufferedReader bReader = new BufferedReader(
                            new InputStreamReader(in, "utf-8"), 8);
                    StringBuilder sBuilder = new StringBuilder();
                    try {
                        String line = null;
                        while ((line = bReader.readLine()) != null) {
                            sBuilder.append(line + "\n");
                        }
                    } finally {
                        in.close();
                        bReader.close();
                    }
                    result = sBuilder.toString();
                } finally {
                    connect.disconnect();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /** 取得 AWS服務器 回傳結果 */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.d(TAG, "AWS Push_delete TAG: " + this.remove_tag + " result = success");
            } else {
                Log.d(TAG, "AWS Push_delete TAG: " + this.remove_tag + " result = fail");
            }
        }
    }

}
