/*
 * Holds a list of parsed ad items that all share one ad-level metadata block. from() takes the raw
 * item strings, gets an empty child from prtNewChild(), lets the child parse itself and appends it
 * in input order. Because AbsMatterData is an inner class, each child can reach the enclosing
 * list's ad metadata and combine it with its own item MetaData in getAdMetaData(). Items are
 * looked up by the id field of their MetaData.
 */
package com.galmebex.lib.hybridad.addata;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsMatterDataList<C extends AbsMatterDataList.AbsMatterData> extends ArrayList<C> {

    private static final long serialVersionUID = -8774159084866252053L;

    private final AbsAdData.MetaData mAdMetaData;

    protected AbsMatterDataList( AbsAdData.MetaData adMetaData ) {
        mAdMetaData = adMetaData;
    }

    /**
     * Stops at the first item whose JSON fails to parse; items parsed before it stay in the list.
     */
    void from( List<String> adStrList ) throws JSONException {
        for( String jsonAdDataStr : adStrList) {
            C newMatData = prtNewChild();
            newMatData.from( jsonAdDataStr );
            add( newMatData );
        }
    }


    /// --- Extra public API ---
    @Nullable
    public C get(@NonNull String id ) {

        // Scans in list order and returns the first item whose id equals the argument, or null
        // when none does, so with duplicate ids the later items are never returned.
        for( C matData : this ) {
            if (matData.getMetaData().getId().equals(id) ) {
                return matData;
            }
        }
        return null;
    }

    public List<String> getIdList() {

        // Ids come back in list order, duplicates included.
        List<String> retIdList = new ArrayList<>();
        for( C matData : this ) {
            retIdList.add(matData.getMetaData().getId());
        }
        return retIdList;
    }


    /// --- Inside class and method
    public abstract class AbsMatterData {

        /**
         * Set only by from(), so it is null for a child that has not yet parsed its JSON.
         */
        protected MetaData mMetaData;

        public UdnAdMetaData getAdMetaData() {
            // Builds a new view on each call, pairing the list's ad metadata with this item's
            // metadata.
            return new UdnAdMetaData( mAdMetaData, mMetaData );
        }

        public MetaData getMetaData() {
            return mMetaData;
        }

        @Override
        public boolean equals(Object obj) {
            // Two items of any subclass are equal here when their MetaData values match field by
            // field; subclasses add their own content fields to the comparison.
            if( obj instanceof AbsMatterDataList.AbsMatterData ) {
                AbsMatterDataList.AbsMatterData matData = (AbsMatterDataList.AbsMatterData) obj;
                return matData.getMetaData().equals(this.getMetaData());
            } else {
                return super.equals(obj);
            }
        }

        void from( String jsonAdMatterDataStr ) throws JSONException {
            JSONObject jsonObj = new JSONObject( jsonAdMatterDataStr );
            // Reads only the nested metaData object; subclasses override this to also read their
            // own fields.
            mMetaData = MetaData.from(jsonObj.getJSONObject("metaData"));
        }

        @Override
        public String toString() {
            return mMetaData.toString();
        }
    }

    protected abstract C prtNewChild();


    public static class MetaData {

        private String mCampaignName;
        private String mGroupName;
        private String mId;
        private String mMaterialName;

        public String getMaterialName() {
            return mMaterialName;
        }

        public String getCampaignName() {
            return mCampaignName;
        }

        public String getGroupName() {
            return mGroupName;
        }

        public String getId() {
            return mId;
        }

        @Override
        public boolean equals(Object obj) {
            if( obj instanceof AbsMatterDataList.MetaData ) {
                AbsMatterDataList.MetaData objMetaData = (AbsMatterDataList.MetaData) obj;
                return objMetaData.getMaterialName().equals(getMaterialName())
                        && objMetaData.getCampaignName().equals(getCampaignName())
                        && objMetaData.getGroupName().equals(getGroupName())
                        && objMetaData.getId().equals(getId());
            } else {
                return super.equals(obj);
            }
        }

        public static MetaData from(JSONObject jsonAdMatterDataMetaData) throws JSONException {

            // Each of the four keys is required; a missing one makes getString throw
            // JSONException.
            MetaData retMetaData = new MetaData();
            retMetaData.mCampaignName = jsonAdMatterDataMetaData.getString("campaign_name");
            retMetaData.mGroupName = jsonAdMatterDataMetaData.getString("group_name");
            retMetaData.mId = jsonAdMatterDataMetaData.getString("id");
            retMetaData.mMaterialName = jsonAdMatterDataMetaData.getString("material_name");

            return retMetaData;
        }

        @Override
        public String toString() {
            return "{" + mCampaignName + ", " + mGroupName + ", " + mId + ", " + mMaterialName + "}";
        }
    }
}
