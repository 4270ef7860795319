/*
 * Runs in the background and, only when the "sync_select" preference holds "on", syncs the
 * member's bus groups with the server. It first posts the optional JSON text given to the
 * constructor, with the stored member id as a uid query parameter. Then, for any member other than
 * "guest", it fetches the server's copy and hands the text to
 * BusGroup_Filemanager.setBusGroupbyGet. The member id comes from the "MemberID" preferences, with
 * "guest" when none is saved. Network failures are caught and logged, so the task always finishes
 * with an empty result.
 */
package com.galmebex.member.udnserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galmebex.api.API_Connection;
import com.galmebex.bus.group.BusGroup_Filemanager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncBusGroup_Task extends AsyncTask<String, Void, String> {
    private Context mContext;
    /**
     * Preferences file that holds the sync switch; it is opened in the constructor so
     * doInBackground can read it off the main thread.
     */
    SharedPreferences SelectSyncData;
    /**
     * JSON body to upload; null skips the upload step, but the download still runs.
     */
    String post_object;

    public SyncBusGroup_Task(Context mContext, String post_object) {
        this.mContext = mContext;
        this.post_object = post_object;
        SelectSyncData = mContext.getSharedPreferences("sync_select", android.content.Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(String... params) {
        // A missing key counts as "off", so nothing syncs until something writes "on" (the login
        // dialog's OK button in UdnMemberStorage does).
        if (SelectSyncData.getString("sync_select", "off").equals("on")){
            Log.d("","sync_select is on");
            String Userid = getMemberIDFromPref(mContext, Context.MODE_PRIVATE);
            if (post_object != null) {
                // The member id is appended as a query parameter, so a member who is not logged in
                // sends the literal "guest".
                HttpPost mHttpPost = new HttpPost(API_Connection.Bus_SyncMember_Post + "&uid=" + Userid);
                try {
                    StringEntity mStringEntity = new StringEntity(post_object, "UTF-8");
                    mHttpPost.setEntity(mStringEntity);
                    HttpResponse mHttpResponse = new DefaultHttpClient().execute(mHttpPost);
                    if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // The body is read and dropped; a non-200 status is ignored without any
                        // log.
                        EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This runs even if the upload threw, because the exceptions above are caught and
            // execution falls through.
            if (!Userid.equals("guest")) {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(API_Connection.Bus_SyncMember_Get + Userid);
                try {
                    HttpResponse get_response = client.execute(request);
                    String Favorite_Result = EntityUtils.toString(get_response.getEntity());
                    // No status check is made here, so an error page's text is passed to the file
                    // manager as it is.
                    BusGroup_Filemanager.setBusGroupbyGet(mContext, Favorite_Result);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            Log.d("","sync_select is on");
        }else{
            Log.d("","sync_select is off");
        }

        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Same lookup as UdnMemberStorage.getMemberIDFromPref: the "userid" entry of the "MemberID"
     * preferences, or "guest"; the key argument plays no part.
     */
    public static String getMemberIDFromPref(Context context, int key) {
        SharedPreferences sp = context.getSharedPreferences("MemberID", context.MODE_PRIVATE);
        String from = "userid";
        String member_id = "guest";
        return sp.getString(from, member_id);
    }
}
