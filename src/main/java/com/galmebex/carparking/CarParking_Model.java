/*
 * Holds one parking lot's data. A nineteen-argument constructor assigns every field in declaration
 * order, and the first sixteen fields have a getter and a setter.
 */
package com.galmebex.carparking;

public class CarParking_Model {
	
	/**
	 * Joined with City and the parking type to form the stored favorite key, so a lot's id has to
	 * match between sessions for its heart to show filled.
	 */
	String Id;
	/**
	 * Code 10 selects the carparking_city_taipei label in the favorites list; any other value
	 * selects carparking_city_newtaipei.
	 */
	int City;
	double Lat;
	double Lon;
	String Area;
	String Name;
	String Type;
	String Summary;
	String Address;
	String Telephone;
	String Payex;
	String ServiceTime;
	int TotalCar;
	int TotalMotor;
	int TotalBike;
	double distance;
	
	/**
	 * Only this count is public; the other two are package-private, and none of the three has an
	 * accessor.
	 */
	public int Car_ParkNumber;
	int Motor_ParkNumber;
	int Bike_ParkNumber;
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public int getCity() {
		return City;
	}
	public void setCity(int city) {
		City = city;
	}
	public double getLat() {
		return Lat;
	}
	public void setLat(double lat) {
		Lat = lat;
	}
	public double getLon() {
		return Lon;
	}
	public void setLon(double lon) {
		Lon = lon;
	}
	public String getArea() {
		return Area;
	}
	public void setArea(String area) {
		Area = area;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getSummary() {
		return Summary;
	}
	public void setSummary(String summary) {
		Summary = summary;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	public void setTelephone(String telephone) {
		Telephone = telephone;
	}
	public String getTelephone() {
		return Telephone;
	}
	public void setPayex(String payex) {
		Payex = payex;
	}
	public String getPayex() {
		return Payex;
	}
	public void setServiceTime(String serviceTime) {
		ServiceTime = serviceTime;
	}
	public String getServiceTime() {
		return ServiceTime;
	}
	public void setTotalCar(int totalCar) {
		TotalCar = totalCar;
	}
	public int getTotalCar() {
		return TotalCar;
	}
	public void setTotalMotor(int totalMotor) {
		TotalMotor = totalMotor;
	}
	public int getTotalMotor() {
		return TotalMotor;
	}
	public void setTotalBike(int totalBike) {
		TotalBike = totalBike;
	}
	public int getTotalBike() {
		return TotalBike;
	}
	public void setDistance(double distance){
		this.distance = distance;
	}
	public double getDistance(){
		return distance;
	}
	/**
	 * The id parameter is lowercase while the rest share their field names, so the this. prefix on
	 * each of those assignments is what keeps them from assigning a parameter to itself.
	 */
	public CarParking_Model(String id, int City, double Lat, double Lon,
			String Area, String Name, String Type, String Summary,
			String Address, String Telephone, String Payex, String ServiceTime, 
			int TotalCar, int TotalMotor, int TotalBike, double distance
			, int Car_ParkNumber, int Motor_ParkNumber, int Bike_ParkNumber
			) {
		this.Id = id;
		this.City = City;
		this.Lat = Lat;
		this.Lon = Lon;
		this.Area = Area;
		this.Name = Name;
		this.Type = Type;
		this.Summary = Summary;
		this.Address = Address;
		this.Telephone = Telephone;
		this.Payex = Payex;
		this.ServiceTime = ServiceTime;
		this.TotalCar = TotalCar;
		this.TotalMotor = TotalMotor;
		this.TotalBike = TotalBike;
		this.distance = distance;
		this.Car_ParkNumber = Car_ParkNumber;
		this.Motor_ParkNumber = Motor_ParkNumber;
		this.Bike_ParkNumber = Bike_ParkNumber;
	}
	

}
