/*
 * Binds bus route rows for a list, either as plain route rows or as stop-search rows
 * (pathAttributeZh equal to "SearchStop") that carry a favorite toggle. getView recycles rows
 * through ViewTag and sets up the header views on position 0 unless that row is a stop-search
 * result. It puts a hybrid ad on position 2 and hides both ad slots on the other rows. When the
 * hybrid ad loads, its metadata becomes tracker_label, which the end of getView passes to
 * PublicVariable.checkHybridADisShown until that call returns true. In history mode, a static flag
 * shared by every instance, rows gain delete controls that call back into the hosting BusPage.
 */
package com.galmebex.bus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.DialogFragment;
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
import com.galmebex.bus.group.BusGroup_DialogFragment;
import com.galmebex.bus.group.BusGroup_Filemanager;
import com.galmebex.favorite.FavoriteSQLite;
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

/**
 * 找公車清單的 adapter
 */
public class BusSearcherListAdapter extends BaseAdapter {
	/**
	 * Created once from the constructor context and used by getView to inflate new rows.
	 */
	private LayoutInflater myInflater;
	/**
	 * The caller's list is kept by reference, so getCount and getItem reflect later changes the
	 * caller makes to it.
	 */
	ArrayList<BusRouteModel> list = null;
	/**
	 * Member id placed in the favorite sync object; it stays "guest" when the preferences hold no
	 * userid.
	 */
	String member_id = "guest";
	/**
	 * Stop name used by every stop-search row for the favorite lookup, the add-favorite analytics
	 * label and the sync object.
	 */
	String BusStop;
	/**
	 * Cast to BusPage for history deletion and for showing the favorite dialog, so the adapter
	 * must be built with a BusPage context.
	 */
	Context mContext;
	FavoriteSQLite fsq;
	/**
	 * Static, so changeHistoryMode on any instance switches every adapter of this class; getView
	 * reads it, and so does the banner failure listener when it runs later.
	 */
	private static boolean history_mode = false;
	/**
	 * Built by the hybrid ad's onAdLoaded from the campaign, group, ad name and id; null until an
	 * ad with metadata has loaded.
	 */
	private String tracker_label;
	/**
	 * Set to true once checkHybridADisShown returns true; after that getView stops calling it for
	 * this adapter.
	 */
	private boolean tracker_send = false;

	public BusSearcherListAdapter(Context ctxt,
			ArrayList<BusRouteModel> busArray, String BusStop, FavoriteSQLite fsq) {
		myInflater = LayoutInflater.from(ctxt);
		mContext = ctxt;
		list = busArray;
		this.BusStop = BusStop;
		this.fsq = fsq;
		// Mode 0 opens a private preferences file; a stored userid replaces the guest default.
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID", 0);
		member_id = sp.getString("userid", member_id);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return (Object) list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so position p gets id p unless an equal model
		// appears earlier; the same model at positions 1 and 4 gives id 1 for both.
		return list.indexOf(getItem(position));
	}

	/**
	 * 確認是否已加入最愛
	 */
	public Boolean getFavoriteorNot(BusRouteModel bbm, String goBack,
			String stopZh) {
		// Looks up the bus group store for this route, direction and stop; getView and the touch
		// listener call it on every bind and event, so the icon follows the stored state rather
		// than a cached flag.
		return BusGroup_Filemanager.checkBusGroup(mContext, bbm.getrouteID(),
				goBack, stopZh);
	}

	public void changeHistoryMode(boolean value) {
		history_mode = value;
	}

