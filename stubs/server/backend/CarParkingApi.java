// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CarParking_API (API_Connection.CarParking_API): POST [{id, city}] -> [{id, city, car_number, motor_number}]
 * for the lots it knows (those of src/main/sql/car_parking.sql, counts in data/car_parking_space.json);
 * city comes back as text. Counts: >= 0 free spaces, -3 closed for now, -6 large-vehicle lot, -9 no data.
 * Lots it does not know are left out of the answer.
 */
public class CarParkingApi implements Backend.Handler {

	/** "id_city" -> free spaces {car, motor} */
	private final Map<String, int[]> spaces = new LinkedHashMap<String, int[]>();

	public CarParkingApi() {
		try {
			for (JsonElement e : Call.resourceJson("data/car_parking_space.json").getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				spaces.put(o.get("id").getAsString() + "_" + o.get("city").getAsString(),
						new int[] { o.get("car_number").getAsInt(), o.get("motor_number").getAsInt() });
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		if (!c.path.endsWith("/carparking_api.php") || !"POST".equals(c.method)) {
			return;
		}
		JsonArray answer = new JsonArray();
		for (JsonElement e : c.bodyJson().getAsJsonArray()) {
			JsonObject asked = e.getAsJsonObject();
			String id = asked.get("id").getAsString();
			String city = asked.get("city").getAsString();
			int[] n = spaces.get(id + "_" + city);
			if (n != null) {
				JsonObject lot = new JsonObject();
				lot.addProperty("id", id);
				lot.addProperty("city", city);
				lot.addProperty("car_number", n[0]);
				lot.addProperty("motor_number", n[1]);
				answer.add(lot);
			}
		}
		c.json(answer);
	}
}
