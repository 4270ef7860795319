/*
 * Parses native-ad responses, which have no extra top-level fields, and turns each ad_list entry
 * into a NativeMatterData item.
 */
package com.galmebex.lib.hybridad.addata;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdData extends AbsAdData{

    private NativeMatterDataList mNativeMatDataList;

    public NativeMatterDataList getMatDataList() {
        return mNativeMatDataList;
    }

    @Override
    protected void prtParseExtraData(JSONObject jsonObj) throws JSONException, UdnAdParseJsonException {
        // No extra data for this ad type.
    }

    @Override
    protected void prtParseAdListStr(List<String> adStrList) throws JSONException {
        // The list is created after the base class has parsed ad_metaData, which gives every item
        // access to that metadata.
        mNativeMatDataList = new NativeMatterDataList( getMetaData() );
        mNativeMatDataList.from( adStrList );
    }
}
