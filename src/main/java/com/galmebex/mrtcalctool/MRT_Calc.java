/*
 * Finds the metro station nearest to a GPS position and relates stations to one another. It uses
 * parallel static arrays of station names, latitudes, longitudes and detection radii, plus one
 * array per line that lists its stations in order. Every distance comes from getDistance, which
 * the nearest-station lookup, the two distance-sorted lists and the route-length sum all call.
 * Station names are the only link between the line arrays and the coordinate arrays, and they are
 * matched by exact string equality. No method writes to any of the arrays.
 */
package com.galmebex.mrtcalctool;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static data. The instance methods read the same static arrays and keep no per-object
 * state, so every instance gives the same results.
 */
public class MRT_Calc {
    /* 所有捷運站 */

    public static String[] TotalMRTName = {
            "南港展覽館", "南港軟體園區", "東湖", "葫洲", "大湖公園", "內湖", "文德", "港墘", "西湖",
            "劍南路", "大直", "松山機場", "中山國中", "南京復興", "忠孝復興", "大安", "科技大樓",
            "六張犁", "麟光", "辛亥", "萬芳醫院", "萬芳社區", "木柵", "動物園",
            "淡水", "紅樹林", "竹圍", "關渡", "忠義", "復興崗", "北投", "新北投", "奇岩", "唭哩岸", "石牌",
            "明德", "芝山", "士林", "劍潭", "圓山", "民權西路", "雙連", "中山", "台北車站",
            "台大醫院", "中正紀念堂", "小南門", "古亭", "台電大樓", "公館", "萬隆", "景美", "大坪林", "七張",
            "新店區公所", "新店", "小碧潭",
            "蘆洲", "三民高中", "徐匯中學", "三和國中", "三重國小", "迴龍", "丹鳳", "輔大", "新莊", "頭前庄",
            "先嗇宮", "三重", "菜寮", "台北橋", "大橋頭", "中山國小", "行天宮", "松江南京", "忠孝新生", "東門",
            "頂溪", "永安市場", "景安", "南勢角",
            "南港", "昆陽", "後山埤", "永春", "市政府", "國父紀念館", "忠孝敦化", "善導寺", "西門", "龍山寺",
            "江子翠", "新埔", "板橋", "府中", "亞東醫院", "海山", "土城", "永寧",
            "動物園", "動物園內站", "指南宮", "貓空",
            "大安森林公園", "信義安和", "台北101/世貿", "象山", "北門", "台北小巨蛋", "南京三民", "松山", "頂埔" };
    /* 捷運路線 */

    public static String[] mrt_line_one = {
            "南港展覽館", "南港軟體園區", "東湖", "葫洲", "大湖公園", "內湖", "文德", "港墘", "西湖",
            "劍南路", "大直", "松山機場", "中山國中", "南京復興", "忠孝復興", "大安", "科技大樓",
            "六張犁", "麟光", "辛亥", "萬芳醫院", "萬芳社區", "木柵", "動物園" }; // Brown line

    /**
     * Each line array lists its stations in travel order. getNearMRT reads neighbours by position,
     * and getMRT_Linetype reports a code from 1 to 5 for each array that holds the name, so a
     * transfer station must be spelled identically in every array it appears in.
     */
    public static String[] mrt_line_two = {
            "淡水", "紅樹林", "竹圍", "關渡", "忠義", "復興崗", "北投", "奇岩", "唭哩岸", "石牌",
            "明德", "芝山", "士林", "劍潭", "圓山", "民權西路", "雙連", "中山", "台北車站",
            "台大醫院", "中正紀念堂", "東門", "大安森林公園", "大安", "信義安和", "台北101/世貿", "象山" };// Red line

    public static String[] mrt_line_three = {
            "松山", "南京三民", "台北小巨蛋", "南京復興", "松江南京", "中山", "北門", "西門", "小南門",
            "中正紀念堂", "古亭", "台電大樓", "公館", "萬隆", "景美", "大坪林", "七張", "新店區公所","新店" }; //綠色線

    public static String[] mrt_line_four = {
            "蘆洲", "三民高中", "徐匯中學", "三和國中", "三重國小", "迴龍", "丹鳳", "輔大", "新莊",
            "頭前庄", "先嗇宮", "三重", "菜寮", "台北橋", "大橋頭", "民權西路", "中山國小", "行天宮",
            "松江南京", "忠孝新生", "東門", "古亭", "頂溪", "永安市場", "景安", "南勢角" };