	/**
	 * 畫出view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;
		// A row is inflated only when no recycled view is supplied; its child views are looked up
		// once and kept in a ViewTag set as the view's tag.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.bussearcherlistadapter,
					parent, false);

			viewTag = new ViewTag(
					(TextView) convertView
							.findViewById(R.id.BusSearcherListAdapter_RouteZh),
					(TextView) convertView
							.findViewById(R.id.BusSearcherListAdapter_Description),
					(ImageView) convertView
							.findViewById(R.id.BusSearcherListAdapter_Favorite),
					(PublisherAdView) convertView
							.findViewById(R.id.BusSearcherListAdapter_adView),
					(RelativeLayout) convertView
							.findViewById(R.id.bussearcher_layout),
					(RelativeLayout) convertView
							.findViewById(R.id.history_title),
					(LinearLayout) convertView
							.findViewById(R.id.bus_search_label),
					(ImageView) convertView
							.findViewById(R.id.BusHistory_deleteBtn),
					(RelativeLayout) convertView
							.findViewById(R.id.BusSearcherListAdapter_content),
					(TextView) convertView.findViewById(R.id.history_clear),
					(UdnHybridAdView) convertView
							.findViewById(R.id.hybridAdView),
					(LinearLayout) convertView.findViewById(R.id.banner_layout));

			convertView.setTag(viewTag);

		} else {
			// A recycled row keeps its old ViewTag, so the branches below must reset each view's
			// visibility and listeners, because the row may last have shown a different position.
			viewTag = (ViewTag) convertView.getTag();
		}
		final BusRouteModel brm = (BusRouteModel) getItem(position);

		// The header row is only position 0, and only when that row is not a stop-search result;
		// its hybrid ad is hidden because only position 2 shows one.
		if (position ==0 && !brm.getpathAttributeZh().equals("SearchStop")) {

			viewTag.hybridAdView.setVisibility(View.GONE);
			// With ads enabled the banner and search label show, and history_title follows
			// history_mode.
			if (PublicVariable.getAD_status(mContext)) {
				viewTag.BusSearcherListAdapter_adView
						.setVisibility(View.VISIBLE);
				viewTag.bus_search_label.setVisibility(View.VISIBLE);

				if (viewTag.bussearcher_layout.getLayoutParams() != null) {
					if (history_mode) {
						viewTag.history_title.setVisibility(View.VISIBLE);
						viewTag.bus_search_label.setVisibility(View.VISIBLE);
					} else {

						viewTag.history_title.setVisibility(View.GONE);
						viewTag.bus_search_label.setVisibility(View.VISIBLE);
					}

				}

				// The builder gets no targeting or test devices before build, so the request is a
				// plain one.
				final PublisherAdRequest.Builder afterpay_request_builder = new PublisherAdRequest.Builder();
				PublisherAdRequest adRequest = afterpay_request_builder.build();

				// dfpAD_status is a second switch: the banner is requested only when it is set;
				// otherwise the slot is hidden even though ads are enabled.
				if (PublicVariable.dfpAD_status) {
					viewTag.BusSearcherListAdapter_adView.loadAd(adRequest);

				} else {
					viewTag.BusSearcherListAdapter_adView
							.setVisibility(View.GONE);
				}
				// Final copy so the listener, which runs after getView returns, can reach this
				// row's views.
				final ViewTag tag = viewTag;
				viewTag.BusSearcherListAdapter_adView
						.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								super.onAdLoaded();
							}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								super.onAdFailedToLoad(errorCode);
								// When the banner is already hidden, for example because
								// dfpAD_status was off, the failure callback changes nothing.
								if (tag.BusSearcherListAdapter_adView.getVisibility() != View.VISIBLE)
									return;
								// On failure the banner is hidden, and outside history mode the
								// search label goes too, leaving the header empty; in history mode
								// the title and label stay.
								tag.BusSearcherListAdapter_adView
										.setVisibility(View.GONE);

								if (tag.bussearcher_layout.getLayoutParams() != null) {
									if (history_mode) {
										tag.history_title
												.setVisibility(View.VISIBLE);
										tag.bus_search_label.setVisibility(View.VISIBLE);
									} else {

										tag.history_title
												.setVisibility(View.GONE);
										tag.bus_search_label.setVisibility(View.GONE);
									}

								}

							}
						});

			} else {

				// With ads disabled only the banner is hidden; the title and label follow
				// history_mode as in the enabled case.
				viewTag.BusSearcherListAdapter_adView.setVisibility(View.GONE);

				if (viewTag.bussearcher_layout.getLayoutParams() != null) {
					if (history_mode) {
						viewTag.history_title.setVisibility(View.VISIBLE);
						viewTag.bus_search_label.setVisibility(View.VISIBLE);
					} else {
						viewTag.history_title.setVisibility(View.GONE);
						viewTag.bus_search_label.setVisibility(View.VISIBLE);
					}

				}

			}

		}
		else if(position==2)
		{
				// Position 2 shows the hybrid ad in place of the header views; its size, listener
				// and unit are set and loadAd is called each time this row is bound.
				viewTag.history_title.setVisibility(View.GONE);
                viewTag.bus_search_label.setVisibility(View.GONE);
                viewTag.BusSearcherListAdapter_adView.setVisibility(View.GONE);
		        viewTag.hybridAdView.setVisibility(View.VISIBLE);

		        // The device serial is passed as the device id, and a 320x100 banner size is
		        // requested.
		        viewTag.hybridAdView.setDeviceId(Build.SERIAL);
		        viewTag.hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
                final ViewTag tag = viewTag;
                viewTag.hybridAdView.setAdListener(new UdnHybridAdViewListener() {
                @Override
                public void onAdFailedToLoad(UdnAdErrorCode udnAdErrorCode, String s) {
                    // A failed load only hides the hybrid view; the row's route text below still
                    // shows.
                    Log.d("onAdFailed", "udnAdErrorCode:" + udnAdErrorCode);
                    tag.hybridAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToReplace(UdnAdErrorCode udnAdErrorCode, String s) {
                }

                @Override
                public void onAdLoaded() {
                    Log.d("onAdLoaded", "success");             //設定要推送的metadata
                    // The label is built only when metadata exists, as /campaign/group/ad/id;
                    // campaign C, group G, ad A and id 7 give "/C/G/A/7".
                    if(tag.hybridAdView.getUdnAdMetaData() != null){
                        tracker_label =
                                "/" + tag.hybridAdView.getUdnAdMetaData().getCampaignName()
                                        + "/" + tag.hybridAdView.getUdnAdMetaData().getGroupName()
                                        + "/" + tag.hybridAdView.getUdnAdMetaData().getAdName()
                                        + "/" +tag.hybridAdView.getUdnAdMetaData().getId();

                    }

                }

                @Override
                public void onAdReplaced() {
                }

                // A click opens the URL in the in-app browser, then, when metadata is present,
                // reports the click to Google Analytics and Kinesis.
                @Override
                public void onOverrideUrlLoading(String url) {
                    //判斷analytics，取得UDN的TRACK來做推送
                    InAppBrowserActivity.show(mContext,url,InAppBrowserActivity.PRIMARY_COLOR_WHITE);
                    if(tag.hybridAdView.getUdnAdMetaData() != null){
                        // The screen path depends on the row bound with this listener: stop-search
                        // rows report under the trip search result page, other rows under the
                        // route main page.
                        if(brm.getpathAttributeZh().equals("SearchStop"))
                        new Analytics().GoogleAnalytics_send(mContext, "/等公車/找班次/查詢結果", "行銷平台", "點擊數", "/"
                                + tag.hybridAdView.getUdnAdMetaData().getCampaignName()
                                + "/" + tag.hybridAdView.getUdnAdMetaData().getGroupName()
                                + "/" + tag.hybridAdView.getUdnAdMetaData().getAdName()
                                + "/" + tag.hybridAdView.getUdnAdMetaData().getId(), 0L);
                        else
                            new Analytics().GoogleAnalytics_send(mContext, "/等公車/查路線/主頁", "行銷平台", "點擊數", "/"
                                    + tag.hybridAdView.getUdnAdMetaData().getCampaignName()
                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getGroupName()
                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getAdName()
                                    + "/" + tag.hybridAdView.getUdnAdMetaData().getId(), 0L);


                        // Kinesis gets one attribute object carrying the same
                        // /campaign/group/ad/id value; any exception is printed and swallowed so
                        // it does not escape the click callback.
                        try {
                            Kinesis kinesis = new Kinesis();
                            kinesis.init(mContext);

                            JSONArray attributes = new JSONArray();
                            JSONObject att_object = new JSONObject();
                            att_object.put("label", "廣告素材").put("value", "/"
                                    + tag.hybridAdView.getUdnAdMetaData().getCampaignName() + "/"
                                    + tag.hybridAdView.getUdnAdMetaData().getGroupName() + "/"
                                    + tag.hybridAdView.getUdnAdMetaData().getAdName() + "/"
                                    + tag.hybridAdView.getUdnAdMetaData().getId())
                                    .put("category", "精準行銷").put("action", "精準_廣告點擊");

                            attributes.put(att_object);

                            kinesis.stream_put(mContext, attributes, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
				// The unit id and the test-load flag come from PublicVariable; the listener is
				// attached before loadAd is called.
				viewTag.hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
		        viewTag.hybridAdView.loadAd(PublicVariable.hybridAD_LoadTest);
		}
		else {
			// Every other row hides all header and ad views, because a recycled row may have been
			// the header or the ad row.
			viewTag.history_title.setVisibility(View.GONE);
            viewTag.bus_search_label.setVisibility(View.GONE);
			viewTag.BusSearcherListAdapter_adView.setVisibility(View.GONE);
		    viewTag.hybridAdView.setVisibility(View.GONE);
		}
		// Until tracker_send is true, each bound row passes its position, its page path and the
		// current tracker_label, which is still null before a hybrid ad with metadata loads.
		if(!tracker_send)
		{
			if(brm.getpathAttributeZh().equals("SearchStop"))
				tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/等公車/找班次/查詢結果", tracker_label);
			else
				tracker_send = PublicVariable.checkHybridADisShown(mContext, position, "/等公車/查路線/主頁", tracker_label);
		}

		// History mode shows a delete button on each row; deleting a row passes its route id to
		// BusPage.
		if (history_mode) {
			viewTag.BusHistory_deleteBtn.setVisibility(View.VISIBLE);
			viewTag.BusHistory_deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((BusPage) mContext).deleteBusSearchHistory(brm.getrouteID());
						}
					});

			// The clear-all label opens a confirm dialog; only the positive button deletes,
			// passing "deleteAll" to BusPage instead of a route id.
			viewTag.history_clear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).setTitle("全部清空")
							.setMessage("是否清空所有紀錄")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
							.setPositiveButton("確認", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									((BusPage) mContext)
											.deleteBusSearchHistory("deleteAll");
								}
							}).show();

				}
			});
		} else
			viewTag.BusHistory_deleteBtn.setVisibility(View.GONE);

		// The favorite icon is hidden and its touch listener removed first, so a recycled
		// stop-search row does not carry them onto a route row.
		viewTag.BusSearcherListAdapter_Favorite.setVisibility(View.GONE);
		viewTag.BusSearcherListAdapter_Favorite.setOnTouchListener(null);
		// Route rows: the title is the path attribute and the description reads
		// departure-destination.
		if (brm.getpathAttributeZh() != null
				&& !brm.getpathAttributeZh().equals("SearchStop")) {

			viewTag.BusSearcherListAdapter_RouteZh.setText(brm
					.getpathAttributeZh());
			viewTag.BusSearcherListAdapter_Description.setText(brm
					.getdepartureZh()
					+ "-"
					+ brm.getdestinationZh());
		} else {
			// Stop-search rows show the route name and direction: pathAttributeId "0" gives 去程
			// toward the destination, and any other id gives 回程 toward the departure.
			if (brm.getpathAttributeZh() != null
					&& brm.getpathAttributeZh().equals("SearchStop")) {
				viewTag.BusSearcherListAdapter_RouteZh
						.setText(brm.getrouteZh());
				if (brm.getpathAttributeId().equals("0"))
					viewTag.BusSearcherListAdapter_Description.setText("去程\t\t往\t"
							+ brm.getdestinationZh());
				else
					viewTag.BusSearcherListAdapter_Description.setText("回程\t\t往\t"
							+ brm.getdepartureZh());
				viewTag.BusSearcherListAdapter_Favorite
						.setVisibility(View.VISIBLE);
				// btn_love02 marks a saved favorite and btn_love an unsaved one.
				if (getFavoriteorNot(brm, brm.getpathAttributeId(), BusStop)) {
					viewTag.BusSearcherListAdapter_Favorite
							.setImageResource(R.drawable.btn_love02);
				} else {
					viewTag.BusSearcherListAdapter_Favorite
							.setImageResource(R.drawable.btn_love);
				}
				final ViewTag tag = viewTag;
				viewTag.BusSearcherListAdapter_Favorite
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View arg0, MotionEvent arg1) {
								// ACTION_DOWN shows a pressed look (btn_love when saved,
								// btn_love01 when not), and ACTION_CANCEL restores the resting
								// icon.
								switch (arg1.getAction()) {
								case MotionEvent.ACTION_DOWN:
									if (getFavoriteorNot(brm,
											brm.getpathAttributeId(), BusStop))
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love);
									else
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love01);
									break;
								case MotionEvent.ACTION_CANCEL:
									if (getFavoriteorNot(brm,
											brm.getpathAttributeId(), BusStop))
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love02);
									else
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love);
									break;
								// On release the icon flips to the opposite state, and when the
								// row was not yet saved an add-favorite event labelled route/stop
								// is sent; in both cases the group dialog opens next.
								case MotionEvent.ACTION_UP:
									if (getFavoriteorNot(brm,
											brm.getpathAttributeId(), BusStop))
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love);
									else {
										tag.BusSearcherListAdapter_Favorite
												.setImageResource(R.drawable.btn_love02);
										Analytics ga = new Analytics();
										ga.GoogleAnalytics_send(
												mContext,
												"/等公車/找班次/查詢結果",
												"加入最愛",
												"公車",
												brm.getrouteZh() + "/"
														+ BusStop, 0L);
									}

									// The sync object carries the member id, the stop, empty
									// strings for the three middle values, the route id and the
									// direction.
									DialogFragment f = BusGroup_DialogFragment
											.newInstance(
													brm.getrouteZh(),
													UdnMemberStorage
															.setSyncObject(
																	"busstop",
																	member_id,
																	BusStop,
																	"",
																	"",
																	"",
																	brm.getrouteID(),
																	brm.getpathAttributeId()));

									f.show(((BusPage) mContext)
											.getSupportFragmentManager(),
											"dialog");

									break;
								default:
									break;
								}
								// Returning true consumes every touch event, so the framework
								// never turns these touches into click or long-click calls on the
								// icon.
								return true;
							}
						});

			} else {
				// A null path attribute ends up here as well: the route name with
				// departure-destination.
				viewTag.BusSearcherListAdapter_RouteZh.setText(brm
						.getrouteZh());
				viewTag.BusSearcherListAdapter_Description.setText(brm
						.getdepartureZh()
						+ "-"
						+ brm.getdestinationZh());
			}
		}

		return convertView;
	}

	/**
	 * Holds each row's child views, found once when the row is inflated, so rebinding a recycled
	 * row skips findViewById.
	 */
	class ViewTag {
		TextView BusSearcherListAdapter_RouteZh;
		TextView BusSearcherListAdapter_Description;
		ImageView BusSearcherListAdapter_Favorite;
		PublisherAdView BusSearcherListAdapter_adView;
		RelativeLayout BusSearcherListAdapter_content;
		RelativeLayout bussearcher_layout;
		RelativeLayout history_title;
		LinearLayout bus_search_label;
		ImageView BusHistory_deleteBtn;
        TextView history_clear;
        UdnHybridAdView hybridAdView;
        LinearLayout banner_layout;

