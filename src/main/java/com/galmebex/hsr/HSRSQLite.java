/*
 * Stores timetable rows in one SQLite table and answers lookups on it. Each row holds a date text,
 * a key in car, twelve Schedule_n time texts and a Direction text, and a cell holding "-" marks a
 * schedule column with no time. createORupdate writes rows keyed on car, getFavoriteDetail reads
 * one row, and getSearchResult filters and sorts rows between two schedule columns; both readers
 * turn rows into HSR_Model objects. Every method works on the shared db field opened in the
 * constructor, and after a successful read both readers close that handle and reopen it writable.
 */
package com.galmebex.hsr;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HSRSQLite extends SQLiteOpenHelper{

	private final static String _DBName = "HSR.db";
	private final static String _TableName = "HSRTable";
	/**
	 * Raising this number makes existing installs run onUpgrade on next open; only the branch for
	 * versions below 3 does anything there.
	 */
	private final static int _DBVersion = 3;
	SharedPreferences hsrdb_sp;
	private SQLiteDatabase db;
	private Context hsrcontext;
	
	
	public HSRSQLite(Context context)
	{
		super(context, _DBName, null, _DBVersion);
		hsrdb_sp = context.getSharedPreferences("hsrdb_sp", Context.MODE_PRIVATE);
		// Opening here creates the file or runs onCreate/onUpgrade during construction, so the
		// constructor fails if the database cannot be opened; every method below uses this handle.
		db = getWritableDatabase();
		hsrcontext = context;
	}
	
	  
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the indexes the readers pass to getString: 0 is sDate, 1 is car,
		// Schedule_n is at n+2 (Schedule_0 at 2, Schedule_11 at 13), and 14 is Direction. The
		// table has no key or unique constraint on car.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+_TableName
				  +"( sDate TEXT, car TEXT, Schedule_0 TEXT,Schedule_1 TEXT,"
				  +"Schedule_2 TEXT,Schedule_3 TEXT,Schedule_4 TEXT,Schedule_5 TEXT,"
				  +"Schedule_6 TEXT,Schedule_7 TEXT,Schedule_8 TEXT,Schedule_9 TEXT,"
				  +"Schedule_10 TEXT,Schedule_11 TEXT,Direction TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An install at version 1 or 2 loses every row and gets an empty table; upgrades starting
		// at version 3 or later leave the table as it is.
		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS HSRTable");
			onCreate(db);
		}
	}
	
	//寫入暨更新------------------------------------------------------------------------
	public long createORupdate(String sDate, String car, String Schedule_0, String Schedule_1, 
			                   String Schedule_2, String Schedule_3, String Schedule_4,
			                   String Schedule_5, String Schedule_6, String Schedule_7, 
					           String Schedule_8, String Schedule_9, String Schedule_10,
					           String Schedule_11, String Direction){
		// Writes keyed on car: if any row has this car, every such row is overwritten with all
		// fifteen values, otherwise one row is inserted. The return differs by branch: update
		// gives the number of rows changed (1 for a single match), insert gives the new row ID or
		// -1 on failure.
		long count = 0;
		Cursor cursor = db.rawQuery("SELECT * " +
  				" FROM " + _TableName+
  				" WHERE car = ?;", new String[]{String.valueOf(car)});
        // Only getCount decides the branch; the cursor position itself is never read.
        cursor.moveToFirst();
        
		if(cursor.getCount()>0)
		{
			ContentValues cv = new ContentValues();
			cv.put("sDate", sDate);
			cv.put("car", car);
			cv.put("Schedule_0", Schedule_0);
			cv.put("Schedule_1", Schedule_1);
			cv.put("Schedule_2", Schedule_2);
			cv.put("Schedule_3", Schedule_3);
			cv.put("Schedule_4", Schedule_4);
			cv.put("Schedule_5", Schedule_5);
			cv.put("Schedule_6", Schedule_6);
			cv.put("Schedule_7", Schedule_7);
			cv.put("Schedule_8", Schedule_8);
			cv.put("Schedule_9", Schedule_9);
			cv.put("Schedule_10", Schedule_10);
			cv.put("Schedule_11", Schedule_11);
			cv.put("Direction", Direction);
			
	         // The lookup cursor is closed before the write in both branches, so it is not left
	         // open.
	         if (cursor != null && !cursor.isClosed() )
            	cursor.close();
	         
			count = db.update(_TableName, cv, " car = ?", new String[]{String.valueOf(car)});	
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("sDate", sDate);
			cv.put("car", car);
			cv.put("Schedule_0", Schedule_0);
			cv.put("Schedule_1", Schedule_1);
			cv.put("Schedule_2", Schedule_2);
			cv.put("Schedule_3", Schedule_3);
			cv.put("Schedule_4", Schedule_4);
			cv.put("Schedule_5", Schedule_5);
			cv.put("Schedule_6", Schedule_6);
			cv.put("Schedule_7", Schedule_7);
			cv.put("Schedule_8", Schedule_8);
			cv.put("Schedule_9", Schedule_9);
			cv.put("Schedule_10", Schedule_10);
			cv.put("Schedule_11", Schedule_11);
			cv.put("Direction", Direction);
	         if (cursor != null && !cursor.isClosed() )
		            	cursor.close();	
			
			count = db.insert(_TableName, null, cv);	
		}
		return count;
	}
	
	/*讀取_所有*/
    public Cursor getHSRAll()
    {  
        // Returns an open cursor over every row, ordered by sDate as text, so rows with an empty
        // sDate come first; the caller must close it.
        return db.query(_TableName, 
        		         new String[]{
    		                          "sDate", 
    		                          "car",
    		                          "Schedule_0",
    		                          "Schedule_1",
    		                          "Schedule_2",
    		                          "Schedule_3",
    		                          "Schedule_4",
    		                          "Schedule_5",
    		                          "Schedule_6",
    		                          "Schedule_7",   
    		                          "Schedule_8",
    		                          "Schedule_9",
    		                          "Schedule_10",
    		                          "Schedule_11",
    		                          "Direction"
    		                         },
    		           null, null, null, null, "sDate"); 
    } 
    
    //從FAvorite の parmas取出 HSR_Model
    public HSR_Model getFavoriteDetail(String Car_No)
    {
    	// Builds a model from the first row whose car equals Car_No, with Favorite_Sort 0. If no
    	// row matches, getString on the empty cursor throws, the exception is printed, null is
    	// returned, and db is left as the handle obtained from getReadableDatabase.
    	HSR_Model hsm = null;
    	Cursor favoriteCursor = null;

    	try
    	{
    		// Reassigns the shared db field, closes it below and reopens it, so later calls on
    		// this helper get an open handle.
    		db = getReadableDatabase();
	    	favoriteCursor = db.rawQuery("SELECT * FROM " 
	    								+ _TableName 
	    								+ " WHERE car = ?", new String[]{String.valueOf(Car_No)});
	    	favoriteCursor.moveToFirst();
	    
	    	// only the first matching row is read
	    	for (int i = 0; i < 1; i++) 
	    	{
	    		// With Schedule_n at index n+2, these checks test Schedule_2, 3, 4, 6, 7, 8 and 9;
	    		// FavoriteOrNOT is true only when all seven hold "-".
	    		if (favoriteCursor.getString(4).equals("-") 
	    		 && favoriteCursor.getString(5).equals("-")
			   	 && favoriteCursor.getString(6).equals("-")
			   	 && favoriteCursor.getString(8).equals("-")
			   	 && favoriteCursor.getString(9).equals("-")
				 && favoriteCursor.getString(10).equals("-")
				 && favoriteCursor.getString(11).equals("-"))
	    		{
				    hsm = new HSR_Model(favoriteCursor.getString(0),
	        							favoriteCursor.getString(1),
	        							favoriteCursor.getString(2),
	        							favoriteCursor.getString(3),
	        							favoriteCursor.getString(4),
	        							favoriteCursor.getString(5),
	        							favoriteCursor.getString(6),
	        							favoriteCursor.getString(7),
	        							favoriteCursor.getString(8),
	        							favoriteCursor.getString(9),
	        							favoriteCursor.getString(10),
	        							favoriteCursor.getString(11),
	        							favoriteCursor.getString(12),
	        							favoriteCursor.getString(13),
	        							favoriteCursor.getString(14),
	        							true,
	        							0);
	    		}
	    		else
	    		{
	    			hsm = new HSR_Model(favoriteCursor.getString(0),
	        							favoriteCursor.getString(1),
	        							favoriteCursor.getString(2),
	        							favoriteCursor.getString(3),
	        							favoriteCursor.getString(4),
	        							favoriteCursor.getString(5),
	        							favoriteCursor.getString(6),
	        							favoriteCursor.getString(7),
	        							favoriteCursor.getString(8),
	        							favoriteCursor.getString(9),
	        							favoriteCursor.getString(10),
	        							favoriteCursor.getString(11),
	        							favoriteCursor.getString(12),
	        							favoriteCursor.getString(13),
	        							favoriteCursor.getString(14),
	        							false,
	        							0);
	    		}
		    	favoriteCursor.moveToNext();
			}
	    	db.close();
	    	db = getWritableDatabase();
	    }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally{
    		favoriteCursor.close();
    	}
    	return hsm;
    }
 
    /**
     * StartStation and EndStation must be column names such as "Schedule_3". Any other text leaves
     * its index at -1, and equal names also fail the test below; in those cases an empty list is
     * returned without a query.
     */
    public ArrayList<HSR_Model> getSearchResult(String StartStation, String EndStation, String WeekDay, String Time, String Direction)
    {   	
    	ArrayList<HSR_Model> hsmList = new ArrayList<HSR_Model>();
         int HSR_p_start = -1;
         int HSR_p_end = -1;    	 
    	 String[] HSR_Station= {"Schedule_0","Schedule_1","Schedule_2","Schedule_3",
    			                "Schedule_4","Schedule_5","Schedule_6","Schedule_7",
    			                "Schedule_8","Schedule_9","Schedule_10","Schedule_11"};
    	  for (int i=0 ; i<HSR_Station.length ; i++)
    	  {
    		  if(HSR_Station[i].equals(StartStation))
    		  {
    			  HSR_p_start = i;
    		  }
    		  if(HSR_Station[i].equals(EndStation))
    		  {
    			  HSR_p_end = i;
    		  }
    	  }
    	  if(HSR_p_start >= 0 && HSR_p_end >= 0 && !StartStation.equals(EndStation))
    	  {
    		  String startColumn = HSR_Station[HSR_p_start];
    		  String endColumn = HSR_Station[HSR_p_end];
    		  // AND binds tighter than OR, so the filter has two alternatives. The first needs a
    		  // matching Direction, a start cell at or after Time, an empty sDate and an end cell
    		  // other than "-"; the second needs sDate to contain WeekDay, with the same three
    		  // other tests. Times compare as text: "08:05" >= "07:30" holds, but so does "8:05"
    		  // >= "10:00". Since '-' sorts below every digit, a "-" start cell fails when Time
    		  // begins with a digit.
    		  String selectQuery  = "SELECT * FROM " +
    				 	            _TableName + 
     				 	            " WHERE Direction = ? AND"+ 
    		                        " "+startColumn+" >= ? AND"+
    		                        " sDate  =''"+" AND "+endColumn+"<> '-'"
    		                        + " OR  (sDate LIKE ?" + " AND  Direction = ?"+ "  " + " AND " + startColumn + " >= ?" + " AND " + endColumn + "<> '-' " + " ) ORDER BY " + startColumn;
    		  // Arguments follow placeholder order: Direction and Time for the first alternative,
    		  // then the LIKE pattern, Direction and Time for the second. For example, WeekDay "6"
    		  // becomes "%6%".
    		  String[] selectArgs = new String[]{String.valueOf(Direction), String.valueOf(Time),
    				                             "%" + WeekDay + "%", String.valueOf(Direction), String.valueOf(Time)};
    		                        
           Cursor cursor = db.rawQuery(selectQuery, selectArgs);
  
           cursor.moveToFirst();
           // A Direction of "1" sets FavoriteOrNOT true when Schedule_3, 4, 5, 7, 8, 9 and 10 all
           // hold "-". A Direction of "0" does so when Schedule_1, 2, 3, 4, 6, 7 and 8 all hold
           // "-". Any other Direction always gives false. Favorite_Sort starts at 0 here, and the
           // result page overwrites it.
           for (int i = 0; i < cursor.getCount(); i++) 
           {
        	   HSR_Model bsm = null;
        	   
        	   if ( Direction.equals("1") && cursor.getString(5).equals("-")
		   	 	 && cursor.getString(6).equals("-")
		   	 	 && cursor.getString(7).equals("-")
		   	 	 && cursor.getString(9).equals("-")
		   	 	 && cursor.getString(10).equals("-") 
			     && cursor.getString(11).equals("-")
			     && cursor.getString(12).equals("-"))
	    	   {
	        	   bsm = new HSR_Model(cursor.getString(0),
	        			               cursor.getString(1),
	        			               cursor.getString(2),
	        			               cursor.getString(3),
	        			               cursor.getString(4),
	        			               cursor.getString(5),
	        			               cursor.getString(6),
	        			               cursor.getString(7),
	        			               cursor.getString(8),
	        			               cursor.getString(9),
	        			               cursor.getString(10),
	        			               cursor.getString(11),
	        			               cursor.getString(12),
	        			               cursor.getString(13),
	        			               cursor.getString(14),
	        			               true,
	        			               0);
	    	   }
        	   else
        	   if ( Direction.equals("0") && cursor.getString(3).equals("-")    		   	 
        		 && cursor.getString(4).equals("-") 
        		 && cursor.getString(5).equals("-")
        		 && cursor.getString(6).equals("-")
        		 && cursor.getString(8).equals("-")
        		 && cursor.getString(9).equals("-")
        	     && cursor.getString(10).equals("-"))
        	   {
	        	   bsm = new HSR_Model(cursor.getString(0),
	        			               cursor.getString(1),
	        			               cursor.getString(2),
	        			               cursor.getString(3),
	        			               cursor.getString(4),
	        			               cursor.getString(5),
	        			               cursor.getString(6),
	        			               cursor.getString(7),
	        			               cursor.getString(8),
	        			               cursor.getString(9),
	        			               cursor.getString(10),
	        			               cursor.getString(11),
	        			               cursor.getString(12),
	        			               cursor.getString(13),
	        			               cursor.getString(14),
	        			               true,
	        			               0);
        	   }
        	   else
        	   {
	    		   bsm = new HSR_Model(cursor.getString(0),
        			               cursor.getString(1),
        			               cursor.getString(2),
        			               cursor.getString(3),
        			               cursor.getString(4),
        			               cursor.getString(5),
        			               cursor.getString(6),
        			               cursor.getString(7),
        			               cursor.getString(8),
        			               cursor.getString(9),
        			               cursor.getString(10),
        			               cursor.getString(11),
        			               cursor.getString(12),
        			               cursor.getString(13),
        			               cursor.getString(14),
        			               false,
        			               0);
        	   }
           
	    	   hsmList.add(bsm);
	       
	           cursor.moveToNext();
		 } 
          cursor.close();
          // Closes the shared db handle and reopens it, so a later call on this same instance
          // gets an open database.
          db.close();
          db = getWritableDatabase();
        return hsmList;
    	}
    	else
    	{
    		return hsmList;
    	}
    }
    
    
}