    public static String[] mrt_line_five = {
            "南港展覽館", "南港", "昆陽", "後山埤", "永春", "市政府", "國父紀念館", "忠孝敦化",
            "忠孝復興", "忠孝新生", "善導寺", "台北車站", "西門", "龍山寺", "江子翠", "新埔",
            "板橋", "府中", "亞東醫院", "海山", "土城", "永寧", "頂埔" };

    /**
     * The two one-station branch arrays are read only by getMRT_Linetype, which reports them as -1
     * and -2; getNearMRT does not scan them.
     */
    public static String[] mrt_line_extra1 = { "新北投" }; // 淡水信義線 北投支線
    public static String[] mrt_line_extra2 = { "小碧潭" }; // 松山新店線 小碧潭支線

    /* 各捷運站的GPS座標 */
    public static Double[] MRTLat = { 25.055291, 25.059944, 25.067145, 25.072716, 25.083821, 25.08366, 25.078530,
            25.080043, 25.082171, 25.084853, 25.079475, 25.063046, 25.060852,
            25.052244, 25.041593, 25.032939, 25.026154, 25.023787, 25.018476,
            25.005489, 24.999332, 24.998578, 24.998235, 24.998170,
            25.167946, 25.154695, 25.136939, 25.125713, 25.130988, 25.137534, 25.131306, 25.136951,
            25.125492, 25.120956, 25.114523, 25.109723, 25.103056,
            25.093535, 25.084873, 25.071351, 25.062199, 25.057803, 25.052581, 25.046244, 25.041255,
            25.032728, 25.035532, 25.026356, 25.020637, 25.014871, 25.002263,
            24.992077,
            24.983184, 24.975163, 24.967392,
            24.957875,
            24.972010, 25.091553, 25.085456, 25.080565, 25.076844,
            25.070313, 25.022579, 25.028878, 25.032713, 25.036128,
            25.039705, 25.046492, 25.055789, 25.060274, 25.063272, 25.063255, 25.062689,
            25.059715, 25.051641, 25.042356, 25.033826, 25.012951,
            25.002511, 24.993901, 24.989710, 25.052083, 25.050458, 25.045044, 25.040854,
            25.041165,
            25.041345,
            25.041476, 25.044874, 25.042084, 25.035294, 25.029952, 25.023570, 25.013882, 25.008554,
            24.998033, 24.985334, 24.973104, 24.966799,
            0.0, 0.0, 0.0, 0.0, 25.035489,
            25.033681, 25.034633, 25.032611, 25.050156, 25.051936,
            25.051645, 25.049992, 24.960120
    };

    /**
     * Entry i of MRTLat, MRTLon and MRTRange (in metres) belongs to TotalMRTName[i]. The loops
     * index these arrays by positions in TotalMRTName, so each must be at least as long as that
     * array, and a station moved in one array must be moved in all of them.
     */
    public static Double[] MRTLon = { 121.617493, 121.615929, 121.611434, 121.607156, 121.602199, 121.594407,
            121.584757, 121.575192, 121.567196, 121.555590, 121.546908, 121.551835, 121.544162, 121.544078,
            121.544832, 121.543582, 121.543459, 121.553126, 121.558729, 121.557101, 121.558096, 121.568100,
            121.573146, 121.579497, 121.445462, 121.458790, 121.459538, 121.467188, 121.473392, 121.485421,
            121.499176, 121.502534, 121.501128, 121.506267, 121.515556, 121.518847, 121.522513, 121.526226,
            121.525080, 121.520118, 121.519625, 121.520628, 121.520395, 121.517532, 121.516039, 121.518270,
            121.510878, 121.522870, 121.528302, 121.534192, 121.538859, 121.540352, 121.541300, 121.542952,
            121.541308, 121.537553, 121.530485, 121.464468, 121.473389, 121.479931, 121.486298, 121.496901,
            121.412741, 121.422719, 121.435468, 121.452468, 121.461743, 121.471919, 121.484721, 121.492156,
            121.500758, 121.512721, 121.526416, 121.533183, 121.533073, 121.532904, 121.528803, 121.515263,
            121.511069, 121.505109, 121.509768, 121.606966, 121.593267, 121.582522, 121.576294, 121.565222,
            121.557803, 121.551095, 121.523214, 121.508303, 121.499760, 121.472326, 121.468292, 121.462507,
            121.459183, 121.452513, 121.448782, 121.444338, 121.436318, 0.0, 0.0, 0.0, 0.0, 121.534535, 121.552474,
            121.563929, 121.569168, 121.510642, 121.552501, 121.563831, 121.577585, 121.420500, };

