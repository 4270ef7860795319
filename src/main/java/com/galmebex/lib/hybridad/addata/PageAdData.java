/*
 * Parses page-ad responses: besides the item list, which reuses SimpleMatterDataList, it reads and
 * checks ad_page_times.
 */
package com.galmebex.lib.hybridad.addata;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageAdData extends AbsAdData {

    private SimpleMatterDataList mSimpMatDataList;
    /**
     * Stays -1 until a parse with status true reaches prtParseExtraData.
     */
    private int mPageTimes = -1;

    public int getPageTimes() {
        return mPageTimes;
    }

    public SimpleMatterDataList getMatDataList() {
        return mSimpMatDataList;
    }

    @Override
    protected void prtParseExtraData(JSONObject jsonObj) throws JSONException, AbsAdData.UdnAdParseJsonException {
        mPageTimes = jsonObj.getInt("ad_page_times");
        // A count below 2 rejects the whole response; for example, an ad_page_times of 1 throws
        // here before any ad_list entry is read.
        if (mPageTimes < 2) {
            throw new AbsAdData.UdnAdParseJsonException("prtParseExtraData(): adData.mPageTimes < Const.MIN_PAGE_AD_PAGE_TIMES ( = " + mPageTimes + ")");
        }
    }

    @Override
    protected void prtParseAdListStr(List<String> adStrList) throws JSONException {
        mSimpMatDataList = new SimpleMatterDataList( getMetaData() );
        mSimpMatDataList.from( adStrList );
    }
}
