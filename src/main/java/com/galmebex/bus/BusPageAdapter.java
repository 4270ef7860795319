/*
 * Fills a bus arrival list in which each row shows one BusListContent_Model's arrival estimate,
 * route title, direction and favorite state. Row 0 also hosts a Google Mobile Ads banner and row 2
 * a hybrid ad banner. getView inflates a row once, caches its child views in a ViewTag and rebinds
 * them on every call, resetting ad visibility on the other rows because recycled views keep their
 * old state. The hybrid ad's metadata fills a shared tracker_label used by the shown-ad check.
 * Tapping the favorite icon opens BusGroup_DialogFragment on the hosting BusPage.
 */
package com.galmebex.bus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.galmebex.bus.group.BusGroup_DialogFragment;
import com.galmebex.bus.group.BusGroup_Filemanager;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusPageAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private Context mContext;
	private ArrayList<BusListContent_Model> list = null;
	/**
	 * Defaults to "guest" and is replaced in the constructor by the "userid" entry of the MemberID
	 * preferences when one exists; it goes into the favorite sync object.
	 */
	private String member_id = "guest";
	/**
	 * Becomes true once PublicVariable.checkHybridADisShown reports the ad as shown, after which
	 * getView stops calling that check for this adapter.
	 */
	private boolean tracker_send = false;
	/**
	 * Holds "/campaign/group/ad/id" of the last loaded hybrid ad; it stays null until onAdLoaded
	 * runs with metadata, so earlier shown checks receive null.
	 */
	private String tracker_label;

	public BusPageAdapter(Context mContext,ArrayList<BusListContent_Model> blcmArray) {
		this.myInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		list = blcmArray;
		SharedPreferences sp = mContext.getSharedPreferences("MemberID",Context.MODE_PRIVATE);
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
		// Returns indexOf of the item itself. The model does not override equals, so this is the
		// first slot holding that same instance, which is normally equal to position.
		return list.indexOf(getItem(position));
	}

	/**
	 * Asks BusGroup_Filemanager whether this route, direction and stop name are already saved;
	 * called on every bind and again on each favorite tap.
	 */
	public Boolean getFavoriteorNot(BusListContent_Model bbm) {
		Boolean FavoriteorNot = false;
		FavoriteorNot = BusGroup_Filemanager.checkBusGroup(mContext,bbm.getrouteID(),bbm.getgoBack(), bbm.getstopZh());
		return FavoriteorNot;
	}
	/**
	 * View holder stored with setTag, so findViewById only runs when a row is first inflated.
	 */
	class ViewTag {
		RelativeLayout busAdapter_layout;
		ImageView Bus_Favorite;
		TextView Bus_EstimateTimeText;
		TextView Bus_RouteZh;
		TextView Bus_goBack;
		TextView Bus_DestinationZh;
		PublisherAdView busAdapter_adView;
		LinearLayout banner_layout;
		UdnHybridAdView hybridAdView;

		public ViewTag(RelativeLayout busAdapter_layout,
				ImageView Bus_Favorite, TextView Bus_EstimateTimeText,
				TextView Bus_RouteZh, TextView Bus_goBack,
				TextView Bus_DestinationZh,PublisherAdView busAdapter_adView,LinearLayout banner_layout,UdnHybridAdView hybridAdView) {// 容器
			this.busAdapter_layout = busAdapter_layout;
			this.Bus_Favorite = Bus_Favorite;
			this.Bus_EstimateTimeText = Bus_EstimateTimeText;
			this.Bus_RouteZh = Bus_RouteZh;
			this.Bus_goBack = Bus_goBack;
			this.Bus_DestinationZh = Bus_DestinationZh;
			this.busAdapter_adView = busAdapter_adView;
			this.banner_layout = banner_layout;
			this.hybridAdView = hybridAdView;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewTag tag;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.buspageadapter, parent,false);
				tag = new ViewTag((RelativeLayout) convertView.findViewById(R.id.busAdapter_layout),
						(ImageView) convertView.findViewById(R.id.Bus_Favorite),
						(TextView) convertView.findViewById(R.id.Bus_EstimateTimeText),
						(TextView) convertView.findViewById(R.id.Bus_RouteZh), 
						(TextView) convertView.findViewById(R.id.Bus_goBack), 
						(TextView) convertView.findViewById(R.id.Bus_DestinationZh),
						(PublisherAdView) convertView.findViewById(R.id.busAdapter_adView),
						(LinearLayout) convertView.findViewById(R.id.banner_layout),
						(UdnHybridAdView) convertView.findViewById(R.id.hybridAdView));
				convertView.setTag(tag);
		} 
		else
			tag = (ViewTag) convertView.getTag();
		
		// Row 0 carries the banner ad: its visibility follows the ad setting, and the ad is only
		// requested while dfpAD_status is on.
		if(position == 0){
			if (PublicVariable.getAD_status(mContext))
				tag.busAdapter_adView.setVisibility(View.VISIBLE);
			else
				tag.busAdapter_adView.setVisibility(View.GONE);
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			if (PublicVariable.dfpAD_status)
				tag.busAdapter_adView.loadAd(adRequest);// 開始載入廣告
			else
				tag.busAdapter_adView.setVisibility(View.GONE);// 廣告關閉就隱藏
			// A new listener is attached on each bind; a failed load hides the banner so the row
			// keeps no empty ad space.
			tag.busAdapter_adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					tag.busAdapter_adView.setVisibility(View.GONE);
				}
			});
			tag.hybridAdView.setVisibility(View.GONE);
		}
		else if(position == 2){
			// Row 2 shows the 320x100 hybrid ad instead of the banner; the ad unit and test flag
			// come from PublicVariable, and Build.SERIAL is passed as the device id.
			tag.busAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setVisibility(View.VISIBLE);
			tag.banner_layout.setVisibility(View.VISIBLE);
			tag.hybridAdView.setDeviceId(Build.SERIAL);
			tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
			tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
				@Override
				public void onAdFailedToLoad(UdnAdErrorCode udnAdErrorCode, String msg) {
					Log.d("onAdFailed","msg:" + msg);
					// Hiding banner_layout, not only the ad view, removes the whole ad strip when
					// loading fails.
					tag.banner_layout.setVisibility(View.GONE);
				}

				@Override
				public void onAdFailedToReplace(UdnAdErrorCode udnAdErrorCode,
						String msg) {
					
				}

				@Override
				public void onAdLoaded() {
					Log.d("onAdLoaded", "success");
					// Example: campaign "Spring", group "A", ad "B1" and id 7 give tracker_label
					// "/Spring/A/B1/7"; without metadata the previous label stays.
					if(tag.hybridAdView.getUdnAdMetaData() != null)
						tracker_label = "/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"
	                        +tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"
	                        +tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"
	                        +tag.hybridAdView.getUdnAdMetaData().getId();
				}

				@Override
				public void onAdReplaced() {
					
				}

				@Override
				public void onOverrideUrlLoading(final String url) {
		        	// A click opens the in-app browser, then the same campaign path is sent both
		        	// to analytics as a click and to the Kinesis helper.
		        	InAppBrowserActivity.show(mContext,url,InAppBrowserActivity.PRIMARY_COLOR_WHITE);
		        	if(tag.hybridAdView.getUdnAdMetaData() != null){
		        		Analytics analytics = new Analytics();
						analytics.GoogleAnalytics_send(mContext, "/等公車/等公車/主頁", "行銷平台", "點擊數",
								"/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"
		                        +tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"
		                        +tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"
		                        +tag.hybridAdView.getUdnAdMetaData().getId(),0L);
			        	 // JSONObject.put can throw JSONException; any error here, including from
			        	 // the Kinesis helper, is printed and dropped so a failed report does not
			        	 // interrupt the click.
			        	 try{
			        		Kinesis k = new Kinesis();
							k.init(mContext);
		        			JSONArray attributes = new JSONArray();
		        			JSONObject att_object = new JSONObject();
		        			att_object.put("label",  "廣告素材").put("value", 
									"/"+tag.hybridAdView.getUdnAdMetaData().getCampaignName()+"/"
			                        +tag.hybridAdView.getUdnAdMetaData().getGroupName()+"/"
			                        +tag.hybridAdView.getUdnAdMetaData().getAdName()+"/"
			                        +tag.hybridAdView.getUdnAdMetaData().getId())
		        			.put("category", "精準行銷").put("action", "精準_廣告點擊");
		        			attributes.put(att_object);
		        			k.stream_put(mContext, attributes, null);
			        		}
			        	 	catch(Exception ex){
			        		 ex.printStackTrace();
			        	}
		        	}
				}
				
			});
			tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
		}
		else{
			// Other rows hide both ad views, which views recycled from rows 0 or 2 would otherwise
			// keep visible.
			tag.busAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setVisibility(View.GONE);
		}
		
		if(!tracker_send){
			tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/"+"等公車/等公車/主頁", tracker_label);
		}
		
		final BusListContent_Model blcm = (BusListContent_Model) getItem(position);
		// Values 1 and 0 (handled further down) both read "arriving soon" on the near background.
		// 2–3 minutes use the near background with a minute count, and 4–900 use the normal one;
		// for example, 5 shows "5分鐘" on bg_count.
		if(blcm.getEstimateTime() <= 1 && blcm.getEstimateTime() > 0){
			tag.Bus_EstimateTimeText.setText("即將進站");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}
		else if(blcm.getEstimateTime() <= 3 && blcm.getEstimateTime() > 1){
			tag.Bus_EstimateTimeText.setText(blcm.getEstimateTime() + "分鐘");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}
		else if(blcm.getEstimateTime() > 3 && blcm.getEstimateTime() <= 900){
			tag.Bus_EstimateTimeText.setText(blcm.getEstimateTime() + "分鐘");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 997){
			tag.Bus_EstimateTimeText.setText("尚未發車");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 998){
			tag.Bus_EstimateTimeText.setText("此站不停");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 999){
			tag.Bus_EstimateTimeText.setText("末班已過");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 1000){
			tag.Bus_EstimateTimeText.setText("查無資料");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 1001){
			tag.Bus_EstimateTimeText.setText("已無班車");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
		else if(blcm.getEstimateTime() == 0){
			tag.Bus_EstimateTimeText.setText("即將進站");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count_near);
		}
		else{
			// Negative values, 901–996 and anything over 1001 fall through to the loading label.
			tag.Bus_EstimateTimeText.setText("loading..");
			tag.Bus_EstimateTimeText.setBackgroundResource(R.drawable.bg_count);
		}
			
		// A non-null path attribute name takes priority over the route name as the row title.
		if(blcm.getpathAttributeZh() != null){
			tag.Bus_RouteZh.setText(blcm.getpathAttributeZh());
		}
		else{
			tag.Bus_RouteZh.setText(blcm.getrouteZh());
		}
		// goBack is dereferenced, so it must not be null. "0" is the outbound trip, headed to
		// destinationZh; any other value is the return trip, headed back to departureZh.
		if(blcm.getgoBack().equals("0")){
			tag.Bus_goBack.setText("去程");
			tag.Bus_DestinationZh.setText("\t往"
					+ blcm.getdestinationZh());
		}
		else{
			tag.Bus_goBack.setText("回程");
			tag.Bus_DestinationZh.setText("\t往"
					+ blcm.getdepartureZh());
		}
		if (getFavoriteorNot(blcm))
			tag.Bus_Favorite.setImageResource(R.drawable.btn_love02);
		else
			tag.Bus_Favorite.setImageResource(R.drawable.btn_love);

		// The tap first swaps the icon to a selector chosen from the favorite state before the
		// dialog opens. It logs the add-favorite analytics event only when the item was not yet a
		// favorite.
		tag.Bus_Favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getFavoriteorNot(blcm))
					tag.Bus_Favorite.setImageResource(R.drawable.love_btn_selector);
				else{
					tag.Bus_Favorite.setImageResource(R.drawable.love_btn_on_selector);
							Analytics ga = new Analytics();
							ga.GoogleAnalytics_send(mContext,
									"/等公車/等公車/主頁", "加入最愛" ,
									"公車", blcm.getrouteZh() + "/"
									   + blcm.getstopZh(), 0L);
				}
				// mContext must be a BusPage, since its support fragment manager hosts the dialog.
				// The sync object carries the member id, stop name, route id and direction, with
				// three empty fields.
				DialogFragment dialog = BusGroup_DialogFragment.newInstance(blcm.getrouteZh(),
						UdnMemberStorage.setSyncObject("busstop", member_id, blcm.getstopZh(), "", "", "", blcm.getrouteID(), blcm.getgoBack()));
				dialog.show(((BusPage) mContext).getSupportFragmentManager(), "dialog");
			}
		});
		return convertView;
	}
}