    /* 地球半徑(單位:公里) */
    private static Double EARTH_RADIUS = 6371.00;
    /* 各捷運站的範圍(單位：公尺) */
    public static Double[] MRTRange = { 150.0, 100.0, 100.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 100.0, 100.0, 150.0,
            150.0, 150.0, 150.0, 300.0, 100.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 250.0, 150.0, 150.0, 150.0, 150.0, 300.0, 350.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 250.0, 250.0, 300.0, 250.0, 200.0, 300.0, 150.0, 150.0, 150.0, 150.0,
            150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0, 150.0 };

    /* 返回判斷捷運站的字串位於哪條線 */
    public static ArrayList<Integer> getMRT_Linetype(String mrt_name) {
        // Checks every list in a fixed order and adds at most one code per list, so the result is
        // ordered 1 to 5, then -1, then -2. For example, 中山 appears in the second and third lists
        // and gives [2, 3], while an unlisted name gives an empty list. A null name throws
        // NullPointerException because equals is called on it.
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < mrt_line_one.length; i++) {
            if (mrt_name.equals(mrt_line_one[i])) {
                result.add(1);
                break; // Brown line
            }
        }
        for (int i = 0; i < mrt_line_two.length; i++) {
            if (mrt_name.equals(mrt_line_two[i])) {
                result.add(2);
                break; // Red line
            }
        }
        for (int i = 0; i < mrt_line_three.length; i++) {
            if (mrt_name.equals(mrt_line_three[i])) {
                result.add(3);
                break; // Green line
            }
        }
        for (int i = 0; i < mrt_line_four.length; i++) {
            if (mrt_name.equals(mrt_line_four[i])) {
                result.add(4);
                break; // Orange line
            }
        }
        for (int i = 0; i < mrt_line_five.length; i++) {
            if (mrt_name.equals(mrt_line_five[i])) {
                result.add(5);
                break; // Blue line
            }
        }
        for (int i = 0; i < mrt_line_extra1.length; i++) {
            if (mrt_name.equals(mrt_line_extra1[i])) {
                result.add(-1);// 新北投支線
                break;
            }
        }
        for (int i = 0; i < mrt_line_extra2.length; i++) {
            if (mrt_name.equals(mrt_line_extra2[i])) {
                result.add(-2);// 小碧潭支線
                break;
            }
        }
        return result;
    }

    /* 返回依距離排序的捷運站列表 */
    public ArrayList<HashMap<String, String>> getNearlyMRTList(final double currentLat, double currentLon) {
        // Builds one map per position in TotalMRTName, holding the name, the coordinates and the
        // distance in metres from the given point, all stored as strings, and then sorts the maps
        // by ascending distance. A name listed twice, such as 動物園, yields two entries.
        // String.valueOf on a Double round-trips exactly through Double.valueOf, so the sort
        // compares the same values that getDistance returned.
        ArrayList<HashMap<String, String>> MRTList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < TotalMRTName.length; i++) {
            HashMap<String, String> mrt = new HashMap<String, String>();
            mrt.put("Name", TotalMRTName[i]);
            mrt.put("Lat", String.valueOf(MRTLat[i]));
            mrt.put("Lon", String.valueOf(MRTLon[i]));
            mrt.put("Distance", String.valueOf(getDistance(currentLat, currentLon, MRTLat[i], MRTLon[i])));
            MRTList.add(mrt);
        }
        Collections.sort(MRTList, new Comparator<HashMap<String, String>>() {
            public int compare(final HashMap<String, String> mrt1, HashMap<String, String> mrt2) {
                // Distances are compared exactly.
                // Collections.sort is stable, so ties keep the order of TotalMRTName.
                return Double.compare(Double.valueOf(mrt1.get("Distance")), Double.valueOf(mrt2.get("Distance")));
            }
        });
        return MRTList;
    }

    /* 取得目前捷運站及其前後相鄰的捷運站 */
    public String[] getNearMRT(String currentMRT) {
        // The order of the three slots depends on position. Inside a line it is previous, current,
        // next; at a line's start or end the station itself comes first, followed by the next two
        // stations going inward. For example, 淡水 at the start of the second list gives [淡水, 紅樹林,
        // 竹圍], and 中山, last found on the third list, gives [松江南京, 中山, 北門]. The end cases need
        // every line to have at least three stations.
        String[] NearMRT = new String[3];
        for (String[] line : new String[][] { mrt_line_one, mrt_line_two, mrt_line_three, mrt_line_four, mrt_line_five }) {
            for (int i = 0; i < line.length; i++) {
                // Neighbours are taken by position on each line, so a line's end has neighbours from
                // that line only. The loops do not stop at a match, so for a transfer station the
                // last line listing it wins. A name on none of the five lines (a branch or gondola
                // station, or an unknown one) leaves all three slots null.
                if (line[i].equals(currentMRT) && (i != 0) && (i != line.length - 1)) {
                    NearMRT[0] = line[i - 1];
                    NearMRT[1] = line[i];
                    NearMRT[2] = line[i + 1];

                }
                else if (line[i].equals(currentMRT) && (i == 0)) {
                    NearMRT[0] = line[i];
                    NearMRT[1] = line[i + 1];
                    NearMRT[2] = line[i + 2];

                }
                else if (line[i].equals(currentMRT) && (i == line.length - 1)) {
                    NearMRT[0] = line[i];
                    NearMRT[1] = line[i - 1];
                    NearMRT[2] = line[i - 2];

                }
            }
        }
        return NearMRT;
    }

    /* 取得距離目前捷運站最近的十個捷運站 */
    public String[] getNearMRTlist(String currentMRT) {
        // Returns the ten closest distinct names, and the station itself is among them. The map
        // must hold at least ten names, or list_Data.get throws IndexOutOfBoundsException.
        String[] NearMRT = new String[10];
        HashMap<String, Double> distance = new HashMap<String, Double>();
        double currentLat = 0;
        double currentLon = 0;

        // Takes the coordinates from the first position of the name. An unknown name leaves both
        // at 0, and every distance is then measured from that point.
        for (int i = 0; i < TotalMRTName.length; i++) {
            if (TotalMRTName[i].equals(currentMRT)) {
                currentLat = MRTLat[i];
                currentLon = MRTLon[i];
                break;
            }
        }

        for (int i = 0; i < TotalMRTName.length;i++) {
            // The map is keyed by name, so a duplicate name keeps only the distance of its first
            // position.
            if (!distance.containsKey(TotalMRTName[i]))
                distance.put(TotalMRTName[i], getDistance(currentLat, currentLon, MRTLat[i], MRTLon[i]));
        }

        // HashMap iteration order is unspecified, so stations at exactly equal distances can come
        // out of the stable sort in any order.
        List<Map.Entry<String, Double> > list_Data = new ArrayList<Map.Entry<String, Double>>(distance.entrySet());

        // Distances are compared exactly. The named station
        // itself sorts first with distance 0.
        Collections.sort(list_Data, new Comparator<Map.Entry<String, Double>>() {
            public int compare(Map.Entry<String, Double> entry1, Map.Entry<String, Double> entry2) {
                return Double.compare(entry1.getValue(), entry2.getValue());
            }
        });

        NearMRT[0] = list_Data.get(0).getKey();
        NearMRT[1] = list_Data.get(1).getKey();
        NearMRT[2] = list_Data.get(2).getKey();
        NearMRT[3] = list_Data.get(3).getKey();
        NearMRT[4] = list_Data.get(4).getKey();
        NearMRT[5] = list_Data.get(5).getKey();
        NearMRT[6] = list_Data.get(6).getKey();
        NearMRT[7] = list_Data.get(7).getKey();
        NearMRT[8] = list_Data.get(8).getKey();
        NearMRT[9] = list_Data.get(9).getKey();
        // Writes the ten names to the debug log, joined without separators.
        Log.d("aaa","aaaaaaaaaaaaaaaaaa" + NearMRT[0]+NearMRT[1]+NearMRT[2]+NearMRT[3]+NearMRT[4]+NearMRT[5]+NearMRT[6]+NearMRT[7]+NearMRT[8]+NearMRT[9]);
        return NearMRT;
    }

    /* 取得目前捷運站的索引值 */
    public static int getCurrentMRT_id(String MRTName) {
        // Returns the first matching position, so a name listed twice maps to its first index. An
        // unknown name also returns 0 and so cannot be told apart from the first station. A null
        // name throws NullPointerException.
        for (int i = 0; i < TotalMRTName.length; i++) {
            if (MRTName.equals(TotalMRTName[i])) {
                return i;
            }
        }
        return 0;
    }

    /* 取得目前捷運站的名字 */
    public static String getCurrentMRTName(int id) {
        // The loop reaches id only when 0 <= id < TotalMRTName.length, so it works as a bounds
        // check: a negative or too-large id returns the empty string instead of throwing.
        int i;
        for (i = 0; i < TotalMRTName.length; i++) {
            if (i == id) {
                return TotalMRTName[i];
            }
        }
        return "";
    }

    /* 根據目前的座標取得捷運站距離 */
    public static Double getDistance(Double lat1, Double lon1, Double lat2, Double lon2) {

        // This is the haversine great-circle distance on a sphere with a radius of 6371 km. For
        // example, 0.001° of latitude gives 6371000 × 0.001 × π/180 ≈ 111.2 m.
        // 換算弧度
        double dLat = Math.toRadians(lat2 - lat1);
        // Latitudes and longitudes are in degrees. Because the parameters are boxed, a null
        // argument throws NullPointerException on unboxing.
        double dLon = Math.toRadians(lon2 - lon1);

        // a is the square of half the chord between the two points on a unit sphere, so it lies
        // between 0 and 1, with 0 for identical points.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 2·atan2(√a, √(1−a)) turns the half-chord into the central angle in radians. Multiplying
        // that angle by the radius in kilometres and then by 1000 gives metres.
        double centralAngle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // 回傳距離(單位:公尺)
        double dist = (EARTH_RADIUS * centralAngle) * 1000;
        // Narrowing to float and widening back keeps about seven significant digits. For distances
        // of a few kilometres the rounding stays below a millimetre, and equal inputs still give
        // equal results.
        Float f = new Float(dist);

        return (double) f;
    }

    /* 返回最小距離 */
    public static Double MinDistance(Double[] AllMRTDistance) {
        // Only a strictly smaller value replaces the current one, so the first of several equal
        // minima is kept. An empty array throws ArrayIndexOutOfBoundsException, and a null element
        // throws NullPointerException on unboxing.
        Double minValue;
        minValue = AllMRTDistance[0];
        for (int i = 1; i < AllMRTDistance.length; i++) {
            if (AllMRTDistance[i] < minValue) {
                minValue = AllMRTDistance[i];
            }
        }
        return minValue;
    }

    /* 取得查詢捷運路線的總距離 */
    public static Double getFullDistance(String[] MRT_List) {
        // Sums the straight-line distances between consecutive names in list order, in metres; an
        // empty list or a one-name list returns 0.0. Coordinates come from the first matching
        // position in TotalMRTName. A name not found there leaves null entries, which make
        // getDistance throw NullPointerException.
        Double fullDistance = 0.00;
        Double[] Lat = new Double[MRT_List.length];
        Double[] Lon = new Double[MRT_List.length];

        for (int i = 0; i < MRT_List.length; i++) {
            for (int j = 0; j < TotalMRTName.length; j++) {
                if (TotalMRTName[j].equals(MRT_List[i])) {
                    Lat[i] = MRTLat[j];
                    Lon[i] = MRTLon[j];
                    break;
                }
            }
            // The summing loop reuses i and leaves it at length - 1, so the outer loop ends right
            // after this pass and the sum runs once, after every name has been looked up. For
            // example, [中山, 台北車站, 台大醫院] adds two segments.
            if (i == MRT_List.length - 1) {
                for (i = 0; i < MRT_List.length - 1; i++) {
                    fullDistance += getDistance(Lat[i], Lon[i], Lat[i + 1], Lon[i + 1]);
                }
            }
        }
        return fullDistance;
    }

    /* 根據目前座標取得最近的捷運站名稱 */
    public static String Distance(Double currentLat, Double currentLon) {
        // Returns the name of the station nearest to the given point, or null when TotalMRTName is
        // empty.
        Double[] AllMRTDistance = new Double[TotalMRTName.length];
        Double MRTdistance;
        String CurrentMRTName = null;
        String LastMRTName = null;

        for (int i = 0; i < TotalMRTName.length; i++) {
            MRTdistance = getDistance(currentLat, currentLon, MRTLat[i], MRTLon[i]);
            AllMRTDistance[i] = MRTdistance;
            // Selection waits until the last distance is filled in, so that MinDistance sees the
            // whole array. The minimum is recomputed for each j.
            if (i == TotalMRTName.length - 1) {
                for (int j = 0; j < TotalMRTName.length; j++) {
                    // A station counts as nearest when its distance is within 1 m of the minimum,
                    // so a second station almost as close can also qualify; the first such
                    // position wins. If the minimum lies inside that station's MRTRange radius,
                    // this branch returns, because LastMRTName stays null. Otherwise the next
                    // branch returns the same name.
                    if ((Math.abs((AllMRTDistance[j] - MinDistance(AllMRTDistance))) < 1
                            && (MinDistance(AllMRTDistance) <= MRTRange[j]))) {
                        CurrentMRTName = TotalMRTName[j];
                        if (LastMRTName != CurrentMRTName) {
                            return CurrentMRTName;
                        }
                        else {
                            break;
                        }
                    }
                    else if (Math.abs((AllMRTDistance[j] - MinDistance(AllMRTDistance))) < 1
                            && (MinDistance(AllMRTDistance) > MRTRange[j])) {
                        CurrentMRTName = TotalMRTName[j];
                        return CurrentMRTName;
                    }
                }
            }
        }
        return null;
    }
}
