/*
 * Holds one bus arrival row: a route, its direction, the stop being watched, the predicted arrival
 * and a favorite sort value. All of it sits in public fields with matching getters and setters.
 * BusPageAdapter reads each instance to fill one list row, turning EstimateTime into a label and
 * goBack into a direction.
 */
package com.galmebex.bus;

public class BusListContent_Model {
	/**
	 * Besides plain minutes, BusPageAdapter reads 997 through 1001 as status codes and shows any
	 * other value outside 0–900 as loading, so a new special value needs matching handling there.
	 */
	public int EstimateTime;// 公車預估到達站牌時間
	public String routeZh;// 公車路線名稱
	public String stopZh;// 公車站名
	public String departureZh;// 起點站名
	public String destinationZh;// 終點站名
	public String goBack;// 路線去回程(0:去程,其他:回程)
	public String routeID;// 公車路線代碼
	/**
	 * When pathAttributeZh is non-null, the adapter shows it in place of routeZh as the row title.
	 */
	public String pathAttributeId;
	public String pathAttributeZh;
	public int Favorite_Sort;
	public String city;// 城市

	/**
	 * Parameter order differs from field order: stopZh comes ninth, after the two path attributes,
	 * so positional callers must follow this signature rather than the field list.
	 */
	public BusListContent_Model(int _EstimateTime, String _routeZh,
			String _departureZh, String _destinationZh, String _goBack,
			String _routeID, String _pathAttributeId, String _pathAttributeZh,
			String _stopZh, int Favorite_Sort,String city) {
		EstimateTime = _EstimateTime;
		routeZh = _routeZh;
		departureZh = _departureZh;
		destinationZh = _destinationZh;
		goBack = _goBack;
		routeID = _routeID;
		pathAttributeId = _pathAttributeId;
		pathAttributeZh = _pathAttributeZh;
		stopZh = _stopZh;
		this.Favorite_Sort = Favorite_Sort;
		this.city = city;
	}

	public String getstopZh() {
		return stopZh;
	}

	public void setstopZh(String stopZh) {
		this.stopZh = stopZh;
	}

	public String getpathAttributeZh() {
		return pathAttributeZh;
	}

	public void setpathAttributeZh(String pathAttributeZh) {
		this.pathAttributeZh = pathAttributeZh;
	}

	public String getpathAttributeId() {
		return pathAttributeId;
	}

	public void setpathAttributeId(String pathAttributeId) {
		this.pathAttributeId = pathAttributeId;
	}

	public String getrouteID() {
		return routeID;
	}

	public void setrouteID(String routeID) {
		this.routeID = routeID;
	}

	public int getEstimateTime() {
		return EstimateTime;
	}

	public void setEstimateTime(int EstimateTime) {
		this.EstimateTime = EstimateTime;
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

	public String getgoBack() {
		return goBack;
	}

	public void setgoBack(String goBack) {
		this.goBack = goBack;
	}

	public int getFavorite_Sort() {
		return Favorite_Sort;
	}

	public void setFavorite_Sort(int Favorite_Sort) {
		this.Favorite_Sort = Favorite_Sort;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
