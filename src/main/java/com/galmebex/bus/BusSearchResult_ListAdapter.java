/*
 * Feeds a list view with one row per bus stop, drawing each row from parallel lists held by index:
 * stop names, arrival times, plate strings and boolean flags. The constructor keeps the caller's
 * list objects, and updateReceiptsList refills three of them in place before asking the view to
 * redraw. getView reuses rows through a ViewTag holder and sets the row's time label, icon, plate
 * text and background. The background marks the current stop or alternates by row. The stop-name
 * list sets the row count, and shorter side lists are tolerated through size checks and caught
 * index errors.
 */
package com.galmebex.bus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

public class BusSearchResult_ListAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	/**
	 * The four lists are parallel: entry i of each describes row i, and only list decides how many
	 * rows exist.
	 */
	ArrayList<String> list = null;
	ArrayList<Integer> time_list = null;
	ArrayList<String> carlist = null;
	ArrayList<Boolean> floor_list = null;
	String currentStop;

	/**
	 * The lists are stored as given, not copied, so changes the caller makes to them show up on
	 * the next redraw.
	 */
	public BusSearchResult_ListAdapter(Context ctxt, ArrayList<String> BusStopArray,
			ArrayList<Integer> BusStopTime, ArrayList<String> BusPlateArray, 
			ArrayList<Boolean> floor_list, String currentStop) {

		myInflater = LayoutInflater.from(ctxt);
		list = BusStopArray;
		time_list = BusStopTime;
		carlist = BusPlateArray;
		this.floor_list = floor_list;
		this.currentStop = currentStop;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// indexOf returns the first match, so duplicate names share an id: for stops A, B, A,
		// position 2 gets id 0.
		return list.indexOf(getItem(position));
	}

	class ViewTag {
		TextView BusStopName, BusStopTime, BusPlate;
		RelativeLayout bussearchresult_listadapter_layout;
		ImageView bussearchresult_listadapter_disabled;

		public ViewTag(TextView BusStopName, TextView BusStopTime, 
				RelativeLayout bussearchresult_listadapter_layout,
				TextView BusPlate, ImageView bussearchresult_listadapter_disabled) {
			this.BusStopName = BusStopName;
			this.BusStopTime = BusStopTime;
			this.bussearchresult_listadapter_layout = bussearchresult_listadapter_layout;
			this.BusPlate = BusPlate;
			this.bussearchresult_listadapter_disabled = bussearchresult_listadapter_disabled;
		}
	}

	/**
	 * The stop, time and plate lists are replaced here. The floor list keeps its old
	 * contents, so it must still line up with the new stops.
	 */
	public void updateReceiptsList(ArrayList<String> BusStopArray,
			ArrayList<Integer> BusStopTime, ArrayList<String> BusPlateArray) {

		// Each list is cleared before its refill, so an argument that is the same object as the
		// held list would end up empty.
		list.clear();
		time_list.clear();
		carlist.clear();
		list.addAll(BusStopArray);
		time_list.addAll(BusStopTime);
		carlist.addAll(BusPlateArray);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;

		// A new row is inflated and its child views looked up once, while a recycled row brings
		// its ViewTag back through the tag.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.bussearchresult_listadapter, null);

			viewTag = new ViewTag(
					(TextView) convertView.findViewById(R.id.bussearchresult_listadapter_text),
					(TextView) convertView.
					findViewById(R.id.bussearchresult_listadapter_time),
					(RelativeLayout) convertView.
					findViewById(R.id.bussearchresult_listadapter_layout),
					(TextView) convertView.
					findViewById(R.id.bussearchresult_listadapter_plate),
					(ImageView) convertView.
					findViewById(R.id.bussearchresult_listadapter_disabled));
			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		String busStopName = (String) getItem(position);
		
		// If either list is empty, every row shows the loading label.
		if(time_list.size() != 0 && list.size() != 0) {
			try {
				// Values 0 and 1 both give the same near label. Values 2 to 3 show the count on
				// the near background, e.g. 2 gives "2分鐘", and 4 to 900 use the plain background.
				if (time_list.get(position) <= 1 && time_list.get(position) > 0) {
					viewTag.BusStopTime.setText("即將進站");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count_near);
				} else if (time_list.get(position) <= 3 && time_list.get(position) > 1) {
					viewTag.BusStopTime.setText(String.valueOf(time_list.get(position)) + "分鐘");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count_near);
				} else if (time_list.get(position) > 3 && time_list.get(position) <= 900) {
					viewTag.BusStopTime.setText(String.valueOf(time_list.get(position)) + "分鐘");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if (time_list.get(position) == 997) {
					viewTag.BusStopTime.setText("尚未發車");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if (time_list.get(position) == 998) {
					viewTag.BusStopTime.setText("此站不停");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if (time_list.get(position) == 999) {
					viewTag.BusStopTime.setText("末班已過");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if (time_list.get(position) == 1000) {
					viewTag.BusStopTime.setText("查無資料");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if (time_list.get(position) == 1001) {					
					viewTag.BusStopTime.setText("已無班車");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				} else if(time_list.get(position) == 0) {
					viewTag.BusStopTime.setText("即將進站");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count_near);
				} else {
					viewTag.BusStopTime.setText("loading..");
					viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			viewTag.BusStopTime.setText("loading..");
			viewTag.BusStopTime.setBackgroundResource(R.drawable.bg_count);
		}
		
		// A true flag shows the icon, while an empty flag list hides it.
		if(floor_list.size() > 0) {
			try {
				if(floor_list.get(position)) {
					viewTag.bussearchresult_listadapter_disabled.setVisibility(View.VISIBLE);
				} else {
					viewTag.bussearchresult_listadapter_disabled.setVisibility(View.GONE);
				}
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		} else {
			viewTag.bussearchresult_listadapter_disabled.setVisibility(View.GONE);
		}

		if(carlist.size() > 0) {
			try {
				// An empty plate string hides the text with INVISIBLE rather than GONE, so the
				// plate keeps its space and the row layout stays the same.
				if(carlist.get(position).isEmpty()) {
					viewTag.BusPlate.setText("");
					viewTag.BusPlate.setVisibility(View.INVISIBLE);
				} else {
					viewTag.BusPlate.setText(carlist.get(position));
					viewTag.BusPlate.setVisibility(View.VISIBLE);
				}
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		} else {
			viewTag.BusPlate.setText("");
			viewTag.BusPlate.setVisibility(View.INVISIBLE);
		}

		viewTag.BusStopName.setText(busStopName);

		// The current stop's highlight takes priority over striping. Other rows are grey on even
		// positions and white on odd ones.
		if (currentStop != null && currentStop.equals(busStopName)) {
			viewTag.bussearchresult_listadapter_layout.setBackgroundColor(Color.rgb(255, 230, 143));
		} else if(position % 2 == 0){
			viewTag.bussearchresult_listadapter_layout.setBackgroundColor(Color.rgb(244, 244, 244));
		} else {
			viewTag.bussearchresult_listadapter_layout.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}
}
