/*
 * Runs a high-speed rail timetable search screen: the user picks start and end stations from
 * twelve fixed choices plus a departure date and time, and Search hands them to the result
 * activity. Each station choice is held three ways at once (button text, an index into choiceList
 * and a key from Schedule_List), and the swap, the choice dialogs, the save and the restore keep
 * all three in step. Date and time sit in static fields so the static nested picker fragments can
 * write them. On creation a background task fills the local timetable store from two feeds, read
 * from bundled assets or the network, and the last searched stations are restored from shared
 * preferences.
 */
package com.galmebex.hsr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoritePage;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSRPage extends FragmentActivity {

	Context HSRContext;
	Button StartStation,EndStation,SearchButton,WebButton,ChangeButton;
	/**
	 * Static so the static nested picker fragments can set the labels without holding the
	 * activity; each onCreate points them at the views of the newest HSRPage.
	 */
	static TextView Time_DateText, Time_TimeText;
	ImageView hsr_icon_back, hsr_icon_mylove;
	//HSR DFP
	PublisherAdView hsr_adView;
	LinearLayout hsr_adView_layout;	
	HSRSQLite hsl;
	FavoriteSQLite fsq;		
	
	//Time
	static String Week[]={"","日","一","二","三","四","五","六"};
	/**
	 * Weekday character for the chosen date; setCurrentTime sets it from today and
	 * datePickerFragment.onDateSet resets it from the picked date.
	 */
	static String WeekDay;
	static SimpleDateFormat date=new SimpleDateFormat("yyyy.MM.dd", Locale.TAIWAN);
	static SimpleDateFormat time=new SimpleDateFormat("hh:mmaa", Locale.TAIWAN);
	/**
	 * 24-hour pattern for the Time value sent to the result page; the two patterns above only
	 * format the on-screen labels.
	 */
	static SimpleDateFormat temp=new SimpleDateFormat("HH:mm", Locale.TAIWAN);
	static String Time;
	
	//save setting
	SharedPreferences settings;
	/**
	 * Name of the preferences file that saveHSRData writes and readHSRData reads.
	 */
	String hsr_data="DATA";
	
	//HSRdialog
	CharSequence[] choiceList = {"南港","台北","板橋","桃園","新竹","苗栗","台中","彰化","雲林","嘉義","台南","左營"};
	String[] Schedule_List = {"Schedule_0","Schedule_1","Schedule_2","Schedule_3","Schedule_4","Schedule_5",
						"Schedule_6","Schedule_7","Schedule_8","Schedule_9","Schedule_10","Schedule_11"};		
	/**
	 * Defaults match readHSRData's fallbacks and the two ends of choiceList; Direction is
	 * recomputed on each search, so its start value is never sent.
	 */
	String Start = "Schedule_0", End = "Schedule_11", Direction = "1";
	/**
	 * Indexes into choiceList, compared on search to pick the direction and used as the checked
	 * item in the choice dialogs.
	 */
	int Start_selected = 0, End_selected = 11;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hsrpage);
		HSRContext = this;
		
		// Both stores are closed in onDestroy; the HSRTask below also closes hsl once its writes
		// finish.
		hsl = new HSRSQLite(this);
		fsq = new FavoriteSQLite(this);

		//HSR DFP
		hsr_adView_layout=(LinearLayout)findViewById(R.id.hsr_adView_layout);
		hsr_adView=(PublisherAdView)findViewById(R.id.hsr_adView);
		dfp_loading(hsr_adView);	
		
		//Find objects
		StartStation=(Button) findViewById(R.id.StartStation);
		EndStation=(Button) findViewById(R.id.EndStation);
		SearchButton=(Button) findViewById(R.id.SearchButton);
		WebButton=(Button) findViewById(R.id.WebButton);
		ChangeButton=(Button) findViewById(R.id.ChangeButton);
		Time_DateText=(TextView) findViewById(R.id.Time_DateText);
		Time_TimeText=(TextView) findViewById(R.id.Time_TimeText);
		hsr_icon_back=(ImageView) findViewById(R.id.hsr_icon_back);
		hsr_icon_mylove=(ImageView) findViewById(R.id.hsr_icon_mylove);
		
		//Set Listener
		StartStation.setOnClickListener(myListener);
		EndStation.setOnClickListener(myListener);
		SearchButton.setOnClickListener(myListener);
		WebButton.setOnClickListener(myListener);
		ChangeButton.setOnClickListener(myListener);
		Time_DateText.setOnClickListener(myListener);
		Time_TimeText.setOnClickListener(myListener);
		hsr_icon_back.setOnClickListener(myListener);
		hsr_icon_mylove.setOnClickListener(myListener);
		
		//Hide Android ActionBar
		if(getActionBar()!=null){	
			getActionBar().hide();
		}		
	    
		// Runs before any picker opens, so Time and WeekDay are never null when Search reads them.
		setCurrentTime();	
		
		// Runs on the thread pool, so this task does not wait behind other AsyncTasks; it touches
		// only hsl, so it does not race readHSRData on the station fields.
		HSRTask hsrtask = new HSRTask();
		// The north feed is params[0] and the south feed params[1]; the task stores each row's
		// feed index as its direction.
		hsrtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,API_Connection.HSRDataAPI_north,API_Connection.HSRDataAPI_south);
		
		//Reload HSR Start, End Station
		readHSRData();
	}
	
	public void setCurrentTime(){		
		// Time keeps the 24-hour "HH:mm" form that is sent with the search. The label below shows
		// the 12-hour form instead.
		Time=temp.format(Calendar.getInstance().getTime());
		// DAY_OF_WEEK is 1 to 7, so Week's empty slot 0 is never chosen.
		WeekDay=Week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
		Time_DateText.setText(date.format(new Date()));		
		Time_TimeText.setText(time.format(new Date()));
	}
	
	/**
	 * Two gates decide visibility: PublicVariable.dfpAD_status decides whether a request is sent
	 * at all, and after a load getAD_status decides whether the ad and its layout are shown. A
	 * failed load hides both.
	 */
	public void dfp_loading(final PublisherAdView adview){
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		if(PublicVariable.dfpAD_status){
			adview.loadAd(adRequest);			
		}else{
			adview.setVisibility(View.GONE);			
		}
		
		adview.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
				super.onAdLoaded();
				if(PublicVariable.getAD_status(HSRPage.this)) {
					adview.setVisibility(View.VISIBLE);
					hsr_adView_layout.setVisibility(View.VISIBLE);
				}else{
					adview.setVisibility(View.GONE);	
					hsr_adView_layout.setVisibility(View.GONE);
				}						
			}
			@Override
			public void onAdFailedToLoad(int errorCode){
				super.onAdFailedToLoad(errorCode);
				adview.setVisibility(View.GONE);	
				hsr_adView_layout.setVisibility(View.GONE);
			}
		});	
	}
	
	/**
	 * True only when an active network exists and reports itself connected; having no active
	 * network counts as offline.
	 */
	public Boolean checkNetworkStatus(){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
		if (networkInfo != null && networkInfo.isConnected()){
			return true;
		}else{
		 	return false;
		}
	}
		
	private View.OnClickListener myListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.SearchButton:

					//Google Analytics
					Analytics ga = new Analytics();
					ga.GoogleAnalytics_send(HSRPage.this, "/乘高鐵/查時刻/主頁", 
							null, 
							null, 
							null, 
							0L);
					//Amazon
					try {
						Kinesis kinesis = new Kinesis();
						kinesis.init(HSRContext);
						JSONArray attributes = new JSONArray();
						JSONObject att_object = new JSONObject();
						att_object.put("label","高鐵起訖站")
								  .put("value", StartStation.getText()+";"+EndStation.getText())
								  .put("category", "觀光旅遊;商務通勤;大眾運輸")
								  .put("action",null); 
						  attributes.put(att_object);	
						kinesis.stream_put(HSRContext, attributes, null);
					} catch (Exception e) {
						e.printStackTrace();
					}	
					
					// A higher start index means the trip runs toward the start of choiceList,
					// giving "0". Example: from index 10 to index 1 gives "0", from 1 to 10 gives
					// "1"; choosing the same station twice also gives "1".
					if(Start_selected > End_selected){
						Direction="0";
					}else{
						Direction="1";
					}
					
					//save hsrdata
					saveHSRData();						
		        	
					Intent intent=new Intent();
					intent.setClass(HSRPage.this, hsrresultpage.class);				
					intent.putExtra("StartText", StartStation.getText());
					intent.putExtra("EndText", EndStation.getText());
					intent.putExtra("DateText", Time_DateText.getText());
					intent.putExtra("TimeText", Time_TimeText.getText());
					// The Schedule_ keys go through setStationByDirection, so for Direction "0"
					// the result page gets mirrored keys, while the button texts above go as
					// shown.
					intent.putExtra("Start", setStationByDirection(Start,Direction));
					intent.putExtra("End", setStationByDirection(End,Direction));	
					intent.putExtra("Direction", Direction);
					intent.putExtra("WeekDay", WeekDay);
					intent.putExtra("Time", Time);
					
					startActivity(intent);
					overridePendingTransition(R.anim.translate_l2,R.anim.translate_l1);
					break;
					
				case R.id.hsr_icon_back:
					finish();
					overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
					break;	
					
				case R.id.hsr_icon_mylove:
					// Column 11 of the favorite table is checked for any non-null value. The first
					// match returns early.
					if(CheckFavoriteHave(11)){
						Intent intent_favorite = new Intent(HSRPage.this,FavoritePage.class);
						intent_favorite.putExtra("from_Type", "HSR");
						startActivity(intent_favorite);
						overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
					}else{
						AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(HSRPage.this);
						MyAlertDialog.setMessage("您沒有增加任何最愛站點！");
						MyAlertDialog.setNeutralButton(R.string.Button_OK, null);
						MyAlertDialog.show();													
					}					
					break;
					
				case R.id.StartStation:
					SetStartStation();
					break;
					
				case R.id.EndStation:
					SetEndStation();
					break;
					
				case R.id.ChangeButton:				
					// Text, index and key are swapped together so the three views of each station
					// stay in step; Direction is worked out again at the next search.
					CharSequence temp_textView=StartStation.getText();
					StartStation.setText(EndStation.getText());
					EndStation.setText(temp_textView);

					int temp_StationNumber=Start_selected;
					Start_selected = End_selected;
					End_selected = temp_StationNumber;
					
					String temp_station=Start;
					Start=End;
					End=temp_station;

					break;
					
				case R.id.Time_DateText:
					showDialog(DATE_DIALOG_ID);
					DialogFragment datedialog = new datePickerFragment();
					Bundle bundle_date = new Bundle();
					// The picker fragment reads these as its start values but then calls
					// updateDate with today, so the dialog opens on the current date.
					bundle_date.putInt("myYear", myYear);
					bundle_date.putInt("myMonth", myMonth);
					bundle_date.putInt("myDay", myDay);
					datedialog.setArguments(bundle_date);
					datedialog.show(getSupportFragmentManager(), "DatePicker");
					break;

				case R.id.Time_TimeText:
					showDialog(TIME_PICKER_DIALOG);
					DialogFragment timedialog = new timePickerFragment();
					Bundle bundle_time = new Bundle();
					// As with the date, the fragment resets the picker to the current time after
					// reading these.
					bundle_time.putInt("myHour", myHour);
					bundle_time.putInt("myMinute", myMinute);
					timedialog.setArguments(bundle_time);
					timedialog.show(getSupportFragmentManager(), "TimePicker");
					break;
					
				case R.id.WebButton:
					// The booking page opens only when a connection is reported; otherwise a short
					// notice appears and closes by itself.
					if(checkNetworkStatus()){
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(API_Connection.HSR_Booking_Url)); 
						startActivity(i);

						//Google Analytics
						Analytics ga_web = new Analytics();
						ga_web.GoogleAnalytics_send(HSRPage.this, "/乘高鐵/查時刻/主頁", 
								"訂票", 
								"前往高鐵訂票", 
								null, 
								0L);
					}else{
						showNetworkDialog(v);
					}
					break;				
			}
		}	
	};
