/*
 * Keeps app-wide ad state in static fields and two helpers. getAD_status reads a stored flag and
 * defaults to true. checkHybridADisShown reports an ad impression to Google Analytics and to
 * Kinesis, then returns true, but only once the scroll position reaches the threshold and a label
 * is given.
 */
package com.galmebex.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmebex.amazon.Kinesis;
import com.galmebex.googleanalytics.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全域事件的 boolean 狀態
 *
 */
public class PublicVariable {
    public static boolean dfpAD_status = false;
    public static String hybridAD_code = "85";
    /**
     * Positions 0 and 1 never report; reporting starts from position 2.
     */
    private static int hybridAD_positionCheck = 2;
    public static boolean hybridAD_LoadTest = false;  //混合出廣測試

    //取得動態廣告狀態
    public static boolean getAD_status(Context mContext) {
        if (mContext != null) {
            SharedPreferences ad_status = mContext.getSharedPreferences("ad_status", mContext.MODE_PRIVATE);
            if (ad_status != null) {
                // Returns true when the key was never written.
                return ad_status.getBoolean("ad_status_value", true);
            }
        }
        // A null context also yields true.
        return true;
    }

    /**
     * @param mContext
     * @param _position 現在捲動到幾項了?
     * @param pageView  目前頁面名稱 (Google Analytics)
     * @return 是否已記錄該筆廣告的曝光
     */
    public static boolean checkHybridADisShown(Context mContext, int _position, String pageView, String tracker_label) {
        // For example, position 2 with label "x" sends both reports, while position 1 or a null
        // label returns false and sends nothing. Every qualifying call reports again; this method
        // keeps no record of earlier impressions.
        if (_position >= hybridAD_positionCheck && tracker_label != null) {
            //***** GOOGLE ANALYSIS *****//
            new Analytics().GoogleAnalytics_send(mContext, pageView, "行銷平台", "曝光數", tracker_label, 0);
            //***** GOOGLE ANALYSIS *****//

            try {
                // A fresh Kinesis is created per call and initialized before stream_put, since
                // stream_put needs the recorder that init builds.
                Kinesis kinesis = new Kinesis();
                kinesis.init(mContext);
                JSONArray attributes = new JSONArray();
                JSONObject att_object = new JSONObject();
                att_object.put("label", "廣告素材")
                        .put("value", tracker_label)
                        .put("category", "精準行銷")
                        .put("action", "精準_廣告曝光");
                attributes.put(att_object);
                kinesis.stream_put(mContext, attributes, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even when the Kinesis setup threw, because that exception is caught
            // above.
            return true;
        } else {
            return false;
        }
    }

}
