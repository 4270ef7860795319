// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Google static maps (wear.ListenerService): /maps/api/staticmap?center=lat,lon&zoom=&size=WxH&markers=...
 * drawn as a small PNG with the markers where they fall.
 */
public class MapApi implements Backend.Handler {

	@Override
	public void handle(Call c) throws Exception {
		if (!c.path.equals("/maps/api/staticmap")) return;
		double[] center = latLon(c.param("center", ""));
		if (center == null) {
			c.status(400, "center=lat,lon required");
			return;
		}
		int w = 250, h = 250;
		String[] size = c.param("size", "250x250").split("x");
		try {
			w = Integer.parseInt(size[0]);
			h = Integer.parseInt(size[1]);
		} catch (Exception ignored) {
		}
		List<double[]> markers = new ArrayList<double[]>();
		// markers=color:red|label:C|lat,lon|lat,lon ...
		for (String part : c.param("markers", "").split("\\|")) {
			double[] m = latLon(part);
			if (m != null) markers.add(m);
		}
		c.bytes("image/png", Png.map(center[0], center[1], c.paramInt("zoom", 16), w, h, markers.toArray(new double[0][])));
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
}
