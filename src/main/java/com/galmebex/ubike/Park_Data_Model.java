/*
 * Holds one park's name, location, coordinates, distance from the user and a sort key, all as
 * public fields that the getters and setters also expose. ParkData fills the sort key with the
 * distance from the map center, and ParkAdapter reads the rest for display and favorites.
 */
package com.galmebex.ubike;

public class Park_Data_Model {

	public String Park;
	public String Location;
	public Double Lat;
	public Double Lon;
	/**
	 * Boxed, so it can hold null; ParkAdapter unboxes it when comparing against 100.
	 */
	public Double Distance;
	public double Favorite_Sort;

	public String getPark() {
		return Park;
	}

	public void setPark(String park) {
		this.Park = park;
	}

	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		this.Location = location;
	}

	public Double getLat() {
		return Lat;
	}

	public void setLat(Double lat) {
		this.Lat = lat;
	}

	public Double getLon() {
		return Lon;
	}

	public void setLon(Double lon) {
		this.Lon = lon;
	}

	public Double getDistance() {
		return Distance;
	}

	public void setDistance(Double distance) {
		this.Distance = distance;
	}

	public double getFavorite_Sort() {
		return Favorite_Sort;
	}

	public void setFavorite_Sort(double bike_Sort) {
		this.Favorite_Sort = bike_Sort;
	}

	public Park_Data_Model(String Park, String Location,
			Double Lat, Double Lon, Double Distance, double Favorite_Sort) {
		this.Park = Park;
		this.Location = Location;
		this.Lat = Lat;
		this.Lon = Lon;
		this.Distance = Distance;
		this.Favorite_Sort = Favorite_Sort;
	}
}
