/*
 * Holds one bus stop on a route: its city, id, name, longitude and latitude, sequence number,
 * direction and route id, plus a distance. Its public fields can be read directly or through the
 * matching getters and setters, and the constructor fills all of them in order.
 */
package com.galmebex.bus;

/**
 * 公車站Model
 */
public class BusStopModel {
	public String city;
	public String stopID;
	public String stopZh;
	/**
	 * Boxed Double values, so Lon, Lat and distance can be null when the constructor is given
	 * null.
	 */
	public Double Lon;
	public Double Lat;
	public String SeqNo;
	public String goBack;
	public String routeID;
	public Double distance;

	public String getcity() {
		return city;
	}

	public void setcity(String city) {
		this.city = city;
	}

	public String getstopID() {
		return stopID;
	}

	public void setstopID(String stopID) {
		this.stopID = stopID;
	}

	public String getstopZh() {
		return stopZh;
	}

	public void setstopZh(String stopZh) {
		this.stopZh = stopZh;
	}

	public Double getLon() {
		return Lon;
	}

	public void setLon(Double Lon) {
		this.Lon = Lon;
	}

	public Double getLat() {
		return Lat;
	}

	public void setLat(Double Lat) {
		this.Lat = Lat;
	}

	public String getSeqNo() {
		return SeqNo;
	}

	public void setSeqNo(String SeqNo) {
		this.SeqNo = SeqNo;
	}

	public String getgoBack() {
		return goBack;
	}

	public void setgoBack(String goBack) {
		this.goBack = goBack;
	}

	public String getrouteID() {
		return routeID;
	}

	public void setrouteID(String routeID) {
		this.routeID = routeID;
	}

	public Double getdistance() {
		return distance;
	}

	/**
	 * Writes the distance field read by getdistance.
	 */
	public void setdiatance(Double distance) {
		this.distance = distance;
	}

	public BusStopModel(String _city, String _stopID, String _stopZh,
			Double _Lon, Double _Lat, String _SeqNo, String _goBack,
			String _routeID, Double _distance) {
		this.city = _city;
		this.stopID = _stopID;
		this.stopZh = _stopZh;
		this.Lon = _Lon;
		this.Lat = _Lat;
		this.SeqNo = _SeqNo;
		this.goBack = _goBack;
		this.routeID = _routeID;
		this.distance = _distance;
	}

}
