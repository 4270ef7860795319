/*
 * Combines ad-level metadata, which supplies the ad name and material position, with one item's
 * metadata, which supplies the campaign, group, id and material name, behind one set of getters.
 * Both sources are held by reference and read on every call.
 */
package com.galmebex.lib.hybridad.addata;

/*
    確保外面存取 AdMetaData 的一致性, 不管資料來自於 AdData/MetaData 或 MatterData/MetaData
 */
public class UdnAdMetaData {

    private final AbsAdData.MetaData mAdMetaData;
    private final AbsMatterDataList.MetaData mMatMetaData;

    public UdnAdMetaData(AbsAdData.MetaData adMetaData, AbsMatterDataList.MetaData matMetaData) {
        mAdMetaData = adMetaData;
        mMatMetaData = matMetaData;
    }

    public String getAdName() {
        return mAdMetaData.getAdName();
    }

    public String getCampaignName() {
        return mMatMetaData.getCampaignName();
    }

    public String getGroupName() {
        return mMatMetaData.getGroupName();
    }

    public String getId() {
        return mMatMetaData.getId();
    }

    public String getMaterialPosition() {
        return mAdMetaData.getMaterialPosition();
    }

    public String getMaterialName() {
        return mMatMetaData.getMaterialName();
    }


}
