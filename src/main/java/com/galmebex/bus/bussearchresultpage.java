/*
 * Shows one bus route as two swipeable lists of stops, one per direction, and keeps their arrival
 * estimates current. onCreate reads the route from the intent extras and logs the visit. It loads
 * the stop names from the local BusSQLite database and starts a GetEstimateTimeTask. That task
 * downloads a JSON array of stop entries off the main thread and turns each entry's estimate into
 * a number. Its onPostExecute then refills the shared lists that the list adapters read. The
 * AutoUpdate runnable starts a new download about every sixteen seconds, but only while the
 * activity is resumed.
 */
package com.galmebex.bus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class bussearchresultpage extends FragmentActivity {
	String enter_type, current_stop, city;
	TextView BusRouteTitleText, textview1, textview2;
	BusRouteModel route_TabTitle;
	public BusSQLite dbHelper;
	ProgressBar update_progressBar;
	PublisherAdView bus_searchresult_adView;
	ArrayList<BusStopModel> bsm_list;

	// 去程 go_list
	public ArrayList<String> BusArraylist_go = new ArrayList<String>();

	// 回程 back_list
	public ArrayList<String> BusArraylist_back = new ArrayList<String>();

	// 去程估計時長 go_time_list
	public ArrayList<Integer> BusArraylist_go_time = new ArrayList<Integer>();

	// 回程估計時長 back_time_list
	public ArrayList<Integer> BusArraylist_back_time = new ArrayList<Integer>();

	// 去程牌照 go_plate_list
	private ArrayList<String> BusPlateArraylist_go = new ArrayList<String>();

	// 回程牌照 back_plate_List
	private ArrayList<String> BusPlateArraylist_back = new ArrayList<String>();

	/**
	 * Per stop on the outbound page: true when the entry's "floor" field is "l".
	 */
	private ArrayList<Boolean> BusFloor_go = new ArrayList<Boolean>();

	private ArrayList<Boolean> BusFloor_back = new ArrayList<Boolean>();

	// bundle 的值
	Bundle bundle;
	String goBack;

	/**
	 * These adapters start out bound to the shared lists above. Each successful download replaces
	 * both of them with new adapters.
	 */
	BusSearchResult_ListAdapter bsrlAdapter_go, bsrlAdapter_back;
	private Context mContext;
	
	Toast update_toast;

	ListView listview1, listview2;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(9)
	public void onCreate(Bundle savedInstanceState) {
		// The steps below run in a set order. The adapters must exist before getBusRouteDetail
		// calls notifyDataSetChanged on them. route_TabTitle must be assigned before the pager
		// asks for tab titles.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bussearchresultpage_go);
		mContext = this;
		dbHelper = new BusSQLite(this);
		bus_searchresult_adView = (PublisherAdView) findViewById(R.id.bus_searchresult_adView);
		dfp_loading(bus_searchresult_adView);

		bundle = this.getIntent().getExtras();
		enter_type = bundle.getString("enter_type");
		goBack = bundle.getString("goBack");
		current_stop = bundle.getString("current_stop");
		city = bundle.getString("city");

		try {
			// A failure anywhere in this event report is printed and ignored, so it never stops
			// the screen from being built.
			Kinesis kinesis = new Kinesis(); // creation of the client

			kinesis.init(mContext);

			org.json.JSONArray attributes = new org.json.JSONArray();
			org.json.JSONObject att_object = new org.json.JSONObject();

			att_object
					.put("label", "公車路線")
					.put("value", bundle.getString("routeZh"))
					.put("category", "大眾運輸")
					.put("action", "通勤;購物");
			attributes.put(att_object);
			kinesis.stream_put(mContext, attributes, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Analytics ga = new Analytics();
		ga.GoogleAnalytics_send(this,
				"/等公車/路線表/" + bundle.getString("routeZh"), null, null, null, 0);

		// The same layout is inflated twice, giving two independent pages. Each has its own
		// ListView and its own warning TextView.
		View page_view = getLayoutInflater().inflate(
				R.layout.bus_resultpage_contentlayout, null);
		View page_view2 = getLayoutInflater().inflate(
				R.layout.bus_resultpage_contentlayout, null);

		listview1 = (ListView) page_view.findViewById(R.id.listView);
		listview2 = (ListView) page_view2.findViewById(R.id.listView);
		textview1 = (TextView) page_view.findViewById(R.id.warn_text);
		textview2 = (TextView) page_view2.findViewById(R.id.warn_text);
		update_progressBar = (ProgressBar) findViewById(R.id.update_progressBar);
		update_progressBar.setMax(100);

		bsrlAdapter_go = new BusSearchResult_ListAdapter(
				bussearchresultpage.this, BusArraylist_go, BusArraylist_go_time,
				BusPlateArraylist_go, BusFloor_go, current_stop);
		bsrlAdapter_back = new BusSearchResult_ListAdapter(
				bussearchresultpage.this, BusArraylist_back,
				BusArraylist_back_time, BusPlateArraylist_back, BusFloor_back,
				current_stop);

		Vector<View> pages = new Vector<View>();
		pages.add(page_view);
		pages.add(page_view2);
		ViewPager vp = (ViewPager) findViewById(R.id.bus_list_viewpager);
		CustomPagerAdapter adapter = new CustomPagerAdapter(mContext, pages);
		vp.setAdapter(adapter);

		PagerTabStrip pagetab = (PagerTabStrip) findViewById(R.id.bus_list_pagetab);
		pagetab.animate();
		pagetab.setTabIndicatorColor(0xffE4E4E4);

		listview1.setAdapter(bsrlAdapter_go);
		listview2.setAdapter(bsrlAdapter_back);

		ActionBar ab = getActionBar();
		// The home button calls are made only on API level 14 and above.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
		if (ab != null) {
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
			ab.setCustomView(R.layout.actionbar_layout);

			TextView acbText = (TextView) findViewById(R.id.actionbar_text);
			if (enter_type.equals("bus")) {
				acbText.setText(getResources().getString(R.string.bus_title));
			} else if (enter_type.equals("line")) {
				acbText.setText(getResources().getString(
						R.string.bus_searchline_title));
			} else if (enter_type.equals("stop")) {
				acbText.setText(getResources().getString(
						R.string.bus_searchservice_title));
			}
			// A manual reload adds the city to the request, and for city "22" also the URL-encoded
			// route name. Any other city value does nothing on tap. The automatic requests send
			// only the routeID.
			ImageView reload = (ImageView) findViewById(R.id.icon_reload);
			reload.setVisibility(View.VISIBLE);
			reload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (city.equals("10")) {
						new GetEstimateTimeTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										API_Connection.BusRouteAPI
												+ bundle.getString("routeID")
												+ "&city="
												+ bundle.getString("city"));
					} else if (city.equals("22")) {
						new GetEstimateTimeTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										API_Connection.BusRouteAPI
												+ bundle.getString("routeID")
												+ "&routeZh="
												+ Uri.encode(bundle.getString("routeZh"))
												+ "&city="
												+ bundle.getString("city"));
					}
				}
			});

		}
		BusRouteTitleText = (TextView) findViewById(R.id.BusRouteTitleText);

		getBusRouteDetail();

		// A "0" value opens the outbound page. Any other value opens page index 1.
		if (goBack.equals("0")) {
			// 所回傳的值是 去程 , 就要把 ViewPager規定傳值到currentItem 設定在第1個
			vp.setCurrentItem(0);
		} else {
			// 所回傳的值是 回程 , 就要把 ViewPager規定傳值到currentItem 設定在第2個
			vp.setCurrentItem(1);
		}

		new GetEstimateTimeTask()
				.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						API_Connection.BusRouteAPI
								+ bundle.getString("routeID"));

		// The first tick runs after 500 ms. onResume clears this post and posts it again right
		// after, so only one ticker stays pending.
		handler.postDelayed(AutoUpdate, 500);
	}

	/**
	 * A request is made only when the global ad flag is set. Once an ad loads, it is shown or
	 * hidden again by reading getAD_status. Any load failure hides the view.
	 */
	public void dfp_loading(final PublisherAdView adview) {
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		if (PublicVariable.dfpAD_status)
			adview.loadAd(adRequest);
		else
			adview.setVisibility(View.GONE);

		adview.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (PublicVariable.getAD_status(mContext))
					adview.setVisibility(View.VISIBLE);
				else
					adview.setVisibility(View.GONE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adview.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Hands out the two pre-built page views by position. Pages are added to and removed from the
	 * container, but never re-created.
	 */
	public class CustomPagerAdapter extends PagerAdapter {
		private Vector<View> pages;

		public CustomPagerAdapter(Context context, Vector<View> pages) {
			super();
			this.pages = pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page 0 is titled toward the destination and page 1 toward the departure stop.
			// route_TabTitle is read from the database in getBusRouteDetail.
			return position == 0 ? "往"
					+ route_TabTitle.getdestinationZh() : "往"
					+ route_TabTitle.getdepartureZh();
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private Handler handler = new Handler();
	int timer = 0;

	// 每秒計數一次, 計數超過 15 後重新抓取估計時間及車牌
	private Runnable AutoUpdate = new Runnable() {
		// The runnable re-posts itself every 1000 ms and counts up to 15; the run after that
		// starts a download and resets the count. After the first 500 ms delay, the first download
		// starts at about 15.5 s, and the next ones come 16 s apart. The re-post sits outside the
		// try block, so even a failed run keeps the ticker alive.
		public void run() {
			try {
				if (timer >= 15) {
					new GetEstimateTimeTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									API_Connection.BusRouteAPI
											+ bundle.getString("routeID"));
					timer = 0;

				} else {
					timer++;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Set after the first successful download has scrolled both lists to the current stop. Later
	 * refreshes keep the user's scroll position instead.
	 */
	boolean smooth_status = false;

	class GetEstimateTimeTask extends AsyncTask<String, Integer, String> {

		/**
		 * Per-run buffers, filled on the background thread. They are copied into the activity's
		 * lists only in onPostExecute.
		 */
		ArrayList<Integer> go_list, back_list;
		ArrayList<String> go_plate_list, back_plate_list,
				online_go_stop_list, online_back_stop_list;
		ArrayList<Boolean> floor_go_list, floor_back_list;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			go_list = new ArrayList<Integer>();
			back_list = new ArrayList<Integer>();
			go_plate_list = new ArrayList<String>();
			back_plate_list = new ArrayList<String>();
			online_go_stop_list = new ArrayList<String>();
			online_back_stop_list = new ArrayList<String>();
			floor_go_list = new ArrayList<Boolean>();
			floor_back_list = new ArrayList<Boolean>();
			// Any earlier toast is cancelled first, so repeated refreshes do not queue up
			// messages.
			if (update_toast != null) {
				update_toast.cancel();
				update_toast = Toast.makeText(mContext, "路線表更新中...", Toast.LENGTH_SHORT);
				update_toast.show();
			} else {
				update_toast = Toast.makeText(mContext, "路線表更新中...", Toast.LENGTH_SHORT);
				update_toast.show();
			}
			update_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			update_progressBar.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = null;
			InputStream in = null;
			try {
				// build url
				URL url = new URL(params[0]);
				Log.d("bus_url", "" + params[0]);
				// open connection
				conn = (HttpURLConnection) url
						.openConnection();
				// set HTTP request method to get
				conn.setRequestMethod("GET");
				// set network timeout
				conn.setConnectTimeout(10 * 1000);
				// connect
				conn.connect();

				in = new BufferedInputStream(
						conn.getInputStream());
				BufferedReader bReader = new BufferedReader(
						new InputStreamReader(in, "utf-8"), 8);
				StringBuilder sBuilder = new StringBuilder();
				String line = null;
				while ((line = bReader.readLine()) != null) {
					sBuilder.append(line + "\n");
				}
				in.close();

				JSONArray jsonMainNode = new JSONArray(sBuilder.toString());

				for (int j = 0; j < jsonMainNode.length(); j++) {
					JSONObject jsonChildNode = jsonMainNode.getJSONObject(j);

					// Entries whose goBack is "0" go to the outbound lists, and every other value
					// goes to the return lists. Each kept entry adds exactly one stop name, one
					// time and one floor flag, so those three lists stay the same length.
					if (jsonChildNode.getString("goBack").equals("0")) { // 如果是
																			// 0,
																			// 則判定去程顯示中
						// level 路線在網路上的單一停靠站名稱
						online_go_stop_list.add(jsonChildNode
								.getString("stopZh"));

						if (jsonChildNode.getString("estimateTime").equals("")) {
							// 沒有估計時間時以 1000 代表
							go_list.add(1000);
						} else if (jsonChildNode.optInt("estimateTime") == -3) {
							go_list.add(999);
						} else if (jsonChildNode.optInt("estimateTime") == -4) {
							go_list.add(1001);
						} else if (jsonChildNode.optInt("estimateTime") == -2) {
							go_list.add(998);
						} else if (jsonChildNode.optInt("estimateTime") == -1) {
							go_list.add(997);
						} else if (jsonChildNode.optInt("estimateTime") >= 0
								&& jsonChildNode.getString("city").equals("22")) {
							// For city "22", a value of 125 is kept as 125. For city "10" or any
							// other city, it is divided by 60 with integer division, giving 2.
							go_list.add(jsonChildNode.optInt("estimateTime"));
						} else if (jsonChildNode.optInt("estimateTime") >= 0
								&& jsonChildNode.getString("city").equals("10")) {
							go_list.add(jsonChildNode.optInt("estimateTime") / 60);
						} else {
							go_list.add(jsonChildNode.optInt("estimateTime") / 60);
						}

						if (jsonChildNode.has("floor")
								&& jsonChildNode.getString("floor").equals("l")) {
							floor_go_list.add(true);
						} else {
							floor_go_list.add(false);
						}
					}
					else {
						// level 路線在網路上的單一停靠站名稱
						online_back_stop_list.add(jsonChildNode
								.getString("stopZh"));

						if (jsonChildNode.getString("estimateTime").equals("")) {
							back_list.add(1000);
						} else if (jsonChildNode.optInt("estimateTime") == -4) {
							back_list.add(1001);
						} else if (jsonChildNode.optInt("estimateTime") == -3) {
							back_list.add(999);
						} else if (jsonChildNode.optInt("estimateTime") == -2) {
							back_list.add(998);
						} else if (jsonChildNode.optInt("estimateTime") == -1) {
							back_list.add(997);
						} else if (jsonChildNode.optInt("estimateTime") >= 0
								&& jsonChildNode.getString("city").equals("22")) {
							back_list.add(jsonChildNode.optInt("estimateTime"));
						} else if (jsonChildNode.optInt("estimateTime") >= 0
								&& jsonChildNode.getString("city").equals("10")) {
							back_list
									.add(jsonChildNode.optInt("estimateTime") / 60);
						} else {
							back_list
									.add(jsonChildNode.optInt("estimateTime") / 60);
						}

						if (jsonChildNode.has("floor")
								&& jsonChildNode.getString("floor").equals("l")) {
							floor_back_list.add(true);
						} else {
							floor_back_list.add(false);
						}
					}
					// Plates are added only when goBack is exactly "0" or "1". This is a separate
					// check from the stop and time lists above.
					if (jsonChildNode.getString("goBack").equals("0")) { // 如果是
																			// 0
						go_plate_list
								.add(jsonChildNode.getString("bus_plate")); // 則加入去程的車牌值
					}
					// 如果是 1
					else if (jsonChildNode.getString("goBack").equals("1")) {
						back_plate_list.add(jsonChildNode
								.getString("bus_plate")); // 則加入回程的車牌值
					}

					// Progress is the index before the current entry as a share of the total. For
					// 50 entries, entry 25 reports 50, and the last one reports 98.
					publishProgress((int) ((j / (float) jsonMainNode.length()) * 100));
				}

				// Any caught exception skips this line and falls through to return null.
				// onPostExecute then treats null as failure.
				return "ok";

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		/**
		 * Joins lines with no separator in between. If a read error occurs, it is printed and the
		 * text read so far is returned.
		 */
		private StringBuilder inputStreamToString(InputStream is) {
			String rLine = "";
			StringBuilder answer = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			try {
				while ((rLine = rd.readLine()) != null) {
					answer.append(rLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return answer;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress bar is hidden whether the download succeeded or not.
			update_progressBar.setVisibility(View.GONE);
			if (result == null) {
				return;
			}

			// The shared lists are cleared and refilled only after the whole response has
			// parsed; a network or JSON error leaves the previous data in place. This runs on
			// the main thread, where the adapters read the same lists.
			BusArraylist_go_time.clear();
			BusArraylist_back_time.clear();
			BusPlateArraylist_go.clear();
			BusPlateArraylist_back.clear();
			BusFloor_go.clear();
			BusFloor_back.clear();

			BusArraylist_go_time.addAll(go_list);
			BusArraylist_back_time.addAll(back_list);
			BusPlateArraylist_go.addAll(go_plate_list);
			BusPlateArraylist_back.addAll(back_plate_list);
			BusFloor_go.addAll(floor_go_list);
			BusFloor_back.addAll(floor_back_list);

			/*
			 * listView restore position
			 */
			Parcelable state = listview1.onSaveInstanceState();
			Parcelable state2 = listview2.onSaveInstanceState();
			// The stop names from the server are used only when both directions returned some.
			// Otherwise the names from the database are kept. The floor flags passed here are this
			// task's own lists.
			if (online_go_stop_list != null && online_go_stop_list.size() > 0
					&& online_back_stop_list != null
					&& online_back_stop_list.size() > 0) {

				bsrlAdapter_go = new BusSearchResult_ListAdapter(mContext,
						online_go_stop_list, BusArraylist_go_time,
						BusPlateArraylist_go, floor_go_list, current_stop);
				bsrlAdapter_back = new BusSearchResult_ListAdapter(mContext,
						online_back_stop_list, BusArraylist_back_time,
						BusPlateArraylist_back, floor_back_list, current_stop);
			} else {
				bsrlAdapter_go = new BusSearchResult_ListAdapter(mContext,
						BusArraylist_go, BusArraylist_go_time,
						BusPlateArraylist_go, floor_go_list, current_stop);
				bsrlAdapter_back = new BusSearchResult_ListAdapter(mContext,
						BusArraylist_back, BusArraylist_back_time,
						BusPlateArraylist_back, floor_back_list, current_stop);
			}
			listview1.setAdapter(bsrlAdapter_go);
			listview2.setAdapter(bsrlAdapter_back);
			listview1.onRestoreInstanceState(state);
			listview2.onRestoreInstanceState(state2);

			/*
			 * 透過 ArrayList 的indexOf, 來找到目前停靠站的位置, 並塞到 listView的 setSelection
			 * current_stop, 則為 路線表按送出後回傳的 當下停靠站
			 */
			if (!smooth_status && current_stop != null
					&& online_go_stop_list != null
					&& online_back_stop_list != null) {
				// Selecting three rows before the current stop leaves it a little below the top. A
				// stop at index 10 gives selection 7.
				listview1.setSelection(online_go_stop_list.indexOf(current_stop) - 3);
				listview2.setSelection(online_back_stop_list.indexOf(current_stop) - 3);
				smooth_status = true;
			}

		}
	}

	/**
	 * Fills the two stop-name lists from the database, split by goBack "0" versus anything else.
	 * It then notifies the adapters so the pages show names before any estimates arrive.
	 */
	public void getBusRouteDetail() {
		BusRouteTitleText.setText(bundle.getString("routeZh"));
		bsm_list = dbHelper.getAllStopByrouteID(bundle.getString("routeID"));
		route_TabTitle = dbHelper.getRouteDetail(bundle
				.getString("routeID"));

		for (int i = 0; i < bsm_list.size(); i++) {
			if (bsm_list.get(i).getgoBack().equals("0")) {
				// 加入去程所有的站牌
				BusArraylist_go.add(bsm_list.get(i).getstopZh());
			} else {
				// 加入回程所有的站牌
				BusArraylist_back.add(bsm_list.get(i).getstopZh());
			}
		}
		// The outbound check comes first, so only one warning shows. If both directions are empty,
		// only the outbound page shows its message.
		if (BusArraylist_go.size() == 0) {
			textview1.setVisibility(View.VISIBLE);
			textview1.setText(bundle.getString("routeZh")
					+ "公車為單程路線\n僅提供'回程'路線資料");
		} else if (BusArraylist_back.size() == 0) {
			textview2.setVisibility(View.VISIBLE);
			textview2.setText(bundle.getString("routeZh")
					+ "公車為單程路線\n僅提供'去程'路線資料");

		}
		bsrlAdapter_go.notifyDataSetChanged();
		bsrlAdapter_back.notifyDataSetChanged();

		// This does the same initial scroll as the one after a download, but it does not set
		// smooth_status. The first successful download scrolls again using the server's stop
		// names.
		if (!smooth_status && current_stop != null && BusArraylist_go != null
				&& BusArraylist_back != null) {
			listview1.setSelection(BusArraylist_go.indexOf(current_stop) - 3);
			listview2.setSelection(BusArraylist_back.indexOf(current_stop) - 3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database helper is opened in onCreate and closed only here.
		dbHelper.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the ticker here is paired with onResume posting it again.
		handler.removeCallbacks(AutoUpdate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(AutoUpdate);
		handler.postDelayed(AutoUpdate, 500);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onResume runs after onRestart, and its removeCallbacks clears this post again before
		// adding its own.
		handler.postDelayed(AutoUpdate, 500);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Leaving through the home button uses the same slide-out animation as the back
			// button.
			finish();
			overridePendingTransition(R.anim.translate_r2,
					R.anim.translate_r1);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.translate_r2,
				R.anim.translate_r1);
	}
}
