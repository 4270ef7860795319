/*
 * Renders the saved parking lots as list rows: a name, a city-and-area line, a heart toggle and,
 * on row position 2 only, an inline ad. Each getView call first rebuilds fav_parking_list from
 * every non-null column-12 value in the favorite table. It then compares the row's composite key
 * against that list to pick the heart image. Tapping the heart writes or deletes the key through
 * the shared FavoriteSQLite and starts a SyncFavorite_Task with the matching action. Ad callbacks
 * record a tracker label and, on click, send analytics and a stream record; the label feeds a
 * shown check that stops once it reports true.
 */
package com.galmebex.carparking;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarParking_LoveAdapter extends BaseAdapter{
	
	
	
	private LayoutInflater myInflater;
	/**
	 * Assigned from the constructor argument, not copied, so list positions are the row positions
	 * and the caller's list is the one read.
	 */
	ArrayList<CarParking_Model> list = null;

	Context mContext;
	FavoriteSQLite fsq;
	/**
	 * Last part of every favorite key; 1 selects the motorparking sync category and the motor
	 * analytics path, and any other value selects the car ones.
	 */
	private int parking_type;
	/**
	 * Replaced on every getView call; the click listeners read this field rather than a captured
	 * copy, so they act on the list built by the latest getView.
	 */
	private ArrayList<String> fav_parking_list;
	private String CarParking_FavTag;
	
	/**
	 * Owner of created favorite rows and sync records.
	 */
	String member_id = "guest";
	
	/**
	 * Null until an ad load delivers metadata; then it has the form /campaign/group/adName/id.
	 */
	private String tracker_label;
	/**
	 * Once true, getView stops calling the shown check for this adapter instance.
	 */
	private boolean tracker_send = false;
	
	/**
	 * Reads the member id from the MemberID preferences file under userid, keeping guest when no
	 * value is stored.
	 */
	public CarParking_LoveAdapter(Context ctxt,ArrayList<CarParking_Model> carparkingArray,FavoriteSQLite fsq,int parking_type){
		mContext = ctxt;
		myInflater = LayoutInflater.from( ctxt );
		this.list = carparkingArray;
		this.fsq = fsq;
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID",0);
		member_id = sp.getString("userid",member_id);
		
		this.parking_type = parking_type;
	}
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem( int position )
	{
		return list.get(position);
	}

	@Override
	public long getItemId( int position )
	{
		// Returns the index of the first element equal to this item; because the model keeps
		// identity equality, that is position unless the same object appears earlier.
		return list.indexOf( getItem( position ) );
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		

    	ViewTag tag;
    	
        // Inflating only when no recycled view is offered, and caching the child lookups in a
        // ViewTag, lets reused rows skip findViewById.
        if ( convertView == null )
        {
            convertView = myInflater.inflate( R.layout.carparking_love_adapter,
            		parent, false );
           
            tag = new ViewTag(
            		(RelativeLayout)convertView.findViewById( R.id.CarParking_adapter ),
            		(ImageView)convertView.findViewById( R.id.CarParking_Favorite ),
            		(TextView)convertView.findViewById( R.id.CarParking_Name ),
            		(TextView)convertView.findViewById( R.id.CarParking_Area ),
            		(LinearLayout) convertView.findViewById(R.id.banner_layout),
            		(UdnHybridAdView) convertView.findViewById(R.id.hybridAdView)
            		);
            convertView.setTag( tag );
            
        }
        else
        {
            tag = (ViewTag)convertView.getTag(); 
        }
        
        
       
        
        fav_parking_list = new ArrayList<String>();
        
        
		
		
		// Column 12 holds the composite favorite key, and rows with a null key are skipped; any
		// exception is printed and leaves the list partly filled or empty, so hearts then show
		// unfilled.
		try
		{
			Cursor cursor = fsq.getFavoriteAll();
			// On an empty cursor the count is 0 and the loop never reads a row.
			cursor.moveToFirst();
			int rows_num = cursor.getCount();
			if(rows_num > 0)
			{
				for(int i = 0; i < rows_num; i++)
				{
					if(cursor.getString(12) != null)
					{
						CarParking_FavTag = cursor.getString(12);
						fav_parking_list.add(CarParking_FavTag);						
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		
		
        final CarParking_Model cpm = (CarParking_Model) getItem( position );
        tag.CarParking_Name.setText( cpm.getName() );

        
        
    
	     // City code 10 selects the carparking_city_taipei string and every other code the
	     // carparking_city_newtaipei string, joined to the area by a tab.
	     if(cpm.getCity() == 10)
		 {
	    	 tag.CarParking_Area.setText(mContext.getString(R.string.carparking_city_taipei) + "	" + cpm.getArea());
		 	
		 }else{
			 tag.CarParking_Area.setText(mContext.getString(R.string.carparking_city_newtaipei) + "	" + cpm.getArea());
		 }
	     
		// The key is id, city and parking_type joined by _@_; id A12 in city 10 with type 0 gives
		// A12_@_10_@_0, so the same lot saved as car and as motor yields two distinct keys.
		if(fav_parking_list.contains(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type))
		{
       	 tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_have_selector);
		}
		else
		{
         tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_selector);
		}
         
         // Final copy of the holder so the anonymous listeners below can reach this row's views.
         final ViewTag t = tag;
         tag.CarParking_Favorite.setOnClickListener(new View.OnClickListener(){
    			
    			@Override
    			public void onClick(View v) {
    				
    				// An existing key empties the heart, drops the key from memory and passes the
    				// result of fsq.delete to a delete sync task.
    				if(fav_parking_list.contains(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type))
            		{
    					t.CarParking_Favorite.setImageResource(R.drawable.carparking_love_selector);
            			fav_parking_list.remove(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type);
            			new SyncFavorite_Task(mContext).execute("delete", fsq.delete(member_id, "Car_Park", cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type));
            		}
            		else
            		{
            			t.CarParking_Favorite.setImageResource(R.drawable.carparking_love_have_selector);
            			// Only owner, latitude, longitude and the key (the thirteenth argument)
            			// are filled; every other slot is null.
            			fsq.create(member_id, cpm.getLat(), cpm.getLon(), null, null, null, null, null, null, null, null, null, cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type, null, null, null);
            			
            			if(parking_type == 1)
            			{
            				new SyncFavorite_Task(mContext).execute("insert", UdnMemberStorage.setSyncObject("motorparking", member_id, cpm.getName(),
            				  		  cpm.getId(), String.valueOf(cpm.getCity()), cpm.getArea(), String.valueOf(parking_type), ""));
            			}else{
            				new SyncFavorite_Task(mContext).execute("insert", UdnMemberStorage.setSyncObject("carparking", member_id, cpm.getName(),
          				        cpm.getId(), String.valueOf(cpm.getCity()), cpm.getArea(), String.valueOf(parking_type), ""));
            			}
            			
            			// Adding the key here makes a second tap before the next getView take the
            			// delete branch.
            			fav_parking_list.add(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type);
            			
            		}
    				
    			}
    		});
         
         // Only position 2 carries the ad; the else branch hides it because a recycled view may
         // come from the ad row.
         if(position == 2){
        	 tag.hybridAdView.setVisibility(View.VISIBLE);
        	 tag.hybridAdView.setDeviceId(Build.SERIAL);
        	 tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
        	 tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
        		 
	       		  @Override
	       		  public void onAdReplaced() {
	       		  }
	       		 
	       		  @Override
	       		  public void onAdFailedToReplace(UdnAdErrorCode errCode, String errMessage) {
	       		  }
	       		 
	       		  @Override
	       		  public void onAdLoaded() {
	       		   Log.d("onAdLoaded", "success");
	       		   // With null metadata the previous label is kept.
	       		   if(t.hybridAdView.getUdnAdMetaData() != null){
	       			   tracker_label = "/" + t.hybridAdView.getUdnAdMetaData().getCampaignName() +"/"
	       					   + t.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
	       					   + t.hybridAdView.getUdnAdMetaData().getAdName() + "/"
	       					   + t.hybridAdView.getUdnAdMetaData().getId();
	       		   }
	       		  }
	       		 
	       		  @Override
	       		  public void onAdFailedToLoad(UdnAdErrorCode errCode, String errMessage) {
	       			t.hybridAdView.setVisibility(View.GONE);
	       		  }
	       		 
				@Override
				public void onOverrideUrlLoading(String url) {
					// Opens the ad target in the in-app browser; when metadata exists it also
					// sends a click event under the motor or car favorites path, plus a stream
					// record with the same label.
					InAppBrowserActivity.show(mContext, url, InAppBrowserActivity.PRIMARY_COLOR_WHITE);
					if(t.hybridAdView.getUdnAdMetaData() != null){
						if(parking_type == 1)
						{
							new Analytics().GoogleAnalytics_send(mContext, "/找車位/機車位/我的最愛", "行銷平台", "點擊數",
									"/" + t.hybridAdView.getUdnAdMetaData().getCampaignName() +"/"
					 					   + t.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
					 					   + t.hybridAdView.getUdnAdMetaData().getAdName() + "/"
					 					   + t.hybridAdView.getUdnAdMetaData().getId() , 0);
						}else{
							new Analytics().GoogleAnalytics_send(mContext, "/找車位/汽車位/我的最愛", "行銷平台", "點擊數",
									"/" + t.hybridAdView.getUdnAdMetaData().getCampaignName() +"/"
					 					   + t.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
					 					   + t.hybridAdView.getUdnAdMetaData().getAdName() + "/"
					 					   + t.hybridAdView.getUdnAdMetaData().getId() , 0);
						}

						// Stream errors are printed and do not undo the browser launch or the
						// analytics event.
						try{
							/**
							 * Kinesis 廣告點擊計算
							 */
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);
							
							JSONArray attribute = new JSONArray();
							JSONObject att_object = new JSONObject();
							
							att_object.put("label","廣告素材")
							.put("value","/" + t.hybridAdView.getUdnAdMetaData().getCampaignName() +"/"
			 					   + t.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
			 					   + t.hybridAdView.getUdnAdMetaData().getAdName() + "/"
			 					   + t.hybridAdView.getUdnAdMetaData().getId())
							.put("category", "精準行銷")
							.put("action", "精準_廣告點擊");
							
							attribute.put(att_object);
							kinesis.stream_put(mContext, attribute, null);
							
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
	       		 });
        	 // The listener is set before loadAd so callbacks from this load reach it.
        	 tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
        	 tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
         }else{
        	 tag.hybridAdView.setVisibility(View.GONE);
         }
         // The check gets the row position and the current label, which is still null if no ad has
         // loaded yet.
         if(!tracker_send){
        	 if(parking_type == 1){
        		 tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/找車位/機車位/我的最愛", tracker_label);
        	}else{
        		tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/找車位/汽車位/我的最愛", tracker_label);
        	}
        	 
         }
        
        return convertView;
	}

	
	/**
	 * Per-row view holder stored as the row view's tag.
	 */
	class ViewTag{
		RelativeLayout CarParking_adapter;
		ImageView CarParking_Favorite;
		TextView CarParking_Name;
		TextView CarParking_Area;
		UdnHybridAdView hybridAdView;
		LinearLayout banner_layout;
		
		

		public ViewTag(RelativeLayout RLayout, ImageView FavIV, TextView NameTV,TextView AreaTV,LinearLayout banner_layout, UdnHybridAdView hybridAdView){
			this.CarParking_adapter = RLayout;
			this.CarParking_Favorite = FavIV;
			this.CarParking_Name = NameTV;
			this.CarParking_Area = AreaTV;
			this.banner_layout = banner_layout;
			this.hybridAdView = hybridAdView;
	}
	}
}
