/*
 * Fetches a route between two LatLng points from the Google Directions XML service and flattens it
 * into one list of points. getDocument downloads and parses the XML and returns null on any
 * failure. getDirection then walks each step and adds, in order, its start location, the points
 * decoded from its encoded polyline, and its end location.
 */
package com.galmebex.ubike;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.android.gms.maps.model.LatLng;

/* Google Directions 路徑規劃 (XML) */
public class GMapV2Direction {

	/* 取得兩點之間的路徑 XML, mode: walking / driving, 失敗回傳null */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		String url = "http://maps.googleapis.com/maps/api/directions/xml?"
				+ "origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading may each wait up to 10 seconds; after that an exception ends
			// in null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/* 依序取出每一段 step 的起點、polyline 各點、終點 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> listGeopoints = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			listGeopoints.add(getLocation(step, "start_location"));
			// A step without a polyline or points element throws a NullPointerException here.
			Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
			String points = polyline.getElementsByTagName("points").item(0).getTextContent();
			listGeopoints.addAll(decodePoly(points));
			// The end of one step and the start of the next are added back to back, so
			// neighbouring points can repeat.
			listGeopoints.add(getLocation(step, "end_location"));
		}
		return listGeopoints;
	}

	private LatLng getLocation(Element step, String tag) {
		Node location = step.getElementsByTagName(tag).item(0);
		Element e = (Element) location;
		double lat = Double.parseDouble(e.getElementsByTagName("lat").item(0).getTextContent());
		double lng = Double.parseDouble(e.getElementsByTagName("lng").item(0).getTextContent());
		return new LatLng(lat, lng);
	}

	/* 解碼 Encoded Polyline */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 carries 5 data bits, and a value of 0x20 or more means
				// another chunk follows.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Odd results are negative: result 3 gives ~1 = -2, and result 4 gives 2; the delta
			// adds to a running total.
			lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			// Totals are in units of 1e-5 degrees, so 2504780 becomes 25.0478.
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
