/*
 * Parses simple-ad responses, which have no extra top-level fields, and turns each ad_list entry
 * into a SimpleMatterData that holds a URL.
 */
package com.galmebex.lib.hybridad.addata;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAdData extends AbsAdData {

    private SimpleMatterDataList mSimMatDataList;


    public SimpleMatterDataList getMatDataList() {
        return mSimMatDataList;
    }


    @Override
    protected void prtParseExtraData(JSONObject jsonObj) throws JSONException, UdnAdParseJsonException {

        // No extra data for this ad type.
    }

    @Override
    protected void prtParseAdListStr(List<String> adStrList) throws JSONException {
        // The list is built with the base class's parsed ad metadata so each item can combine it
        // with its own.
        mSimMatDataList = new SimpleMatterDataList( getMetaData() );
        mSimMatDataList.from( adStrList );
    }
}
