// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * YouBike and bike-page services (ubike.UbikePage, BikeData, GMapV2Direction, wear.ListenerService,
 * cocktail.Cocktail_Service). Sample data: data/ubike.json (stations as in src/main/sql/ubike.sql).
 * - /Ubike/UbikeGetData.php: {"success":1,"products":[{Name, Lat, Lon, Bike_tot, Park_sus, Address}]}
 * - /Ubike/UbikeGetData_wear.php?lat=&lon=&limit=: the nearest stations first, each with Distance (m)
 * - /Ubike/ubike_attention.json: [{title, content, date, weight}]
 * - /CVS/CVS_GetData.php?Lat=&Lon=: {"success":"1","products":[{CVS_name, CVS_latitude, CVS_longitude,
 *   CVS_vicinity, CVS_reference}]}, the stores within 1.5 km of the point, nearest first
 * - maps.googleapis.com /maps/api/directions/xml?origin=lat,lon&destination=lat,lon&mode=: a walking
 *   route of two steps (north-south, then east-west) in the Directions XML form
 */
public class UbikeApi implements Backend.Handler {

	private static final double STORE_RADIUS = 1500;

	private final JsonObject data;

	public UbikeApi() {
		try {
			data = Call.resourceJson("data/ubike.json").getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		String p = c.path;
		if (p.endsWith("/Ubike/UbikeGetData.php")) stations(c);
		else if (p.endsWith("/Ubike/UbikeGetData_wear.php")) nearest(c);
		else if (p.endsWith("/Ubike/ubike_attention.json")) c.json(data.getAsJsonArray("notices"));
		else if (p.endsWith("/CVS/CVS_GetData.php")) stores(c);
		else if (p.equals("/maps/api/directions/xml")) directions(c);
	}

	private void stations(Call c) throws Exception {
		JsonObject r = new JsonObject();
		r.addProperty("success", 1);
		r.add("products", data.getAsJsonArray("stations"));
		c.json(r);
	}

	private void nearest(Call c) throws Exception {
		double lat = c.paramDouble("lat", Double.NaN), lon = c.paramDouble("lon", Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			c.status(400, "lat and lon required");
			return;
		}
		List<JsonObject> list = near(data.getAsJsonArray("stations"), "Lat", "Lon", lat, lon, Double.MAX_VALUE);
		JsonArray r = new JsonArray();
		for (int i = 0; i < list.size() && i < c.paramInt("limit", 5); i++) {
			JsonObject s = list.get(i).deepCopy();
			s.addProperty("Distance", Math.round(distance(lat, lon, num(s, "Lat"), num(s, "Lon"))));
			r.add(s);
		}
		c.json(r);
	}

	private void stores(Call c) throws Exception {
		double lat = c.paramDouble("Lat", Double.NaN), lon = c.paramDouble("Lon", Double.NaN);
		JsonObject r = new JsonObject();
		JsonArray products = new JsonArray();
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			for (JsonObject s : near(data.getAsJsonArray("stores"), "CVS_latitude", "CVS_longitude", lat, lon, STORE_RADIUS)) {
				products.add(s);
			}
		}
		r.addProperty("success", products.size() > 0 ? "1" : "0");
		r.add("products", products);
		c.json(r);
	}

	/** The items within radius metres of (lat, lon), nearest first. */
	private static List<JsonObject> near(JsonArray items, String latKey, String lonKey, final double lat, final double lon, double radius) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : items) {
			JsonObject o = e.getAsJsonObject();
			if (distance(lat, lon, num(o, latKey), num(o, lonKey)) <= radius) list.add(o);
		}
		list.sort((a, b) -> Double.compare(distance(lat, lon, num(a, latKey), num(a, lonKey)),
				distance(lat, lon, num(b, latKey), num(b, lonKey))));
		return list;
	}

	/**
	 * Only plain "lat,lon" pairs are accepted for origin and destination, and mode is ignored, so
	 * every step is WALKING; the public Directions service also takes addresses or place names,
	 * honours mode and refuses requests that carry no API key.
	 */
	private void directions(Call c) throws Exception {
		double[] from = latLon(c.param("origin", "")), to = latLon(c.param("destination", ""));
		if (from == null || to == null) {
			c.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n");
			return;
		}
		// 先南北向走到目的地的緯度, 再東西向走到目的地
		double[] corner = {to[0], from[1]};
		// Both steps are straight lines through the corner point, whereas the public service
		// follows the street network.
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n  <summary>步行路線</summary>\n  <leg>\n");
		step(x, from, corner, to[0] >= from[0] ? "向<b>北</b>步行" : "向<b>南</b>步行");
		step(x, corner, to, to[1] >= from[1] ? "向<b>東</b>步行" : "向<b>西</b>步行");
		// Durations come from a fixed 0.75 s per metre, with the minutes text at 80 m per minute;
		// for example, d = 400 gives a value of 300 and "5 分鐘". The public service estimates
		// durations from the actual route.
		int d = (int) Math.round(distance(from[0], from[1], corner[0], corner[1]) + distance(corner[0], corner[1], to[0], to[1]));
		x.append("   <duration><value>").append(d * 3 / 4).append("</value><text>").append(Math.max(1, d / 80)).append(" 分鐘</text></duration>\n");
		x.append("   <distance><value>").append(d).append("</value><text>").append(d).append(" 公尺</text></distance>\n");
		location(x, "start_location", from);
		location(x, "end_location", to);
		x.append("  </leg>\n  <overview_polyline><points>").append(encode(from, corner, to)).append("</points></overview_polyline>\n");
		x.append(" </route>\n</DirectionsResponse>\n");
		c.xml(x.toString());
	}

	private static void step(StringBuilder x, double[] a, double[] b, String instructions) {
		int d = (int) Math.round(distance(a[0], a[1], b[0], b[1]));
		x.append("   <step>\n    <travel_mode>WALKING</travel_mode>\n");
		location(x, "start_location", a);
		location(x, "end_location", b);
		// 每一段中間多放一個點
		double[] mid = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
		x.append("    <polyline><points>").append(encode(a, mid, b).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</points></polyline>\n");
		x.append("    <duration><value>").append(d * 3 / 4).append("</value><text>").append(Math.max(1, d / 80)).append(" 分鐘</text></duration>\n");
		x.append("    <html_instructions>").append(instructions.replace("<", "&lt;").replace(">", "&gt;")).append("</html_instructions>\n");
		x.append("    <distance><value>").append(d).append("</value><text>").append(d).append(" 公尺</text></distance>\n");
		x.append("   </step>\n");
	}

	private static void location(StringBuilder x, String tag, double[] p) {
		x.append("    <").append(tag).append("><lat>").append(String.format(java.util.Locale.ROOT, "%.7f", p[0])).append("</lat><lng>")
				.append(String.format(java.util.Locale.ROOT, "%.7f", p[1])).append("</lng></").append(tag).append(">\n");
	}

	/** Google's encoded polyline form (1e-5 degrees). */
	static String encode(double[]... points) {
		StringBuilder s = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(s, lat - lastLat);
			encodeValue(s, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return s.toString();
	}

	private static void encodeValue(StringBuilder s, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			s.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		s.append((char) (v + 63));
	}

	private static double num(JsonObject o, String key) {
		return Double.parseDouble(o.get(key).getAsString());
	}

	private static double[] latLon(String s) {
		String[] p = s.split(",");
		if (p.length != 2) return null;
		try {
			return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6378137, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}
}
