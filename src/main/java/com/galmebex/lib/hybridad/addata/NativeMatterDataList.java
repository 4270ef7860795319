/*
 * Holds native-ad items, each carrying a title, an image, a link, a summary and item metadata. The
 * base list's from() gets an empty NativeMatterData from prtNewChild() and has it parse one JSON
 * string.
 */
package com.galmebex.lib.hybridad.addata;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMatterDataList extends AbsMatterDataList<NativeMatterDataList.NativeMatterData> {

    private static final long serialVersionUID = 5778009559564621275L;

    NativeMatterDataList(AbsAdData.MetaData adMetaData) {
        super(adMetaData);
    }

    @Nullable
    public NativeMatterData get(@NonNull String id) {
        // Narrows the result of the base lookup and returns null when no item has the id.
        return (NativeMatterData) super.get(id);
    }


    public class NativeMatterData extends AbsMatterData {

        private String mTitle;
        private String mImage;
        private String mLink;
        private String mSummary;

        public String getTitle() {
            return mTitle;
        }

        public String getImage() {
            return mImage;
        }

        public String getLink() {
            return mLink;
        }

        public String getSummary() {
            return mSummary;
        }

        @Override
        public boolean equals(Object obj) {
            // Items are equal only when title, image, link, summary and metadata all match.
            if( obj instanceof NativeMatterData ) {
                NativeMatterData matData = (NativeMatterData) obj;
                return matData.getTitle().equals(getTitle())
                        && matData.getImage().equals(getImage())
                        && matData.getLink().equals(getLink())
                        && matData.getSummary().equals(getSummary())
                        && matData.getMetaData().equals(getMetaData());
            } else {
                return super.equals(obj);
            }
        }

        @Override
        void from( String jsonAdMatterDataStr ) throws JSONException {
            // Requires the title, image, link, summary and metaData keys; the first missing key
            // throws JSONException, which stops the parse of the whole list.
            JSONObject jsonObj = new JSONObject( jsonAdMatterDataStr );
            mTitle = jsonObj.getString("title");
            mImage = jsonObj.getString("image");
            mLink = jsonObj.getString("link");
            mSummary = jsonObj.getString("summary");
            mMetaData = NativeMatterDataList.MetaData.from(jsonObj.getJSONObject("metaData"));
        }
    }

    @Override
    protected NativeMatterData prtNewChild() {
        // The new inner instance is bound to this list, which is how it later reaches the list's
        // ad metadata.
        return new NativeMatterData();
    }
}
