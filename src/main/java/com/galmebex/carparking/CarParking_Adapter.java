/*
 * Fills each row of a parking-lot list, car lots or motorcycle lots depending on parking_type.
 * Each row shows distance, name, city and area, and how many spaces are free. The heart icon
 * toggles a favorite in FavoriteSQLite and, for signed-in members, syncs it to the server. Ad rows
 * are mixed in: a DFP banner on row 0 (not in search results) and a hybrid ad on row 2. Ad
 * impressions and clicks, and new favorites, are reported to Google Analytics and Kinesis. Row
 * views are recycled, so each getView call resets every ad view's visibility and the click
 * listener for the row it now shows.
 */
package com.galmebex.carparking;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

/**
 * Backed directly by the caller's list; the adapter never copies or sorts it, so changes to that
 * list show on the next redraw.
 */
public class CarParking_Adapter  extends BaseAdapter {

	private LayoutInflater myInflater;
	Context mContext;
	FavoriteSQLite fsq;

	/**
	 * Models in display order; position in getView indexes this list, so ad rows 0 and 2 are also
	 * real parking rows.
	 */
	ArrayList<CarParking_Model> list=null;
	NumberFormat nf;
	/**
	 * Falls back to "guest" when no "userid" is stored; favorites are then kept only locally and
	 * never synced.
	 */
	String member_id = "guest";

	/**
	 * True when the list shows search results; this moves the DFP ad off row 0 and changes the
	 * Analytics screen paths.
	 */
	boolean search_list = false;

	/**
	 * 1 means motorcycle lots (Motor_ParkNumber); any other value uses Car_ParkNumber. It also
	 * forms the last part of the favorite key.
	 */
	private int parking_type;

	/**
	 * Rebuilt from the database on every getView call, then updated in place by the heart click
	 * listeners.
	 */
	private ArrayList<String> fav_parking_list;
	private String CarParking_FavTag;

	/**
	 * Campaign/group/name/id path of the last hybrid ad that loaded; null until one does, and
	 * passed to the impression check.
	 */
	private String tracker_label;

	/**
	 * Once the impression check returns true, it is never run again for this adapter instance.
	 */
	private boolean tracker_send = false;

	/**
	 * Carparking_array is kept by reference and must not be null, since getCount reads its size.
	 */
	public CarParking_Adapter(Context context, ArrayList<CarParking_Model> Carparking_array,
							  FavoriteSQLite fav,
							  int parking_type, boolean search_list) {
		mContext = context;
		myInflater = LayoutInflater.from(context);
		list = Carparking_array;
		fsq = fav;
		nf = NumberFormat.getInstance();
		// Distances show at most one decimal, e.g. 1234 m becomes 1.2 after division by 1000.
		nf.setMaximumFractionDigits(1);

		// The member id is read once here, so a sign-in after the adapter is built is not seen
		// until a new adapter is made.
		SharedPreferences sp_member = context.getSharedPreferences("MemberID", Context.MODE_PRIVATE);
		member_id = sp_member.getString("userid", member_id);

		this.parking_type = parking_type;
		this.search_list = search_list;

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
		// indexOf returns the first equal element, so if two equal models are in the list, both
		// rows report the lower index.
		return list.indexOf(getItem(position));
	}
	
