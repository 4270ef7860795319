/*
 * Small helpers for the bike pages: the distance call passes straight to MRT_Calc.getDistance, and
 * getHtmlByGet fetches a URL's text.
 */
package com.galmebex.ubike;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.galmebex.mrtcalctool.MRT_Calc;

public class Ubike_Calc {

	/* 兩點距離(公尺) */
	public static Double getDistance(Double lat1, Double lon1, Double lat2, Double lon2) {
		return MRT_Calc.getDistance(lat1, lon1, lat2, lon2);
	}

	/* 以GET取得網頁內容,失敗回傳null */
	public static String getHtmlByGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The body is always decoded as UTF-8, whatever the response headers say.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so the returned text is every line joined with
				// nothing between them.
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
