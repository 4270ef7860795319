/*
 * Decides whether an ad slot may show by consulting ad settings saved in udnDfp.json under the
 * app's external files directory. checkAdOpen stores the context, then ReadJsonData parses the
 * file. The method answers false only for an entry that matches the slot and is marked "no"; every
 * other outcome answers true.
 */
package com.galmebex.dfpchecklib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpCheck{

    public Context mContext;
    public DfpCheck(){

    }
    public Boolean checkAdOpen(Context _Context, String mTag, String mWidth, String mHigh, boolean mGdnJudge){
        mContext = _Context;
        JSONObject _JsonObj = ReadJsonData();
        if(_JsonObj !=null){
            try {
                JSONObject object = _JsonObj;
                // walk every key of the stored ad settings
                Iterator<String> keys = object.keys();
                int index = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object o = object.get(key);
                    // keys are named tag_width_height
                    index++;
                    // For tag "home", width "320" and height "50", the name must be "home_320_50"
                    // and the entry's "tag" field must be "home". The entry is parsed only when
                    // the name matches.
                    if(object.names().get(index-1).toString().equals(mTag+"_"+mWidth+"_"+mHigh) && (new JSONObject(o.toString()).optString("tag").equals(mTag))){
                        if(mGdnJudge){
                            // With mGdnJudge set, both flags must be "no" to block. A missing
                            // field reads as "" and so does not block.
                            if (new JSONObject(o.toString()).optString("shown").equals("no") && new JSONObject(o.toString()).optString("gdn_shown").equals("no")) {
                                return false;
                            }
                        }else{
                            if (new JSONObject(o.toString()).optString("shown").equals("no")) {
                                return false;
                            }
                        }
                    }
                }
            }
            catch (JSONException e){
                // A matching value that is not a JSON object throws here, and the method falls
                // through to true.
                e.printStackTrace();
            }
        }
        return true;
    }

    public JSONObject ReadJsonData(){
        try {
            File fileEvents = new File(mContext.getExternalFilesDir(null), "udnDfp.json");
            if(fileEvents.exists()){
                FileInputStream is = new FileInputStream(fileEvents);
                byte[] buffer;
                try {
                    int size = is.available();
                    buffer = new byte[size];
                    is.read(buffer);
                } finally {
                    is.close();
                }
                String mResponse = new String(buffer);
                return new JSONObject(mResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the file is absent or anything fails, including an unset mContext or
        // invalid JSON.
        return null;
    }

}
