// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bus arrivals (bus.BusPage, bussearchresultpage, bus groups, wear.ListenerService) and the bus.db
 * download (mrtcalctool.DB_Downloader), all from the app's own bus data: src/main/sql/bus.sql
 * (stops, routes, plus the bus_schedule and bus_car tables only this server reads) and the
 * src/main/res/raw/bus.db made from it.
 *
 * - BusPlate_v0206.php?stopZh=S  -> [{routeID, goBack, stopZh, city, estimateTime}] for every route
 *   direction stopping at S
 * - BusPlate_v0206.php?routeID=R[&city=&routeZh=] -> every stop of R (goBack, then SeqNo) with
 *   {goBack, stopZh, estimateTime, city, bus_plate[, floor]}
 * - BusPlate_wear.php?stopZh=S&limit=N -> as ?stopZh= plus latitude/longitude, at most N entries
 * - bus0525.db -> the bus.db file
 *
 * estimateTime from the schedule at the current Taipei time: buses leave the first stop every
 * headway minutes from firstBus to lastBus and take stopMinutes per stop; seconds to the next bus
 * for city "10", minutes for city "22"; -1 before the first bus leaves, -3 after the last bus has
 * passed, -4 on a day the route does not run, "" for a direction without schedule. The bus next to
 * reach a stop within stopMinutes shows its plate there (floor "l" for a low-floor bus).
 */
public class BusApi implements Backend.Handler {

	static final File SQL = new File("src/main/sql/bus.sql");
	static final File DB = new File("src/main/res/raw/bus.db");
	static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");

	final Map<String, List<String[]>> tables = new LinkedHashMap<String, List<String[]>>();

	public BusApi() {
		try {
			Matcher m = Pattern.compile("INSERT INTO (\\w+) VALUES \\((.*)\\);").matcher(new String(Files.readAllBytes(SQL.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				List<String> values = new ArrayList<String>();
				Matcher v = Pattern.compile("'((?:[^']|'')*)'|([-0-9.]+)").matcher(m.group(2));
				while (v.find()) values.add(v.group(1) != null ? v.group(1).replace("''", "'") : v.group(2));
				if (!tables.containsKey(m.group(1))) tables.put(m.group(1), new ArrayList<String[]>());
				tables.get(m.group(1)).add(values.toArray(new String[0]));
			}
		} catch (Exception e) {
			throw new IllegalStateException("bus data " + SQL, e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		if (c.path.endsWith("/bus0525.db")) {
			c.bytes("application/octet-stream", Files.readAllBytes(DB.toPath()));
		} else if (c.path.endsWith("/BusPlate_v0206.php") && c.param("routeID") != null) {
			c.json(route(c.param("routeID")));
		} else if (c.path.endsWith("/BusPlate_v0206.php") && c.param("stopZh") != null) {
			c.json(stop(c.param("stopZh"), false, Integer.MAX_VALUE));
		} else if (c.path.endsWith("/BusPlate_wear.php") && c.param("stopZh") != null) {
			c.json(stop(c.param("stopZh"), true, c.paramInt("limit", Integer.MAX_VALUE)));
		}
	}

	// bus_stop: stopID, routeID, goBack, SeqNo, stopZh, Lat, Lon, city
	List<Map<String, Object>> stop(String stopZh, boolean wear, int limit) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		ZonedDateTime now = ZonedDateTime.now(TAIPEI);
		for (String[] s : tables.get("bus_stop")) {
			if (s[4].equals(stopZh) && out.size() < limit) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("routeID", s[1]);
				o.put("goBack", s[2]);
				o.put("stopZh", s[4]);
				o.put("city", s[7]);
				o.put("estimateTime", arrival(s, now)[0]);
				if (wear) {
					o.put("latitude", s[5]);
					o.put("longitude", s[6]);
				}
				out.add(o);
			}
		}
		return out;
	}

	List<Map<String, Object>> route(String routeID) {
		List<String[]> stops = new ArrayList<String[]>();
		for (String[] s : tables.get("bus_stop")) {
			if (s[1].equals(routeID)) stops.add(s);
		}
		stops.sort((a, b) -> a[2].equals(b[2]) ? Integer.parseInt(a[3]) - Integer.parseInt(b[3]) : a[2].compareTo(b[2]));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		ZonedDateTime now = ZonedDateTime.now(TAIPEI);
		for (String[] s : stops) {
			Object[] a = arrival(s, now);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("goBack", s[2]);
			o.put("stopZh", s[4]);
			o.put("estimateTime", a[0]);
			o.put("city", s[7]);
			o.put("bus_plate", a[1]);
			if (a[2] != null) o.put("floor", a[2]);
			out.add(o);
		}
		return out;
	}

	/** {estimateTime, bus_plate, floor} of the next bus at this stop row. */
	Object[] arrival(String[] stop, ZonedDateTime now) {
		// bus_schedule: routeID, goBack, firstBus, lastBus, headway, stopMinutes, days
		String[] sch = null;
		for (String[] r : tables.get("bus_schedule")) {
			if (r[0].equals(stop[1]) && r[1].equals(stop[2])) sch = r;
		}
		if (sch == null) return new Object[] {"", "", null};
		if (sch[6].indexOf('0' + now.getDayOfWeek().getValue() % 7) < 0) return new Object[] {-4, "", null};
		int first = minutes(sch[2]) * 60, last = minutes(sch[3]) * 60;
		int headway = Integer.parseInt(sch[4]) * 60, perStop = Integer.parseInt(sch[5]) * 60;
		int nowSec = now.toLocalTime().toSecondOfDay();
		if (nowSec < first) return new Object[] {-1, "", null};
		int travel = (Integer.parseInt(stop[3]) - 1) * perStop;
		int k = Math.max(0, (nowSec - travel - first + headway - 1) / headway);
		if (first + k * headway > last) return new Object[] {-3, "", null};
		int seconds = first + k * headway + travel - nowSec;
		Object estimate = stop[7].equals("22") ? seconds / 60 : seconds;
		if (seconds >= perStop) return new Object[] {estimate, "", null};
		List<String[]> cars = new ArrayList<String[]>();
		for (String[] r : tables.get("bus_car")) {
			if (r[0].equals(stop[1]) && r[1].equals(stop[2])) cars.add(r);
		}
		if (cars.isEmpty()) return new Object[] {estimate, "", null};
		String[] car = cars.get(k % cars.size());
		return new Object[] {estimate, car[2], car[3].equals("1") ? "l" : "h"};
	}

	static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}
}
