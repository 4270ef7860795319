/*
 * Holds one station's values: index, name, coordinates, bike and free-dock counts and address as
 * strings, plus distance and a favorite sort key as doubles. Callers parse the strings when they
 * need numbers: UbikeAdapter reads Bike and Park with Integer.valueOf and uLat and uLon with
 * Double.valueOf, so those strings must be numeric.
 */
package com.galmebex.ubike;

public class Ubike_Data_Model {
	 public String Index;
	 public String Name;
	 public String uLat;
	 public String uLon;
	 /**
	  * Shown as the free-dock count after "可還". Values below 10 are padded to two digits.
	  */
	 public String Park;
	 /**
	  * Shown as the count of bikes available to rent. Values below 10 are padded to two digits.
	  */
	 public String Bike;
	 public String Address;
	 /**
	  * UbikeAdapter divides this by 1000 for its kilometre label and shows "99UP" once the result
	  * reaches 100.
	  */
	 public double Distance;
	 public double Favorite_Sort;
     
	 public String getIndex() {
		return Index;
	 }

     public void setIndex(String Index){
    	 this.Index=Index;
     }
     
     public String getName(){
    	 return Name;
     }
     
     public void setName(String Name){
    	 this.Name=Name;
     }
     
     public String getuLat(){
    	 return uLat;
     }
     
     public void setuLat(String uLat){
    	 this.uLat=uLat;
     }
     
     public String getuLon(){
    	 return uLon;
     }
     
     public void setuLon(String uLon){
    	 this.uLon=uLon;
     }
     
     public String getPark(){
    	 return Park;
     }
     
     public void setPark(String Park){
    	 this.Park=Park;
     }
     
     public String getBike(){
    	 return Bike;
     }
     
     public void setBike(String Bike){
    	 this.Bike= Bike;
     }
     
     public String getAddress(){
    	 return Address;
     }
     
     public void setAddress(String Address){
    	 this.Address=Address;
     }
     
     public double getDistance(){
    	 return Distance;
     }
     
     public void setDistance(double Distance){
    	 this.Distance=Distance;
     }
    
     
     public double getFavorite_Sort(){
    	 return Favorite_Sort;
     }
     
     public void setFavorite_Sort(double Favorite_Sort){
    	 this.Favorite_Sort=Favorite_Sort;
     }
     
     /**
      * Assigns every field directly, with no parsing or checks, so nulls and non-numeric strings
      * are stored as given.
      */
     public Ubike_Data_Model(String _Index,String _Name,
    		 String _uLat,String _uLon,
    		 String _Park,String _Bike,
    		 String _Address,double _Distance,double _Favorite_Sort) {
                 
                 this.Index=_Index;
                 this.Name=_Name;
                 this.uLat=_uLat;
                 this.uLon=_uLon;
                 this.Park=_Park;
                 this.Bike=_Bike;
                 this.Address=_Address;
                 this.Distance=_Distance;
                 this.Favorite_Sort=_Favorite_Sort;
                 
           }
}