static final int TIME_PICKER_DIALOG = 0;
static final int DATE_DIALOG_ID = 1;	
private int myYear,myMonth,myDay,myHour,myMinute;	
/**
 * Static nested fragment, so it reaches the activity only through the static Time_TimeText and
 * Time fields.
 */
public static class timePickerFragment extends DialogFragment
		implements TimePickerDialog.OnTimeSetListener {

	int myHour, myMinute;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		myHour = getArguments().getInt("myHour");
		myMinute = getArguments().getInt("myMinute");
		
		// The false argument gives a 12-hour picker, matching the hh:mmaa label.
		TimePickerDialog tpd = new TimePickerDialog(getActivity(),this,myHour,myMinute,false){
			@Override
			public void onTimeChanged(TimePicker view,int hourOfDay,int minute){
				setTitle("設定出發時間");
			}
		};
		
		// Replaces the hour and minute passed in arguments, so the dialog always opens at the
		// current time.
		tpd.updateTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));		
		
		return tpd;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Writes the static Time_TimeText and Time fields on the activity. Time is kept in 24-hour
		// "HH:mm" for the query, while the label uses 12-hour "hh:mmaa".
		myHour = hourOfDay;
		myMinute = minute;
		// Starts from the current moment so only hour, minute and second change. Example: choosing
		// 14:05 gives Time "14:05" and a label of 02:05 with the locale's afternoon marker.
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis()); 
        cal.set(Calendar.HOUR_OF_DAY, myHour); 
        cal.set(Calendar.MINUTE, myMinute); 
        cal.set(Calendar.SECOND, 0);			
		Time_TimeText.setText(time.format(cal.getTime()));
		Time = temp.format(cal.getTime());
	}
}
	
