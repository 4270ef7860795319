/*
 * Checks the watch ListenerService's three exchanges, with the device placed at Taipei Main
 * Station. Each exchange delivers a MessageEvent as if it came from a watch, then reads the reply
 * that the stubbed Wearable.MessageApi recorded.
 */
package com.galmebex.wear;

import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static com.galmebex.bus.BusPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 手錶的三種訊息：附近 YouBike、附近公車站、某站的到站時間 */
@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

	/**
	 * Clears the recorded sends first so that get(0) is the reply to this message. It then polls,
	 * because the reply may be sent later. The reply must start with answerPrefix, and the rest is
	 * returned, so "BusStopList:[...]" gives "[...]".
	 */
	static String ask(ListenerService service, String message, String answerPrefix) throws Exception {
		Wearable.MessageApi.sent.clear();
		service.onMessageReceived(new MessageEvent("standin-watch", "/message_path", message.getBytes(StandardCharsets.UTF_8)));
		waitFor(() -> !Wearable.MessageApi.sent.isEmpty());
		MessageApi.SentMessage sent = Wearable.MessageApi.sent.get(0);
		assertEquals("/message_path", sent.path);
		String answer = new String(sent.data, StandardCharsets.UTF_8);
		assertTrue(answer, answer.startsWith(answerPrefix));
		return answer.substring(answerPrefix.length());
	}

	@Test
	public void answersTheWatch() throws Exception {
		locateAtTaipeiMainStation();
		ListenerService service = Robolectric.setupService(ListenerService.class);

		JSONArray stops = new JSONArray(ask(service, "BusList", "BusStopList:"));
		assertEquals("臺北車站(忠孝)", stops.getJSONObject(0).getString("name"));

		JSONArray arrivals = new JSONArray(ask(service, "stationName:臺北車站(忠孝)", "stationName:"));
		// The station question answers with exactly five arrivals for the named stop.
		assertEquals(5, arrivals.length());
		assertEquals("臺北車站(忠孝)", arrivals.getJSONObject(0).getString("stopZh"));
		// Only requires the first arrival's route to be one of these four, so the order of
		// arrivals does not matter.
		assertTrue(arrivals.getJSONObject(0).getString("routeZh").matches("307|262|忠孝幹線|965"));
		assertTrue(arrivals.getJSONObject(0).getString("img").length() > 0);

		JSONArray bikes = new JSONArray(ask(service, "YouBike", "YouBike:"));
		assertTrue(bikes.length() > 0);
		assertTrue(bikes.getJSONObject(0).has("Name"));
	}
}
