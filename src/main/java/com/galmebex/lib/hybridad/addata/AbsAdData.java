/*
 * Parses an ad-response JSON string into a status, an error message, an ad type, an ad-level
 * metadata block and a list of raw item strings, and leaves the typed parsing of extra fields and
 * items to subclasses. A caller creates a subclass and calls from(). It reads status and
 * error_message, and only when status is true does it check ad_type against the expected type,
 * call prtParseExtraData, parse ad_metaData, copy ad_list into getAdStrList() and then call
 * prtParseAdListStr. JSON failures surface as UdnAdParseJsonException.
 */
package com.galmebex.lib.hybridad.addata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAdData {

    /**
     * Stays empty when the response status is false, and mMetaData keeps its field-less default,
     * because both are set only inside the status branch.
     */
    private String mAdType = "";
    private MetaData mMetaData = new MetaData();
    private List<String> mAdStrList = new ArrayList<>();
    private boolean mStatus;
    private String mErrMsg;

    public String getErrMsg() {
        return mErrMsg;
    }

    public String getAdType() {
        return mAdType;
    }

    /**
     * For derivedClass extract data ( from getAdStrList() ) to the corresponding type data list.
     */
    public List<String> getAdStrList() {
        return mAdStrList;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public boolean status() {
        return mStatus;
    }

    /**
     * Throw UdnAdParseJsonException  The parameter expAdType is for checking if the ad type is an expected type.
     * DerivedClass needs to throw UdnAdParseJsonException for any extract data error
     */
    public void from(String jsonAdDataStr, String expAdType) throws UdnAdParseJsonException {

        try {
            JSONObject jsonObj = new JSONObject(jsonAdDataStr);

            mStatus = jsonObj.getBoolean("status");
            // error_message is read before the status check, so a response without it fails even
            // when status is true.
            mErrMsg = jsonObj.getString("error_message");

            if( mStatus ) {
                mAdType = jsonObj.getString("ad_type");

                // Float_ and Interstitial_ are prefix families: any ad_type that starts with one
                // of them passes, while every other expected type must match exactly.
                switch (expAdType) {
                    case "Float_":
                    case "Interstitial_":
                        if (!mAdType.startsWith(expAdType)) {
                            throw new UdnAdParseJsonException("AbsAdData.from(): Unexpected Ad-Type. \nExpected Ad-Type = " + expAdType + ", actual Ad-Type = " + mAdType);
                        }
                        break;

                    default:
                        if (!mAdType.equals(expAdType)) {
                            throw new UdnAdParseJsonException("AbsAdData.from(): Unexpected Ad-Type. \nExpected Ad-Type = " + expAdType + ", actual Ad-Type = " + mAdType);
                        }
                        break;
                }

                // Extra data is parsed before ad_metaData and ad_list, so a subclass rejection
                // such as a too-small page count stops the parse before any item is read.
                prtParseExtraData( jsonObj );

                mMetaData = MetaData.from(jsonObj.getJSONObject("ad_metaData"));

                try {
                    // Exception if jsonArr.length() == 0
                    JSONArray jsonArr = jsonObj.getJSONArray("ad_list");
                    // An empty array is rejected here; this exception is not a JSONException, so
                    // it passes through the inner catch unchanged.
                    if (jsonArr.length() == 0) {
                        throw new UdnAdParseJsonException("AbsAdData.from(): jsonArr.length() == 0");
                    }

                    for( int idx=0; idx < jsonArr.length(); idx++ ) {
                        mAdStrList.add( jsonArr.getString(idx));
                    }

                    // For derivedClass extract data ( from getAdStrList() ) to the corresponding type data list.
                    prtParseAdListStr(mAdStrList);
                } catch( JSONException e ) {
                    // Turns JSON errors from ad_list, or from a subclass's item parsing (which
                    // declares only JSONException), into the single exception type that callers
                    // handle.
                    throw new AbsAdData.UdnAdParseJsonException("AbsAdData.from(): " + e.getMessage() );
                }

            }
        } catch( JSONException e ) {
            e.printStackTrace();
            throw new AbsAdData.UdnAdParseJsonException("AbsAdData.from(): " + e.toString() );  // Throw UdnAdParseJsonException
        }

    }

    protected abstract void prtParseExtraData( JSONObject jsonObj ) throws JSONException, UdnAdParseJsonException;
    protected abstract void prtParseAdListStr(List<String> adStrList) throws JSONException;

    public static class UdnAdParseJsonException extends Exception {
        private static final long serialVersionUID = -2072139798036512715L;
        UdnAdParseJsonException(String message) {
            super(message);
        }
    }

    static class MetaData {

        private String mAdName;
        private String mMaterialPosition;

        String getAdName() {
            return mAdName;
        }

        String getMaterialPosition() {
            return mMaterialPosition;
        }

        static MetaData from( JSONObject jsonAdDataMetaData ) throws JSONException {

            MetaData retMetaData = new MetaData();
            retMetaData.mAdName = jsonAdDataMetaData.getString("ad_name");
            retMetaData.mMaterialPosition = jsonAdDataMetaData.getString("material_position");

            return retMetaData;
        }
    }
}
