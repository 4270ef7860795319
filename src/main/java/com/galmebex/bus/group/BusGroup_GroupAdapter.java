/*
 * Backs a list of favorite bus stop entries in one named group, where each row is a JSONObject
 * taken from group_items. getView reuses rows through a ViewTag holder and maps estimateTime to a
 * status label and background. It shows either a heart toggle or a reorder handle, depending on
 * reorder_select, and shows an ad banner only in the row at position 2. Tapping the heart removes
 * the entry from the stored group through BusGroup_Filemanager and records it in
 * delete_object_list. A second tap reinserts it at the same position. Ad metadata from the load
 * callback is kept in tracker_label for the shown-ad check.
 */
package com.galmebex.bus.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.api.PublicVariable;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusGroup_GroupAdapter extends BaseAdapter{

	Context mContext;
	private LayoutInflater myInflater;
	JSONArray group_items ;
	FavoriteSQLite fsq;
	String group_name;
	/**
	 * Entries un-favorited while this adapter lives, matched against the objects taken from
	 * group_items; it drives both the heart image and which way the toggle goes.
	 */
	ArrayList<JSONObject> delete_object_list;
	String BusStopZh;
	String BuspathAttributeID;
	String BusRouteID;
	String BusGoback;
	/**
	 * Starts as "guest" and is replaced in the constructor when the "MemberID" preferences hold a
	 * "userid".
	 */
	String member_id = "guest";
	/**
	 * When true, rows show the reorder handle instead of the heart.
	 */
	boolean reorder_select = false;
	/**
	 * Stays null until an ad with metadata loads, then holds "/campaign/group/ad/id".
	 */
	private String tracker_label;
	/**
	 * Once it becomes true, getView stops calling the shown-ad check.
	 */
	private boolean tracker_send = false;
	public BusGroup_GroupAdapter(Context ctxt,String group_name,JSONArray group_items,FavoriteSQLite fsq,boolean reorder_select){
		
		myInflater = LayoutInflater.from (ctxt); 
		mContext = ctxt;
		this.group_items = group_items;
		this.fsq = fsq;
		this.group_name = group_name;
		// Read once here, so a later change to the stored user id is not seen by this adapter.
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
		member_id = sp.getString("userid", member_id);
		this.reorder_select = reorder_select;
		delete_object_list = new ArrayList<JSONObject>();
	}
	@Override
	public int getCount() {
		// group_items must be non-null for the list to ask for its size.
		return group_items.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the index is out of range or the element is not an object, because
		// getJSONObject throws and the exception is only logged.
		JSONObject jsonObject = null;
		try {
			jsonObject = group_items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		// Ids follow the position, not the entry, so they change when entries move.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewTag viewTag = null;
		if ( convertView == null ){

			// A fresh row is inflated only when nothing is recycled; the holder then saves
			// repeated findViewById lookups on later binds.
			convertView = myInflater.inflate(R.layout.busgroup_groupadapter,null);
			viewTag = new ViewTag( (ImageView) convertView.findViewById(R.id.BusGroup_Favorite),
					(ImageView) convertView.findViewById(R.id.BusGroup_reorder),
					(TextView ) convertView.findViewById(R.id.BusGroup_EstimateTimeText),
					(TextView ) convertView.findViewById(R.id.BusGroup_RouteZh),
					(TextView ) convertView.findViewById(R.id.BusGroup_stopZh),
					(TextView ) convertView.findViewById(R.id.BusGroup_DestinationZh),
					(TextView ) convertView.findViewById(R.id.BusGroup_goBack),
					(LinearLayout)convertView.findViewById(R.id.banner_layout),
					(UdnHybridAdView)convertView.findViewById(R.id.hybridAdView)
					);

			convertView.setTag(viewTag);
		}else{
		
			// A recycled row keeps its old contents, so every view below must be set again for the
			// new position.
			viewTag = (ViewTag) convertView.getTag();
			
		}
		final JSONObject group_item = (JSONObject) getItem(position);
		try {
		// Traces by value: 1 or 0 show 即將進站 on the near background, and 2 or 3 show "N分鐘" on the
		// near background. 4 to 900 show minutes on the plain background, and 997 to 1001 each map
		// to a fixed status string. Anything else, such as negatives or 901 to 996, shows
		// "loading..".
		if(Integer.valueOf(group_item.getInt("estimateTime")) <= 1 && Integer.valueOf(group_item.getInt("estimateTime")) > 0){
			viewTag.BusGroup_EstimateTimeText.setText("即將進站");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) <= 3 && Integer.valueOf(group_item.getInt("estimateTime")) > 1){
			viewTag.BusGroup_EstimateTimeText.setText(group_item.getInt("estimateTime") + "分鐘");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) >3 && Integer.valueOf(group_item.getInt("estimateTime")) <= 900){
			viewTag.BusGroup_EstimateTimeText.setText(group_item.getInt("estimateTime") + "分鐘");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 997 ){
			viewTag.BusGroup_EstimateTimeText.setText("尚未發車");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 998){
			viewTag.BusGroup_EstimateTimeText.setText("此站不停");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 999){
			viewTag.BusGroup_EstimateTimeText.setText("末班已過");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 1000){
			viewTag.BusGroup_EstimateTimeText.setText("查無資料");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 1001){
			viewTag.BusGroup_EstimateTimeText.setText("已無班車");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}else if(Integer.valueOf(group_item.getInt("estimateTime")) == 0){
			viewTag.BusGroup_EstimateTimeText.setText("即將進站");
			viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}else{
				viewTag.BusGroup_EstimateTimeText.setText("loading..");
				viewTag.BusGroup_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
			}
		} catch (JSONException e3) {
			e3.printStackTrace();
		}
		
		try {
			if(reorder_select){
				viewTag.BusGroup_Favorite.setVisibility(View.GONE);
				viewTag.BusGroup_reorder.setVisibility(View.VISIBLE);
			}else{
				viewTag.BusGroup_Favorite.setVisibility(View.VISIBLE);
				viewTag.BusGroup_reorder.setVisibility(View.GONE);
			}
			
			// getString throws on a missing key instead of returning null, so a missing field
			// skips the rest of this block through the catch.
			if(group_item.getString("stopZh") != null){
				viewTag.BusGroup_stopZh.setText(group_item.getString("stopZh"));
			}
			if(group_item.getString("routeZh") != null){
				viewTag.BusGroup_RouteZh.setText(group_item.getString("routeZh"));
			}
			// goBack "0" is the outbound direction and shows destinationZh; any other value shows
			// departureZh.
			if(group_item.getString("goBack").equals("0")){
				viewTag.BusGroup_goBack.setText("去程");
				viewTag.BusGroup_DestinationZh.setText("\t往"+group_item.getString("destinationZh"));
			}else{
				viewTag.BusGroup_goBack.setText("回程");
				viewTag.BusGroup_DestinationZh.setText("\t往"+group_item.getString("departureZh"));
			}
			// Set on every bind so a recycled row does not carry another entry's heart state.
			if(delete_object_list.contains(group_item)){
			viewTag.BusGroup_Favorite.setImageResource(R.drawable.btn_love);
			}else{
			
				viewTag.BusGroup_Favorite.setImageResource(R.drawable.btn_love02);
			}
		} catch (JSONException e3) {
			e3.printStackTrace();
		}
		
		
		
		// The listener and loadAd are set up again each time position 2 is bound, so scrolling it
		// back into view loads a new ad.
		if(position == 2){
			final ViewTag tag = viewTag;
			tag.hybridAdView.setVisibility(View.VISIBLE);
			tag.hybridAdView.setDeviceId(Build.SERIAL);
			tag.hybridAdView.setAdSize( UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
			tag.hybridAdView.setAdListener( new UdnHybridAdViewListener() {
				@Override
				public void onAdFailedToReplace( UdnAdErrorCode errorCode, String message) {
					// 廣告更新失敗
				}
				
				@Override
				public void onAdLoaded() {
					// 廣告載入成功
					Log.d("onAdLoaded","success");
					// The label is only built when metadata exists; otherwise tracker_label keeps
					// its previous value.
					if(tag.hybridAdView.getUdnAdMetaData() != null){
					tracker_label = "/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
							"/"+tag.hybridAdView.getUdnAdMetaData().getGroupName() +
							"/"+tag.hybridAdView.getUdnAdMetaData().getAdName()+
							"/"+tag.hybridAdView.getUdnAdMetaData().getId();
					}
				}
				
				@Override
				public void onAdFailedToLoad( UdnAdErrorCode errorCode, String msg) {
					// 廣告載入失敗
					Log.d("onAdFailed","msg:"+msg);
					// Hiding the view on failure avoids leaving an empty banner slot in the row.
					tag.hybridAdView.setVisibility(View.GONE);
				}
				
				@Override
				public void onAdReplaced() {
					// 廣告更新成功
				}
				
				@Override
				public void onOverrideUrlLoading( String url) {
					// 點擊廣告內文回呼
					InAppBrowserActivity.show(mContext, url, InAppBrowserActivity.PRIMARY_COLOR_WHITE );
					if(tag.hybridAdView.getUdnAdMetaData() != null){
						Analytics analytics = new Analytics();
						analytics.GoogleAnalytics_send(mContext, "/等公車/等公車/我的最愛", "行銷平台","點擊數","/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
								"/"+tag.hybridAdView.getUdnAdMetaData().getGroupName() +
								"/"+tag.hybridAdView.getUdnAdMetaData().getAdName()+
								"/"+tag.hybridAdView.getUdnAdMetaData().getId(),(long) 0);
						try {
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);  //向亞馬遜kinesis
							JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
							att_object.put("label", "廣告素材").put("value", "/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
									"/"+tag.hybridAdView.getUdnAdMetaData().getGroupName() +
									"/"+tag.hybridAdView.getUdnAdMetaData().getAdName()+
									"/"+tag.hybridAdView.getUdnAdMetaData().getId()).put("category", "精準行銷").put("action", "精準_廣告點擊");
							attributes.put(att_object);
							kinesis.stream_put(mContext, attributes, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Both the ad unit and the test-load flag come from PublicVariable.
			tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
		}else{
			// Other rows hide the ad view because a recycled row may have been the ad row.
			viewTag.hybridAdView.setVisibility(View.GONE);
		}
		
		//for tracker
		if(!tracker_send){
			// Called on each bind until it returns true; tracker_label may still be null if the ad
			// has not loaded yet.
			tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/等公車/等公車/我的最愛", tracker_label);
		}
		
		final ViewTag tag = viewTag;
		// The listener is replaced on every bind, so it always captures the current row's item and
		// position.
		viewTag.BusGroup_Favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// First tap: marks the item, shows btn_love and removes it from storage. Second
				// tap: unmarks it, shows btn_love02 and reinserts it at the same position.
				if(!delete_object_list.contains(group_item))
				{
					tag.BusGroup_Favorite.setImageResource(R.drawable.btn_love);
					delete_object_list.add(group_item);
					BusGroup_Filemanager.removeBusGroup(mContext, group_name, group_item);
				}else{
					tag.BusGroup_Favorite.setImageResource(R.drawable.btn_love02);
					delete_object_list.remove(group_item);
					BusGroup_Filemanager.insertBusGroup(mContext, group_name, group_item, position);
				}
			}
		});
		
	
		
		return convertView;
	}
	/**
	 * Holds the row's child views so binds after inflation skip findViewById.
	 */
	class ViewTag{
		ImageView BusGroup_Favorite;
		ImageView BusGroup_reorder;
		TextView BusGroup_EstimateTimeText;
		TextView BusGroup_RouteZh;
		TextView BusGroup_stopZh;
		TextView BusGroup_DestinationZh;
		TextView BusGroup_goBack;
		LinearLayout banner_layout;
		UdnHybridAdView hybridAdView;
		
		
		public ViewTag(ImageView BusGroup_Favorite,ImageView BusGroup_reorder,TextView BusGroup_EstimateTimeText,
				TextView BusGroup_RouteZh,TextView BusGroup_stopZh,TextView BusGroup_DestinationZh,TextView BusGroup_goBack,LinearLayout banner_layout,UdnHybridAdView hybridAdView){
		
			this.BusGroup_Favorite = BusGroup_Favorite;
			this.BusGroup_reorder = BusGroup_reorder;
			this.BusGroup_EstimateTimeText = BusGroup_EstimateTimeText;
			this.BusGroup_RouteZh =BusGroup_RouteZh;
			this.BusGroup_stopZh = BusGroup_stopZh;
			this.BusGroup_DestinationZh = BusGroup_DestinationZh;
			this.BusGroup_goBack = BusGroup_goBack;
			this.banner_layout =banner_layout;
			this.hybridAdView = hybridAdView;
		}
	}

}
