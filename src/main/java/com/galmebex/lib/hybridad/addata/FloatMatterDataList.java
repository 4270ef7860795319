/*
 * Holds float-ad items, each with a main image, a button image, a link and item metadata.
 * prtNewChild() supplies empty FloatMatterData objects, and the base list's from() fills them one
 * JSON string at a time.
 */
package com.galmebex.lib.hybridad.addata;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatMatterDataList extends AbsMatterDataList<FloatMatterDataList.FloatMatterData> {

    private static final long serialVersionUID = 7239546115462509544L;

    FloatMatterDataList(AbsAdData.MetaData adMetaData ) {
        super(adMetaData);
    }

    @Nullable
    public FloatMatterData get(@NonNull String id) {
        // The cast only narrows the result of the base lookup; null passes through for an unknown
        // id.
        return (FloatMatterData) super.get(id);
    }



    public class FloatMatterData extends AbsMatterData {

        private String mMainImg;
        private String mButtonImg;
        private String mLink;

        public String getMainImg() {
            return mMainImg;
        }

        public String getButtonImg() {
            return mButtonImg;
        }

        public String getLink() {
            return mLink;
        }

        public boolean hasMainView() {
            // Returns false for a null or empty main image; for example, main_image set to an
            // empty string gives false. The button image is not considered.
            return mMainImg != null && !mMainImg.isEmpty();
        }

        @Override
        public boolean equals(Object obj) {
            // Compares all three content strings plus the item metadata, so two items that differ
            // only in link are unequal.
            if( obj instanceof FloatMatterData ) {
                FloatMatterData matData = (FloatMatterData) obj;
                return matData.getMainImg().equals(getMainImg())
                        && matData.getButtonImg().equals(getButtonImg())
                        && matData.getLink().equals(getLink())
                        && matData.getMetaData().equals(getMetaData());
            } else {
                return super.equals(obj);
            }
        }

        @Override
        void from(String jsonAdMatterDataStr) throws JSONException {

            JSONObject jsonObj = new JSONObject( jsonAdMatterDataStr );

            // All four keys are required; a missing one throws JSONException, and fields read
            // before it stay set on this item.
            mMainImg = jsonObj.getString("main_image");
            mButtonImg = jsonObj.getString("button_image");
            mLink = jsonObj.getString("link");
            mMetaData = FloatMatterDataList.MetaData.from(jsonObj.getJSONObject("metaData"));

        }
    }

    @Override
    protected FloatMatterData prtNewChild() {
        return new FloatMatterData();
    }

}
