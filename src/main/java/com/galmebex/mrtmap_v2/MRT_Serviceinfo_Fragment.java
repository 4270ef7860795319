/*
 * Shows one station's service information as an expandable list. Group 0 is a fixed header with a
 * banner ad and four availability icons read from the station JSON object. Each later group is one
 * entry of the line-service array, whose text is that group's single child. onCreateView pulls the
 * station object, station name and line array from the hosting MRT_StationPage and builds the
 * adapter over that array. Group n reads array index n-1. onGroupExpand keeps one group open, and
 * selectList remembers which title row was last opened by a tap so its banner_layout can be hidden
 * or restored.
 */
package com.galmebex.mrtmap_v2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.PublicVariable;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRT_Serviceinfo_Fragment extends Fragment implements
		ExpandableListView.OnGroupExpandListener {
	/**
	 * Kept as a field so onGroupExpand can ask it for the current group count.
	 */
	ExpandableAdapter adapter;
	JSONArray lineservice_list;
	/**
	 * Position of the group last expanded by a tap on its title, starting at 0 (the header).
	 * getGroupView hides that title's banner_layout while the group is expanded, and the child
	 * click looks up the view tagged with this value to show it again.
	 */
	int selectList = 0;
	JSONObject mrt_object;
	ExpandableListView mrt_serviceinfo_listview;
	String mCurrentStation;

	/**
	 * The context is not used; the fragment gets no arguments, and all its data is read from the
	 * host activity when its view is created.
	 */
	public static Fragment newInstance(Context context) {
		MRT_Serviceinfo_Fragment f = new MRT_Serviceinfo_Fragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.mrt_serviceinfo_fragment_layout, container, false);
		// The host activity must be an MRT_StationPage or these casts throw ClassCastException. A
		// JSONException only prints its trace: fields not yet assigned stay null and the adapter
		// is still built.
		try {
			mrt_object = ((MRT_StationPage) getActivity()).getMRT_object();
			mCurrentStation = ((MRT_StationPage) getActivity())
					.getCurrentStation();
			lineservice_list = ((MRT_StationPage) getActivity()).getLinedata();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		mrt_serviceinfo_listview = (ExpandableListView) root
				.findViewById(R.id.mrt_serviceinfo_listview);

		adapter = new ExpandableAdapter(getActivity(), lineservice_list);

		// Registering the fragment itself as the expand listener is what lets only one group stay
		// open at a time.
		mrt_serviceinfo_listview.setOnGroupExpandListener(this);
		mrt_serviceinfo_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mrt_serviceinfo_listview.setAdapter(adapter);
		mrt_serviceinfo_listview.setChildDivider(null);

		return root;
	}

	/**
	 * Adapter over the line array plus one extra leading header group, with two group view types
	 * so header and title views are never recycled into each other.
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {
		private LayoutInflater myInflater;
		/**
		 * Same array the fragment passes in; this field shadows the fragment's field of the same
		 * name.
		 */
		JSONArray lineservice_list;
		Context mCtxt;

		public ExpandableAdapter(Context ctxt, JSONArray lineservice_list) {
			myInflater = LayoutInflater.from(ctxt);
			this.mCtxt = myInflater.getContext();
			this.lineservice_list = lineservice_list;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Returns the whole JSON object at array index groupPosition-1 and ignores childPosition,
		 * since each group has one child; a JSONException is printed and null returned.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object row = null;
			try {
				row = lineservice_list.get(groupPosition - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With one child per group, this is always 0 in practice.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, final ViewGroup parent) {

			// Inflates only when the list offers no recycled view; a recycled view keeps its old
			// text if the lookup below fails.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mCtxt
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.mrt_description_expandablelistview_content,
						null);
			}

			final TextView content = (TextView) convertView
					.findViewById(R.id.mrt_description_expandablelistview_content_textview);
			ImageView content_bottomline = (ImageView) convertView
					.findViewById(R.id.mrt_description_expandablelistview_content_bottomline);
			content_bottomline
					.setVisibility(android.view.View.VISIBLE);

			// Child text is the line_service string of array element groupPosition-1; a missing
			// key leaves the previous text in place.
			try {
				content.setText(lineservice_list.getJSONObject(
						groupPosition - 1).getString("line_service"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			mrt_serviceinfo_listview.setFooterDividersEnabled(false);

			// Tapping the child collapses its group and shows again the view tagged with
			// selectList, which is the banner hidden by the title tap. If no view carries that
			// tag, the resulting NullPointerException is caught and printed.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						mrt_serviceinfo_listview
								.collapseGroup(groupPosition);
						((LinearLayout) parent.findViewWithTag(selectList))
								.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}				
				}				
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group, the header included, reports exactly one child.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object row = null;
			try {
				// Same offset as getChild: group n maps to array index n-1.
				row = lineservice_list.get(groupPosition - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}

		@Override
		public int getGroupCount() {
			// One extra group for the header at position 0. For example, a 3-entry array gives 4
			// groups, and positions 1 to 3 map to indexes 0 to 2.
			return lineservice_list.length() + 1;

		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupTypeCount() {
			// Type 0 is the header layout and type 1 the line title layout. Recycling only within
			// a type keeps the findViewById calls below matching their layout.
			return 2;
		}

		@Override
		public int getGroupType(int groupPosition) {
			return groupPosition == 0 ? 0 : 1;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Positions other than 0 get a line title row; position 0 gets the header built in the
			// else branch.
			if (groupPosition != 0) {
				if (convertView == null) {
					LayoutInflater inf = (LayoutInflater) mCtxt
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inf
							.inflate(
									R.layout.mrt_description_expandablelistview_title,
									null);
				}

				TextView title = (TextView) convertView
						.findViewById(R.id.mrt_description_expandablelistview_title_textview);
				// Cleans the line_name for display. It removes double quotes, turns a literal
				// backslash-n and "__newline__" into <br>, then strips every run of digits before
				// Html.fromHtml renders it. For example, A2__newline__B becomes A2<br>B, then
				// A<br>B, shown as two lines.
				try {
					title.setText(Html.fromHtml(lineservice_list.getJSONObject(
							groupPosition - 1).getString("line_name")
							.replace("\"", "").replaceAll("\\\\n", "<br>")
							.replace("__newline__", "<br>")
							.replaceAll("(\\d+)", "")));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ImageView mrt_icon = (ImageView) convertView
						.findViewById(R.id.mrt_description_expandablelistview_title_icon);

				// The icon comes from the raw name before digits are stripped, and the first of
				// 1..5 found wins, so a name containing "1" always gets icon_metro1 even if it
				// also contains "2". A name with none of these digits shows no icon.
				try {
					if (lineservice_list.getJSONObject(groupPosition - 1)
							.getString("line_name").contains("1")) {
						mrt_icon.setImageResource(R.drawable.icon_metro1);
					} else if (lineservice_list.getJSONObject(groupPosition - 1)
							.getString("line_name").contains("2")) {
						mrt_icon.setImageResource(R.drawable.icon_metro2);
					} else if (lineservice_list.getJSONObject(groupPosition - 1)
							.getString("line_name").contains("3")) {
						mrt_icon.setImageResource(R.drawable.icon_metro3);
					} else if (lineservice_list.getJSONObject(groupPosition - 1)
							.getString("line_name").contains("4")) {
						mrt_icon.setImageResource(R.drawable.icon_metro4);
					} else if (lineservice_list.getJSONObject(groupPosition - 1)
							.getString("line_name").contains("5")) {
						mrt_icon.setImageResource(R.drawable.icon_metro5);
					} else {
						mrt_icon.setImageDrawable(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				final LinearLayout banner_layout = (LinearLayout) convertView
						.findViewById(R.id.banner_layout);

				final UdnHybridAdView hybridAdView = (UdnHybridAdView) convertView.findViewById(R.id.hybridAdView);

				// Only the title at group position 2 configures and loads the hybrid ad; every
				// other title hides it, which also resets a recycled view that once held the ad.
				if (groupPosition == 2) {
					// Uses Build.SERIAL as the device id passed to the ad view.
					hybridAdView.setDeviceId(Build.SERIAL);
					hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
					hybridAdView.setAdListener(new UdnHybridAdViewListener() {
						@Override
                        public void onAdReplaced() {
                        }

						@Override
                        public void onAdFailedToLoad(final UdnAdErrorCode errorCode, final String status) {
                        }

						@Override
                        public void onAdFailedToReplace(final UdnAdErrorCode errorCode, final String status) {
                        }

						// On load, the ad view is shown. When metadata exists, an impression event
						// whose value is the path /campaign/group/ad/id goes to Analytics and to
						// the Kinesis stream.
						@Override
                        public void onAdLoaded() {
                            Log.d("onAdLoaded","success");
							hybridAdView.setVisibility(View.VISIBLE);
							if (null != hybridAdView.getUdnAdMetaData()) {
								new Analytics().GoogleAnalytics_send(mCtxt,
										"坐捷運/服務資訊/" + mCurrentStation,
										"行銷平台","曝光數",
										"/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getCampaignName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getGroupName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData().getAdName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getId(), 0L);

                                // Kinesis 精準行銷
                                try {
                                    // The stream record is a one-element array of label, value,
                                    // category and action. Any exception while building or sending
                                    // it is printed and swallowed, so the ad stays shown.
                                    Kinesis obj = new Kinesis();
                                    obj.init(mCtxt);

                                    JSONArray attributes = new JSONArray();
                                    JSONObject att_object = new JSONObject();
                                    att_object.put("label","廣告素材")
                                            .put("value", "/" + hybridAdView.getUdnAdMetaData().getCampaignName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getGroupName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getAdName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getId())
                                            .put("category","精準行銷")
                                            .put("action","精準_廣告曝光");
                                    attributes.put(att_object);
                                    obj.stream_put(getActivity(), attributes, null);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Kinesis 精準行銷 End

							}
                        }

						// A tapped ad URL opens in the in-app browser first, then a click event
						// with the same /campaign/group/ad/id path is logged to Analytics and
						// Kinesis.
						@Override
                        public void onOverrideUrlLoading(String url) {
							InAppBrowserActivity.show(mCtxt,
									url, InAppBrowserActivity.PRIMARY_COLOR_WHITE);
							if (null != hybridAdView.getUdnAdMetaData()) {
								new Analytics().GoogleAnalytics_send(mCtxt,
										"坐捷運/服務資訊/" + mCurrentStation,
										"行銷平台","點擊數",
										"/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getCampaignName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getGroupName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getAdName()
												+ "/"
												+ hybridAdView
														.getUdnAdMetaData()
														.getId(), 0L);

                                // Kinesis 精準行銷
                                try {
                                    Kinesis obj = new Kinesis();
                                    obj.init(mCtxt);

                                    JSONArray attributes = new JSONArray();
                                    JSONObject att_object = new JSONObject();
                                    att_object.put("label","廣告素材")
                                            .put("value", "/" + hybridAdView.getUdnAdMetaData().getCampaignName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getGroupName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getAdName() + "/" +
                                                    hybridAdView.getUdnAdMetaData().getId())
                                            .put("category","精準行銷")
                                            .put("action","精準_廣告點擊");
                                    attributes.put(att_object);
                                    obj.stream_put(mCtxt, attributes, null);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Kinesis 精準行銷 End

							}
                        }
					});
					// The ad unit id is set after the listener is attached and before loadAd.
					hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
					hybridAdView.loadAd(true);
				} else {
					hybridAdView.setVisibility(View.GONE);
				}

				// The banner is hidden only for the title last opened by a tap while it is still
				// expanded. After onGroupExpand collapses it because another group opened, the
				// next rebind shows the banner again.
				if (selectList == groupPosition && isExpanded) {
					banner_layout.setVisibility(View.GONE);
				} else {
					banner_layout.setVisibility(View.VISIBLE);
				}

				// The tap toggles on banner visibility rather than on expansion state. If the
				// banner is visible, it is hidden, tagged with this position for the child's
				// lookup, and recorded in selectList, then the group is expanded, which triggers
				// onGroupExpand. Otherwise the banner is shown and the group collapsed.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (banner_layout.getVisibility() == View.VISIBLE) {
							banner_layout.setVisibility(View.GONE);
							banner_layout.setTag(groupPosition);
							selectList = groupPosition;
							mrt_serviceinfo_listview.expandGroup(groupPosition);
						} else {
							banner_layout.setVisibility(View.VISIBLE);
							mrt_serviceinfo_listview
									.collapseGroup(groupPosition);
						}

					}

				});

			} else {
				if (convertView == null) {
					LayoutInflater inf = (LayoutInflater) mCtxt
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inf.inflate(R.layout.mrt_serviceinfo_header,
							null);
				}
				final PublisherAdView mrt_service_adView = (PublisherAdView) convertView
						.findViewById(R.id.mrt_service_adView);
				final ImageView mrt_service_block = (ImageView) convertView
						.findViewById(R.id.mrt_service_block);

				// AD_status decides whether the header ad and its block image are shown.
				// dfpAD_status then decides whether a request is sent, so with it false the ad is
				// hidden while the block image can stay visible.
				if (PublicVariable.getAD_status(getActivity())) {
					mrt_service_adView.setVisibility(View.VISIBLE);
					mrt_service_block.setVisibility(View.VISIBLE);
				} else {
					mrt_service_adView.setVisibility(View.GONE);
					mrt_service_block.setVisibility(View.GONE);
				}

				final PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
						.build();

				if (PublicVariable.dfpAD_status)
					mrt_service_adView.loadAd(adRequest);
				else
					mrt_service_adView.setVisibility(View.GONE);

				// The listener is attached after loadAd. A failed load hides both the ad and its
				// block image.
				mrt_service_adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						mrt_service_adView.setVisibility(View.GONE);
						mrt_service_block.setVisibility(View.GONE);
					}
				});

				ImageView icon_ubike_work_image = (ImageView) convertView
						.findViewById(R.id.icon_ubike_work_image);

				ImageView icon_ubike_holi_image = (ImageView) convertView
						.findViewById(R.id.icon_ubike_holi_image);

				ImageView icon_toilet_in_image = (ImageView) convertView
						.findViewById(R.id.icon_toilet_in_image);

				ImageView icon_toilet_out_image = (ImageView) convertView
						.findViewById(R.id.icon_toilet_out_image);

				// Each icon shows icon_true only when its key exists and holds the integer 1, and
				// icon_false otherwise. A non-numeric value throws JSONException, which skips the
				// icons after it in this block.
				try {
					if (mrt_object.has("toiletsIn")
							&& mrt_object.getInt("toiletsIn") == 1) {
						icon_toilet_in_image
								.setImageResource(R.drawable.icon_true);
					} else {
						icon_toilet_in_image
								.setImageResource(R.drawable.icon_false);
					}

					if (mrt_object.has("toiletsOut")
							&& mrt_object.getInt("toiletsOut") == 1) {
						icon_toilet_out_image
								.setImageResource(R.drawable.icon_true);
					} else {
						icon_toilet_out_image
								.setImageResource(R.drawable.icon_false);
					}

					if (mrt_object.has("bikeOnWorkingdays")
							&& mrt_object.getInt("bikeOnWorkingdays") == 1) {
						icon_ubike_work_image
								.setImageResource(R.drawable.icon_true);
					} else {
						icon_ubike_work_image
								.setImageResource(R.drawable.icon_false);
					}

					if (mrt_object.has("bikeOnHolidays")
							&& mrt_object.getInt("bikeOnHolidays") == 1) {
						icon_ubike_holi_image
								.setImageResource(R.drawable.icon_true);
					} else {
						icon_ubike_holi_image
								.setImageResource(R.drawable.icon_false);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty click listener consumes taps on the header row, so tapping it does not
				// expand or collapse group 0 through the list.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

					}

				});
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not reported as stable.
			return false;
		}

	}

	/**
	 * Collapses every group except the one just expanded, the header included. For example, with 4
	 * groups, expanding 2 collapses 0, 1 and 3; collapsing an already closed group does nothing.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		int len = adapter.getGroupCount();
		for (int i = 0; i < len; i++) {
			if (i != groupPosition) {
				mrt_serviceinfo_listview.collapseGroup(i);
			}
		}
	}
}
