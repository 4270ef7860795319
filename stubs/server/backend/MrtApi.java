// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 捷運與高鐵: MRT_Info (lines, scenic spots, stations), MRT_Line_API ?Departure=&Destination= (route,
 * time and fares from a small line graph) and HSRDataAPI_north/south (timetables of one direction).
 */
public class MrtApi implements Backend.Handler {

	@Override
	public void handle(Call c) throws Exception {
		if (c.path.endsWith("/mrt_info2.php")) {
			c.json(mrtInfo());
		} else if (c.path.endsWith("/mrt_getData_0218.php")) {
			c.json(route(c.param("Departure", ""), c.param("Destination", "")));
		} else if (c.path.endsWith("/north_0606.json")) {
			c.json(hsr("north"));
		} else if (c.path.endsWith("/south_0606.json")) {
			c.json(hsr("south"));
		}
	}

	/* 路線: number, name, branch line or not, stations in order */
	static final Object[][] LINES = {
			{"1", "文山內湖線", false, new String[]{"南港展覽館", "南港軟體園區", "東湖", "葫洲", "大湖公園", "內湖", "文德", "港墘", "西湖",
					"劍南路", "大直", "松山機場", "中山國中", "南京復興", "忠孝復興", "大安", "科技大樓",
					"六張犁", "麟光", "辛亥", "萬芳醫院", "萬芳社區", "木柵", "動物園"}},
			{"2", "淡水信義線", false, new String[]{"淡水", "紅樹林", "竹圍", "關渡", "忠義", "復興崗", "北投", "奇岩", "唭哩岸", "石牌",
					"明德", "芝山", "士林", "劍潭", "圓山", "民權西路", "雙連", "中山", "台北車站",
					"台大醫院", "中正紀念堂", "東門", "大安森林公園", "大安", "信義安和", "台北101/世貿", "象山"}},
			{"3", "松山新店線", false, new String[]{"松山", "南京三民", "台北小巨蛋", "南京復興", "松江南京", "中山", "北門", "西門", "小南門",
					"中正紀念堂", "古亭", "台電大樓", "公館", "萬隆", "景美", "大坪林", "七張", "新店區公所", "新店"}},
			{"4", "中和新蘆線", false, new String[]{"蘆洲", "三民高中", "徐匯中學", "三和國中", "三重國小", "大橋頭", "民權西路", "中山國小", "行天宮",
					"松江南京", "忠孝新生", "東門", "古亭", "頂溪", "永安市場", "景安", "南勢角"}},
			{"4", "中和新蘆線", false, new String[]{"迴龍", "丹鳳", "輔大", "新莊", "頭前庄", "先嗇宮", "三重", "菜寮", "台北橋", "大橋頭",
					"民權西路", "中山國小", "行天宮", "松江南京", "忠孝新生", "東門", "古亭", "頂溪", "永安市場", "景安", "南勢角"}},
			{"5", "板南線", false, new String[]{"南港展覽館", "南港", "昆陽", "後山埤", "永春", "市政府", "國父紀念館", "忠孝敦化",
					"忠孝復興", "忠孝新生", "善導寺", "台北車站", "西門", "龍山寺", "江子翠", "新埔",
					"板橋", "府中", "亞東醫院", "海山", "土城", "永寧", "頂埔"}},
			{"", "新北投支線", true, new String[]{"北投", "新北投"}},
			{"", "小碧潭支線", true, new String[]{"七張", "小碧潭"}},
	};
	static final int STOP_MINUTES = 2, TRANSFER_MINUTES = 5;

