package com.galmebex.offer.data_model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 車友專區產品的資料存取model
 */
public class ValidOffer implements Serializable {
    /** 產品文件 */
    private String jobId;
    /** 產品名稱 */
    private String title;
    /** 產品起始時間*/
    private String begTm;
    /** 產品結束時間*/
    private String endTm;
    /** 產品內容*/
    private String content;
    /** 產品地點 */
    private String add;
    /** 產品連絡電話 */
    private String tel;
    /** 產品按鈕名稱 */
    private String btnnm;
    /** 是否要使用 app瀏覽器開啟 */
    private String browsertype;
    /** 最後頁連結 */
    private String finalPage;
    /** QRcode Image */
    private String qrcodeURL;

    /** 內嵌圖片 */
    private ArrayList<ImageURLList> imageURLList;

    /**
     * 取得產品文件
     * @return 產品文件
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * 設定產品文件
     * @param jobId 產品文件
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * 取得產品名稱
     * @return 產品名稱
     */
    public String getTitle() {
        return title;
    }

    /**
     * 設定產品名稱
     * @param title 產品名稱
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 取得產品起始時間
     * @return 產品起始時間
     */
    public String getBegTm() {
        // Times are unparsed strings, and nothing here checks that begTm comes before endTm.
        return begTm;
    }

    /**
     * 設定產品起始時間
     * @param begTm 產品起始時間
     */
    public void setBegTm(String begTm) {
        this.begTm = begTm;
    }

    /**
     * 取得產品結束時間
     * @return 產品結束時間
     */
    public String getEndTm() {
        return endTm;
    }

    /**
     * 設定產品結束時間
     * @param endTm 產品結束時間
     */
    public void setEndTm(String endTm) {
        this.endTm = endTm;
    }

    /**
     * 取得產品內容
     * @return 產品內容
     */
    public String getContent() {
        return content;
    }

    /**
     * 設定產品內容
     * @param content 產品內容
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 取得產品地點
     * @return 產品地點
     */
    public String getAdd() {
        return add;
    }

    /**
     * 設定產品地點
     * @param add 產品地點
     */
    public void setAdd(String add) {
        this.add = add;
    }

    /**
     * 取得產品連絡電話
     * @return 產品連絡電話
     */
    public String getTel() {
        return tel;
    }

    /**
     * 設定產品連絡電話
     * @param tel 產品連絡電話
     */
    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * 取得產品按鈕名稱
     * @return 產品按鈕名稱
     */
    public String getBtnnm() {
        return btnnm;
    }

    /**
     * 設定產品按鈕名稱
     * @param btnnm 產品按鈕名稱
     */
    public void setBtnnm(String btnnm) {
        this.btnnm = btnnm;
    }

    /**
     * 取得是否要使用 app瀏覽器開啟
     * @return 是否要使用 app瀏覽器開啟
     */
    public String getBrowsertype() {
        return browsertype;
    }

    /**
     * 設定是否要使用 app瀏覽器開啟
     * @param browsertype 是否要使用 app瀏覽器開啟
     */
    public void setBrowsertype(String browsertype) {
        this.browsertype = browsertype;
    }

    /** 取得QRcode Image
     * @return QRcode Image */
    public String getQrcodeURL() {
        return qrcodeURL;
    }

    /** 設定QRcode Image
     * @param qrcodeURL QRcode Image*/
    public void setQrcodeURL(String qrcodeURL) {
        this.qrcodeURL = qrcodeURL;
    }

    /**
     * 取得最後頁連結
     * @return 最後頁連結
     */
    public String getFinalPage() {
        return finalPage;
    }

    /**
     * 設定最後頁連結
     * @param finalPage 最後頁連結
     */
    public void setFinalPage(String finalPage) {
        this.finalPage = finalPage;
    }

    /** 取得內嵌圖片 列表
     * @return 內嵌圖片 列表*/
    public ArrayList<ImageURLList> getImageURLList() {
        // Returns the stored list itself, not a copy, so a caller's edits show up in this object.
        // It stays null until setImageURLList is called.
        return imageURLList;
    }

    /** 設定內嵌圖片 列表
     * @param imageURLList 內嵌圖片 列表*/
    public void setImageURLList(ArrayList<ImageURLList> imageURLList) {
        // Stores the given list by reference, so later changes made by the caller through that
        // list also change this object.
        this.imageURLList = imageURLList;
    }

    /**
     * This element type must implement Serializable, because the list of elements is serialized
     * together with ValidOffer. A non-serializable element would make serializing the whole offer
     * fail.
     */
    public static class ImageURLList implements Serializable {
        /** 內嵌圖片 */
        private String imageURLList;

        /** 取得內嵌圖片
         * @return 內嵌圖片*/
        public String getImageURLList() {
            return imageURLList;
        }

        /** 設定內嵌圖片
         * @param imageURLList 內嵌圖片*/
        public void setImageURLList(String imageURLList) {
            this.imageURLList = imageURLList;
        }
    }
}
