package com.galmebex.bus;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test public void q() {
		BusSQLite s = new BusSQLite(RuntimeEnvironment.getApplication());
		for (BusStopModel m : s.getNearlyBusStop(25.0478, 121.5170)) System.out.println("near " + m.getstopZh() + " " + m.getdistance());
		for (BusStopModel m : s.getRouteByStop("臺北車站(忠孝)", 25.0478, 121.5170)) System.out.println("route " + m.getrouteID() + " " + m.getgoBack());
		s.close();
		System.out.println(s.getRouteDetail("22965").getrouteZh());
		System.out.println(s.getAllStopByrouteID("10307").size());
		for (BusRouteModel r : s.getSearchRoute("3")) System.out.println("search " + r.getpathAttributeZh());
		for (BusRouteModel r : s.getSearchRouteHistory("(10307,22965)")) System.out.println("hist " + r.getpathAttributeZh());
		System.out.println(s.searchStopName("捷運"));
		for (BusRouteModel r : s.searchStopLine("北門", "捷運善導寺站")) System.out.println("line " + r.getrouteZh() + " " + r.getpathAttributeId());
	}
}
