package com.galmebex.offer.data_model;

import java.io.Serializable;

/**
 * 產品是否已閱讀的 dbmodel
 */
public class ReadCheck implements Serializable {
    /** 產品文件 */
    private  String jobId;
    /** 是否以讀 (0:無  1:以讀) */
    private  int readCheck;

    /**
     * 建構子
     */
    public  ReadCheck(){

    }

    /**
     * 建構子
     * @param id 產品文件
     * @param mReadCheck 0: 未讀 1:以讀
     */
    public  ReadCheck(String id , int mReadCheck){
        jobId = id;
        // No range check is made. Only 0 (unread) and 1 (read) are described as meaningful. The
        // no-argument constructor leaves readCheck at 0, meaning unread, and jobId at null.
        readCheck = mReadCheck;
    }

    /** 設定產品文件
     * @param mId 產品文件*/
    public void setJobId(String mId){
        jobId = mId;
    }
    /** 取得產品文件
     * @return 產品文件*/
    public String getJobId(){
        return jobId;
    }
    /** 設定是否已閱讀
     * @param readMark 是否已閱讀 (1:以讀)*/
    public void setReadCheck(int readMark){
        readCheck = readMark;
    }
    /** 取得是否已閱讀
     * @return 是否已閱讀 (1:以讀)*/
    public int getReadCheck(){
        return readCheck;
    }

}
