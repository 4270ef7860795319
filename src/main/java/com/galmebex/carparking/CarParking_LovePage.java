/*
 * Activity that lists the saved parking lots for one parking type and opens a detail page for a
 * tapped row. onCreate builds both database helpers, wires the views, starts the banner ad and
 * resolves type from the launch extras. It then loads favorites and attaches a
 * CarParking_LoveAdapter that shares this FavoriteSQLite. getCarParking_Favorite collects the
 * stored keys and resolves them to models through CarParking_SQLite. A tap serializes the model at
 * that position with changeJSONObject, and onDestroy closes both helpers.
 */
package com.galmebex.carparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarParking_LovePage extends Activity{
	
	CarParking_LoveAdapter adapter;
	Context mContext;
	ImageView icon_back;
	ListView cars_love_listView;
	FavoriteSQLite fql;
	ArrayList<CarParking_Model> carparking_love_list;
	CarParking_SQLite car_sqlite;
	
	PublisherAdView carparking_love_adView;
	
	int type;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView( R.layout.carparking_love_page );
		getActionBar().hide();
		
		fql = new FavoriteSQLite(mContext);
		car_sqlite = new CarParking_SQLite(mContext);
		initView();
		carparking_love_adView = (PublisherAdView) findViewById(R.id.carparking_love_adView);
		dfp_loading(carparking_love_adView);
		Bundle bundle = getIntent().getExtras();
		// A missing bundle or a type of -1 yields 0, and getInt also returns 0 for an absent key.
		// Only 0 and 1 send a page-view event; other values are kept without one.
		if(bundle == null || bundle.getInt("type") == -1)
		{
			type = 0;
		}else{
			type = bundle.getInt("type");
			if(type == 0)
			{
				Analytics ga = new Analytics();
		        ga.GoogleAnalytics_send(mContext, "/找車位/汽車位/我的最愛", null, null, null , 0);
			}
			else if(type == 1)
			{
				Analytics ga = new Analytics();
		        ga.GoogleAnalytics_send(mContext, "/找車位/機車位/我的最愛", null, null, null , 0);
			}
		}
		
		
			carparking_love_list = getCarParking_Favorite();
			// Null means no stored keys, so no adapter is set and the list stays empty.
			if(carparking_love_list != null)
			{
				adapter = new CarParking_LoveAdapter(mContext,carparking_love_list,fql,type);
				cars_love_listView.setAdapter(adapter);
			}
		
		
		
		

		
}
	/**
	 * Loads only when dfpAD_status is on and hides the view otherwise; after a load, visibility
	 * follows getAD_status, and any load failure hides the view.
	 */
	public void dfp_loading(final PublisherAdView adview){
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		
		if(PublicVariable.dfpAD_status){
			adview.loadAd(adRequest);
		}else{
			adview.setVisibility(View.GONE);
		}
		
		adview.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		        super.onAdLoaded();
		        if(PublicVariable.getAD_status(mContext)){
		            adview.setVisibility(View.VISIBLE);
		        }else{
		            adview.setVisibility(View.GONE);
		        }
		    }
		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		        super.onAdFailedToLoad(errorCode);
		        adview.setVisibility(View.GONE);
		    }
		});
	}
	
	@Override
	public void onBackPressed(){
		finish();
		 // overridePendingTransition has to follow finish directly to set the exit animation for
		 // this close.
		 overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
		
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
			// The adapter uses fql as well, so closing it here ends the adapter's database access.
			if( fql != null )
				fql.close();
			if(car_sqlite != null)
				car_sqlite.close();
	}
	public void initView()
	{
		icon_back = (ImageView)findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			}
		});
		
		cars_love_listView = (ListView)findViewById(R.id.cars_love_listView);
		cars_love_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Positions match carparking_love_list because the adapter wraps that same list; the
			// ad sits inside row 2 rather than being its own item.
			public void onItemClick(AdapterView<?> parent  ,View view, int position, long id) {
				
				Intent BusSearchResult = new Intent();
				BusSearchResult.setClass(mContext, CarParking_ContentPage.class);
				
				Bundle bundle = new Bundle();
				
				bundle.putInt("type",type);
				bundle.putBoolean("favorite", true);
				// If serialization fails, the error is printed and the detail page starts without
				// an object extra.
				try {
					bundle.putString("object", 
							changeJSONObject(
									carparking_love_list.get(position)).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				BusSearchResult.putExtras(bundle);
				startActivity(BusSearchResult);
				overridePendingTransition(  R.anim.translate_t2 ,  R.anim.nomove );
				
			}
		});

	}

	/**
	 * Copies the model into a JSON object under lowercase keys; put returns the same object, so
	 * the calls chain, and a NaN or infinite lat, lon or distance makes put throw JSONException.
	 */
	public static JSONObject changeJSONObject(CarParking_Model model)
			throws JSONException {
		JSONObject result = new JSONObject();

		result.put("id", model.getId())
				.put("city", model.getCity())
				.put("lat", model.getLat())
				.put("lon", model.getLon())
				.put("area", model.getArea())
				.put("name", model.getName())
				.put("type", model.getType())
				.put("summary", model.getSummary())
				.put("address", model.getAddress())
				.put("telephone", model.getTelephone())
				.put("payex", model.getPayex())
				.put("servicetime", model.getServiceTime())
				.put("totalcar", model.getTotalCar())
				.put("totalmotor", model.getTotalMotor())
				.put("totalbike", model.getTotalBike())
				.put("totalbike", model.getTotalBike())
				.put("distance", model.getDistance());

		return result;
	}
	
	/**
	 * Returns null when the favorite table holds no non-null key in column 12. Otherwise every
	 * key, whatever its type suffix, goes to getLoveCarParking together with the current type.
	 */
	public ArrayList<CarParking_Model> getCarParking_Favorite(){
		
		ArrayList<String> love_list = new ArrayList<String>();
		
		Cursor cursor = fql.getFavoriteAll();
		try{
			int rows_num = cursor.getCount();
			if(rows_num != 0)
			{
				cursor.moveToFirst();
				for(int i = 0; i < rows_num; i++)
				{
					if(cursor.getString(12) != null)
					{
						love_list.add(cursor.getString(12));
					}
					
					cursor.moveToNext();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		if(love_list == null || love_list.size() == 0)
			return null;
		return car_sqlite.getLoveCarParking(love_list,type);
	}
}
