/*
 * Fetches offer data from a remote service on background tasks and reports the outcome to
 * registered listeners. getValidOffer and getActivityOffer send their requests through
 * OkHttpTaskTools. They parse the JSON reply into ValidOffer or ActivityOffer objects and store
 * the result on the MyOfferValue application object, and the post-execute listener, which carries
 * no data, tells the caller to read it from there. getLatestJobId instead hands the first jobId
 * straight to a separate job-id listener. Each request method returns this for chaining; the
 * post-execute listener is read only when a reply arrives, but the job-id listener must be set
 * before getLatestJobId runs.
 */
package com.galmebex.offer;

import android.content.Context;
import android.os.AsyncTask;

import com.galmebex.offer.data_model.ActivityOffer;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferLoadHelper {

    private static final String TAG = "OfferLoadHelper";
    /**
     * Read inside the response callbacks rather than when a request starts, so it may be set after
     * getValidOffer or getActivityOffer in the same chain, as long as that happens before the
     * reply is handled; while null, results are still stored but nobody is told.
     */
    private OnLoadHelperPostExecuteListener onLoadHelperPostExecuteListener;
    private OnLoadHelperGetJobIdListener mLoadHelperGetJobIdListener;

    // 取得有效窗優惠
    public OfferLoadHelper getValidOffer(final Context mContext, final String deviceId, final String tokenId, final String acno) {
        // The application object must be a MyOfferValue or this cast throws; the parsed list is
        // kept there because the completion callback passes nothing.
        final MyOfferValue myOfferValue = (MyOfferValue) mContext.getApplicationContext();
        new OkHttpTaskTools(mContext,new OkHttpTaskTools.OnKeyValueHelperListener() {
            @Override
            public String[] onBuildKey() {
                // Keys and values are given as two parallel arrays whose order must stay matched:
                // index 0 is deviceId, 1 tokenId, 2 acno.
                return new String[]{"deviceId","tokenId","acno"};
            }

            @Override
            public String[] onBuildValue() {
                return new String[]{deviceId,tokenId,acno};
            }
        }).setOnPostExecuteListener(new OkHttpTaskTools.OnPostExecuteListener() {
            @Override
            public void onCustomPostExecute(String result) {
                // Every exit of this callback stores either this list or null and then calls the
                // post-execute listener, so a waiting caller is notified for null, malformed and
                // successful replies alike.
                ArrayList<ValidOffer> validOfferListsData = new ArrayList<>();
                if(result != null){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without contents stores null rather than an empty list, while an
                        // empty contents array stores an empty list, so readers must handle both;
                        // contents that is not an array throws and lands in the catch.
                        if(jsonObject.has("contents")){
                            JSONArray jsonArray = jsonObject.getJSONArray("contents");
                            if(jsonArray != null){
                                // Each field is read with getString or getJSONArray, which throw
                                // on a missing key, so one incomplete item aborts the whole loop
                                // and the catch stores null, dropping items already parsed; for
                                // example three items where the second lacks tel leave the stored
                                // list null, not one item long.
                                for(int i = 0;i < jsonArray.length();i++){
                                    ValidOffer validOffer = new ValidOffer();
                                    JSONObject resultJsonObject = jsonArray.getJSONObject(i);
                                    validOffer.setJobId(resultJsonObject.getString("jobId"));
                                    validOffer.setTitle(resultJsonObject.getString("title"));
                                    validOffer.setBegTm(resultJsonObject.getString("begTm"));
                                    validOffer.setEndTm(resultJsonObject.getString("endTm"));
                                    validOffer.setContent(resultJsonObject.getString("content"));
                                    validOffer.setAdd(resultJsonObject.getString("add"));
                                    validOffer.setTel(resultJsonObject.getString("tel"));
                                    validOffer.setBtnnm(resultJsonObject.getString("btnnm"));
                                    validOffer.setBrowsertype(resultJsonObject.getString("browsertype"));
                                    validOffer.setQrcodeURL(resultJsonObject.getString("qrcodeURL"));
                                    validOffer.setFinalPage(resultJsonObject.getString("finalPage"));
                                    ArrayList<ValidOffer.ImageURLList> imageURLLists = new ArrayList<>();
                                    JSONArray imageURLListJsonArray = resultJsonObject.getJSONArray("imageURLList");
                                    for(int k = 0;k < imageURLListJsonArray.length();k++){
                                        ValidOffer.ImageURLList imageURLList = new ValidOffer.ImageURLList();
                                        imageURLList.setImageURLList(imageURLListJsonArray.getString(k));
                                        imageURLLists.add(imageURLList);
                                    }
                                    validOffer.setImageURLList(imageURLLists);
                                    validOfferListsData.add(validOffer);
                                }
                            }
                            myOfferValue.setValidOfferListsData(validOfferListsData);
                            if (onLoadHelperPostExecuteListener != null) onLoadHelperPostExecuteListener.onCustomPostExecute();
                        }else{
                            myOfferValue.setValidOfferListsData(null);
                            if (onLoadHelperPostExecuteListener != null) onLoadHelperPostExecuteListener.onCustomPostExecute();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myOfferValue.setValidOfferListsData(null);
                        if (onLoadHelperPostExecuteListener != null) onLoadHelperPostExecuteListener.onCustomPostExecute();
                    }
                }else{
                    myOfferValue.setValidOfferListsData(null);
                    if (onLoadHelperPostExecuteListener != null) onLoadHelperPostExecuteListener.onCustomPostExecute();
                }
            }
        }).setProgressDialog(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://crm.offers.example/crm/GetValidDiscountList.do");
        return this;
    }

    // 取得活動優惠
    public OfferLoadHelper getActivityOffer(final Context mContext,final String jobId, final String deviceId, final String tokenId, final String acno) {
        final MyOfferValue myOfferValue = (MyOfferValue) mContext.getApplicationContext();
        new OkHttpTaskTools(mContext,new OkHttpTaskTools.OnKeyValueHelperListener() {
            @Override
            public String[] onBuildKey() {
                return new String[]{"jobId","deviceId","tokenId","acno"};
            }

            @Override
            public String[] onBuildValue() {
                // Same parallel-array rule as the valid-offer request, with jobId first; jobId and
                // deviceId are also appended to the URL query string.
                return new String[]{jobId,deviceId,tokenId,acno};
            }
        }).setOnPostExecuteListener(new OkHttpTaskTools.OnPostExecuteListener() {
            @Override
            public void onCustomPostExecute(String result) {
                // Only a successful parse reaches the listener here: a null reply returns at once
                // and a JSONException is only logged, and in both cases the stored activity list
                // keeps its previous value.
                ArrayList<ActivityOffer> activityOfferListsData = new ArrayList<>();
                if(result == null) return;
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // contents must be a JSON object; getJSONObject throws if it is missing or of
                    // another type. An empty object is the no-offer case and stores an empty list,
                    // otherwise the list holds exactly one offer, with all eleven string fields
                    // and imageURLList required.
                    JSONObject contentsJsonObject = jsonObject.getJSONObject("contents");
                    if(contentsJsonObject.length() != 0){
                        ActivityOffer activityOffer = new ActivityOffer();
                        activityOffer.setJobId(contentsJsonObject.getString("jobId"));
                        activityOffer.setTitle(contentsJsonObject.getString("title"));
                        activityOffer.setBegTm(contentsJsonObject.getString("begTm"));
                        activityOffer.setEndTm(contentsJsonObject.getString("endTm"));
                        activityOffer.setContent(contentsJsonObject.getString("content"));
                        activityOffer.setAdd(contentsJsonObject.getString("add"));
                        activityOffer.setTel(contentsJsonObject.getString("tel"));
                        activityOffer.setBtnnm(contentsJsonObject.getString("btnnm"));
                        activityOffer.setBrowsertype(contentsJsonObject.getString("browsertype"));
                        activityOffer.setQrcodeURL(contentsJsonObject.getString("qrcodeURL"));
                        activityOffer.setFinalPage(contentsJsonObject.getString("finalPage"));
                        ArrayList<ActivityOffer.ImageURLList> imageURLLists = new ArrayList<>();
                        JSONArray imageURLListJsonArray = contentsJsonObject.getJSONArray("imageURLList");
                        for(int k = 0;k < imageURLListJsonArray.length();k++){
                            ActivityOffer.ImageURLList imageURLList = new ActivityOffer.ImageURLList();
                            imageURLList.setImageURLList(imageURLListJsonArray.getString(k));
                            imageURLLists.add(imageURLList);
                        }
                        activityOffer.setImageURLList(imageURLLists);
                        activityOfferListsData.add(activityOffer);
                    }
                    myOfferValue.setActivityOfferListsData(activityOfferListsData);
                    if (onLoadHelperPostExecuteListener != null) onLoadHelperPostExecuteListener.onCustomPostExecute();
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }).setProgressDialog(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"http://203.0.113.10:8080/crm/GetTimeOfferByJobId.do?jobId=" + jobId+"&deviceId=" + deviceId);
        return this;
    }

    // 取得最新活動的 jobId
    public OfferLoadHelper getLatestJobId(final Context mContext) {
        // The listener is checked before the request is built, so setOnLoadHelperGetJobIdListener
        // must come earlier in the chain; called first, this method sends nothing and just returns
        // this.
        if (mLoadHelperGetJobIdListener != null) {
            // Built without a key/value listener and run with setProgressDialog(false), unlike the
            // two offer requests.
            new OkHttpTaskTools(mContext,"").setOnPostExecuteListener(new OkHttpTaskTools.OnPostExecuteListener() {
                @Override
                public void onCustomPostExecute(String result) {
                    if(result != null){
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.has("contents")){
                                // optJSONArray returns null when contents is not an array, so that
                                // case, an empty array, a missing contents key, a null reply and
                                // unparsable JSON all report onLoadFailed. Only the first element
                                // is used: contents [{"jobId":"J2"},{"jobId":"J1"}] reports "J2",
                                // and optString passes an empty string as a success if that
                                // element lacks jobId.
                                JSONArray contentArray = jsonObject.optJSONArray("contents");
                                if (contentArray != null && contentArray.length() != 0) {
                                    mLoadHelperGetJobIdListener.onGetJobIdFinished(contentArray.optJSONObject(0).optString("jobId"));
                                } else {
                                    mLoadHelperGetJobIdListener.onLoadFailed();
                                }
                            }else{
                                mLoadHelperGetJobIdListener.onLoadFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mLoadHelperGetJobIdListener.onLoadFailed();
                        }
                    }else{
                        mLoadHelperGetJobIdListener.onLoadFailed();
                    }
                }
            }).setProgressDialog(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://crm.offers.example/crm/GetLatesetJobId.do");
        }
        return this;
    }

    /**
     * Replaces any earlier listener; whichever one is held when a reply arrives is notified, for
     * both offer requests.
     */
    public OfferLoadHelper setOnLoadHelperPostExecuteListener(OnLoadHelperPostExecuteListener onLoadHelperPostExecuteListener) {
        this.onLoadHelperPostExecuteListener = onLoadHelperPostExecuteListener;
        return this;
    }

    public OfferLoadHelper setOnLoadHelperGetJobIdListener(OnLoadHelperGetJobIdListener mLoadHelperGetJobIdListener) {
        this.mLoadHelperGetJobIdListener = mLoadHelperGetJobIdListener;
        return this;
    }

    /**
     * Signals only that a fetch finished; a null valid-offer list on MyOfferValue marks a failed
     * reply or one without contents.
     */
    public interface OnLoadHelperPostExecuteListener {
        void onCustomPostExecute();
    }

    /**
     * Receives the outcome of getLatestJobId: either the first jobId or a failure with no detail.
     */
    public interface OnLoadHelperGetJobIdListener {
        void onGetJobIdFinished(String jobId);

        void onLoadFailed();
    }

}
