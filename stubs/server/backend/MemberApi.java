// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Members: e-mail login (UdnLogin), member bridge (UdnMemberStorage: member JSON in, member id out),
 * avatars, favourites and bus groups per member id (SyncMember_* / Bus_SyncMember_*), the Google
 * people API (GPlusLogin) and Facebook's picture lookup. Sample data: data/members.json.
 */
public class MemberApi implements Backend.Handler {

	private final JsonObject data;
	/** "from/uid" -> member id, and the member records the bridge received. */
	private final Map<String, String> memberIds = new HashMap<String, String>();
	private final Map<String, JsonObject> members = new HashMap<String, JsonObject>();
	/** member id -> favourites [{type, Userid, name, ...}] */
	private final Map<String, List<JsonObject>> favorites = new HashMap<String, List<JsonObject>>();
	/** member id -> bus groups as posted */
	private final Map<String, JsonArray> busGroups = new HashMap<String, JsonArray>();
	private int nextId = 100001;

	public MemberApi() {
		try {
			data = Call.resourceJson("data/members.json").getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (JsonElement e : data.getAsJsonArray("bridge")) {
			JsonObject b = e.getAsJsonObject();
			String id = b.get("member_id").getAsString();
			memberIds.put(b.get("from").getAsString() + "/" + b.get("uid").getAsString(), id);
			nextId = Math.max(nextId, Integer.parseInt(id) + 1);
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("favorites").entrySet()) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement f : e.getValue().getAsJsonArray()) list.add(f.getAsJsonObject());
			favorites.put(e.getKey(), list);
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("bus_groups").entrySet()) {
			busGroups.put(e.getKey(), e.getValue().getAsJsonArray());
		}
	}

	@Override
	public synchronized void handle(Call c) throws Exception {
		String p = c.path;
		if (p.endsWith("/memberLogin.php")) login(c);
		else if (p.endsWith("/member_bridge.php")) bridge(c);
		else if (p.endsWith("/Sync_MemberFavorite.php")) syncFavorite(c);
		else if (p.endsWith("/Get_MemberFavorite.php")) c.json(list(favorites.get(c.param("uid", ""))));
		else if (p.endsWith("/Sync_MemberFavoriteGroup.php")) syncGroups(c);
		else if (p.endsWith("/Get_MemberFavoriteGroup.php")) {
			JsonArray groups = busGroups.get(c.param("uid", ""));
			c.json(groups == null ? "[]" : groups.toString());
		}
		else if (p.endsWith("/bg_bighead_on.png")) c.bytes("image/png", Png.avatar("", 120));
		else if (p.startsWith("/plus/v1/people/")) people(c, p.substring("/plus/v1/people/".length()));
		else if (c.host.equals("lh3.googleusercontent.com")) c.bytes("image/png", Png.avatar(p, 120));
		else if (c.host.equals("graph.facebook.com") && p.endsWith("/picture")) fbPicture(c, p);
	}

	/** UdnLogin: JSON {email, password, site} -> {status:"000", udnmember} or {status, message}. */
	private void login(Call c) throws Exception {
		JsonObject req;
		try {
			req = c.bodyJson().getAsJsonObject();
		} catch (Exception e) {
			c.json(status("900", "資料格式錯誤"));
			return;
		}
		String email = str(req, "email"), password = str(req, "password");
		if (email.isEmpty() || password.isEmpty()) {
			c.json(status("002", "請輸入帳號及密碼"));
			return;
		}
		for (JsonElement e : data.getAsJsonArray("udn")) {
			JsonObject m = e.getAsJsonObject();
			if (m.get("email").getAsString().equalsIgnoreCase(email)) {
				if (m.get("password").getAsString().equals(password)) {
					JsonObject ok = status("000", "登入成功");
					ok.addProperty("udnmember", m.get("udnmember").getAsString());
					c.json(ok);
				} else {
					c.json(status("001", "密碼錯誤，請重新輸入"));
				}
				return;
			}
		}
		c.json(status("003", "查無此會員帳號"));
	}

	/** Member bridge: the member JSON (account, from, uid, name, email, ...) -> member id as text. */
	private void bridge(Call c) throws Exception {
		JsonObject m;
		try {
			m = c.bodyJson().getAsJsonObject();
		} catch (Exception e) {
			c.status(400, "member JSON expected");
			return;
		}
		String from = str(m, "from"), uid = str(m, "uid");
		if (uid.isEmpty()) {
			c.status(400, "uid missing");
			return;
		}
		String key = from + "/" + uid;
		String id = memberIds.get(key);
		if (id == null) {
			id = String.valueOf(nextId++);
			memberIds.put(key, id);
		}
		members.put(id, m);
		c.text(id);
	}

	/** ["insert"|"delete", {type, Userid, ...}, ...]: stores or removes each favourite of its Userid. */
	private void syncFavorite(Call c) throws Exception {
		JsonArray req;
		try {
			req = c.bodyJson().getAsJsonArray();
		} catch (Exception e) {
			c.status(400, "JSON array expected");
			return;
		}
		String action = req.size() > 0 && req.get(0).isJsonPrimitive() ? req.get(0).getAsString() : "";
		if (!action.equals("insert") && !action.equals("delete")) {
			c.status(400, "first element must be insert or delete");
			return;
		}
		int changed = 0;
		for (int i = 1; i < req.size(); i++) {
			if (!req.get(i).isJsonObject()) continue;
			JsonObject f = req.get(i).getAsJsonObject();
			String uid = str(f, "Userid");
			if (uid.isEmpty() || str(f, "type").isEmpty()) continue;
			List<JsonObject> list = favorites.get(uid);
			if (list == null) favorites.put(uid, list = new ArrayList<JsonObject>());
			String key = favoriteKey(f);
			boolean had = list.removeIf(o -> favoriteKey(o).equals(key));
			if (action.equals("insert")) list.add(f);
			if (had || action.equals("insert")) changed++;
		}
		JsonObject r = new JsonObject();
		r.addProperty("result", "success");
		r.addProperty("action", action);
		r.addProperty("changed", changed);
		c.json(r);
	}

	/** What names one favourite, per type (as FavoriteSQLite.delete describes it). */
	static String favoriteKey(JsonObject f) {
		String type = str(f, "type");
		switch (type) {
			case "busstop":
				return type + "|" + str(f, "routeID") + "|" + str(f, "goback") + "|" + str(f, "name");
			case "scene":
			case "store":
				return type + "|" + str(f, "address");
			case "carparking":
			case "motorparking":
				return type + "|" + str(f, "parkingid") + "|" + str(f, "city");
			default:
				return type + "|" + str(f, "name");
		}
	}

	/** Bus groups: ?uid= with the groups JSON array as body; replaces the member's groups. */
	private void syncGroups(Call c) throws Exception {
		String uid = c.param("uid", "");
		JsonElement body;
		try {
			body = c.bodyJson();
		} catch (Exception e) {
			body = null;
		}
		if (uid.isEmpty() || uid.equals("guest") || body == null || !body.isJsonArray()) {
			c.status(400, "uid and a JSON array of groups expected");
			return;
		}
		busGroups.put(uid, body.getAsJsonArray());
		JsonObject r = new JsonObject();
		r.addProperty("result", "success");
		r.addProperty("groups", body.getAsJsonArray().size());
		c.json(r);
	}

	/** Google people API: me (or an id) for the account whose token is "standin.<e-mail>". */
	private void people(Call c, String who) throws Exception {
		// Only a token of the form "standin.<e-mail>" is accepted, and only when that e-mail
		// matches an entry under "google" in the sample data; any other token gets the 401 reply.
		// Google's API instead checks the OAuth access tokens that Google itself issued.
		String token = c.param("access_token", "");
		String email = token.startsWith("standin.") ? token.substring("standin.".length()) : null;
		JsonObject person = null;
		for (JsonElement e : data.getAsJsonArray("google")) {
			JsonObject g = e.getAsJsonObject();
			if (email != null && g.get("email").getAsString().equalsIgnoreCase(email)) person = g;
		}
		if (person == null) {
			c.reply(401, "application/json; charset=utf-8",
					"{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}".getBytes("UTF-8"));
			return;
		}
		if (!who.equals("me") && !who.equals(person.get("id").getAsString())) {
			c.reply(404, "application/json; charset=utf-8",
					"{\"error\":{\"code\":404,\"message\":\"Not Found\"}}".getBytes("UTF-8"));
			return;
		}
		String id = person.get("id").getAsString();
		JsonObject r = new JsonObject();
		r.addProperty("kind", "plus#person");
		r.addProperty("id", id);
		r.addProperty("displayName", person.get("displayName").getAsString());
		r.addProperty("gender", person.get("gender").getAsString());
		if (person.has("birthday")) r.addProperty("birthday", person.get("birthday").getAsString());
		r.addProperty("url", "https://plus.google.com/" + id);
		JsonObject image = new JsonObject();
		image.addProperty("url", "https://lh3.googleusercontent.com/a/" + id + "/photo.png");
		r.add("image", image);
		JsonArray emails = new JsonArray();
		JsonObject mail = new JsonObject();
		mail.addProperty("value", person.get("email").getAsString());
		mail.addProperty("type", "account");
		emails.add(mail);
		r.add("emails", emails);
		if (person.has("placesLived")) r.add("placesLived", person.get("placesLived"));
		c.json(r);
	}

	/** graph.facebook.com/<id>/picture: with redirect=0 {data:{url}}, else the image itself. */
	private void fbPicture(Call c, String p) throws Exception {
		if ("0".equals(c.param("redirect"))) {
			JsonObject d = new JsonObject();
			int w = c.paramInt("width", 50), h = c.paramInt("height", 50);
			d.addProperty("url", "https://graph.facebook.com" + p + "?width=" + w + "&height=" + h);
			d.addProperty("width", w);
			d.addProperty("height", h);
			d.addProperty("is_silhouette", false);
			JsonObject r = new JsonObject();
			r.add("data", d);
			c.json(r);
		} else {
			// Without redirect=0, this stub sends the PNG itself in the response body. Facebook
			// instead answers with a 302 redirect to the picture.
			c.bytes("image/png", Png.avatar(p, c.paramInt("width", 50)));
		}
	}

	private static JsonObject status(String status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.addProperty("message", message);
		return o;
	}

	private static JsonArray list(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		if (l != null) for (JsonObject o : l) a.add(o);
		return a;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