	/* MRT_Info: [[lines {路線, 服務概況}], [scenic spots], [stations]] */
	static String mrtInfo() {
		JsonArray lines = array(
				object("路線", "1文山內湖線", "服務概況", "首班車 06:00__newline__末班車 24:00__newline__尖峰 2-4 分一班"),
				object("路線", "2淡水信義線", "服務概況", "首班車 06:00__newline__末班車 24:00__newline__尖峰 3-6 分一班"),
				object("路線", "3松山新店線", "服務概況", "首班車 06:00__newline__末班車 24:00__newline__尖峰 5-8 分一班"),
				object("路線", "4中和新蘆線", "服務概況", "首班車 06:00__newline__末班車 24:00__newline__尖峰 3-5 分一班"),
				object("路線", "5板南線", "服務概況", "首班車 06:00__newline__末班車 24:00__newline__尖峰 3-5 分一班"),
				object("路線", "新北投支線", "服務概況", "北投－新北投 往返"),
				object("路線", "小碧潭支線", "服務概況", "七張－小碧潭 往返"));
		JsonArray scenic = array(
				scenic("台北車站", "國立臺灣博物館", "臺北市中正區襄陽路2號", "02-23822566", "台大醫院站4號出口", "09:30-17:00", "百年博物館", "", "25.0429,121.5150"),
				scenic("台北車站", "北門", "臺北市中正區忠孝西路一段", "", "北門站3號出口", "全天", "清代城門", "", "25.0478,121.5114"),
				scenic("西門", "西門紅樓", "臺北市萬華區成都路10號", "02-23119380", "西門站1號出口", "11:00-21:30", "八角樓", "市集", "25.0420,121.5066"),
				scenic("中正紀念堂", "國家音樂廳", "臺北市中正區中山南路21-1號", "02-33939888", "中正紀念堂站5號出口", "依節目", "表演場地", "", "25.0352,121.5196"),
				scenic("市政府", "台北101", "臺北市信義區信義路五段7號", "02-81018800", "台北101/世貿站4號出口", "11:00-21:30", "觀景台", "", "25.0339,121.5645"));
		JsonArray stations = array(
				station("台北車站", "25.046244", "121.517532", "1", "1", "1", "1"),
				station("中山", "25.052581", "121.520395", "1", "0", "1", "1"),
				station("西門", "25.042084", "121.508303", "1", "1", "0", "1"),
				station("台大醫院", "25.041255", "121.516039", "1", "0", "0", "1"),
				station("中正紀念堂", "25.032728", "121.518270", "1", "1", "0", "1"),
				station("善導寺", "25.044874", "121.523214", "1", "0", "0", "1"),
				station("北門", "25.050156", "121.510642", "1", "0", "0", "1"),
				station("市政府", "25.041165", "121.565222", "1", "1", "0", "1"),
				station("台北101/世貿", "25.032611", "121.563929", "1", "0", "0", "1"));
		return array(lines, scenic, stations).toString();
	}

	static JsonObject scenic(String mrt, String name, String address, String tel, String traffic, String open,
							 String intro, String news, String latlon) {
		return object("捷運站", mrt, "景點名稱", name, "景點位址", address, "聯絡電話", tel, "交通資訊", traffic,
				"開放時間", open, "景點介紹", intro, "最新活動", news, "經緯度", latlon);
	}

	static JsonObject station(String name, String lat, String lon, String toiletsIn, String toiletsOut,
							  String bikeWork, String bikeHoli) {
		return object("MRT_Name", name, "Latitude", lat, "Longitude", lon, "xAxis", "0", "yAxis", "0",
				"toiletsIn", toiletsIn, "toiletsOut", toiletsOut, "bikeOnWorkingdays", bikeWork, "bikeOnHolidays", bikeHoli);
	}

	/* key, value, key, value … (String, Number, Boolean or JsonElement values) */
	static JsonObject object(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof com.google.gson.JsonElement) o.add((String) kv[i], (com.google.gson.JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
			else o.addProperty((String) kv[i], String.valueOf(v));
		}
		return o;
	}

	static JsonArray array(com.google.gson.JsonElement... items) {
		JsonArray a = new JsonArray();
		for (com.google.gson.JsonElement e : items) a.add(e);
		return a;
	}

