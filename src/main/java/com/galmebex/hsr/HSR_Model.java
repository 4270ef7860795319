/*
 * Holds one timetable row as read from the table: date text, car key, twelve Schedule_n texts and
 * Direction, plus a FavoriteOrNOT flag and a Favorite_Sort number. The fields are public as well
 * as exposed through getters, so callers can change them in place, as the result page does with
 * Favorite_Sort.
 */
package com.galmebex.hsr;

public class HSR_Model {
    public Boolean getFavoriteOrNOT() {
		return FavoriteOrNOT;
	}

	/**
	 * The result page sets this to 0 for rows whose car is among the saved favorites and to 1 for
	 * all others.
	 */
	public int Favorite_Sort; 

	public String getsDate() {
		return sDate;
	}

	public String getCar_No() {
		return Car_No;
	}

	public String getSchedule_0() {
		return Schedule_0;
	}

	public String getSchedule_1() {
		return Schedule_1;
	}

	public String getSchedule_2() {
		return Schedule_2;
	}

	public String getSchedule_3() {
		return Schedule_3;
	}

	public String getSchedule_4() {
		return Schedule_4;
	}

	public String getSchedule_5() {
		return Schedule_5;
	}

	public String getSchedule_6() {
		return Schedule_6;
	}

	public String getSchedule_7() {
		return Schedule_7;
	}

	public String getSchedule_8() {
		return Schedule_8;
	}

	public String getSchedule_9() {
		return Schedule_9;
	}

	public String getSchedule_10() {
		return Schedule_10;
	}

	public String getSchedule_11() {
		return Schedule_11;
	}

	public String getDirection() {
		return Direction;
	}

	public String sDate;  //供假日
	public String Car_No;
	public String Schedule_0;
	public String Schedule_1;
	public String Schedule_2;
	public String Schedule_3;
	public String Schedule_4;
	public String Schedule_5;
	public String Schedule_6;
	public String Schedule_7;
	public String Schedule_8;
	public String Schedule_9;
	public String Schedule_10;
	public String Schedule_11;
	public String Direction;
	/**
	 * HSRSQLite sets this to true when a fixed set of schedule cells all hold "-"; which cells it
	 * checks depends on Direction.
	 */
	public Boolean FavoriteOrNOT;

    /**
     * Parameter order follows the table's column order, so the readers pass getString(0) through
     * getString(14) in sequence, then the flag and the sort value.
     */
    public HSR_Model(String	_sDate,
    	  	         String _Car_No,
    	  	         String _Schedule_0,
    	  	         String _Schedule_1,
    	  	         String _Schedule_2,
    	  	         String _Schedule_3, 	
    	  	         String _Schedule_4,
    	  	         String _Schedule_5,
     	             String _Schedule_6,
     	             String _Schedule_7,
     	             String _Schedule_8,
    	  	         String	_Schedule_9,    	      	
    	             String _Schedule_10,
    	             String	_Schedule_11,
    	  	         String _Direction,
    	             Boolean _FavoriteOrNOT,
    	             int 	_Favorite_Sort)
    {
    	
    	 this.sDate	        =_sDate;
		 this.Car_No		=_Car_No;
		 this.Schedule_0	=_Schedule_0;
		 this.Schedule_1   	=_Schedule_1;
		 this.Schedule_2   	=_Schedule_2;
		 this.Schedule_3   	=_Schedule_3; 	
		 this.Schedule_4   	=_Schedule_4;
		 this.Schedule_5   	=_Schedule_5;
       	 this.Schedule_6   	=_Schedule_6;
       	 this.Schedule_7   	=_Schedule_7;
       	 this.Schedule_8   	=_Schedule_8;
		 this.Schedule_9	=_Schedule_9;      	
       	 this.Schedule_10   =_Schedule_10;
         this.Schedule_11   =_Schedule_11;
		 this.Direction		=_Direction;
		 this.FavoriteOrNOT = _FavoriteOrNOT;
		 this.Favorite_Sort = _Favorite_Sort;
    }
}
