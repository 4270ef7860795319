/*
 * Holds one scenic spot's eight text values: station, spot name, address, phone, transport info,
 * opening hours, introduction and news, in the same order as the eight columns getMRTViewJsonArray
 * reads. Values arrive through the constructor, whose parameter order must follow that list, and
 * can be read or replaced through the public fields or the getter and setter pairs.
 */
package com.galmebex.mrtmap;

public class MRT_View_Model {

    /**
     * Stores each argument as given, nulls included, with no checks.
     */
    public MRT_View_Model(String _MRT_Name, String _View_Name, String _View_Address, String _Phone, String _TrafficInfo,
                          String _OpenTime, String _View_Introduction,String _NEWS ){
        this.MRT_Name = _MRT_Name;
        this.View_Name = _View_Name;
        this.View_Address = _View_Address;
        this.Phone = _Phone;
        this.TrafficInfo = _TrafficInfo;
        this.OpenTime = _OpenTime;
        this.View_Introduction = _View_Introduction;
        this.NEWS = _NEWS;
    }

    /**
     * Fields are public, so the setters are not the only way to change them.
     */
    public String MRT_Name;
    public String View_Name;
    public String View_Address;
    public String Phone;
    public String TrafficInfo;
    public String OpenTime;
    public String View_Introduction;
    public String NEWS;
    public String getMRT_Name() {
        return this.MRT_Name;
    }

    public void setMRT_Name(String MRT_Name) {
        this.MRT_Name = MRT_Name;
    }
    public String getView_Name() {
        return this.View_Name;
    }

    public void setView_Name(String View_Name) {
        this.View_Name = View_Name;
    }
    public String getView_Address() {
        return this.View_Address;
    }

    public void setView_Address(String View_Address) {
        this.View_Address = View_Address;
    }
    public String getPhone() {
        return this.Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

    public String getTrafficInfo() {
        return this.TrafficInfo;
    }

    public void setTrafficInfo(String TrafficInfo) {
        this.TrafficInfo = TrafficInfo;
    }
    public String getOpenTime() {
        return this.OpenTime;
    }

    public void setOpenTime(String OpenTime) {
        this.OpenTime = OpenTime;
    }
    public String getView_Introduction() {
        return this.View_Introduction;
    }

    public void setView_Introduction(String View_Introduction) {
        this.View_Introduction = View_Introduction;
    }
    public String getNEWS() {
        return this.NEWS;
    }

    public void setNEWS(String NEWS) {
        this.NEWS = NEWS;
    }

}
