/*
 * Binds one list of saved favorites into rows with a heart toggle. The list holds Ubike stations,
 * parks, convenience stores or bus stops, chosen by the fromType string, and the row at position 2
 * also carries a hybrid ad banner. Each bind reloads the favorites table through FavoriteSQLite to
 * decide whether the heart starts filled. It then installs a touch listener that previews the
 * toggle on press, restores it on cancel and, on release, deletes or creates the local favorite
 * and starts a SyncFavorite_Task with a "delete" or "insert" payload. The lookup lists and the ad
 * tracker flag and label live in fields shared by every row. Ad clicks open an in-app browser and
 * are reported to Google Analytics and a Kinesis stream.
 */
package com.galmebex.favorite;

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
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.api.PublicVariable;
import com.galmebex.bus.BusListContent_Model;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.member.udnserver.SyncFavorite_Task;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.ubike.ConvenienceStore_Data_Model;
import com.galmebex.ubike.Park_Data_Model;
import com.galmebex.ubike.Ubike_Data_Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the list matching fromType is read, so the other three may be null; an unrecognised
 * fromType falls back to the Ubike list in the count, item and id methods.
 */
public class FavoriteAdapter extends BaseAdapter {
	/**
	 * Ubike rows; also the fallback list when fromType is none of the four known values.
	 */
	ArrayList<Ubike_Data_Model> list = null;
	ArrayList<Park_Data_Model> park_list = null;
	ArrayList<ConvenienceStore_Data_Model> ConvenienceStore_list = null;
	ArrayList<BusListContent_Model> Bus_list = null;
	private LayoutInflater myInflater;
	private String ParkName;// 資料庫查詢條件 河濱
	private String ConvenienceStoreAddress;
	private String UbikeName;
	FavoriteSQLite fsq;
	Context mContext;
	Boolean Bus_Favorite = false;
	/**
	 * Names, park locations or store addresses read from the favorites table on the latest bind.
	 * One instance serves every row, and each setUbikeData, setParkData or setConvenienceStoreData
	 * call clears and refills it.
	 */
	private ArrayList<String> tempStation;
	/**
	 * Replaced with a fresh list on every getFavoriteorNot call, so any remove or add made on it
	 * lasts only until the next bus lookup.
	 */
	ArrayList<BusListContent_Model> tempBusStation;
	private String fromType;
	String BusRouteID;// 公車資料庫查詢條件 路名ID
	String BusGoback;
	String BusStopZh;
	String BuspathAttributeID;

	/**
	 * Stays "guest" unless the "MemberID" preferences hold a "userid"; it is passed to every local
	 * create and delete and to every sync payload.
	 */
	String member_id = "guest";
	// hybridad add
	private boolean tracker_send = false;
	/**
	 * Stays null until onAdLoaded fills it, so impression checks made before the ad loads pass a
	 * null label.
	 */
	private String tracker_label;

