/*
 * Parses float-ad responses, which have no extra top-level fields, and turns each ad_list entry
 * into a FloatMatterData item.
 */
package com.galmebex.lib.hybridad.addata;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatAdData extends AbsAdData {

    private FloatMatterDataList mFloatMatDataList;


    public FloatMatterDataList getMatDataList() {
        return mFloatMatDataList;
    }


    @Override
    protected void prtParseExtraData(JSONObject jsonObj) throws JSONException, UdnAdParseJsonException {

        // No extra data for this ad type.
    }

    @Override
    protected void prtParseAdListStr(List<String> adStrList) throws JSONException {
        // The list is built with the ad metadata that the base class has already parsed, so its
        // items can report it.
        mFloatMatDataList = new FloatMatterDataList( getMetaData() );
        mFloatMatDataList.from( adStrList );
    }
}