	/**
	 * Each call sets up the row's ad view, runs the one-time impression check, reloads favorites,
	 * fills the text fields, and binds the heart toggle.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewTag tag;

		// Standard holder pattern: views are looked up once per inflated row and cached in the tag
		// for reuse.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.carparking_adapter, parent, false);

			tag = new ViewTag((RelativeLayout) convertView.findViewById(R.id.CarParking_adapter),
					(ImageView) convertView.findViewById(R.id.CarParking_Favorite),
					(TextView) convertView.findViewById(R.id.CarParking_DistanceText),
					(TextView) convertView.findViewById(R.id.CarParking_Title),
					(TextView) convertView.findViewById(R.id.CarParking_NameText),
					(TextView) convertView.findViewById(R.id.CarParking_park),
					(TextView) convertView.findViewById(R.id.CarParking_Number),
					(TextView) convertView.findViewById(R.id.CarParking_noinfo),
					(PublisherAdView) convertView.findViewById(R.id.CarParkingAdapter_adView),
					(LinearLayout) convertView.findViewById(R.id.banner_layout),
					(UdnHybridAdView) convertView.findViewById(R.id.hybridAdView));

			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();
		}

		// Row 0 carries the DFP banner only outside search results; in search results row 0 falls
		// to the final branch and shows no ad.
		if (position == 0 && !search_list) {
			//廣告為0
			tag.hybridAdView.setVisibility(View.GONE);

			//全體廣告未關閉
			if (PublicVariable.getAD_status(mContext)) {
				// The global ad switch only sets visibility; the dfpAD_status check below decides
				// whether a request is actually sent.
				tag.CarParkingAdapter_adView.setVisibility(View.VISIBLE);
			} else {
				tag.CarParkingAdapter_adView.setVisibility(View.GONE);
			}

			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			// Start loading the ad in the background.

			//DFP廣告未關閉
			if(PublicVariable.dfpAD_status) {
				tag.CarParkingAdapter_adView.loadAd(adRequest);
			} else {
				tag.CarParkingAdapter_adView.setVisibility(View.GONE);
			}

			// The listener is attached after loadAd is called, and a failed load hides the banner
			// so the row collapses to plain content.
			tag.CarParkingAdapter_adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					tag.CarParkingAdapter_adView.setVisibility(View.GONE);
				}
			});

		} else if (position == 2) {

			// Row 2 shows the hybrid ad in both list modes. The DFP view is hidden first, since a
			// recycled row-0 view may still show it.
			tag.CarParkingAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setVisibility(View.VISIBLE);

			// The hybrid ad is set up and reloaded each time row 2 is bound, including when the
			// same view is recycled back to row 2.
			tag.hybridAdView.setDeviceId(Build.SERIAL);
			tag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);

			tag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {

				@Override
				public void onAdLoaded() {

					// Builds a label such as "/campaign/group/ad/id" from the ad's metadata for
					// the impression tracker; if the metadata is null, the label is left
					// unchanged.
					if (tag.hybridAdView.getUdnAdMetaData() != null) {
						tracker_label = "/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
								+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
								+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
								+ tag.hybridAdView.getUdnAdMetaData().getId();
					}

				}

				@Override
				public void onAdReplaced() {

				}

				@Override
				public void onAdFailedToLoad(UdnAdErrorCode errorCode, String msg) {

					Log.d("onAdFailed", "msg:" + msg);

					tag.hybridAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdFailedToReplace(UdnAdErrorCode errorCode, String msg) {

				}

				@Override
				public void onOverrideUrlLoading(String url) {

					// Ad clicks open in the in-app browser; the tracking below runs only when ad
					// metadata is present.
					InAppBrowserActivity.show(mContext, url, InAppBrowserActivity.PRIMARY_COLOR_WHITE);

					if (tag.hybridAdView.getUdnAdMetaData() != null) {

						// The Analytics screen path is chosen from two flags: motorcycle or car,
						// and search results or main page, giving four combinations.
						if (parking_type == 1) {

							if (search_list) {
								new Analytics().GoogleAnalytics_send(mContext,
										"/找車位/找停車場/查詢結果/機車停車場", "行銷平台", "點擊數",
										"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getId(), 0);
							} else {
								new Analytics().GoogleAnalytics_send(mContext,
										"/找車位/機車位/主頁", "行銷平台", "點擊數",
										"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getId(), 0);
							}

						} else {

							if (search_list) {
								new Analytics().GoogleAnalytics_send(mContext,
										"/找車位/找停車場/查詢結果/汽車停車場", "行銷平台", "點擊數",
										"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getId(), 0);
							} else {
								new Analytics().GoogleAnalytics_send(mContext,
										"/找車位/汽車位/主頁", "行銷平台", "點擊數",
										"/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
												+ tag.hybridAdView.getUdnAdMetaData().getId(), 0);
							}

						}

						// Any failure in the Kinesis setup or the JSON building is caught and
						// printed, so the click still opens the browser.
						try {
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);

							JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
							att_object.put("label", "廣告素材")
									.put("value", "/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
											+ tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
											+ tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
											+ tag.hybridAdView.getUdnAdMetaData().getId())
									.put("category", "精準行銷")
									.put("action", "精準_廣告點擊");
							attributes.put(att_object);
							kinesis.stream_put(mContext, attributes, null);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

			});

			// The unit id must be set before loadAd; the test flag comes from the shared
			// PublicVariable settings.
			tag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			tag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);

		}

		else {
			// Every other row hides both ad views, so a recycled view from row 0 or 2 does not
			// carry its ad into an ordinary row.
			tag.CarParkingAdapter_adView.setVisibility(View.GONE);
			tag.hybridAdView.setVisibility(View.GONE);
		}

		/** hybridAd 廣告被顯示 hybrid api GA 送出統計 **/
		if (!tracker_send) {
			// Same four-way screen path choice as the click tracking. The result latches
			// tracker_send, so at most one successful impression report is made per adapter.
			if (parking_type == 1) {
				if (search_list) {
					tracker_send =
							PublicVariable.checkHybridADisShown(mContext, position,
									"/找車位/找停車場/查詢結果/機車停車場", tracker_label);
				} else {
					tracker_send =
							PublicVariable.checkHybridADisShown(mContext, position,
									"/找車位/機車位/主頁", tracker_label);
				}
			} else {
				if (search_list) {
					tracker_send =
							PublicVariable.checkHybridADisShown(mContext, position,
									"/找車位/找停車場/查詢結果/汽車停車場", tracker_label);
				} else {
					tracker_send =
							PublicVariable.checkHybridADisShown(mContext, position,
									"/找車位/汽車位/主頁", tracker_label);
				}
			}
		}

