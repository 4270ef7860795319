// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The in-house ad library's server (com.galmebex.lib.hybridad.Const): the ad API
 * /prod/userBehaviorApplicationPlatformAPI[_test]?material_position=&deviceId= answers the ad of that
 * material position as {status, error_message, ad_type, ad_page_times?, ad_metaData, ad_list}, and the
 * creatives it names: /creative/<material_name>.html (the ad page, a link to the landing page),
 * /creative/<material_name>.png (its image) and /landing/<material_name>.html. Sample data: data/ads.json.
 */
public class AdApi implements Backend.Handler {

	static final String BASE = "https://ad-api.example";

	private final JsonArray ads;

	public AdApi() {
		try {
			ads = Call.resourceJson("data/ads.json").getAsJsonObject().getAsJsonArray("ads");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		String p = c.path;
		if (p.startsWith("/prod/userBehaviorApplicationPlatformAPI")) adApi(c);
		else if (p.startsWith("/creative/") && p.endsWith(".html")) creativePage(c, name(p, "/creative/", ".html"));
		else if (p.startsWith("/creative/") && p.endsWith(".png")) image(c, name(p, "/creative/", ".png"));
		else if (p.startsWith("/landing/") && p.endsWith(".html")) landingPage(c, name(p, "/landing/", ".html"));
	}

	private static String name(String path, String prefix, String suffix) {
		return path.substring(prefix.length(), path.length() - suffix.length());
	}

	private void adApi(Call c) throws Exception {
		String position = c.param("material_position", ""), device = c.param("deviceId", "");
		if (position.isEmpty() || device.isEmpty()) {
			c.json(failure("material_position and deviceId are required"));
			return;
		}
		JsonObject ad = adOf(position);
		if (ad == null) {
			c.json(failure("no ad for material_position " + position));
			return;
		}
		String type = ad.get("ad_type").getAsString();
		JsonObject r = new JsonObject();
		r.addProperty("status", true);
		r.addProperty("error_message", "");
		r.addProperty("ad_type", type);
		if (ad.has("ad_page_times")) r.addProperty("ad_page_times", ad.get("ad_page_times").getAsInt());
		JsonObject meta = new JsonObject();
		meta.addProperty("ad_name", ad.get("ad_name").getAsString());
		meta.addProperty("material_position", position);
		r.add("ad_metaData", meta);
		JsonArray list = new JsonArray();
		for (JsonElement e : ad.getAsJsonArray("creatives")) list.add(item(type, e.getAsJsonObject()));
		r.add("ad_list", list);
		c.json(r);
	}

	/** One ad_list entry in the fields of its ad type. */
	private static JsonObject item(String type, JsonObject cr) {
		String name = cr.get("material_name").getAsString();
		JsonObject o = new JsonObject();
		if (type.startsWith("Float_")) {
			o.addProperty("main_image", BASE + "/creative/" + name + ".html");
			o.addProperty("button_image", BASE + "/creative/" + name + ".png");
			o.addProperty("link", BASE + "/landing/" + name + ".html");
		} else if (type.equals("Native")) {
			o.addProperty("title", cr.get("title").getAsString());
			o.addProperty("image", BASE + "/creative/" + name + ".png");
			o.addProperty("link", BASE + "/landing/" + name + ".html");
			o.addProperty("summary", cr.get("summary").getAsString());
		} else {
			o.addProperty("url", BASE + "/creative/" + name + ".html");
		}
		JsonObject meta = new JsonObject();
		meta.addProperty("campaign_name", cr.get("campaign_name").getAsString());
		meta.addProperty("group_name", cr.get("group_name").getAsString());
		meta.addProperty("id", cr.get("id").getAsString());
		meta.addProperty("material_name", name);
		o.add("metaData", meta);
		return o;
	}

	private static JsonObject failure(String message) {
		JsonObject r = new JsonObject();
		r.addProperty("status", false);
		r.addProperty("error_message", message);
		return r;
	}

	private JsonObject adOf(String position) {
		for (JsonElement e : ads) {
			if (e.getAsJsonObject().get("material_position").getAsString().equals(position)) return e.getAsJsonObject();
		}
		return null;
	}

	private JsonObject creative(String name) {
		for (JsonElement e : ads) {
			for (JsonElement cr : e.getAsJsonObject().getAsJsonArray("creatives")) {
				if (cr.getAsJsonObject().get("material_name").getAsString().equals(name)) return cr.getAsJsonObject();
			}
		}
		return null;
	}

	/** The ad itself: the whole page is one link to the landing page. */
	private void creativePage(Call c, String name) throws Exception {
		JsonObject cr = creative(name);
		if (cr == null) return;
		String color = String.format("#%06X", Integer.decode(cr.get("color").getAsString()));
		c.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(cr.get("title").getAsString()) + "</title></head>"
				+ "<body style=\"margin:0\"><a id=\"ad\" href=\"" + BASE + "/landing/" + name + ".html\" style=\"display:block;height:100vh;"
				+ "background:" + color + ";color:#fff;text-decoration:none;font:bold 18px sans-serif\">"
				+ "<img src=\"/creative/" + name + ".png\" style=\"height:80%;float:left;margin:2%\">"
				+ esc(cr.get("title").getAsString()) + "</a></body></html>");
	}

	private void image(Call c, String name) throws Exception {
		JsonObject cr = creative(name);
		if (cr == null) return;
		c.bytes("image/png", Png.icon(Integer.decode(cr.get("color").getAsString()), 96));
	}

	private void landingPage(Call c, String name) throws Exception {
		JsonObject cr = creative(name);
		if (cr == null) return;
		c.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(cr.get("title").getAsString())
				+ "</title></head><body><h1>" + esc(cr.get("title").getAsString()) + "</h1><p>"
				+ esc(cr.get("summary").getAsString()) + "</p></body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
