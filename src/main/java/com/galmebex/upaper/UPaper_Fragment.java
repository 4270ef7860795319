/*
 * Loads one news channel's feed, lists its news items, and opens UPaper_ContentPage on the tapped
 * item. onCreateView reads the feed URL from the arguments, starts getUPaperNews and sends a
 * Kinesis record. The task downloads and parses the feed on a worker thread, keeps only items
 * typed "news", and in onPostExecute fills the list or shows a warning. channelName, channelID and
 * news_channels are written by the task and read by the click handler, so taps only work after a
 * successful load.
 */
package com.galmebex.upaper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPaper_Fragment extends Fragment {
    ListView UPaper_ListView;
    ProgressBar UPaper_progressBar;
    TextView UPaper_warnText;
    JSONArray news_channels;
    UPaper_Adapter adapter;
    String news_channel_url = "";
    String current_url = "";
    String channel_url = API_Connection.UPaper_web;
    String channelName;
    String channelID;

    String channel_code;

    Context mContext;

    /**
     * "News_Channel" holds the feed URL fetched in onCreateView; "News_ChannelCode" is sent with the
     * analytics event, and this screen never reads the other arguments.
     */
    public static Fragment newInstance(String News_Channel, String News_ChannelName, String News_ChannelCode, boolean News_CenterFragment) {
        UPaper_Fragment f = new UPaper_Fragment();
        Bundle args = new Bundle(3);
        args.putString("News_Channel", News_Channel);
        args.putString("News_ChannelName", News_ChannelName);
        args.putString("News_ChannelCode", News_ChannelCode);
        args.putBoolean("News_CenterFragment", News_CenterFragment);
        f.setArguments(args);
        return f;
    }

    /**
     * Feed-only variant: only the URL is stored, and the name, code and flag arguments are left
     * unset.
     */
    public static Fragment newInstance(String News_Channel) {
        UPaper_Fragment f = new UPaper_Fragment();
        Bundle args = new Bundle(1);
        args.putString("News_Channel", News_Channel);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.upaper_fragment, container, false);
        mContext = getActivity();
        // getArguments must be non-null here; both newInstance methods set the arguments.
        news_channel_url = getArguments().getString("News_Channel");
        channel_code = getArguments().getString("News_ChannelCode");
        initView(rootView);

        // Runs on the shared thread pool rather than the default serial executor, so several
        // channel fragments can fetch at the same time.
        new getUPaperNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, news_channel_url);

        // Logged every time the view is created, before the feed returns, so the record carries
        // only the category label and the channel code.
        Kinesis kinesis = new Kinesis();
        kinesis.init(mContext);

        JSONArray attributes = new JSONArray();
        JSONObject att_object = new JSONObject();
        try {
            att_object.put("label","類別").put("value","品生活").put("category","新聞").put("action","新聞");
            attributes.put(att_object);

            JSONObject article_object = new JSONObject();
            // channel_code comes from the "News_ChannelCode" argument and is null when none was given.
            article_object.put("categoryId", channel_code);

            kinesis.stream_put(mContext, attributes, article_object);

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public void initView(View rootView){
        UPaper_progressBar = (ProgressBar) rootView.findViewById(R.id.upaper_progressBar);
        UPaper_warnText = (TextView) rootView.findViewById(R.id.upaper_warnText);

        UPaper_ListView =  (ListView) rootView.findViewById(R.id.upaper_listview);
        UPaper_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Passes the whole filtered list as a JSON string together with the tapped row
                // index; UPaper_ContentPage parses the list back and starts its pager at that
                // index.
                Intent intent = new Intent();
                intent.setClass(mContext, UPaper_ContentPage.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("news_list", news_channels.toString());
                bundle.putString("channel_name",channelName);
                bundle.putString("channel_id",channelID);

                intent.putExtras(bundle);
                mContext.startActivity(intent);
                ((UPaperPage) mContext).overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
            }
        });
    }

    private class getUPaperNews extends AsyncTask<String, Void, JSONArray> {
        /**
         * Starts null and is set only when parsing succeeds, so a failed fetch returns null to
         * onPostExecute.
         */
        JSONArray result;

        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(params[0])
                        .get()
                        .build();

                // A blocking call is acceptable here because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();

                JSONObject object = new JSONObject(response.body().string());
                // optString yields "" when name or code is absent, whereas a missing "category" or
                // "item" throws and leaves result null.
                channelName = object.getJSONObject("category").optString("name");
                channelID = object.getJSONObject("category").optString("code");

                result = getNewsTypeArray(object.getJSONObject("category").getJSONArray("item"));

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // The spinner is hidden in both outcomes.
            UPaper_progressBar.setVisibility(View.GONE);

            // An empty but successfully parsed array still gets an adapter; the warning appears
            // only when result is null.
            if (result != null) {
                news_channels = result;
                adapter = new UPaper_Adapter(mContext, result, channelName, channelID);
                UPaper_ListView.setAdapter(adapter);
            }else{
                UPaper_warnText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps, in their original order, the items whose udnMobileType exactly equals "news". For
         * example, items typed news, video, (missing), news produce two items.
         */
        private JSONArray getNewsTypeArray(JSONArray targetArray) throws JSONException {
            JSONArray result = new JSONArray();
            for(int i=0;i<targetArray.length();i++){
                if(targetArray.getJSONObject(i).has("udnMobileType") && targetArray.getJSONObject(i).getString("udnMobileType").equals("news")){
                    result.put(targetArray.getJSONObject(i));
                }
            }
            return result;
        }

        /**
         * Keeps items that have an "info" whose presentDate, parsed as "yyyy/MM/dd hh:mm:ss", is
         * before now. Items without info, or whose date fails to parse, are dropped after the
         * error is printed.
         */
        private JSONArray checkPresentDate (JSONArray target){
            SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss",Locale.TAIWAN);
            JSONArray result = new JSONArray();
            Date currentDate = new Date();
            for(int i =0; i<target.length(); i++){
                try {
                    if(target.getJSONObject(i).has("info")){
                        if(currentDate.after(date.parse(target.getJSONObject(i).getJSONObject("info").getString("presentDate")))){
                            result.put(target.getJSONObject(i));
                        }
                    }
                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }
}