		public ViewTag(TextView BusSearcherListAdapter_RouteZh,
				TextView BusSearcherListAdapter_Description,
				ImageView BusSearcherListAdapter_Favorite,
				PublisherAdView BusSearcherListAdapter_adView,
				RelativeLayout bussearcher_layout,
				RelativeLayout history_title,
				LinearLayout bus_search_label,
				ImageView BusHistory_deleteBtn,
				RelativeLayout BusSearcherListAdapter_content,
				TextView history_clear,
                UdnHybridAdView hybridAdView,
                LinearLayout banner_layout)
		{
			this.BusSearcherListAdapter_RouteZh = BusSearcherListAdapter_RouteZh;
			this.BusSearcherListAdapter_Description = BusSearcherListAdapter_Description;
			this.BusSearcherListAdapter_Favorite = BusSearcherListAdapter_Favorite;
			this.BusSearcherListAdapter_adView = BusSearcherListAdapter_adView;
			this.bussearcher_layout = bussearcher_layout;
			this.history_title = history_title;
			this.bus_search_label = bus_search_label;
			this.BusHistory_deleteBtn = BusHistory_deleteBtn;
			this.BusSearcherListAdapter_content = BusSearcherListAdapter_content;
			this.history_clear = history_clear;
            this.hybridAdView = hybridAdView;
            this.banner_layout = banner_layout;
		}
	}
}