/**
 * Static nested fragment that sets the static WeekDay and Time_DateText; it leaves Time alone, so
 * date and time are chosen separately.
 */
public static class datePickerFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {
	
	int myYear, myMonth, myDay;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	    
		myYear = getArguments().getInt("myYear");
		myMonth = getArguments().getInt("myMonth");
		myDay = getArguments().getInt("myDay");
		
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, myYear, myMonth, myDay){
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day){
				setTitle("設定出發日期");
			}
		};
		Calendar calendar = Calendar.getInstance();  
		// One second before now, so today stays selectable and every earlier day is blocked.
		dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
		// Upper limit is three months ahead; Calendar.add clamps the day, so from 31 January the
		// limit becomes 30 April, or 29 April in a leap year.
		calendar.add(Calendar.MONTH, 3);
		dpd.getDatePicker().setMaxDate(calendar.getTimeInMillis());
		// Opens on today whatever arguments were passed.
		dpd.updateDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

		return dpd;
	}
        
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		myYear = year;
		// The picker's month is 0-based like Calendar.MONTH, so it is passed through without
		// adjustment.
		myMonth = monthOfYear;
		myDay = dayOfMonth;		
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis()); 
        cal.set(Calendar.YEAR, myYear); 
        cal.set(Calendar.MONTH, myMonth);
        cal.set(Calendar.DATE, myDay);				
		// The weekday comes from the chosen date, not from today, so the search is made for that
		// day.
		WeekDay=Week[cal.get(Calendar.DAY_OF_WEEK)];

		Time_DateText.setText(date.format(cal.getTime()));
    }
}

	/**
	 * Only when Direction is "0" does this map Schedule_k to Schedule_(11-k), for example
	 * Schedule_10 to Schedule_1. Any other Direction, or a name outside Schedule_0 to Schedule_11,
	 * comes back unchanged.
	 */
	public String setStationByDirection(String StationName,String Direction){
		//當起站大於終點(車往北移動) Direction = 0
		if(Direction.equals("0")){
			if(StationName.equals("Schedule_0")){
				StationName = "Schedule_11";
			}else if(StationName.equals("Schedule_1")){
				StationName = "Schedule_10";
			}else if(StationName.equals("Schedule_2")){
				StationName = "Schedule_9";
			}else if(StationName.equals("Schedule_3")){
				StationName = "Schedule_8";
			}else if(StationName.equals("Schedule_4")){
				StationName = "Schedule_7";
			}else if(StationName.equals("Schedule_5")){
				StationName = "Schedule_6";
			}else if(StationName.equals("Schedule_6")){
				StationName = "Schedule_5";
			}else if(StationName.equals("Schedule_7")){
				StationName = "Schedule_4";
			}else if(StationName.equals("Schedule_8")){
				StationName = "Schedule_3";
			}else if(StationName.equals("Schedule_9")){
				StationName = "Schedule_2";
			}else if(StationName.equals("Schedule_10")){
				StationName = "Schedule_1";
			}else if(StationName.equals("Schedule_11")){
				StationName = "Schedule_0";
			}
		}
				
		return StationName;
	}	
	
    /**
     * Stores all three forms of each station so readHSRData can bring back labels, dialog checks
     * and keys together; apply writes asynchronously.
     */
    public void saveHSRData(){
		settings = getSharedPreferences(hsr_data,0);
		
		settings.edit()
    			.putString("Start", Start)
    			.putString("End", End)
    	    	.putString("StartStation", StartStation.getText().toString())
    	    	.putString("EndStation", EndStation.getText().toString())
    	    	.putInt("Start_selected",Start_selected)
    	    	.putInt("End_selected",End_selected)
    	    	.apply();
	}
    
    /**
     * Fallbacks give Nangang to Zuoying with indexes 0 and 11, the same as the field initializers,
     * so the first visit looks like a fresh default.
     */
    public void readHSRData(){
		settings = getSharedPreferences(hsr_data,0);
		
		Start = settings.getString("Start", "Schedule_0");
		StartStation.setText(settings.getString("StartStation","南港站"));
		
		End = settings.getString("End", "Schedule_11");
		EndStation.setText(settings.getString("EndStation","左營站"));
		
		Start_selected = settings.getInt("Start_selected", 0);
		End_selected = settings.getInt("End_selected", 11);    	
    }
    
	/**
	 * The dialog opens with the current start checked; tapping an item sets index, key and label
	 * together and closes the dialog without an OK button.
	 */
	private void SetStartStation(){
		AlertDialog.Builder builder = new AlertDialog.Builder(HSRPage.this);
		builder.setTitle("從...");
		
		builder.setSingleChoiceItems(choiceList, Start_selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Start_selected = which;
				Start = Schedule_List[which];
				// Adds the station suffix, so the label has the same form as the defaults in
				// readHSRData.
				StartStation.setText(choiceList[which] + "站");
				dialog.dismiss();
			}
        });
		AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Mirror of SetStartStation for the destination fields.
	 */
	private void SetEndStation(){
		AlertDialog.Builder builder = new AlertDialog.Builder(HSRPage.this);
		builder.setTitle("到...");
		
		builder.setSingleChoiceItems(choiceList, End_selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End_selected = which;
				End = Schedule_List[which];
				EndStation.setText(choiceList[which] + "站");
				dialog.dismiss();
			}
        });
		
		AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		fsq.close();
		hsl.close();	
	}
		
	@Override
	public void onBackPressed() {	
		finish();
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}	
	
	public void showNetworkDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(getResources().getString(R.string.NetWork_WarningText));
		builder.setCancelable(true);
		final AlertDialog dlg = builder.create();
		dlg.show();
		// A new Timer per call; cancelling it inside its own task ends that timer's thread after
		// the single run.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				dlg.dismiss(); // when the task runs, close the dialog
				t.cancel(); // also stop the timer thread
			}
		}, 1500L); // after 1.5 seconds the task runs
	}
	
	/**
	 * Walks every favorite row and returns true on the first non-null value in column checkNum. An
	 * empty table, a column that is null in every row, or any exception (such as a bad column
	 * index) gives false.
	 */
	public Boolean CheckFavoriteHave(int checkNum){
		try{
			int rows_num;	
			Cursor cursor = fsq.getFavoriteAll();
			rows_num = cursor.getCount();	
			if(rows_num > 0){
				cursor.moveToFirst();	
				for(int i=0; i<rows_num; i++){
					if(cursor.getString(checkNum) != null){
						cursor.close();
						return true;
					}
					cursor.moveToNext();
				}	
			}
			cursor.close();
		}catch (Exception ex){
        	ex.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * Fills the local timetable store once per screen opening and passes the parsed rows to
	 * onPostExecute, which only logs their count.
	 */
	class HSRTask extends AsyncTask<String, Integer, ArrayList<HSR_Model>> {
				
		ArrayList<HSR_Model> HSRArray = null;
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<HSR_Model> doInBackground(String... params) {		

			HSRArray = new ArrayList<HSR_Model>();
			// Only the row count is needed to choose a branch, so the cursor is closed straight
			// away.
			Cursor hsrCursor = hsl.getHSRAll();
			int hsrCount = hsrCursor.getCount();
			hsrCursor.close();
			//No stored data and offline: load the bundled default data
			if(hsrCount == 0 && !checkNetworkStatus()){
				// Here params is used only for its length; the asset file is chosen by j, the
				// north file for 0 and the south file otherwise.
				for(int j=0;j<params.length;j++){
					StringBuilder sb;
					if(j == 0){
						sb = new StringBuilder();
						try
			            {			            	
			            	InputStream HSR_Input=getAssets().open("hsr_defaultData/north_0613.json");

			            	int size=HSR_Input.available();
			            	byte[] buffer=new byte[size];
			            	HSR_Input.read(buffer);
			            	HSR_Input.close();
			            	
			            	String text = new String(buffer);
			            	sb.append(text);
			            
			            }catch(IOException e){
			            	// A failed read leaves sb empty, so the parse below fails, its error
			            	// is caught and this feed adds no rows.
			            	e.printStackTrace();
			            }					
						
					}else{
						sb = new StringBuilder();
						try
			            {			            	
			            	InputStream HSR_Input=getAssets().open("hsr_defaultData/south_0613.json");

			            	int size=HSR_Input.available();
			            	byte[] buffer=new byte[size];
			            	HSR_Input.read(buffer);
			            	HSR_Input.close();
			            	
			            	String text = new String(buffer);
			            	sb.append(text);
			            
			            }catch(IOException e){
			            	e.printStackTrace();
			            }					
					}	
					
					JSONArray hsr;
					// put the json in the JSONArray
					try {
						hsr = new JSONArray(sb.toString());		
						for(int i=0;i<hsr.length();i++){
							// Each element needs sDate, car and a schedule array of at least
							// twelve entries, one per station column; a JSONException stops this
							// feed, but rows already added are kept.
							JSONArray schedule=hsr.getJSONObject(i).getJSONArray("schedule");
							
							HSR_Model hsm = new HSR_Model(hsr.getJSONObject(i).getString("sDate"),
										hsr.getJSONObject(i).getString("car"),
										schedule.getString(0),schedule.getString(1),schedule.getString(2),schedule.getString(3),
										schedule.getString(4),schedule.getString(5),schedule.getString(6),schedule.getString(7),
										schedule.getString(8),schedule.getString(9),schedule.getString(10),schedule.getString(11),
										String.valueOf(j), false, 0);
							HSRArray.add(hsm);
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}				
			}else if(hsrCount == 0 && checkNetworkStatus()){
				for(int j=0;j<params.length;j++){
					StringBuilder sb = new StringBuilder();
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(params[j]);
					try {
						HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();		
												
						if(httpEntity != null){
							InputStream instream = httpEntity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
							String line;	
							while((line = reader.readLine()) != null){
								        sb.append(line);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Shuts the client down whether or not the request worked; if it failed,
						// sb is still empty and parsing falls to the JSONException handler.
						httpClient.getConnectionManager().shutdown();
					}
					
					JSONArray hsr;
					// put the json in the JSONArray
					try {
						hsr = new JSONArray(sb.toString());		
						for(int i=0;i<hsr.length();i++){
							JSONArray schedule=hsr.getJSONObject(i).getJSONArray("schedule");
							
							HSR_Model hsm = new HSR_Model(hsr.getJSONObject(i).getString("sDate"),
										hsr.getJSONObject(i).getString("car"),
										schedule.getString(0),schedule.getString(1),schedule.getString(2),schedule.getString(3),
										schedule.getString(4),schedule.getString(5),schedule.getString(6),schedule.getString(7),
										schedule.getString(8),schedule.getString(9),schedule.getString(10),schedule.getString(11),
										String.valueOf(j), false, 0);
							HSRArray.add(hsm);
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}					
			}else if(hsrCount != 0 && checkNetworkStatus()){
				for(int j=0;j<params.length;j++){
					StringBuilder sb = new StringBuilder();
					HttpURLConnection url_connection = null;
					try{
						URL url = new URL(params[j]); 
						url_connection = (HttpURLConnection) url.openConnection();
						// Any exception in connecting or reading is caught, so one failing feed
						// does not stop the other from loading.
						InputStream inputStream = new BufferedInputStream(url_connection.getInputStream()); 
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						String line; 
						while((line = reader.readLine()) != null){ 
							sb.append(line);
						}	
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if(url_connection != null){
							url_connection.disconnect();
						}
					}
					
					JSONArray hsr;
					// put the json in the JSONArray
					try {
						hsr = new JSONArray(sb.toString());

						for(int i=0;i<hsr.length();i++){
							JSONArray schedule=hsr.getJSONObject(i).getJSONArray("schedule");
							
							HSR_Model hsm = new HSR_Model(hsr.getJSONObject(i).getString("sDate"),
										hsr.getJSONObject(i).getString("car"),
										schedule.getString(0),schedule.getString(1),schedule.getString(2),schedule.getString(3),
										schedule.getString(4),schedule.getString(5),schedule.getString(6),schedule.getString(7),
										schedule.getString(8),schedule.getString(9),schedule.getString(10),schedule.getString(11),
										String.valueOf(j), false, 0);
							HSRArray.add(hsm);
						}					

					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}				
			}

			// Each parsed row is inserted or updated; an IllegalStateException stops the remaining
			// writes but the list is still returned.
			try{
				for(int i=0; i<HSRArray.size(); i++){
					hsl.createORupdate(HSRArray.get(i).getsDate(),HSRArray.get(i).getCar_No(),
							HSRArray.get(i).getSchedule_0(), HSRArray.get(i).getSchedule_1(), 
						    HSRArray.get(i).getSchedule_2(), HSRArray.get(i).getSchedule_3(), 
						    HSRArray.get(i).getSchedule_4(), HSRArray.get(i).getSchedule_5(), 
						    HSRArray.get(i).getSchedule_6(), HSRArray.get(i).getSchedule_7(), 
						    HSRArray.get(i).getSchedule_8(), HSRArray.get(i).getSchedule_9(), 
						    HSRArray.get(i).getSchedule_10(), HSRArray.get(i).getSchedule_11(),
						    HSRArray.get(i).getDirection());
				}					
			}catch(IllegalStateException ise){
				ise.printStackTrace();
			}

			// Never null, since the list is created at the start of doInBackground, though it may
			// be empty.
			return HSRArray;
		}
		
		@Override
       protected void onProgressUpdate(Integer... progress) {
           super.onProgressUpdate(progress);
       }
		
		@Override
		protected void onPostExecute(ArrayList<HSR_Model> result) {
			super.onPostExecute(result);
			if(result != null){
				Log.d("HSRPage", "HSR data update, numbers of the car is "+result.size());
			}
			// Closes the timetable store once caching is finished.
			hsl.close();
		}		
	}
}
