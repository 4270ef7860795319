// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Taipei traffic notices (FragmentGovernment): /atis_index/data/{tc,tg,em}.aspx give the items of
 * that feed in effect today, joined by ';', or "0" when none is. Sample data: data/notices.json.
 */
public class NoticeApi implements Backend.Handler {

	private final JsonObject data;

	public NoticeApi() {
		try {
			data = Call.resourceJson("data/notices.json").getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		String feed = c.path.substring(c.path.lastIndexOf('/') + 1).replace(".aspx", "");
		if (!data.has(feed) || feed.startsWith("_")) return;
		String today = LocalDate.now(ZoneId.of("Asia/Taipei")).toString();
		StringBuilder out = new StringBuilder();
		for (JsonElement e : data.getAsJsonArray(feed)) {
			JsonObject n = e.getAsJsonObject();
			if (n.get("from").getAsString().compareTo(today) <= 0 && n.get("to").getAsString().compareTo(today) >= 0) {
				if (out.length() > 0) out.append(';');
				out.append(n.get("text").getAsString());
			}
		}
		c.html(out.length() == 0 ? "0" : out.toString());
	}
}
