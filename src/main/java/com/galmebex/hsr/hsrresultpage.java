/*
 * Shows the timetable search result screen. It reads stations, date, time, weekday and direction
 * from the launching intent's extras, queries HSRSQLite, marks rows saved in FavoriteSQLite, and
 * hands the list to an HSRAdapter. onCreate opens both database helpers and onDestroy closes them.
 * The adapter starts with an empty list and is filled through updateReceiptsList once getHSRResult
 * has run. An ad view is loaded or hidden according to PublicVariable flags.
 */
package com.galmebex.hsr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

public class hsrresultpage extends FragmentActivity {
	FavoriteSQLite fsq;
	HSRSQLite hsl;
	HSRAdapter hsrAdapter;
	ArrayList<HSR_Model> HSR_Array;
	ArrayList<String> FavoriteArrayList = new ArrayList<String>();
	Bundle bundle; 

	ListView HSR_Result_ListView;
	TextView HSR_Result_Station_Start;
	TextView HSR_Result_Station_End;
	TextView HSR_Result_Time;
	
	PublisherAdView   hsr_result_adView; //DFP廣告物件

    /**
     * Measures scroll speed in items per second from the time between changes of the first visible
     * item; a 250 ms gap gives 1/250*1000 = 4.0. The first change is timed from 0, and a 0 ms gap
     * gives Infinity rather than an exception because the division is floating-point.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
    	private int previousFirstVisibleItem = 0;
    	private long previousEventTime = 0;
    	private double speed = 0;
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	}

    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    		if(previousFirstVisibleItem != firstVisibleItem){
    			long currTime = System.currentTimeMillis();
    			long timeToScrollOneElement = currTime - previousEventTime;
    			speed = ((double)1 / timeToScrollOneElement) * 1000;

    			previousFirstVisibleItem = firstVisibleItem;
    			previousEventTime = currTime;
    		}
    	}
    };
	
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.hsrreslutpage);
	    
	    hsl = new HSRSQLite(this);
		fsq = new FavoriteSQLite(this);
		
		hsr_result_adView = (PublisherAdView) this.findViewById(R.id.hsr_result_adView);
		dfp_loading(hsr_result_adView);
		//Set Actionbar -- Result Page
		 final ActionBar ab = getActionBar();
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {ab.setHomeButtonEnabled(true); 
         ab.setDisplayShowHomeEnabled(false);}
		 ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_USE_LOGO); 
		 ab.setCustomView(R.layout.actionbar_layout); 
	     
		 // Three fixed car strings are passed to the adapter next to the favorites helper.
		 FavoriteArrayList.add("227");
		 FavoriteArrayList.add("729");
		 FavoriteArrayList.add("641");
		 
		 ((TextView)findViewById(R.id.actionbar_text)).setText("乘高鐵");
	     
	     // The screen needs extras with the keys StartText, EndText, DateText, TimeText, Start,
	     // End, WeekDay, Time and Direction; every read below goes through this bundle.
	     bundle = this.getIntent().getExtras();
		
		 HSR_Result_ListView = (ListView) findViewById(R.id.HSR_Result_ListView); 
		 HSR_Result_Station_Start = (TextView) findViewById( R.id.HSR_Result_Station_Start );
		 HSR_Result_Station_End = (TextView) findViewById( R.id.HSR_Result_Station_End );
		 HSR_Result_Time = (TextView)findViewById(R.id.HSR_Result_Time);
	  	
		 HSR_Result_Station_Start.setText(bundle.getString("StartText"));
         HSR_Result_Station_End.setText(bundle.getString("EndText"));
         HSR_Result_Time.setText(bundle.getString("DateText")+"\t\t\t"+bundle.getString("TimeText")+"出發");
         
         HSR_Array = new ArrayList<HSR_Model>();      
         // The adapter gets an empty list here; getHSRResult replaces its contents through
         // updateReceiptsList.
         hsrAdapter = new HSRAdapter(hsrresultpage.this ,HSR_Array ,bundle.getString("Start") ,bundle.getString("End"),FavoriteArrayList,fsq);
         
         HSR_Result_ListView.setDivider(null);
         HSR_Result_ListView.setAdapter(hsrAdapter); 
         HSR_Result_ListView.setOnScrollListener(onScrollListener);        
		 HSR_Result_ListView.setTextFilterEnabled(true);

		 // Start and End go to getSearchResult as column names, so they must be Schedule_n names
		 // for any rows to come back.
		 getHSRResult(bundle.getString("Start"), bundle.getString("End"), bundle.getString("WeekDay"), bundle.getString("Time"), bundle.getString("Direction"));
		 HSR_Result_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		 });	

		 Analytics GA = new com.galmebex.googleanalytics.Analytics();
		 GA.GoogleAnalytics_send(hsrresultpage.this, "/乘高鐵/查時刻/查詢結果", null, null, null, 0L);
	}
    
	public void dfp_loading(final PublisherAdView adview)
    {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        
        // dfpAD_status decides whether a request is sent at all, or the view is hidden; the
        // listener is attached in both cases.
        if(PublicVariable.dfpAD_status)
        {   	
        	adview.loadAd(adRequest);
        }
        else
        {
        	adview.setVisibility(View.GONE);
        }
        
        adview.setAdListener(new AdListener()
        {
        	@Override
        	public void onAdLoaded() {
        		super.onAdLoaded();
        		
        		// Visibility is decided again at load time by getAD_status, so a loaded ad can
        		// still stay hidden.
        		if(PublicVariable.getAD_status(hsrresultpage.this))
        		{
        			adview.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		adview.setVisibility(View.GONE);
	        	}
        	}

        	@Override
        	public void onAdFailedToLoad(int errorcode) {
        		super.onAdFailedToLoad(errorcode);
        		adview.setVisibility(View.GONE);
        	}
        });
        
    }	 
	//------------------------------------------------------------------------------------------------------
    public void getHSRResult(String Start, String End, String WeekDay, String Time, String Direction)
    {
    	// The result list is replaced wholesale. A toast shows when it is empty, and also for
    	// equal start and end, for which getSearchResult already returns nothing. Each row's
    	// Favorite_Sort then becomes 0 if saved and 1 otherwise before the adapter is updated.
    	HSR_Array = hsl.getSearchResult(Start, End, WeekDay, Time, Direction);
    	//若起迄點相同，getSearchResult不會回傳資料
    	if(HSR_Array.isEmpty() || Start.equals(End))
    	{
		    Toast ts = Toast.makeText(hsrresultpage.this, "從"+bundle.getString("StartText")+"到"+bundle.getString("EndText")+"沒有班車喔!\r\n請調整搜尋條件", Toast.LENGTH_SHORT); 
		    ts.show();
    	}
    	
    	for (int i=0 ; i<HSR_Array.size(); i++)
    	{
    		if(isFavorite(HSR_Array.get(i)))
    			HSR_Array.get(i).Favorite_Sort = 0;      		
    		else
    			HSR_Array.get(i).Favorite_Sort = 1;     		
    	}	
    	hsrAdapter.updateReceiptsList(HSR_Array);			 
    }
    
    
    /**
     * Queries every favorite again on each call, so marking N results runs N queries. A row counts
     * as a favorite when its car equals column 11 of a favorites row. It returns false when there
     * are no favorites, when the argument is not an HSR_Model, and when an exception is caught.
     */
    public Boolean isFavorite(Object o)
    {
    	Cursor cursor = null;
    	HSR_Model hsr_obj;
    	try
    	{
			cursor = fsq.getFavoriteAll();
			
			int rows_num = cursor.getCount();
			
			if(rows_num > 0)
			{
	    		if (o instanceof HSR_Model)
	    		{
	    			hsr_obj =(HSR_Model) o;
	    			cursor.moveToFirst();
	    			
	    			for(int i=0; i < rows_num ; i++)
	    			{
	    				if(hsr_obj.getCar_No().equals(cursor.getString(11)))
	    				{
	    					return true;
	    				}
	    				
	    				cursor.moveToNext();
	    				
	    				continue;
	    			}
	    		}
	    		else
	    		{
	    			return false;
	    		}
			}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		cursor.close();
    	}
        return false;	
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void removeAndroidNetLimit() {
        // permitAll lifts every StrictMode check for the calling thread, such as network or disk
        // access on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the two database helpers opened in onCreate.
        hsl.close();
        fsq.close();
    }
    
    @Override
    protected void onPause() {
    	 super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	 switch (item.getItemId()) 
    	 {
    	    // The home button behaves like back: it finishes the screen with the same reverse
    	    // slide.
    	    case android.R.id.home:
    	    	finish();
            	overridePendingTransition(R.anim.translate_r2,R.anim.translate_r1);
            	break;
    	    default:
    	       result = super.onOptionsItemSelected(item);
    	 }
    	 return result;
    }
    
    @Override
    public void onBackPressed() {
    	finish();
    	overridePendingTransition(R.anim.translate_r2,R.anim.translate_r1);
    }
    
    public String getStationName(String key)
    {
    	// Returns "" when no extras were given; otherwise it returns the bundle's value, which is
    	// null for a missing key.
    	return bundle != null ? bundle.getString(key) : "";
    }
}
