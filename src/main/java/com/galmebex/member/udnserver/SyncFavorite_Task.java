/*
 * Runs in the background and, when "sync_select" is "on", posts one favorite change through
 * UdnMemberStorage.SyncMemberFavorite and then pulls the member's favorites back with
 * GetMemberFavorite. The caller passes the post type as params[0] and the JSON body as params[1].
 * Both answers are joined into one string and logged in onPostExecute.
 */
package com.galmebex.member.udnserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;

public class SyncFavorite_Task extends AsyncTask<String, Void, String> {
    private Context mContext;
    /**
     * Both results start empty, so when sync is off the task returns just "(Get):".
     */
    private String result_Get = "";
    private String result_Post = "";
    SharedPreferences SelectSyncData;

    public SyncFavorite_Task(Context mContext) {
        this.mContext = mContext;
        SelectSyncData = mContext.getSharedPreferences("sync_select", android.content.Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(String... params) {
        if (SelectSyncData.getString("sync_select", "off").equals("on")){
            Log.d("","sync_select is on");
            try {
                // With sync on, fewer than two params throws an index exception that is not caught
                // here. A JSONException from the get step leaves result_Post set and result_Get
                // empty.
                result_Post = UdnMemberStorage.SyncMemberFavorite(mContext, params[0], params[1]);
                Log.d("result_Post", "" + result_Post);
                result_Get = UdnMemberStorage.GetMemberFavorite(mContext);
                Log.d("result_Get", "" + result_Get);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Log.d("","sync_select is off");
        }

        // For example, a post answer "ok" and a get answer "done" give "ok(Get):done".
        return result_Post + "(Get):" + result_Get;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("", "SyncResult(Post):" + result);
    }
}