		/** 取得加入最愛的清單 **/
		fav_parking_list = new ArrayList<String>();
		// Column 12 holds the favorite key; rows where it is null, such as favorites of other
		// kinds, are skipped. Any database error leaves the list empty, so every heart shows as
		// not selected.
		try {
			Cursor cur = fsq.getFavoriteAll();
			cur.moveToFirst();
			int rows_num = cur.getCount();
			if (rows_num > 0) { 
				for (int i = 0; i < rows_num; i++) {

					if(cur.getString(12) != null){
						CarParking_FavTag = cur.getString(12);
						fav_parking_list.add(CarParking_FavTag);
					}
					cur.moveToNext();
                }
            }
			cur.close();
        } catch (Exception e) {
			e.printStackTrace();
        }
		
		//設定各個物件的資料
        final CarParking_Model cpm = (CarParking_Model) getItem(position);

		// The distance is divided by 1000 for kilometres: 99950 shows as "100" after formatting
		// would round, while 100000 or more shows the fixed "99UP" text instead.
		if(cpm.getDistance() / 1000.0 >= 100.0){
			tag.CarParking_DistanceText.setText("距離99UP公里");
		}else{
			tag.CarParking_DistanceText.setText("距離" + nf.format(cpm.getDistance() / 1000.0) + "公里");
		}

		tag.CarParking_TitleText.setText(cpm.getName());
		// City code 10 selects the Taipei label; every other code is shown as New Taipei.
		if(cpm.getCity() == 10){
			tag.CarParking_NameText.setText(mContext.getString(R.string.carparking_city_taipei) + "\t" + cpm.getArea());
		}else{
			tag.CarParking_NameText.setText(mContext.getString(R.string.carparking_city_newtaipei) + "\t" + cpm.getArea());
		}
		tag.CarParking_noinfo.setText(R.string.carparking_noinfo_text);

