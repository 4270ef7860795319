/*
 * Holds the offer service's endpoint addresses as public string constants, for code that sends
 * offer requests to read.
 */
package com.galmebex.offer;

public class OfferApiConnection {

    public static final String GET_UDN_PUSHOFFERLIST_URL = "" ;
    public static final String GET_UDN_ACTIVITYOFFERLIST_URL = "http://203.0.113.10:8080/crm/GetTimeOfferByJobId.do" ;
    public static final String GET_UDN_VALIDOFFERLIST_URL = "https://crm-api.example/crm/GetValidDiscountList.do" ;
    public static final String GET_UDN_GETLATESTJOBID_URL = "https://crm-api.example/crm/GetLatesetJobId.do" ;



}
