// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * App-wide services: push register/delete (AWSPush), the DFP ad config (API_Connection.DFP_Check_API),
 * the more-apps XML with its icons and developer pages (moreapppage), and Traffic_UpdateCheck
 * (CheckUpdate). Sample data: data/app.json.
 */
public class AppApi implements Backend.Handler {

	private final JsonObject data;
	/** push registrations: deviceid -> {package_name, register_id, user_data, tags} */
	private final Map<String, Map<String, Object>> devices = new HashMap<String, Map<String, Object>>();

	public AppApi() {
		try {
			data = Call.resourceJson("data/app.json").getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void handle(Call c) throws Exception {
		String p = c.path;
		if (p.equals("/admin/snsdata.php")) pushRegister(c);
		else if (p.equals("/admin/del_tagdata_topic.php")) pushDelete(c);
		else if (p.equals("/ad-dfp/traffic.json") && c.method.equals("PUT")) dfpSlot(c);
		else if (p.equals("/ad-dfp/traffic.json")) dfp(c);
		else if (p.equals("/apps/metro/moreapp/moreapp.xml")) moreApps(c);
		else if (p.startsWith("/apps/metro/moreapp/icon/")) icon(c, p.substring("/apps/metro/moreapp/icon/".length()));
		else if (p.equals("/store/apps/developer")) developerPage(c);
		else if (p.endsWith("/Class/Traffic_UpdateCheck.php")) c.json(data.getAsJsonArray("update_check"));
	}

	/** ?package_name=&register_id=&user_data=&token=&tag=&deviceid= : adds the tag to the device. */
	private void pushRegister(Call c) throws Exception {
		String device = c.param("deviceid", ""), reg = c.param("register_id", ""), tag = c.param("tag", "");
		if (c.param("package_name", "").isEmpty() || c.param("token", "").isEmpty() || reg.isEmpty() || tag.isEmpty()) {
			c.json(result("fail", "package_name, register_id, token and tag are required", null));
			return;
		}
		Map<String, Object> d = devices.get(device);
		if (d == null) devices.put(device, d = new LinkedHashMap<String, Object>());
		d.put("package_name", c.param("package_name"));
		d.put("register_id", reg);
		d.put("user_data", c.param("user_data", ""));
		@SuppressWarnings("unchecked")
		Set<String> tags = (Set<String>) d.get("tags");
		if (tags == null) d.put("tags", tags = new LinkedHashSet<String>());
		tags.add(tag);
		c.json(result("success", "registered", tags));
	}

	/** ?package_name=&deviceid=&tag=&token= : removes the tag from the device. */
	private void pushDelete(Call c) throws Exception {
		Map<String, Object> d = devices.get(c.param("deviceid", ""));
		@SuppressWarnings("unchecked")
		Set<String> tags = d == null ? null : (Set<String>) d.get("tags");
		if (tags == null || !tags.remove(c.param("tag", ""))) {
			c.json(result("fail", "tag not registered for this device", tags));
			return;
		}
		c.json(result("success", "deleted", tags));
	}

	private static JsonObject result(String status, String message, Set<String> tags) {
		JsonObject r = new JsonObject();
		r.addProperty("status", status);
		r.addProperty("message", message);
		JsonArray t = new JsonArray();
		if (tags != null) for (String s : tags) t.add(s);
		r.add("tags", t);
		return r;
	}

	/** {"<tag>_<w>_<h>": {tag, shown, gdn_shown}} for every slot of the data. */
	private void dfp(Call c) throws Exception {
		JsonObject r = new JsonObject();
		for (JsonElement e : data.getAsJsonArray("dfp_slots")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("tag", s.get("tag").getAsString());
			o.addProperty("shown", s.get("shown").getAsString());
			o.addProperty("gdn_shown", s.get("gdn_shown").getAsString());
			r.add(s.get("tag").getAsString() + "_" + s.get("width").getAsInt() + "_" + s.get("height").getAsInt(), o);
		}
		c.json(r);
	}

	/** PUT {tag, width, height, shown, gdn_shown}: the ad staff change that slot (or add it). */
	private void dfpSlot(Call c) throws Exception {
		JsonObject slot = c.bodyJson().getAsJsonObject();
		JsonArray slots = data.getAsJsonArray("dfp_slots");
		for (int i = 0; i < slots.size(); i++) {
			JsonObject s = slots.get(i).getAsJsonObject();
			if (s.get("tag").equals(slot.get("tag")) && s.get("width").equals(slot.get("width")) && s.get("height").equals(slot.get("height"))) {
				slots.set(i, slot);
				c.json(slot);
				return;
			}
		}
		slots.add(slot);
		c.json(slot);
	}

	/** <apps><app><name/><description/><androidurl/><androidappid/><androiddeveloperid/><smallicon/></app>... */
	private void moreApps(Call c) throws Exception {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
		for (JsonElement e : data.getAsJsonArray("more_apps")) {
			JsonObject a = e.getAsJsonObject();
			String id = a.get("androidappid").getAsString();
			x.append("  <app>\n");
			tag(x, "name", a.get("name").getAsString());
			tag(x, "description", a.get("description").getAsString());
			tag(x, "androidurl", id.isEmpty() ? "" : "https://play.google.com/store/apps/details?id=" + id);
			tag(x, "androidappid", id);
			tag(x, "androiddeveloperid", a.get("androiddeveloperid").getAsString());
			tag(x, "smallicon", "https://api7.example/apps/metro/moreapp/icon/" + (id.isEmpty() ? "none" : id) + ".png");
			x.append("  </app>\n");
		}
		c.xml(x.append("</apps>\n").toString());
	}

	private static void tag(StringBuilder x, String name, String value) {
		x.append("    <").append(name).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append(">\n");
	}

	/** icon/<appid>.png in the app's colour. */
	private void icon(Call c, String file) throws Exception {
		String id = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
		for (JsonElement e : data.getAsJsonArray("more_apps")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("androidappid").getAsString().equals(id) && !id.isEmpty()) {
				c.bytes("image/png", Png.icon(Integer.decode(a.get("color").getAsString()), 96));
				return;
			}
		}
	}

	/** play.google.com/store/apps/developer?id= : the developer's apps, with title links and price buttons. */
	private void developerPage(Call c) throws Exception {
		String dev = c.param("id", "");
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(dev).append("</title></head><body><div class=\"cluster\">");
		int n = 0;
		for (JsonElement e : data.getAsJsonArray("more_apps")) {
			JsonObject a = e.getAsJsonObject();
			String id = a.get("androidappid").getAsString();
			if (id.isEmpty() || !a.get("androiddeveloperid").getAsString().equals(dev)) continue;
			n++;
			h.append("<div class=\"card\"><a class=\"title\" href=\"/store/apps/details?id=")
					.append(URLEncoder.encode(id, "UTF-8")).append("\">").append(a.get("name").getAsString())
					.append("</a><div class=\"reason-set\"><button class=\"price buy id-track-click\">  ")
					.append(a.get("price").getAsString()).append("  </button></div></div>");
		}
		h.append("</div></body></html>");
		if (n == 0) c.reply(404, "text/html; charset=utf-8", "<html><body>We're sorry, the requested URL was not found on this server.</body></html>".getBytes("UTF-8"));
		else c.html(h.toString());
	}
}