		// A negative count is a status code, not a number. The no-info text is shown, the count
		// views are hidden, and the hidden count view still gets text: -3 gives the temporary
		// text, -9 gives the no-info text, and any other negative gives the warning text.
		if(parking_type == 0){
			if(cpm.Car_ParkNumber < 0){
				tag.CarParking_noinfo.setVisibility(View.VISIBLE);
				tag.CarParking_park.setVisibility(View.INVISIBLE);
				tag.CarParking_Number.setVisibility(View.INVISIBLE);
				if(cpm.Car_ParkNumber == -3){
					tag.CarParking_Number.setText(R.string.carparking_temp_text);
				}else if(cpm.Car_ParkNumber == -9){
					tag.CarParking_Number.setText(R.string.carparking_noinfo_text);
				}else{
					tag.CarParking_Number.setText(R.string.carparking_warn_text);
				}
			}else{
				tag.CarParking_noinfo.setVisibility(View.INVISIBLE);
				tag.CarParking_park.setVisibility(View.VISIBLE);
				tag.CarParking_Number.setVisibility(View.VISIBLE);
				// Counts are padded to four digits and the leading zeros are made transparent, so
				// the digits stay right-aligned across rows. For example, 7 becomes "0007台" with
				// three hidden characters, 42 hides two, 123 hides one, and 1000 or more is
				// printed as is.
				if(cpm.Car_ParkNumber < 10){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Car_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 3, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else if(cpm.Car_ParkNumber >= 10 && cpm.Car_ParkNumber < 100){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Car_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 2, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else if(cpm.Car_ParkNumber >= 100 && cpm.Car_ParkNumber < 1000){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Car_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 1, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else{
					tag.CarParking_Number.setText(cpm.Car_ParkNumber + "台");
				}
			}
		}else{		
			// Same status codes and padding as the car branch, applied to the motorcycle count.
			if(cpm.Motor_ParkNumber < 0){
				tag.CarParking_noinfo.setVisibility(View.VISIBLE);
				tag.CarParking_park.setVisibility(View.INVISIBLE);
				tag.CarParking_Number.setVisibility(View.INVISIBLE);
				if(cpm.Motor_ParkNumber == -3){
					tag.CarParking_Number.setText(R.string.carparking_temp_text);
				}else if(cpm.Motor_ParkNumber == -9){
					tag.CarParking_Number.setText(R.string.carparking_noinfo_text);
				}else{
					tag.CarParking_Number.setText(R.string.carparking_warn_text);
				}
			}else{
				tag.CarParking_noinfo.setVisibility(View.INVISIBLE);
				tag.CarParking_park.setVisibility(View.VISIBLE);
				tag.CarParking_Number.setVisibility(View.VISIBLE);
				if(cpm.Motor_ParkNumber < 10){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Motor_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 3, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else if(cpm.Motor_ParkNumber >= 10 && cpm.Motor_ParkNumber < 100){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Motor_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 2, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else if(cpm.Motor_ParkNumber >= 100 && cpm.Motor_ParkNumber < 1000){
					SpannableString ss1=  new SpannableString(String.format("%04d", cpm.Motor_ParkNumber) + "台");
					ss1.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 1, 0);// set color
					tag.CarParking_Number.setText(ss1);
				}else{
					tag.CarParking_Number.setText(cpm.Motor_ParkNumber + "台");
				}
			}
		}
		
		// The favorite key is id, city and parking type joined by "_@_", e.g. "A12_@_10_@_0". A
		// lot can therefore be a favorite separately as a car lot and as a motorcycle lot.
		if (fav_parking_list.contains(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type)) {
			tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_have_selector);
		
		} else {
			tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_selector);
		}


		// A new listener is set on each bind, so a recycled heart always acts on the model
		// captured for its current position.
		tag.CarParking_Favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing a favorite updates the icon, the in-memory list and the local database,
				// in that order. The string returned by delete is what the server sync receives.
				if (fav_parking_list.contains(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type)) {
					tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_selector);
					fav_parking_list.remove(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type);
					String delete_result =
							fsq.delete(member_id, "Car_Park", cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type);
					// Guests skip the server sync; only members with a stored user id send inserts
					// and deletes.
					if (!member_id.equals("guest")) {
						new SyncFavorite_Task(mContext).execute(new String[] { "delete", delete_result });
					}

				} else {
					tag.CarParking_Favorite.setImageResource(R.drawable.carparking_love_have_selector);


					// The favorite row stores the lot's coordinates and the key; the key ends up
					// in the column that getView reads back at index 12.
					fsq.create(member_id, cpm.getLat(), cpm.getLon(), null, null, null, null, null, null, null, null, null,
							cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type, null, null, null);

					fav_parking_list.add(cpm.getId() + "_@_" + cpm.getCity() + "_@_" + parking_type);

					// The sync type is "motorparking" or "carparking" by parking_type; the other
					// fields come from the model and the key parts.
					if (!member_id.equals("guest")) {
						if (parking_type == 1) {
							new SyncFavorite_Task(mContext).execute(
									new String[] {
											"insert",
											UdnMemberStorage.setSyncObject("motorparking", member_id,
													cpm.getName(),
													cpm.getId(),
													String.valueOf(cpm.getCity()), cpm.getArea(), String.valueOf(parking_type), "") });
						} else {

							new SyncFavorite_Task(mContext).execute(
									new String[] {
											"insert",
											UdnMemberStorage.setSyncObject("carparking", member_id,
													cpm.getName(),
													cpm.getId(),
													String.valueOf(cpm.getCity()), cpm.getArea(), String.valueOf(parking_type), "") });
						}
					}

					// Kinesis and Analytics reporting for a new favorite runs after the local
					// insert, and its errors are caught at two levels. A tracking failure never
					// undoes the favorite.
					try {
						/** Kinesis資料傳送 **/
						if (parking_type == 1) { //機車停車場
							try {
								Kinesis kinesis = new Kinesis();
								kinesis.init(mContext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();
								att_object.put("label", "最愛機車停車場").put("value", cpm.getName())
										.put("category", null)
										.put("action", "通勤;購物");
								attributes.put(att_object);
								kinesis.stream_put(mContext, attributes, null);

								if (search_list) {
									new Analytics().GoogleAnalytics_send(mContext,
											"/找車位/找停車場/查詢結果/機車停車場", "加入最愛", "機車停車場",
											cpm.getName(), 0);
								} else {
									new Analytics().GoogleAnalytics_send(mContext,
											"/找車位/機車位/主頁", "加入最愛", "機車停車場",
											cpm.getName(), 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else { //汽車停車場
							try {
								Kinesis kinesis = new Kinesis();
								kinesis.init(mContext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();
								att_object.put("label", "最愛汽車停車場").put("value", cpm.getName())
										.put("category", "汽車;觀光旅遊")
										.put("action", null);
								attributes.put(att_object);
								kinesis.stream_put(mContext, attributes, null);

								if (search_list) {
									new Analytics().GoogleAnalytics_send(mContext,
											"/找車位/找停車場/查詢結果/汽車停車場", "加入最愛", "汽車停車場",
											cpm.getName(), 0);
								} else {
									new Analytics().GoogleAnalytics_send(mContext, "/找車位/汽車位/主頁",
											"加入最愛", "汽車停車場", cpm.getName(), 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}				
			}
		});
		
		return convertView;
	}

	/**
	 * Holds the row's views so getView can rebind a recycled row without calling findViewById
	 * again.
	 */
	class ViewTag{
		RelativeLayout CarParking_adapter;
		ImageView CarParking_Favorite;
		TextView CarParking_TitleText, CarParking_DistanceText, CarParking_NameText, CarParking_park, CarParking_Number, CarParking_noinfo;
		PublisherAdView CarParkingAdapter_adView;
		LinearLayout banner_layout;
		UdnHybridAdView hybridAdView;

		/**
		 * The distance view is the third parameter and the title view the fourth, matching the
		 * order used when the holder is created.
		 */
		public ViewTag(RelativeLayout CarParking_adapter, ImageView CarParking_Favorite, TextView CarParking_DistanceText,
					   TextView CarParking_TitleText, TextView CarParking_NameText, TextView CarParking_park, TextView CarParking_Number, TextView CarParking_noinfo,
					   PublisherAdView CarParkingAdapter_adView, LinearLayout banner_layout, UdnHybridAdView hybridAdView) {
			this.CarParking_adapter = CarParking_adapter;
			this.CarParking_Favorite = CarParking_Favorite;
			this.CarParking_DistanceText = CarParking_DistanceText;
			this.CarParking_TitleText = CarParking_TitleText;
			this.CarParking_NameText = CarParking_NameText;
			this.CarParking_park = CarParking_park;
			this.CarParking_Number = CarParking_Number;
			this.CarParking_noinfo = CarParking_noinfo;
			this.CarParkingAdapter_adView = CarParkingAdapter_adView;
			this.banner_layout = banner_layout;
			this.hybridAdView = hybridAdView;
		}

	}
}
