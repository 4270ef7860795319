/*
 * Holds one store's name, coordinates, phone, address, distance, reference and a favorite sort
 * value, as public fields with matching getters and setters. The coordinates and distance are
 * boxed Doubles that may be null, while Favorite_Sort is a primitive double.
 */
package com.galmebex.ubike;

public class ConvenienceStore_Data_Model {
	
	public String getReference() {
		return Reference;
	}
	public void setReference(String reference) {
		Reference = reference;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public Double getLat() {
		return Lat;
	}
	public void setLat(Double lat) {
		Lat = lat;
	}
	public Double getLon() {
		return Lon;
	}
	public void setLon(Double lon) {
		Lon = lon;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	/**
	 * The adapter reads this value as meters when it formats the distance text.
	 */
	public Double getDistance() {
		return Distance;
	}
	public void setDistance(Double distance) {
		Distance = distance;
	}
	public String Name;
	public Double Lat;
	public Double Lon;
	public String Phone;
	public String Address;
	public Double Distance;
	public String Reference;

	public double Favorite_Sort;
	
	public double getFavorite_Sort() {
		return Favorite_Sort;
	}
	public void setFavorite_Sort(double favorite_Sort) {
		Favorite_Sort = favorite_Sort;
	}

	/**
	 * The Favorite_Sort parameter shadows the field of the same name, which is why the assignment
	 * needs this.
	 */
	public ConvenienceStore_Data_Model(String _Name,Double _Lat,Double _Lon
			,String _Phone,String _Address,Double _Distance,String _Reference
			,double Favorite_Sort) {
		this.Name = _Name;
		this.Lat = _Lat;
		this.Lon = _Lon;
		this.Phone = _Phone;
		this.Address = _Address;
		this.Distance = _Distance;
		this.Reference = _Reference;
		this.Favorite_Sort = Favorite_Sort;
	}

}
