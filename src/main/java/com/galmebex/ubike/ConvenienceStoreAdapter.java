/*
 * Builds the list rows for convenience stores. Each row shows a distance, a name and an address,
 * plus a heart icon that adds the store to the local favorite table or removes it, and passes the
 * change to a sync task. Row 0 can carry a DFP banner and row 2 a hybrid banner; every other row
 * hides both. On each getView the favorite addresses are re-read from the table into tempStation,
 * and the row's touch listener checks the shown address against that list to pick an icon and
 * decide which way to toggle.
 */
package com.galmebex.ubike;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.member.udnserver.SyncFavorite_Task;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvenienceStoreAdapter extends BaseAdapter{

	 private LayoutInflater myInflater;
	 Context mContext;
	 /**
	  * Held by reference, not copied; getCount, getItem and getView all read this same list.
	  */
	 ArrayList<ConvenienceStore_Data_Model> list = null;
	 FavoriteSQLite fsq;
	 private String ConvenienceStoreAddress; 
	 /**
	  * Rebuilt from column 6 of the favorite table on every getView call, then shared by the touch
	  * listeners of all rows, which add and remove addresses in it.
	  */
	 private ArrayList<String> tempStation;
	 /**
	  * Limited to one fraction digit in the constructor; for example, 1234.5 m divided by 1000
	  * gives 1.2345, which formats as "1.2".
	  */
	 NumberFormat nf = NumberFormat.getInstance();
	 
	 /**
	  * Stays "guest" unless the "MemberID" preferences hold a "userid" value, which the
	  * constructor reads.
	  */
	 String member_id = "guest";
	 private String tracker_label;
	 /**
	  * Once the shown-tracking check returns true, it is not called again for the lifetime of this
	  * adapter.
	  */
	 private boolean tracker_send = false;
	 
	 public ConvenienceStoreAdapter(Context ctxt, ArrayList<ConvenienceStore_Data_Model> ConvenienceStoreArray, FavoriteSQLite f) {
		 myInflater =  LayoutInflater.from(ctxt);
		 mContext = ctxt;
		 list = ConvenienceStoreArray;
		 fsq = f;
		 nf.setMaximumFractionDigits(1);
		 
		 SharedPreferences sp = ctxt.getSharedPreferences("MemberID", 0);
	 	 member_id = sp.getString("userid", member_id);
	 }
	 
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position itself, unless the same object also sits at an earlier index, in
		// which case indexOf gives that first index.
		return list.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View v, ViewGroup vg) {
		ViewTag tag;
		
		// Rows are recycled, so child views are looked up once and cached in a ViewTag. Every
		// branch below therefore sets the visibility of both ad views explicitly, to clear state
		// left over from an earlier position.
		if(v == null) {
			
			v = myInflater.inflate(R.layout.conveniencestore_adapter, null);
			
			tag = new ViewTag( (RelativeLayout)v.findViewById(R.id.convenienceStore_adapter),  
					(ImageView)v.findViewById(R.id.ConvenienceStore_Favorite), 
					 (TextView)v.findViewById(R.id.ConvenienceStore_DistanceText), 
					 (TextView)v.findViewById(R.id.ConvenienceStore_LocationText),
					 (TextView)v.findViewById(R.id.ConvenienceStore_NameText),
					 (PublisherAdView)v.findViewById(R.id.convenienceStoreAdapter_adView),
					 (UdnHybridAdView)v.findViewById(R.id.hybridAdView),
					 (LinearLayout)v.findViewById(R.id.banner_layout));
			
			v.setTag(tag);
			
		}else {
			
			tag = (ViewTag)v.getTag();
		}
		
		
		 
		 // The DFP banner ends up visible only when both getAD_status and dfpAD_status are true;
		 // either check can hide it.
		 if(position == 0){
			 if(PublicVariable.getAD_status(mContext)) {
				 tag.convenienceStoreAdapter_adView.setVisibility(View.VISIBLE);
			 }else{ 
				 tag.convenienceStoreAdapter_adView.setVisibility(View.GONE);
			 }
			 
			//DFP
			
			final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			if(PublicVariable.dfpAD_status == true){
				tag.convenienceStoreAdapter_adView.loadAd(adRequest);
			}else{
				tag.convenienceStoreAdapter_adView.setVisibility(View.GONE);
			}
			
			final ViewTag fTag = tag;
			// If the load fails, the banner is hidden so the row does not keep an empty ad slot.
			tag.convenienceStoreAdapter_adView.setAdListener(new AdListener() {
	    		@Override
	    		public void onAdLoaded() {
	    			super.onAdLoaded();
	    		}
	    
	    		@Override
	    		public void onAdFailedToLoad(int errorCode) {
	    			super.onAdFailedToLoad(errorCode);
	    			fTag.convenienceStoreAdapter_adView.setVisibility(View.GONE);
	    		}
	    	});
	    	
	    	tag.hybridAdView.setVisibility(View.GONE);
		 }else if(position == 2){
			 // The listener is attached before the unit id is set and loadAd is called at the end
			 // of this branch.
			 tag.hybridAdView.setVisibility(View.VISIBLE);
			 tag.convenienceStoreAdapter_adView.setVisibility(View.GONE);
			 tag.hybridAdView.setDeviceId(Build.SERIAL);
			 tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
			 
			 final ViewTag fTag = tag;
			tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {

				@Override
				public void onAdLoaded() {
					Log.d("onAdLoaded","success");
					if(fTag.hybridAdView.getUdnAdMetaData() != null){
	             		// The label has the form "/campaign/group/ad/id". It is stored in an
	             		// adapter field, so it is shared by all rows and later read by the
	             		// shown-tracking check.
	             		tracker_label = "/"+fTag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getId();
	             	}
				}

				@Override
				public void onAdFailedToLoad(UdnAdErrorCode udnAdErrorCode, String msg) {
					Log.d("onAdFailed",  "msg:"+msg);
					fTag.hybridAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdReplaced() {
					
				}

				@Override
				public void onAdFailedToReplace(
						UdnAdErrorCode udnAdErrorCode, String msg) {
					
				}

				@Override
				public void onOverrideUrlLoading(String url) {
					
					// Opens the clicked URL in the in-app browser, then reports the same
					// "/campaign/group/ad/id" label to GA and Kinesis when ad metadata is present.
					InAppBrowserActivity.show(mContext, url, InAppBrowserActivity.PRIMARY_COLOR_WHITE);
					
					if(fTag.hybridAdView.getUdnAdMetaData() != null){
						Analytics ga = new Analytics();
						ga.GoogleAnalytics_send(mContext, "/騎單車/多多喝水/主頁", "行銷平台", "點擊數", "/"+fTag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getId(),0L);
						
						//Analytics - Kinesis
						try {
	            			Kinesis kinesis = new Kinesis();
	                    	kinesis.init(mContext);
	                    	
	                    	JSONArray attributes = new JSONArray();
	    					JSONObject att_object = new JSONObject();
	                    	att_object
	    						.put("label", "廣告素材")
	    						.put("value", "/"+fTag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+fTag.hybridAdView.getUdnAdMetaData().getId())
	    						.put("category", "精準行銷")
	    						.put("action", "精準_廣告點擊");
	                    	
	                    	attributes.put(att_object);
	                    	kinesis.stream_put(mContext, attributes, null);
	                    	
	            		} catch (Exception e) {
	            			// Failures in building or sending the Kinesis record are only printed,
	            			// so click handling still finishes.
	            			e.printStackTrace();
	            		}
					}
					
				}
				
			});

			tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
		 }else{
			 tag.convenienceStoreAdapter_adView.setVisibility(View.GONE);
			 tag.hybridAdView.setVisibility(View.GONE);
		 }
		 
		//hybrid ad shown tracking
		 if(tracker_send == false){
			 // Runs on each getView until it returns true, with the current position.
			 // tracker_label may still be null if the hybrid ad has not loaded yet.
			 tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/騎單車/多多喝水/主頁", tracker_label);
		 }
		
		 
		tempStation = new ArrayList<String>();
		 
		try {
			// Every bind queries all favorites. Only rows whose column 6 is non-null contribute an
			// address.
			Cursor f = fsq.getFavoriteAll();
			int rows_num = f.getCount();
			if(rows_num > 0) {
				f.moveToFirst();
				for (int i = 0; i < rows_num; i++){
					if( f.getString(6) != null ){
						ConvenienceStoreAddress = f.getString(6);
						tempStation.add(ConvenienceStoreAddress);
					}
					f.moveToNext();
				}
			}
			f.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
			
		final ConvenienceStore_Data_Model cdm =(ConvenienceStore_Data_Model) getItem(position);
		
		 // The distance is in meters and switches to kilometers only above 1000. For example, 2500
		 // gives "距離2.5公里", while exactly 1000 stays in 公尺.
		 if(cdm.getDistance() > 1000){
			 tag.ConvenienceStore_DistanceText.setText("距離" + nf.format(cdm.getDistance()/1000) + "公里");
		 }else{
			 tag.ConvenienceStore_DistanceText.setText("距離" + nf.format(cdm.getDistance()) + "公尺");
		 }
		 
		 tag.ConvenienceStore_NameText.setText(cdm.getName());
		 tag.ConvenienceStore_LocationText.setText(cdm.getAddress());
			
		// btn_love02 marks a favorite and btn_love a non-favorite. The match is made on the
		// displayed address text.
		if(tempStation.contains(tag.ConvenienceStore_LocationText.getText())){
			tag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love02);
		}else{
			tag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love);
		}
		
		final ViewTag fTag = tag;
		tag.ConvenienceStore_Favorite.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(tempStation.contains(fTag.ConvenienceStore_LocationText.getText())){
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love);
					}else{
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love01);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if(tempStation.contains(fTag.ConvenienceStore_LocationText.getText())){
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love02);
					}else{
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love);
					}
					break;
				case MotionEvent.ACTION_UP:
					// The toggle happens only on ACTION_UP; a cancelled gesture restores the icon.
					if(tempStation.contains(fTag.ConvenienceStore_LocationText.getText())){
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love);
						tempStation.remove(fTag.ConvenienceStore_LocationText.getText().toString());
						
						//sync favorite table with member system
						SyncFavorite_Task mTask= new SyncFavorite_Task(mContext);
						// The delete key is "name,address,lat,lon". The return value of fsq.delete
						// is passed as the sync payload.
						mTask.execute("delete", 
								fsq.delete(member_id, "ConvenienceStoreAddress", 
									cdm.getName() + "," + 
										fTag.ConvenienceStore_LocationText.getText().toString() + "," +
									cdm.getLat() + "," + 
									cdm.getLon()));
					
					}else{
						fTag.ConvenienceStore_Favorite.setImageResource(R.drawable.btn_love02);
						// Only lat, lon, name and address are stored. Adding the address to
						// tempStation keeps the icon logic consistent until the next getView
						// rebuilds the list from the table.
						fsq.create(member_id, cdm.getLat(), cdm.getLon(), null, null, cdm.getName(), cdm.getAddress(), null, null,
								null, null, null, null, null, null, null);
						tempStation.add(fTag.ConvenienceStore_LocationText.getText().toString());

						//sync favorite table with member system
						SyncFavorite_Task mTask= new SyncFavorite_Task(mContext);
						// The insert payload is typed "store", with lat and lon turned into
						// strings and two empty trailing fields.
						mTask.execute("insert", UdnMemberStorage.setSyncObject("store", member_id, cdm.getName(), 
								fTag.ConvenienceStore_LocationText.getText().toString(), 
								String.valueOf(cdm.getLat()), String.valueOf(cdm.getLon()), "", ""));
						
						//report the added favorite to Kinesis & GA
						try {
							
							//kinesis
	            			Kinesis kinesis = new Kinesis();
			            	kinesis.init(mContext);
			            	
			            	JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
				        	// Kinesis and GA share one try block, so a Kinesis failure also skips
				        	// the GA event.
				        	att_object.put("label", "最愛便利商店")
							.put("value", cdm.getName())
							.put("category", "購物;戶外休閒;自行車;運動")
							.put("action", "健身;運動");
				        	attributes.put(att_object);
				        	kinesis.stream_put(mContext, attributes, null);
				        	
					    	//GA
				        	Analytics ga = new Analytics();
			 				ga.GoogleAnalytics_send(mContext, "/騎單車/多多喝水/主頁", "加入最愛", "便利商店", cdm.getName(), 0L);
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
					}
					break;
				}
				return true;
			}
		});
		
		return v;
	}
	
	/**
	 * Caches the row's child views on the row via setTag. The constructor takes the location text
	 * before the name text, matching the argument order used when a row is inflated.
	 */
	class ViewTag {
		RelativeLayout convenienceStore_adapter;
		ImageView ConvenienceStore_Favorite;
		TextView ConvenienceStore_DistanceText;
		TextView ConvenienceStore_NameText;
		TextView ConvenienceStore_LocationText;
		PublisherAdView convenienceStoreAdapter_adView;
		UdnHybridAdView hybridAdView;
		LinearLayout banner_layout;
		
		public ViewTag(RelativeLayout convenienceStore_adapter, ImageView ConvenienceStore_Favorite,
				TextView ConvenienceStore_DistanceText, TextView ConvenienceStore_LocationText,
				TextView ConvenienceStore_NameText, PublisherAdView convenienceStoreAdapter_adView,
				UdnHybridAdView hybridAdView, LinearLayout banner_layout) {
			this.convenienceStore_adapter = convenienceStore_adapter;
			this.ConvenienceStore_Favorite = ConvenienceStore_Favorite;
			this.ConvenienceStore_DistanceText = ConvenienceStore_DistanceText;
			this.ConvenienceStore_NameText = ConvenienceStore_NameText;
			this.ConvenienceStore_LocationText = ConvenienceStore_LocationText;
			this.convenienceStoreAdapter_adView = convenienceStoreAdapter_adView;
			this.hybridAdView = hybridAdView;
			this.banner_layout = banner_layout;
		}
	}
	
	
}