	public FavoriteAdapter(Context ctxt,
			ArrayList<Ubike_Data_Model> ubikeArray,
			ArrayList<Park_Data_Model> park_list,
			ArrayList<ConvenienceStore_Data_Model> ConvenienceStore_list,
			ArrayList<BusListContent_Model> Bus_list, String fromType) {
		mContext = ctxt;
		tempStation = new ArrayList<String>();
		myInflater = LayoutInflater.from(ctxt);
		list = ubikeArray;// 接收上一頁傳來的腳踏車
		this.park_list = park_list;
		this.ConvenienceStore_list = ConvenienceStore_list;
		this.Bus_list = Bus_list;
		// fsq is always null at this point in a new instance, so a FavoriteSQLite is created on
		// every construction.
		if (fsq == null) {
			fsq = new FavoriteSQLite(ctxt);// 建立最愛dateBase
		}
		this.fromType = fromType;// 資料類型: Ubike / Park / ConvenienceStore / Bus
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID",
				Context.MODE_PRIVATE);
		// Reads the stored member id once here; a later login is not seen by this adapter
		// instance.
		member_id = sp.getString("userid", member_id);

	}

	@Override
	public int getCount() {
		// Example: fromType "Park" with three parks returns 3, while "Taxi" would return the Ubike
		// list size and throw if that list is null.
		return fromType.equals("Ubike") ? list.size()
				: fromType.equals("Park") ? park_list.size()
						: fromType.equals("ConvenienceStore") ? ConvenienceStore_list
								.size()
								: fromType.equals("Bus") ? Bus_list.size()
										: list.size();

	}

	@Override
	public Object getItem(int position) {
		// Returns the model from the same list getCount measured, so position must stay below that
		// count or get throws IndexOutOfBoundsException.
		return fromType.equals("Ubike") ? list.get(position)
				: fromType.equals("Park") ? park_list.get(position)
						: fromType.equals("ConvenienceStore") ? ConvenienceStore_list
								.get(position)
								: fromType.equals("Bus") ? Bus_list
										.get(position) : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to the item, so two entries equal under the
		// model's equals both report the lower index.
		return fromType.equals("Ubike") ? list.indexOf(getItem(position))
				: fromType.equals("Park") ? park_list.indexOf(getItem(position))
						: fromType.equals("ConvenienceStore") ? ConvenienceStore_list
								.indexOf(getItem(position))
								: fromType.equals("Bus") ? Bus_list
										.indexOf(getItem(position)) : list
										.indexOf(getItem(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		// A fresh row is inflated only when nothing can be recycled; the ViewTag holder stored as
		// its tag avoids repeating findViewById on reuse.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.favorite_adapter, null);
			viewTag = new ViewTag(
					(ImageView) convertView
							.findViewById(R.id.Favorite_Love),
					(TextView) convertView.findViewById(R.id.Favorite_Title),
					(TextView) convertView.findViewById(R.id.Favorite_Title2),
					(TextView) convertView
							.findViewById(R.id.Favorite_Location),
					(LinearLayout) convertView.findViewById(R.id.banner_layout),
					(UdnHybridAdView) convertView.findViewById(R.id.hybridAdView));
			convertView.setTag(viewTag);
		} else
			viewTag = (ViewTag) convertView.getTag();
		// Exactly one list position hosts the ad; every other row hides the view.
		if (position == 2) {
			final ViewTag tag = viewTag;
			viewTag.hybridAdView.setVisibility(View.VISIBLE);
			// Each bind of position 2 sets up the ad view again, replaces its listener and starts
			// a new load.
			viewTag.hybridAdView.setDeviceId(Build.SERIAL);
			viewTag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
			viewTag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
				@Override
				public void onAdLoaded() {
					// 廣告成功載入
					Log.d("onAdLoaded", "success");
					if (tag.hybridAdView.getUdnAdMetaData() != null) {
						// Builds "/campaign/group/ad/id" from the loaded ad's metadata; for
						// example campaign "A", group "B", ad "C" and id "7" give "/A/B/C/7".
						tracker_label = "/"
								+ tag.hybridAdView.getUdnAdMetaData()
										.getCampaignName()
								+ "/"
								+ tag.hybridAdView.getUdnAdMetaData()
										.getGroupName()
								+ "/"
								+ tag.hybridAdView.getUdnAdMetaData()
										.getAdName() + "/"
								+ tag.hybridAdView.getUdnAdMetaData().getId();
					}
				}

				@Override
				public void onAdFailedToLoad(UdnAdErrorCode udnAdErrorCode,
						String msg) {
					// 廣告失敗載入, 隱藏廣告
					Log.d("onAdFailed", "msg:" + msg);
					// Hiding on failure collapses the banner so the row shows only its favorite
					// content.
					tag.hybridAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdReplaced() {
					// 廣告成功再刷新
				}

				@Override
				public void onAdFailedToReplace(UdnAdErrorCode udnAdErrorCode,
						String msg) {
				}

				@Override
				public void onOverrideUrlLoading(String url) {
					// The ad's link opens in the in-app browser instead of the ad view.
					InAppBrowserActivity.show(mContext, url,
							InAppBrowserActivity.PRIMARY_COLOR_WHITE);
					// Click reporting needs the ad metadata, so a click with no metadata only
					// opens the browser.
					if (tag.hybridAdView.getUdnAdMetaData() != null) {
						// 串接 google analytics 統計 hybridAds 點擊次數
						if (fromType.equals("Ubike")) {

							// Each fromType sends the same "/campaign/group/ad/id" label under its
							// own screen path; an unknown fromType sends nothing to Analytics but
							// still reaches the Kinesis block.
							new Analytics()
									.GoogleAnalytics_send(
											mContext,
											"/騎單車/YouBike/我的最愛",
											"行銷平台",
											"點擊數",
											"/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getCampaignName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getGroupName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getAdName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getId(), 0);

						} else if (fromType.equals("Park")) {

							new Analytics()
									.GoogleAnalytics_send(
											mContext,
											"/騎單車/河濱吹風/我的最愛",
											"行銷平台",
											"點擊數",
											"/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getCampaignName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getGroupName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getAdName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getId(), 0);

						} else if (fromType.equals("ConvenienceStore")) {

							new Analytics()
									.GoogleAnalytics_send(
											mContext,
											"/騎單車/多多喝水/我的最愛",
											"行銷平台",
											"點擊數",
											"/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getCampaignName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getGroupName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getAdName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getId(), 0);

						} else if (fromType.equals("Bus")) {

							new Analytics()
									.GoogleAnalytics_send(
											mContext,
											"/等公車/等公車/我的最愛",
											"行銷平台",
											"點擊數",
											"/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getCampaignName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getGroupName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getAdName()
													+ "/"
													+ tag.hybridAdView
															.getUdnAdMetaData()
															.getId(), 0);

						}
                        // 廣告點擊行銷大數據
                        try {
                            // Any failure while building or sending the Kinesis record is caught
                            // and printed, so it never reaches the ad view.
                            Kinesis kinesis = new Kinesis();
                            kinesis.init(mContext);
                            JSONArray attributes = new JSONArray();
                            JSONObject att_object = new JSONObject();
                            att_object.put("label", "廣告素材")
                                    .put("value",
                                            "/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName()
                                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getGroupName()
                                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getAdName()
                                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getId())
                                    .put("category", "精準行銷")
                                    .put("action", "精準_廣告點擊");
                            attributes.put(att_object);
                            // Sends a single-element array holding the label, the creative path,
                            // the category and the action.
                            kinesis.stream_put(mContext, attributes, null);
                        } catch (Exception ex) {ex.printStackTrace();}
					}
				}
			});

			// 廣告代號
			viewTag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
			viewTag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);

		} else {
			// Needed because a recycled view may be the one that held the ad at position 2;
			// without it the banner would reappear in another row.
			viewTag.hybridAdView.setVisibility(View.GONE);
		}

		// hybridAd checkings...
		if (!tracker_send) {
			// Checked on every bind until a check returns true. The current position and the label
			// from the latest ad load are passed along, and an unknown fromType never sets the
			// flag.
			if (fromType.equals("Ubike")) {
				tracker_send = PublicVariable.checkHybridADisShown(mContext,
						position, "/騎單車/YouBike/我的最愛", tracker_label);
			} else if (fromType.equals("Park")) {
				tracker_send = PublicVariable.checkHybridADisShown(mContext,
						position, "/騎單車/河濱吹風/我的最愛", tracker_label);
			} else if (fromType.equals("ConvenienceStore")) {
				tracker_send = PublicVariable.checkHybridADisShown(mContext,
						position, "/騎單車/多多喝水/我的最愛", tracker_label);
			} else if (fromType.equals("Bus")) {
				tracker_send = PublicVariable.checkHybridADisShown(mContext,
						position, "/等公車/等公車/我的最愛", tracker_label);
			}
		}

		// The bind runs after the ad setup so each row's content is filled whatever its ad state;
		// an unknown fromType leaves the row's old text in place.
		if (fromType.equals("Ubike"))
			setUbikeData(viewTag, position);
		else if (fromType.equals("Park"))
			setParkData(viewTag, position);
		else if (fromType.equals("ConvenienceStore"))
			setConvenienceStoreData(viewTag, position);
		else if (fromType.equals("Bus"))
			setBusData(viewTag, position);
		return convertView;
	}

	/**
	 * Rows show only the station name; the heart is filled when that name is among the names
	 * stored in column 3 of the favorites table.
	 */
	public void setUbikeData(final ViewTag viewTag, final int position) {
		final Ubike_Data_Model ubdm = (Ubike_Data_Model) getItem(position);
		// Clearing first keeps names from the previous bind from marking this row as a favorite.
		tempStation.clear();
		Cursor cursor = fsq.getFavoriteAll();
		try {
			int rows_num = cursor.getCount();
			if (rows_num > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < rows_num; i++) {
					// Rows whose column 3 is null belong to other favorite kinds and are skipped.
					if (cursor.getString(3) != null) {// 讀取查詢的值
						UbikeName = cursor.getString(3);// 讀取查詢的值
						tempStation.add(UbikeName);// 加到條件陣列Name
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when a read throws partway through the
			// loop.
			cursor.close();
		}
		viewTag.Favorite_Title.setText(ubdm.getName());
		viewTag.Favorite_Title2.setVisibility(View.GONE);
		viewTag.Favorite_Location.setVisibility(View.GONE);
		// btn_love02 marks a saved favorite and btn_love an unsaved one.
		viewTag.Favorite_Love.setImageResource(tempStation.contains(ubdm.getName()) ? R.drawable.btn_love02 : R.drawable.btn_love);
		
		// The listener captures this row's ViewTag and model. Because recycled rows are rebound, a
		// touch always acts on the item most recently bound to this view.
		viewTag.Favorite_Love.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 按住love按鈕
				switch (event.getAction()) {
				// The press shows a preview of the opposite state: btn_love for a saved station,
				// which is about to be removed, and btn_love01 for an unsaved one.
				case MotionEvent.ACTION_DOWN:

					if (tempStation.contains(viewTag.Favorite_Title.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);

					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love01);
					}
					break;
				// A cancelled gesture puts back the image that matches the real saved state.
				case MotionEvent.ACTION_CANCEL:
					if (tempStation.contains(viewTag.Favorite_Title.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					}
					break;

				// Release performs the toggle, deciding by the title text rather than by
				// re-reading the database.
				case MotionEvent.ACTION_UP:

					if (tempStation.contains(viewTag.Favorite_Title.getText())) {

						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
						// The local list is updated together with the table, so later presses on
						// this row before the next bind see the new state.
						tempStation.remove(viewTag.Favorite_Title.getText()
								.toString());
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"delete",
								fsq.delete(member_id, "UbikeName", viewTag.Favorite_Title.getText().toString() + "," +
										ubdm.getAddress() + "," + ubdm.getuLat() + ","+ ubdm.getuLon()));
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
						// The coordinates are parsed with Double.valueOf, so a non-numeric
						// latitude or longitude throws NumberFormatException before the name is
						// added or any sync starts.
						fsq.create(member_id, Double.valueOf(ubdm.getuLat()),
										Double.valueOf(ubdm.getuLon()), ubdm.getName(), null,
										null, null, null, null, null, null,null,null,null,null,null);
						tempStation.add(viewTag.Favorite_Title.getText()
								.toString());
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"insert",
								UdnMemberStorage.setSyncObject("bikesite",
										member_id, ubdm.getName(), ubdm.getAddress(),
										ubdm.getuLat(), ubdm.getuLon(), "", ""));
					}
					break;
				}
				// Returning true consumes the touch, which is also what keeps ACTION_UP coming
				// after ACTION_DOWN.
				return true;
			}
		});

		// Runs at bind time, right after the listener is set; the listener's later create and
		// delete calls go through the same fsq.
		fsq.close();
	}

	/**
	 * Rows show the park name with its location, but the favorite check and the toggle key use the
	 * location, read from column 4.
	 */
	public void setParkData(final ViewTag viewTag, final int position) {
		final Park_Data_Model pdm = (Park_Data_Model) getItem(position);
		tempStation.clear();
		Cursor cursor = fsq.getFavoriteAll();
		try {
			int rows_num = cursor.getCount();
			if (rows_num > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < rows_num; i++) {
					if (cursor.getString(4) != null) {// 讀取查詢的值
						ParkName = cursor.getString(4);// 讀取查詢的值
						tempStation.add(ParkName);// 加到條件陣列Name
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		viewTag.Favorite_Title.setText(pdm.getPark());
		viewTag.Favorite_Location.setText(pdm.getLocation());
		viewTag.Favorite_Title2.setVisibility(View.GONE);
		// A park whose location matches a saved one shows as saved even when its name differs.
		viewTag.Favorite_Love.setImageResource(tempStation.contains(pdm.getLocation()) ? R.drawable.btn_love02 : R.drawable.btn_love);
		viewTag.Favorite_Love.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 按住love按鈕
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
						Log.d("HSR_Page", "1");
						
					} else {
						
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love01);
						
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					}
					break;

				case MotionEvent.ACTION_UP:

					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {

						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
						tempStation.remove(viewTag.Favorite_Location.getText()
								.toString());
						
						// The delete key is "park,location,lat,lon", while the insert below stores
						// only the location with the coordinates.
						new SyncFavorite_Task(mContext).execute(
								"delete",
								fsq.delete(member_id, "ParkAddress", pdm.getPark() + "," + pdm.getLocation() + "," +
										pdm.getLat() + "," + pdm.getLon()));

					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
						// Park coordinates are passed straight through here but converted with
						// String.valueOf for the sync record.
						fsq.create(member_id, pdm.getLat(), pdm.getLon(), null,
								pdm.getLocation(), null, null, null, null, null,
								null,null,null,null,null,null);
						tempStation.add(viewTag.Favorite_Location.getText()
								.toString());
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"insert",
								UdnMemberStorage.setSyncObject("scene",
										member_id, pdm.getPark(), pdm.getLocation(),
										String.valueOf(pdm.getLat()), String.valueOf(pdm.getLon()), "", ""));
					}
					break;
				}
				return true;
			}
		});

		fsq.close();
	}

	/**
	 * Stores are matched by address, read from column 6, while the title shows the store name.
	 */
	public void setConvenienceStoreData(final ViewTag viewTag, final int position) {
		final ConvenienceStore_Data_Model cdm = (ConvenienceStore_Data_Model) getItem(position);
		tempStation.clear();
		Cursor cursor = fsq.getFavoriteAll();
		try {
			int rows_num = cursor.getCount();
			if (rows_num > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < rows_num; i++) {
					// Only rows with a non-null column 6 are added to the match list.
					if (cursor.getString(6) != null) {// 讀取查詢的值
						ConvenienceStoreAddress = cursor.getString(6);// 讀取查詢的值
						tempStation.add(ConvenienceStoreAddress);// 加到條件陣列Name
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		viewTag.Favorite_Title.setText(cdm.getName());
		viewTag.Favorite_Location.setText(cdm.getAddress());
		viewTag.Favorite_Title2.setVisibility(View.GONE);
		// The same address test decides the start image, the press preview and the toggle, so the
		// three always agree for a given text.
		viewTag.Favorite_Love.setImageResource(tempStation.contains(cdm.getAddress()) ? R.drawable.btn_love02 : R.drawable.btn_love);
		viewTag.Favorite_Love.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 按住love按鈕
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love01);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					}
					break;

				case MotionEvent.ACTION_UP:

					if (tempStation
							.contains(viewTag.Favorite_Location.getText())) {

						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
						tempStation.remove(viewTag.Favorite_Location.getText()
								.toString());
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"delete",
								fsq.delete(member_id, "ConvenienceStoreAddress", cdm.getName() + "," +
										viewTag.Favorite_Location.getText().toString() + "," + cdm.getLat() + "," + cdm.getLon()));					
						
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
						// Both name and address are stored; only the address is used for matching
						// on the next bind.
						fsq.create(member_id, cdm.getLat(),
										cdm.getLon(), null, null, cdm.getName(),
										cdm.getAddress(), null, null, null, null,null,null,null,null,null);
						tempStation.add(viewTag.Favorite_Location.getText()
								.toString());
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"insert",
								UdnMemberStorage.setSyncObject("store",
										member_id, cdm.getName(), viewTag.Favorite_Location.getText().toString(), 
										String.valueOf(cdm.getLat()), String.valueOf(cdm.getLon()), "", ""));
					}
					break;
				}
				return true;
			}
		});

		fsq.close();
	}

	/**
	 * Unlike the other kinds, a bus row is checked against the database on every touch event
	 * through getFavoriteorNot instead of against a list filled at bind time.
	 */
	private void setBusData(final ViewTag viewTag, final int position) {
		final BusListContent_Model blcm = (BusListContent_Model) getItem(position);
		// pathAttributeZh can be null, and then the route name is shown as the title.
		if (blcm.getpathAttributeZh()!=null) {// 有時會沒有這個值
			
		viewTag.Favorite_Title.setText(blcm.getpathAttributeZh());
		
		} else {
			
		viewTag.Favorite_Title.setText(blcm.getrouteZh());
		
		}
		viewTag.Favorite_Location.setText(blcm.getstopZh());

		// goBack "0" shows "去程" toward the destination; any other value shows "回程" toward the
		// departure. A null goBack throws here.
		if (blcm.getgoBack().equals("0")) {

			viewTag.Favorite_Title2.setText("去程\t\t往\t\t"
					+ blcm.getdestinationZh());

		} else {

			viewTag.Favorite_Title2.setText("回程\t\t往\t\t"
					+ blcm.getdepartureZh());
		}
		if (getFavoriteorNot(blcm)) {// 假如是我的最愛就顯示最愛顏色
			viewTag.Favorite_Love.setImageResource(R.drawable.btn_love02);
		} else {
			viewTag.Favorite_Love.setImageResource(R.drawable.btn_love);

		}
		viewTag.Favorite_Love.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 按住love按鈕
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Each call re-reads the whole favorites table, so a press costs one query per
					// event.
					if (getFavoriteorNot(blcm)) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love01);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (getFavoriteorNot(blcm)) {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
					}
					break;

				case MotionEvent.ACTION_UP:

					if (getFavoriteorNot(blcm)) {

						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love);
						// This list is discarded by the next getFavoriteorNot call; the database
						// delete below is what changes later checks.
						tempBusStation.remove(blcm);
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"delete",
								fsq.delete(member_id, "BusRouteID", blcm.getrouteID() + "," + blcm.getgoBack() + ","
										+ blcm.getstopZh()));
					} else {
						viewTag.Favorite_Love
								.setImageResource(R.drawable.btn_love02);
						// Bus favorites are stored with zero coordinates and keyed by route id,
						// direction, stop name and path attribute id.
						fsq.create(member_id, 0, 0, null, null, null, null,
								blcm.getrouteID(), blcm.getgoBack(),
								blcm.getstopZh(), blcm.getpathAttributeId(),
								null, null, null, null, null);
						tempBusStation.add(blcm);
						
						//與我的最愛 server 同步
						new SyncFavorite_Task(mContext).execute(
								"insert",
								UdnMemberStorage.setSyncObject("busstop",
										member_id, blcm.getstopZh(), "", "", "",
										blcm.getrouteID(), blcm.getgoBack()));
					}
					break;
				}
				return true;
			}
		});

		fsq.close();

	}

	/**
	 * Returns true when some stored bus favorite has the same route id, direction and stop name as
	 * bbm. The path attribute id is read but not compared, and an empty table gives false.
	 */
	public Boolean getFavoriteorNot(BusListContent_Model bbm) {
		Boolean FavoriteorNot = false;
		// The list is rebuilt on each call, so it reflects the database at that moment.
		tempBusStation = new ArrayList<BusListContent_Model>();
		Cursor cursor = fsq.getFavoriteAll();
		try {
			int rows_num = cursor.getCount();
			if (rows_num != 0) {
				cursor.moveToFirst();
				for (int i = 0; i < rows_num; i++) {
					// A non-null column 7 marks a bus row; columns 8 to 10 are read from the same
					// row.
					if (cursor.getString(7) != null) {// 讀取查詢的值

						BusRouteID = cursor.getString(7);
						BusGoback = cursor.getString(8);
						BusStopZh = cursor.getString(9);
						BuspathAttributeID = cursor.getString(10);

						// Only the direction, route id, path attribute id and stop name come from
						// the database; the other constructor arguments are fixed values, because
						// only those fields are compared below.
						BusListContent_Model favoriteStop = new BusListContent_Model(
								10000, "", "", "", BusGoback, BusRouteID,
								BuspathAttributeID, "", BusStopZh, 10000, "");

						tempBusStation.add(favoriteStop);// 加到條件陣列Name
					}

					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		// The scan stops at the first match; duplicates in the table do not change the result.
		for (int i = 0; i < tempBusStation.size(); i++) {
			if (tempBusStation.get(i).getrouteID().equals(bbm.getrouteID())
					&& tempBusStation.get(i).getgoBack().equals(bbm.getgoBack())
					&& tempBusStation.get(i).getstopZh().equals(bbm.getstopZh())) {
				FavoriteorNot = true;
				break;
			}
		}
		return FavoriteorNot;

	}

	/**
	 * Holds the views found once per inflated row so recycled rows can be rebound without further
	 * lookups.
	 */
	class ViewTag {// 需要放什麼viewTag
		ImageView Favorite_Love;
		TextView Favorite_Title;
		TextView Favorite_Title2;
		TextView Favorite_Location;
		LinearLayout banner_layout;
		UdnHybridAdView hybridAdView;

		public ViewTag(ImageView Favorite_Love, TextView Favorite_Title,
				TextView Favorite_Title2, TextView Favorite_Location,
				LinearLayout banner_layout, UdnHybridAdView hybridAdView) {
			this.Favorite_Love = Favorite_Love;
			this.Favorite_Title = Favorite_Title;
			this.Favorite_Title2 = Favorite_Title2;
			this.Favorite_Location = Favorite_Location;
			this.banner_layout = banner_layout;
			this.hybridAdView = hybridAdView;
		}

	}


}
