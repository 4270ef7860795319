/*
 * Backs a list of parks: each row shows a park's name, location and distance, plus a heart icon
 * that adds or removes the park as a favorite. Favorites are read from fsq on every bind and
 * changed through fsq on touch, then pushed to the member server with SyncFavorite_Task. Row 0 can
 * carry a DFP banner and row 2 a hybrid ad. When the hybrid ad loads it stores a label in
 * tracker_label, which sendTracker later reports once as an impression.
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

public class ParkAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list as passed; getCount, getItem and getView read it directly.
	 */
	ArrayList<Park_Data_Model> list = null;
	private LayoutInflater myInflater;
	/**
	 * Falls back to "guest" when no user id is stored, and that id keys every favorite created or
	 * deleted here.
	 */
	String member_id = "guest";
	NumberFormat nf = NumberFormat.getInstance();
	FavoriteSQLite fsq;
	private String ParkName;
	/**
	 * Rebuilt on every getView call, and the touch listeners read this field when touched, so they
	 * use the most recently built list of favorite locations.
	 */
	private ArrayList<String> tempStation;
	Context mContext;
	/**
	 * Stays null until a hybrid ad at row 2 reports a load with metadata; sendTracker does nothing
	 * while it is null.
	 */
	private String tracker_label;

	public ParkAdapter(Context ctxt, ArrayList<Park_Data_Model> parkArray,
					   FavoriteSQLite fsq) {
		this.mContext = ctxt;
		myInflater = LayoutInflater.from(ctxt);
		list = parkArray;
		this.fsq = fsq;
		// The member id comes from the private "MemberID" preferences under key "userid".
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID",
				Context.MODE_PRIVATE);
		member_id = sp.getString("userid", member_id);
		// Limits the shown distance to one decimal, e.g. 12.34 is shown as 12.3.
		nf.setMaximumFractionDigits(1);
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
		// Uses the first index holding an equal item; Park_Data_Model does not override equals, so
		// this matches by identity and is normally position itself.
		return list.indexOf(getItem(position));
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewTag {
		RelativeLayout park_adapter;
		ImageView Park_Favorite;
		TextView Park_DistanceText;
		TextView Park_NameText;
		TextView Park_LocationText;
		PublisherAdView parkAdapter_adView;
		UdnHybridAdView hybridAdView;
		LinearLayout banner_layout;
		public ViewTag(RelativeLayout park_adapter, ImageView Park_Favorite,
					   TextView Park_DistanceText, TextView Park_LocationText,
					   TextView Park_NameText, UdnHybridAdView hybridAdView,PublisherAdView parkAdapter_adView, LinearLayout banner_layout) {
			this.park_adapter = park_adapter;
			this.Park_Favorite = Park_Favorite;
			this.Park_DistanceText = Park_DistanceText;
			this.Park_NameText = Park_NameText;
			this.Park_LocationText = Park_LocationText;
			this.parkAdapter_adView = parkAdapter_adView;
			this.hybridAdView = hybridAdView;
			this.banner_layout = banner_layout;
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewTag tag;

		if (convertView == null) { // if it's not recycled, initialize some
			// attributes
			convertView = myInflater.inflate(R.layout.park_adapter, null);
			tag = new ViewTag(
					(RelativeLayout) convertView
							.findViewById(R.id.park_adapter),
					(ImageView) convertView
							.findViewById(R.id.Park_Favorite),
					(TextView) convertView
							.findViewById(R.id.Park_DistanceText),
					(TextView) convertView
							.findViewById(R.id.Park_LocationText),
					(TextView) convertView.findViewById(R.id.Park_NameText),
					(UdnHybridAdView) convertView.findViewById(R.id.hybridAdView),
					(PublisherAdView) convertView.findViewById(R.id.parkAdapter_adView),
					(LinearLayout) convertView.findViewById(R.id.banner_layout));
			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();
		}
		// Rows are recycled, so each ad branch sets the visibility of both ad views to clear
		// whatever a previous binding left.
		if (position == 0) {
			if (PublicVariable.getAD_status(mContext)) {
				tag.parkAdapter_adView.setVisibility(View.VISIBLE);
			} else {
				tag.parkAdapter_adView.setVisibility(View.GONE);
			}
			final PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
					.build();
			// Even when getAD_status made the banner visible, it is hidden and no request is sent
			// unless dfpAD_status is set.
			if (PublicVariable.dfpAD_status) {
				tag.parkAdapter_adView.loadAd(adRequest);
			} else {
				tag.parkAdapter_adView.setVisibility(View.GONE);
			}
			tag.parkAdapter_adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// 載入廣告失敗時隱藏廣告
					tag.parkAdapter_adView.setVisibility(View.GONE);
				}
			});
			tag.hybridAdView.setVisibility(View.GONE);
		} else if (position == 2) { // 大聯盟廣告
			// Each bind of row 2 registers a new listener and issues a new load on the hybrid
			// view.
			tag.hybridAdView.setVisibility(View.VISIBLE);
			tag.parkAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setDeviceId(Build.SERIAL);
			tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);

			tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
				@Override
				public void onAdLoaded() {
					Log.d("onAdLoaded", "success");
					//廣告成功
					if( tag.hybridAdView.getUdnAdMetaData()!=null) {
						// Builds the label as "/campaign/group/ad/material" from the loaded ad's
						// metadata, and sendTracker sends this same string.
						tracker_label = "/" +  tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
								"/" + tag.hybridAdView.getUdnAdMetaData().getGroupName() +
								"/" + tag.hybridAdView.getUdnAdMetaData().getAdName() +
								"/" + tag.hybridAdView.getUdnAdMetaData().getMaterialName();
					}
				}

				@Override
				public void onAdReplaced() {

				}

				@Override
				public void onAdFailedToLoad(UdnAdErrorCode errorCode, String msg) {
					//廣告失敗
					Log.d("onAdFailed", "msg:" + msg);
					tag.hybridAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdFailedToReplace(UdnAdErrorCode errorCode, String msg) {

				}

				@Override
				public void onOverrideUrlLoading(String url) {
					// A tap on the ad opens its URL in the in-app browser; the click is reported
					// to Analytics and Kinesis only when metadata exists, and a Kinesis failure is
					// just printed.
					InAppBrowserActivity.show(mContext, url, InAppBrowserActivity.PRIMARY_COLOR_WHITE);
					//點擊廣告,開啟 InAppBrowserActivity
					if( tag.hybridAdView.getUdnAdMetaData()!=null) {
						Analytics ga = new Analytics();
						ga.GoogleAnalytics_send(mContext, "/騎單車/河畔吹風/主頁", "行銷平台", "點擊數",
								"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
										"/" + tag.hybridAdView.getUdnAdMetaData().getGroupName() +
										"/" + tag.hybridAdView.getUdnAdMetaData().getAdName() +
										"/" + tag.hybridAdView.getUdnAdMetaData().getMaterialName() , 0);

						try {
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);
							JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
							att_object.put("label",  "廣告素材").put("value",
									"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() +
											"/" + tag.hybridAdView.getUdnAdMetaData().getGroupName() +
											"/" + tag.hybridAdView.getUdnAdMetaData().getAdName() +
											"/" + tag.hybridAdView.getUdnAdMetaData().getMaterialName()
							).put("category", "精準行銷").put("action", "精準_廣告點擊");
							attributes.put(att_object);
							kinesis.stream_put(mContext, attributes, null);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			});
			tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
		} else { // 其他位置不顯示廣告
			// Hiding both views here keeps a recycled row from showing an ad it carried at row 0
			// or 2.
			tag.parkAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setVisibility(View.GONE);
		}

		tempStation = new ArrayList<String>();
		try {
			// Collects the non-null column 4 values of all favorite rows; any failure leaves the
			// list partly filled, so fewer hearts show as set.
			Cursor cursor = fsq.getFavoriteAll();
			cursor.moveToFirst();
			int rows_num = cursor.getCount();
			if (rows_num > 0) {
				for (int i = 0; i < rows_num; i++) {
					if (cursor.getString(4) != null) {
						ParkName = cursor.getString(4);
						tempStation.add(ParkName);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		final Park_Data_Model pdm = (Park_Data_Model) getItem(position);
		// Distances of 100 or more show "99UP", e.g. 150.2 gives "距離99UP公里" and 8.46 gives
		// "距離8.5公里".
		if (pdm.getDistance() >= 100.0) {
			tag.Park_DistanceText
					.setText("距離" + "99UP" + "公里");
		} else {
			tag.Park_DistanceText
					.setText("距離"
							+ nf.format(pdm.getDistance()) + "公里");
		}
		tag.Park_NameText.setText(pdm.getPark());
		tag.Park_LocationText.setText(pdm.getLocation());
		// A park counts as a favorite when its shown location text is in tempStation, so the match
		// is by location and not by name.
		if (tempStation.contains(tag.Park_LocationText.getText())) {
			tag.Park_Favorite
					.setImageResource(R.drawable.btn_love02);
		} else {
			tag.Park_Favorite
					.setImageResource(R.drawable.btn_love);
		}

		// The listener is replaced on every bind, and pdm and tag are captured, so each touch acts
		// on the park currently bound to this row.
		tag.Park_Favorite.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Press feedback: a favorite shows the unset heart and a non-favorite
						// shows the btn_love01 image until the finger lifts.
						if (tempStation.contains(tag.Park_LocationText
								.getText())) {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love);
						} else {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love01);
						}

						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger toggles the state. It removes the location and
						// deletes the row keyed "park,location,lat,lon", or it creates a row
						// holding lat, lon and location and adds the location. Each branch then
						// syncs with the server.
						if (tempStation.contains(tag.Park_LocationText
								.getText())) {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love);
							tempStation.remove(tag.Park_LocationText.getText()
									.toString());
							String delObject = fsq.delete(
									member_id,
									"ParkAddress",
									pdm.getPark() + ","
											+ pdm.getLocation() + ","
											+ pdm.getLat() + ","
											+ pdm.getLon());
							new SyncFavorite_Task(mContext).execute("delete",
									delObject);  // 更新 最愛站點
						} else {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love02);
							fsq.create(member_id, pdm.getLat(), pdm.getLon(),
									null, pdm.getLocation().toString(), null,
									null, null, null, null, null, null, null,
									null, null, null);
							tempStation.add(tag.Park_LocationText.getText()
									.toString());
							// The sync payload for an insert uses type "scene" with park,
							// location, lat and lon, and passes empty strings for the last two
							// fields.
							String saveEvent = UdnMemberStorage
									.setSyncObject("scene", member_id, pdm
													.getPark(), pdm.getLocation(),
											String.valueOf(pdm.getLat()),
											String.valueOf(pdm.getLon()), "", "");

							new SyncFavorite_Task(mContext).execute("insert",
									saveEvent);  // 更新 最愛站點

							// Only newly added favorites are logged to Kinesis and Analytics; a
							// failure there is printed and does not undo the saved favorite.
							try {
								Kinesis kinesis = new Kinesis();
								kinesis.init(mContext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();
								att_object.put("label", "最愛景點").put("value", pdm.getPark()).put("category", "戶外休閒;自行車;運動").put("action", "健身;運動");
								attributes.put(att_object);
								kinesis.stream_put(mContext, attributes, null);

								Analytics ga = new Analytics();
								ga.GoogleAnalytics_send(mContext, "/騎單車/河畔吹風/主頁", "加入最愛", "河濱公園", pdm
										.getPark(), 0);
							}catch (Exception e){
								e.printStackTrace();
							}

						}

						break;

					case MotionEvent.ACTION_CANCEL:
						// On cancel the heart goes back to the state it had before the press,
						// because the list was not changed.
						if (tempStation.contains(tag.Park_LocationText
								.getText())) {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love02);
						} else {
							tag.Park_Favorite
									.setImageResource(R.drawable.btn_love);
						}
						break;

					default:
						break;
				}
				// Returning true consumes every touch event, so the heart has no click handling
				// beyond this listener.
				return true;
			}

		});

		return convertView;

	}

	/**
	 * Sends the ad impression at most once per "park" flag on UbikePage: it is skipped until an ad
	 * label exists or when the context is not a UbikePage, and it sets the flag after sending.
	 */
	public void sendTracker(){
		if( tracker_label!=null&&mContext instanceof UbikePage ){
			if( !((UbikePage) mContext).getTrackerSendStatus("park")) {
				Analytics ga = new Analytics();

				ga.GoogleAnalytics_send(mContext, "/騎單車/河畔吹風/主頁", "行銷平台", "曝光數", tracker_label, 0);
				try {
					Kinesis kinesis = new Kinesis();
					kinesis.init(mContext);
					JSONArray attributes = new JSONArray();
					JSONObject att_object = new JSONObject();
					att_object.put("label", "廣告素材").put("value", tracker_label).put("category", "精準行銷").put("action", "精準_廣告曝光");
					attributes.put(att_object);
					kinesis.stream_put(mContext, attributes, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				((UbikePage) mContext).setTrackerSend(true, "park");
			}
		}
	}
}
