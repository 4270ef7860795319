/*
 * Holds the app's remote endpoint URLs as public static String fields read from anywhere in the
 * app. The fields are not final, so any code can reassign one, and every later reader sees the new
 * value. Several values end in "=", "uid=" or "?" so that callers append a query value directly.
 * UPaper_Channels_Content holds the placeholders [cate] and [article], which callers must replace
 * before use.
 */
package com.galmebex.api;

/**
 * 全域的 api
 *
 */
public class API_Connection {

    //台北市區公車
    public static String BusStopAPI = "https://api5.example/apps/metro_test/Bus/nosql/BusPlate_v0206.php?stopZh=";
    /**
     * Same script as BusStopAPI, but this one is queried by route ID instead of stop name.
     */
    public static String BusRouteAPI = "https://api5.example/apps/metro_test/Bus/nosql/BusPlate_v0206.php?routeID=";
    public static String BusStop_WEARAPI = "http://data.example/apps/metro_test/Bus/nosql/BusPlate_wear.php?stopZh=";

    //台北市區公車更新db
    public static String BusDB_URL = "http://data.example/apps/metro_test/Bus/bus0525.db";
    /**
     * The Post endpoint carries no user ID in its query, while the matching Get endpoint ends with
     * "uid=" for the caller to append one.
     */
    public static String Bus_SyncMember_Post = "http://data.example/apps/metro_test/Member/nosql/Sync_MemberFavoriteGroup.php?app=traffic";
    public static String Bus_SyncMember_Get = "http://data.example/apps/metro_test/Member/nosql/Get_MemberFavoriteGroup.php?app=traffic&uid=";

    //便利商店
    public static String CVS_URL = "http://data.example/apps/metro_test/CVS/CVS_GetData.php?";

    //UBIKE api
    public static String UbikeDataAPI = "http://data.example/apps/metro_test/Ubike/UbikeGetData.php";
    public static String UbikeData_WEARAPI = "http://data.example/apps/metro_test/Ubike/UbikeGetData_wear.php";
    /**
     * Points to a static JSON file rather than a script, so it takes no query.
     */
    public static String Ubike_AttentionData = "http://data.example/apps/metro_test/Ubike/ubike_attention.json";

    //高鐵
    public static String HSRDataAPI_north = "http://data.example/apps/metro_test/HSR/north_0606.json";
    /**
     * The north and south files are separate; a caller needs both to cover each direction.
     */
    public static String HSRDataAPI_south = "http://data.example/apps/metro_test/HSR/south_0606.json";

    public static String HSR_Booking_Url = "https://irs.thsrc.com.tw/IMINT/";//高鐵訂票

    public static String MRT_Info = "http://data.example/apps/metro_test/mrt_group/mrt_info2.php"; //取得所有捷運資料

    public static String MoreAPP_xml = "https://api7.example/apps/metro/moreapp/moreapp.xml";     //更多應用APP


    /**
     * The same Post/Get pairing as the bus favorites, but for the favorites script without
     * "Group".
     */
    public static String SyncMember_Post = "http://data.example/apps/metro_test/Member/nosql/Sync_MemberFavorite.php?app=traffic";
    public static String SyncMember_Get = "http://data.example/apps/metro_test/Member/nosql/Get_MemberFavorite.php?app=traffic&uid=";

    public static String Member_add = "https://api7.example/official/Member/MemberReg.php?app=traffic"; // 會員註冊
    public static String Member_add_success = "https://api7.example/official/Member/success"; // 會員註冊成功
    public static String Member_forget = "https://api7.example/official/Member/MemberResPwd.php?app=traffic"; // 忘記密碼

    public static String Traffic_UpdateCheck = "http://data.example/apps/metro_test/Class/Traffic_UpdateCheck.php"; //post獲取api更新狀況

    public static String CarParking_API = "http://data.example/apps/metro_test/CarParking/carparking_api.php";  //私車停車


    public static String user_default_img = "http://data.example/apps/metro_test/mrt_group/bg_bighead_on.png"; //userImage
    /**
     * Ends with "?", so the caller supplies the whole query string.
     */
    public static String MRT_Line_API = "http://data.example/apps/metro_test/mrt_group/mrt_getData_0218.php?";

    public static String UPaper_web = "http://coupons.example?entry=app";
    public static String UPaper_Channels = "https://feed.example/news/6649";
    /**
     * Both placeholders must be substituted before this URL can be requested.
     */
    public static String UPaper_Channels_Content = "https://news-api.example/datafeed/news/article/[cate]/[article].json";


    public static String DFP_Check_API = "https://config.example/ad-dfp/traffic.json"; //是否放廣告的 api


    //會員註冊
    public static String Service_url = "https://account.example/member/m_register_app.html";
    /**
     * A plain page URL with no query, opened as is.
     */
    public static String Privacy_url = "http://corp.example/2c/m_privacy.htm";

}