	/* MRT_Line_API ?Departure=&Destination=: fewest stops, a transfer counts as three stops */
	static String route(String from, String to) {
		// node = line index * 100 + position
		Map<Integer, Integer> cost = new HashMap<Integer, Integer>();
		Map<Integer, Integer> prev = new HashMap<Integer, Integer>();
		PriorityQueue<int[]> queue = new PriorityQueue<int[]>(16, (a, b) -> a[1] - b[1]);
		for (int l = 0; l < LINES.length; l++) {
			int p = Arrays.asList(names(l)).indexOf(from);
			if (p >= 0) {
				cost.put(l * 100 + p, 0);
				queue.add(new int[]{l * 100 + p, 0});
			}
		}
		int end = -1;
		while (!queue.isEmpty()) {
			int[] top = queue.poll();
			int node = top[0], l = node / 100, p = node % 100;
			if (top[1] > cost.get(node)) continue;
			if (names(l)[p].equals(to)) { end = node; break; }
			List<int[]> next = new ArrayList<int[]>();
			if (p > 0) next.add(new int[]{l * 100 + p - 1, 1});
			if (p < names(l).length - 1) next.add(new int[]{l * 100 + p + 1, 1});
			for (int m = 0; m < LINES.length; m++) {
				int q = Arrays.asList(names(m)).indexOf(names(l)[p]);
				if (m != l && q >= 0) next.add(new int[]{m * 100 + q, 3});
			}
			for (int[] n : next) {
				int c = top[1] + n[1];
				if (!cost.containsKey(n[0]) || c < cost.get(n[0])) {
					cost.put(n[0], c);
					prev.put(n[0], node);
					queue.add(new int[]{n[0], c});
				}
			}
		}
		if (end < 0 || from.equals(to)) {
			return object("status", "not found").toString();
		}
		List<Integer> path = new ArrayList<Integer>();
		for (Integer n = end; n != null; n = prev.get(n)) path.add(0, n);

		// legs: runs of nodes on one line
		JsonArray trans = new JsonArray();
		int stops = 0, transfers = 0;
		int i = 0;
		while (i < path.size() - 1) {
			int l = path.get(i) / 100;
			int j = i;
			while (j + 1 < path.size() && path.get(j + 1) / 100 == l) j++;
			if (j == i) { i++; continue; }   // a change of line at one station
			int a = path.get(i) % 100, b = path.get(j) % 100;
			stops += Math.abs(b - a);
			String[] st = names(l);
			trans.add(object("take_type", trans.size() == 0 ? 0 : 1, "mrt_station", st[a], "mrt_branchline", LINES[l][2],
					"mrt_line_number", number(l), "mrt_direction", "往" + (b > a ? st[st.length - 1] : st[0])));
			if (trans.size() > 1) transfers++;
			i = j;
		}
		trans.add(object("take_type", 2, "mrt_station", to, "mrt_branchline", false, "mrt_line_number", "", "mrt_direction", ""));
		int normal = Math.min(65, 20 + 5 * Math.max(0, (stops - 3) / 3));
		return object("drive_time", String.valueOf(stops * STOP_MINUTES + transfers * TRANSFER_MINUTES),
				"ticket_normal", String.valueOf(normal),
				"ticket_easycard", String.valueOf(Math.round(normal * 0.8)),
				"ticket_love", String.valueOf(Math.round(normal * 0.4)),
				"trans_paths", trans).toString();
	}

	/* 高鐵: 南港 … 左營 的區間分鐘, and trains {car, direction ("north"/"south"), first departure, stops, days} */
	static final int[] HSR_MINUTES = {7, 9, 14, 12, 11, 11, 10, 10, 10, 14, 13};
	static final Object[][] HSR_TRAINS = {
			{"605", "south", "06:45", "", ""},
			{"613", "south", "08:00", "0,1,2,6,11", "一二三四五"},
			{"621", "south", "09:20", "", ""},
			{"633", "south", "11:30", "", "六日"},
			{"657", "south", "16:10", "0,1,2,6,11", ""},
			{"689", "south", "19:40", "", ""},
			{"604", "north", "06:20", "", ""},
			{"616", "north", "08:35", "", ""},
			{"628", "north", "10:50", "0,5,9,10,11", "一二三四五"},
			{"646", "north", "14:05", "", ""},
			{"668", "north", "17:30", "", "六日"},
			{"696", "north", "20:45", "", ""},
	};

	/* HSRDataAPI_north / HSRDataAPI_south: [{sDate, car, schedule:[12 times or "-"]}], stations in travel order */
	static String hsr(String direction) {
		JsonArray result = new JsonArray();
		for (Object[] train : HSR_TRAINS) {
			if (!train[1].equals(direction)) continue;
			List<String> stops = Arrays.asList(((String) train[3]).split(","));
			String[] hm = ((String) train[2]).split(":");
			int minute = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
			JsonArray schedule = new JsonArray();
			for (int i = 0; i < 12; i++) {
				if (i > 0) minute += HSR_MINUTES[direction.equals("south") ? i - 1 : 11 - i];
				boolean stop = ((String) train[3]).isEmpty() || stops.contains(String.valueOf(i));
				schedule.add(stop ? String.format("%02d:%02d", minute / 60 % 24, minute % 60) : "-");
			}
			result.add(object("sDate", train[4], "car", train[0], "schedule", schedule));
		}
		return result.toString();
	}

	static String[] names(int l) {
		return (String[]) LINES[l][3];
	}

	static String number(int l) {
		return (String) LINES[l][0];
	}
}
