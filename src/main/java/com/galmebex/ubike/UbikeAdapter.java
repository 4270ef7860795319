/*
 * Binds a list of bike-station models to list rows, showing distance, station name, bikes
 * available to rent, free docks, and a heart icon that marks saved favorites. Every getView call
 * re-reads the favorites table into tempStation, a list shared by all rows' touch listeners.
 * Tapping a heart updates the local table and tempStation, starts a SyncFavorite_Task and logs the
 * event. Row 0 also carries a Google publisher banner and row 2 a hybrid ad, whose load and click
 * report to the Analytics and Kinesis helpers. All other rows hide both ad views, because a
 * recycled view may arrive with one still visible.
 */
package com.galmebex.ubike;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

public class UbikeAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater myInflater;
    /**
     * Held by reference, so getCount and getItem always read whatever the caller's list holds now.
     */
    ArrayList<Ubike_Data_Model> list=null;
    FavoriteSQLite fsq;
    NumberFormat nf;
    /**
     * Names of favorite stations, rebuilt by each getView. Listeners read this field when touched,
     * not when created, so every row uses the list built by the most recent getView.
     */
    private ArrayList tempStation;
    private String UbikeName;
    /**
     * Ad label in the form "/campaign/group/ad/material", set in onAdLoaded and sent as the
     * impression label.
     */
    private String tracker_label;
    /**
     * Replaced in the constructor by the stored member id, and used as the owner when favorites
     * are created or deleted.
     */
    private String member_id="guest";
	public UbikeAdapter(Context ctxt,ArrayList<Ubike_Data_Model> ubikeArray,FavoriteSQLite fsq){
		this.mContext = ctxt;
		this.myInflater = LayoutInflater.from(ctxt);
		this.list=ubikeArray;
		this.fsq=fsq;
		// Distances are printed with at most one fraction digit; for example, 2.345 km prints as
		// "2.3".
		this.nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		
		//udn member info
        SharedPreferences sp = ctxt.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
        // Falls back to "guest" when no "userid" is stored under the "MemberID" preferences.
        this.member_id = sp.getString("userid","guest");   												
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
	        // Equal to position unless the same object appears earlier in the list, because
	        // indexOf returns the first match.
	        return list.indexOf(getItem(position));
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        final ViewTag tag;
	        if (convertView == null) {
	        	// The ViewTag holds the looked-up child views, so recycled rows skip findViewById
	        	// and reach them through getTag.
	        	convertView = myInflater.inflate(R.layout.ubike_adapter, null);
	        	tag = new ViewTag((RelativeLayout)convertView.findViewById(R.id.ubike_adapter),
	        					  (ImageView)convertView.findViewById(R.id.Ubike_Favorite),
	        					  (TextView)convertView.findViewById(R.id.Ubike_DistanceText),
	        					  (TextView)convertView.findViewById(R.id.Ubike_NameText),
	        					  (TextView)convertView.findViewById(R.id.Ubike_RentText),
	        					  (TextView)convertView.findViewById(R.id.Ubike_RentNumber),
	        					  (TextView)convertView.findViewById(R.id.Ubike_Borrow),
	        					/**Google dfp ad*/
	        					  (PublisherAdView)convertView.findViewById(R.id.ubikeAdapter_adView),
	        					/**UdnHybridAd*/  
	        					  (UdnHybridAdView)convertView.findViewById(R.id.hybridAdView),
	        					  (LinearLayout)convertView.findViewById(R.id.banner_layout)
	        					);
	        	convertView.setTag(tag);
	        } else {
	        	tag = (ViewTag) convertView.getTag();
	        }
           
	        // Only rows 0 and 2 host ads. Each branch sets both ad views' visibility, because a
	        // recycled view may come from the other ad row.
	        if(position==0){
            	
            	//判斷廣告是否有出現過
		  		if(PublicVariable.getAD_status(mContext)){
		  			// Visibility follows the stored ad status for this context. It is hidden again
		  			// below if DFP ads are switched off or the load fails.
		  			tag.ubikeAdapter_adView.setVisibility(View.VISIBLE);
		  		}else{
		  			tag.ubikeAdapter_adView.setVisibility(View.GONE);
		  		}
		  		
		  		// A new request is built each time row 0 is bound, and it is loaded only when
		  		// dfpAD_status is on.
		  		PublisherAdRequest adRequest=new PublisherAdRequest.Builder().build();   														
		  		// 判斷廣告開關
    			if(PublicVariable.dfpAD_status){
    				((PublisherAdView)tag.ubikeAdapter_adView).loadAd(adRequest);
    			}else{
    				tag.ubikeAdapter_adView.setVisibility(View.GONE);
    			}
		  		//google ad listener
			    tag.ubikeAdapter_adView.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				        super.onAdLoaded();
				    }
				    @Override
				    public void onAdFailedToLoad(int errorCode) {
				        super.onAdFailedToLoad(errorCode);
				        // Hiding the banner on failure keeps an empty slot from taking space in
				        // the first row.
				        tag.ubikeAdapter_adView.setVisibility(View.GONE);
				    }
			    });
			    
			    
		       
			    // Row 0 may be a recycled view that was last bound as row 2, so the hybrid ad is
			    // hidden here.
			    tag.hybridAdView.setVisibility(View.GONE);
		        
		    }else if(position==2){
		    	
		    	// Row 2 shows only the hybrid ad. A new listener and a new load are set up each
		    	// time this row is bound.
		    	tag.hybridAdView.setVisibility(View.VISIBLE);
		    	tag.ubikeAdapter_adView.setVisibility(View.GONE);
		    	
		    	//==========UdnHybridAd Start==========
		        tag.hybridAdView.setDeviceId(Build.SERIAL); 
		        
		        // Requests the 320x100 banner size for the hybrid slot.
		        tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
		   
		        tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
						
						@Override
						public void onOverrideUrlLoading(String url) {				
							//開廣告手扳
							InAppBrowserActivity.show(mContext,url,InAppBrowserActivity.PRIMARY_COLOR_WHITE);
							// Click reporting needs the ad metadata. Without it the browser still
							// opens but nothing is logged.
							if(tag.hybridAdView.getUdnAdMetaData() != null){
						 		//Google Analytics
						 		Analytics ga = new Analytics();
						 		ga.GoogleAnalytics_send(mContext,"/騎單車/YouBike/主頁",
	   		      		                             "行銷平台",
														"點擊數", "/"+
														tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+
														tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+
														tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+
														tag.hybridAdView.getUdnAdMetaData().getMaterialName(), 0);
						 		
						 		//amazon kinesis
						 		try {
									// Any exception while building or sending the Kinesis click
									// event is printed and swallowed, so the click handler never
									// throws.
									Kinesis kinesis = new Kinesis();
									kinesis.init(mContext);
									JSONArray attributes = new JSONArray();
									JSONObject att_object = new JSONObject();
									att_object.put("label", "廣告素材")
									  		  .put("value", "/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+
																tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+
																tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+
																tag.hybridAdView.getUdnAdMetaData().getMaterialName())
									  		  .put("category","精準行銷")
									  		  .put("action","精準_廣告點擊");
									attributes.put(att_object);
									kinesis.stream_put(mContext, attributes, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
						 		
						    }
						}

						@Override
						public void onAdFailedToLoad(UdnAdErrorCode udnAdErrorCode,String errerMsg) {
							tag.hybridAdView.setVisibility(View.GONE);
						}

						@Override
						public void onAdFailedToReplace(UdnAdErrorCode udnAdErrorCode,String errerMsg) {
							
						}

						@Override
						public void onAdLoaded() {
							
							Log.d("onAdLoaded","success");
						
							// Impressions are reported only when the ad carries metadata.
							if(tag.hybridAdView.getUdnAdMetaData() != null){
								//流量統計：Google Analytics
								tracker_label = "/"+
												tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"+
												tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"+
												tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"+
												tag.hybridAdView.getUdnAdMetaData().getMaterialName();
						 		
						 		// The once-per-page guard is kept by UbikePage. Any other context
						 		// gets no impression logging, although the label is still stored.
						 		if(mContext instanceof UbikePage){
				                    // Sends the impression only while the "ubike" tracker flag is
				                    // unset, then sets it, so rebinding row 2 while scrolling does
				                    // not count again.
				                    if(!((UbikePage) mContext).getTrackerSendStatus("ubike")){
				                    	
				                    	Analytics ga = new Analytics();
								 		ga.GoogleAnalytics_send(mContext,"/騎單車/YouBike/主頁",
			   		      		                             "行銷平台",
			   		      		                             "曝光數",
																tracker_label, 0);
        								try {
        									Kinesis kinesis = new Kinesis();
        									kinesis.init(mContext);
        									JSONArray attributes = new JSONArray();
        									JSONObject att_object = new JSONObject();
        									att_object.put("label", "廣告素材")
        									  		  .put("value", tracker_label)
        									  		  .put("category","精準行銷")
        									  		  .put("action","精準_廣告曝光");
        									attributes.put(att_object);
        									kinesis.stream_put(mContext, attributes, null);
        								} catch (Exception e) {
        									e.printStackTrace();
        								}

        								((UbikePage) mContext).setTrackerSend(true, "ubike");
				                    }
				                }
						    }  
						}

						@Override
						public void onAdReplaced() {
							
						}
						

				});
		        
		        // The unit id and the test-load flag both come from PublicVariable.
		        tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);  										
		        tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);											 						
				//======UdnHybridAd End=========
		    	
		    }else{
		       
		    	// Rows other than 0 and 2 carry no ads.
		    	tag.ubikeAdapter_adView.setVisibility(View.GONE);
		    	tag.hybridAdView.setVisibility(View.GONE);
		    }
		    
	      // The favorites table is read again on every getView, so icons match the database even
	      // after edits made elsewhere.
	      tempStation=new ArrayList();
	      try{
	    	Cursor cursor = fsq.getFavoriteAll();
			cursor.moveToFirst();
			// A table with zero rows leaves tempStation empty, so every heart shows as unfilled.
			int rows_num = cursor.getCount();
			if(rows_num != 0){
				for (int i = 0; i < rows_num; i++){
					// Column 3 holds the station name. Rows with a null name, such as other kinds
					// of favorites, are skipped.
					if(cursor.getString(3)!=null){
						UbikeName=cursor.getString(3);
						tempStation.add(UbikeName);
					}
				     cursor.moveToNext();
				}
			}
			// The cursor is closed only when no exception is thrown first. Any exception leaves
			// tempStation with whatever names were read before it.
			cursor.close();
	      }catch(Exception e){e.printStackTrace();}
	        
	      final Ubike_Data_Model udm=(Ubike_Data_Model) getItem(position);
	      //set distance
	      if(Double.valueOf(udm.getDistance())/1000>=100.0){
	    	  tag.Ubike_DistanceText.setText("距離99UP公里");
	      }else{
	    	  tag.Ubike_DistanceText.setText("距離"+nf.format(udm.getDistance()/1000)+"公里");
	      }
	      
	      tag.Ubike_NameText.setText(udm.getName());
	      
	      tag.Ubike_RentText.setText("可借");
	     
	      // the padding zero of single-digit counts is drawn transparent
	      if(Integer.valueOf(udm.getBike())<10){
	          SpannableString ss1=new SpannableString(String.format("%02d", Integer.valueOf(udm.getBike()))+"台");
	          ss1.setSpan(new ForegroundColorSpan(android.graphics.Color.TRANSPARENT), 0, 1, 0);
	          tag.Ubike_RentNumber.setText(ss1);
	      }else{
	    	  tag.Ubike_RentNumber.setText(udm.getBike()+"台");
	      }
	      // Same padding for free docks. The transparent span covers index 2, because the
	      // two-character prefix "可還" comes first; for example "可還07台" hides the "0".
	      if(Integer.valueOf(udm.getPark())<10){ 
	          SpannableString ss1=new SpannableString("可還"+String.format("%02d", Integer.valueOf(udm.getPark()))+"台");
	          ss1.setSpan(new ForegroundColorSpan(android.graphics.Color.TRANSPARENT), 2, 3, 0);    
	          tag.Ubike_Borrow.setText(ss1);
	      }else{
	    	  tag.Ubike_Borrow.setText("可還"+udm.getPark()+"台");
	      }
	      
	      //set favorite
	      if(tempStation.contains(tag.Ubike_NameText.getText())){
	    	  tag.Ubike_Favorite.setImageResource(R.drawable.btn_love02);
	      }else{
	    	  tag.Ubike_Favorite.setImageResource(R.drawable.btn_love);
	      }
	      
	      // DOWN shows a pressed image and CANCEL restores the current state. Only UP toggles the
	      // favorite; it decides add or remove from tempStation at that moment.
	      tag.Ubike_Favorite.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View arg0, MotionEvent arg1) {
					switch(arg1.getAction()){
					case MotionEvent.ACTION_DOWN:
						// When the station is already a favorite, pressing previews the unfilled
						// heart. Otherwise the pressed image btn_love01 is shown.
						if(tempStation.contains(tag.Ubike_NameText.getText())){
							tag.Ubike_Favorite.setImageResource(R.drawable.btn_love);
					    }else{
					        tag.Ubike_Favorite.setImageResource(R.drawable.btn_love01);
					    }
						break;
					case MotionEvent.ACTION_CANCEL:
						if(tempStation.contains(tag.Ubike_NameText.getText())){
							tag.Ubike_Favorite.setImageResource(R.drawable.btn_love02);
					    }else{
					        tag.Ubike_Favorite.setImageResource(R.drawable.btn_love);
					    }
						break;
						
					case MotionEvent.ACTION_UP:
						//if has favorite
					    if(tempStation.contains(tag.Ubike_NameText.getText())){
					    	tag.Ubike_Favorite.setImageResource(R.drawable.btn_love);
				        	// Removes the name from tempStation right away, so the next touch
				        	// treats it as not a favorite. The result of the local delete, keyed
				        	// by name, address, lat and lon joined with commas, is handed to the
				        	// sync task.
				        	tempStation.remove(tag.Ubike_NameText.getText().toString());
				        	
				        	/**Online DataBank Delete*/				        	
				        	new SyncFavorite_Task(mContext).execute("delete",fsq.delete(member_id,"UbikeName",udm.getName()+","+udm.getAddress()+","+udm.getuLat()+","+udm.getuLon()));							        									        
				        	
					    }else{	
					    	// uLat and uLon must parse as doubles for the local insert, otherwise
					    	// the touch handler throws. Only the member, coordinates and name are
					    	// stored; every other field is null.
					    	tag.Ubike_Favorite.setImageResource(R.drawable.btn_love02);	
					    	
					    	/**新增YBike到我的最愛*/
					        fsq.create(member_id,
					        		   Double.valueOf(udm.getuLat()),
					        		   Double.valueOf(udm.getuLon()),
					        		   udm.getName(),
					        		   null,null,null,null,null,null,
					        		   null,null,null,null,null,null);
					        // Added at once so the heart reflects the new favorite without
					        // re-reading the table.
					        tempStation.add(tag.Ubike_NameText.getText().toString());
							
					        /**Online DataBank Add*/
					        new SyncFavorite_Task(mContext).execute("insert",UdnMemberStorage.setSyncObject("bikesite",
					        		                                                                        member_id,
					        		                                                                        udm.getName(),
					        		                                                                        udm.getAddress(),
					        		                                                                        udm.getuLat(),
					        		                                                                        udm.getuLon(),"",""));
					        
					        //amazon kinesis
					        try {
								// The Kinesis event and the Analytics hit share one try block, so
								// a Kinesis failure also skips the Analytics hit.
								Kinesis kinesis = new Kinesis();
								kinesis.init(mContext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();
								att_object.put("label", "最愛YouBike站點")
								  		  .put("value", udm.getName())
								  		  .put("category","戶外休閒;自行車;運動")
								  		  .put("action","健身;運動;通勤");
								attributes.put(att_object);
								kinesis.stream_put(mContext, attributes, null);
							
						     //Google Analytics
								Analytics ga = new Analytics();
								ga.GoogleAnalytics_send(mContext, "/騎單車/YouBike/主頁", "加入最愛", "YouBike", udm.getName(), 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    }
						break;
					}
					
					// Returning true consumes every event, which is needed for ACTION_UP to reach
					// this listener after ACTION_DOWN.
					return true;
				}
		    });
	        
	        return convertView;
	    }

	 	/**
	 	 * Holds one row's child views, attached to the row with setTag and reused when the row is
	 	 * recycled.
	 	 */
	 	class ViewTag {
	 		RelativeLayout ubike_adapter;
	 		ImageView Ubike_Favorite;
	 		TextView Ubike_DistanceText;
	 		TextView Ubike_NameText;
	 		TextView Ubike_RentText;
	 		TextView Ubike_RentNumber;
	 		TextView Ubike_Borrow;
	 		PublisherAdView ubikeAdapter_adView;
	 		UdnHybridAdView hybridAdView;
	 		LinearLayout banner_layout;
	 		
	 		public ViewTag(	RelativeLayout ubike_adapter,ImageView Ubike_Favorite,
	 						TextView Ubike_DistanceText,
	 					    TextView Ubike_NameText,
	 					    TextView Ubike_RentText,
	 					    TextView Ubike_RentNumber,
	 					    TextView Ubike_Borrow,
	 					    //Google DFP
	 					    PublisherAdView ubikeAdapter_adView,
	 					    UdnHybridAdView hybridAdView,
	 					    LinearLayout banner_layout
	                  ) {
	 			this.ubike_adapter=ubike_adapter;
	 			this.Ubike_Favorite = Ubike_Favorite;
	 			this.Ubike_DistanceText = Ubike_DistanceText;
	 			this.Ubike_NameText = Ubike_NameText;
	 			this.Ubike_RentText = Ubike_RentText;
	 			this.Ubike_RentNumber = Ubike_RentNumber;
	 			this.Ubike_Borrow = Ubike_Borrow;
	 			//Google DFP
	 			this.ubikeAdapter_adView = ubikeAdapter_adView;
	 			this.hybridAdView = hybridAdView;
	 			this.banner_layout = banner_layout;
	 		}
	    }

}
