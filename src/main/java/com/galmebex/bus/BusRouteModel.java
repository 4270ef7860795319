/*
 * Plain data holder for one bus route: city, route id and name, the outbound terminals and an
 * optional path attribute, all in public fields with matching getters and setters.
 */
package com.galmebex.bus;

public class BusRouteModel {
	public String city;
	public String routeZh;// 公車路線名稱
	public String departureZh;// 起點站名-去程起訖
	public String destinationZh;// 終點站名-去程起訖
	public String routeID;
	public String pathAttributeId;
	public String pathAttributeZh;
	
	public String getpathAttributeId() {
		return pathAttributeId;
	}
	public void setpathAttributeId(String pathAttributeId) {
		this.pathAttributeId = pathAttributeId;
	}
	public String getpathAttributeZh() {
		return pathAttributeZh;
	}
	public void setpathAttributeZh(String pathAttributeZh) {
		this.pathAttributeZh = pathAttributeZh;
	}
	public String getcity() {
		return city;
	}
	public void setcity(String city) {
		this.city = city;
	}
	public String getrouteZh() {
		return routeZh;
	}
	public void setrouteZh(String routeZh) {
		this.routeZh = routeZh;
	}
	public String getdepartureZh() {
		return departureZh;
	}
	public void setdepartureZh(String departureZh) {
		this.departureZh = departureZh;
	}
	public String getdestinationZh() {
		return destinationZh;
	}
	public void setdestinationZh(String destinationZh) {
		this.destinationZh = destinationZh;
	}
	public String getrouteID() {
		return routeID;
	}
	public void setrouteID(String routeID) {
		this.routeID = routeID;
	}
/**
 * Arguments come in a different order from the fields: city, routeID, routeZh, the two terminals,
 * then the path attribute id and name, so positional callers must match this order.
 */
public BusRouteModel(String _city,
		String _routeID,
		String _routeZh,
		String _departureZh,
	    String _destinationZh,
        String _pathAttributeId,
	    String _pathAttributeZh) {
		city = _city;
		routeZh = _routeZh;
		departureZh = _departureZh;
		destinationZh = _destinationZh;
		routeID = _routeID;
		pathAttributeId = _pathAttributeId;
		pathAttributeZh = _pathAttributeZh;
	}
}
