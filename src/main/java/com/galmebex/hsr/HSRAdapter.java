/*
 * Binds a list of HSR_Model train rows to list items, and lets the user add or remove each train
 * as a favorite. Each row shows the train number, the departure and arrival times chosen by the
 * Start and End column keys, an alternating background, a through icon and a heart image. On every
 * getView call, the adapter reads all favorite train numbers from FavoriteSQLite into the shared
 * tempStation list. The heart's touch listener checks that list to decide between adding and
 * removing a favorite. Each toggle writes the local database, starts a SyncFavorite_Task, and on
 * an add also sends a Kinesis record and a Google Analytics event.
 */
package com.galmebex.hsr;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.udnserver.SyncFavorite_Task;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSRAdapter extends BaseAdapter {
	private LayoutInflater myInflater;

	Context mContext;
	/**
	 * Each key is one of "Schedule_0" through "Schedule_11" and picks which model getter supplies
	 * the time; any other value leaves the text view as it was, so a recycled row keeps its old
	 * text.
	 */
	String Start, End;
	/**
	 * Holds the caller's list object itself rather than a copy, so updateReceiptsList changes the
	 * caller's list as well.
	 */
	ArrayList<HSR_Model> list = null;
	String HSR_CarName;
	ArrayList<String> FavoriteArrayList;
	/**
	 * Rebuilt from the database on each getView call and shared by every row's touch listener, so
	 * an add or remove is seen by all rows at once.
	 */
	ArrayList<String> tempStation;
	String textContain;

	FavoriteSQLite fsq;

	/**
	 * Stays "guest" unless the "MemberID" preferences hold a "userid" value; this id keys every
	 * favorite write and sync.
	 */
	String member_id = "guest";
	
	public HSRAdapter(Context ctxt
			, ArrayList<HSR_Model> HSRArray
			, String StartStation, String EndStation
			, ArrayList<String> FavoriteList
			, FavoriteSQLite fsq) {
		this.myInflater = LayoutInflater.from(ctxt);	
		this.mContext = ctxt;
		this.fsq = fsq;

		list = HSRArray;
		Start = StartStation;
		End = EndStation;
		FavoriteArrayList = FavoriteList;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sp = ctxt.getSharedPreferences("MemberID", 0);			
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

		// indexOf returns the first element equal to the item, so if two equal models are in the
		// list, the later one gets the earlier one's id.
		return list.indexOf(getItem(position));
	}

	// 更新List function
		public void updateReceiptsList(ArrayList<HSR_Model> HSRArray) {
			// Clearing and refilling keeps the same list object before notifyDataSetChanged asks
			// the list view to redraw.
			list.clear();
			list.addAll(HSRArray);
			this.notifyDataSetChanged();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;

		// Inflates a row only when none is recycled, and keeps its child views in a ViewTag so
		// that later calls skip findViewById.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.hsr_adapter, null);

			viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.HSR_Love),
					(TextView) convertView.findViewById(R.id.HSR_CarText),
					(TextView) convertView.findViewById(R.id.HSR_StartText),
					(TextView) convertView.findViewById(R.id.HSR_EndText),
					(LinearLayout) convertView.findViewById(R.id.HSR_Love_Layout),
					(ImageView) convertView.findViewById(R.id.HSR_Throught),
					(LinearLayout) convertView.findViewById(R.id.HSR_Throught_Layout));

			convertView.setTag(viewTag);

		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		tempStation = new ArrayList<String>();


		// Queries the whole favorites table once for each row drawn, so the work per row grows
		// with the number of saved favorites.
		Cursor cursor = fsq.getFavoriteAll();

		/**============讀取已收藏的車次==============**/
		int rows_num = cursor.getCount();

		if (rows_num != 0) {
			cursor.moveToFirst();

			for(int i=0; i<rows_num; i++) {
				// Column 11 is read as the train number; fsq.create receives the train number as
				// its twelfth argument.
				HSR_CarName = cursor.getString(11);

				tempStation.add(HSR_CarName);
				cursor.moveToNext();
		    }
		}

		// Closed before binding so that each getView call leaves no open cursor behind.
		cursor.close();

		final HSR_Model hsrm = (HSR_Model) getItem(position);

		if(Start.equals("Schedule_0")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_0());
		} else if(Start.equals("Schedule_1")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_1());
		} else if(Start.equals("Schedule_2")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_2());
		} else if(Start.equals("Schedule_3")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_3());
		} else if(Start.equals("Schedule_4")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_4());
		} else if(Start.equals("Schedule_5")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_5());
		} else if(Start.equals("Schedule_6")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_6());
		} else if(Start.equals("Schedule_7")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_7());
		} else if(Start.equals("Schedule_8")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_8());
		} else if(Start.equals("Schedule_9")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_9());
		} else if(Start.equals("Schedule_10")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_10());
		} else if(Start.equals("Schedule_11")) {
			viewTag.HSR_StartText.setText(hsrm.getSchedule_11());
		}

		if(End.equals("Schedule_0") ) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_0());
		} else if(End.equals("Schedule_1")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_1());
		} else if(End.equals("Schedule_2")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_2());
		}  else if(End.equals("Schedule_3")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_3());
		}  else if(End.equals("Schedule_4")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_4());
		} else if(End.equals("Schedule_5")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_5());
		}  else if(End.equals("Schedule_6")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_6());
		}  else if(End.equals("Schedule_7")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_7());
		}  else if(End.equals("Schedule_8")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_8());
		}  else if(End.equals("Schedule_9")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_9());
		} else if(End.equals("Schedule_10")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_10());
		}  else if(End.equals("Schedule_11")) {
			viewTag.HSR_EndText.setText(hsrm.getSchedule_11());
		}

		viewTag.HSR_CarText.setText(hsrm.getCar_No());

		// Even positions (0, 2, 4…) get the opaque light grey 0xfff4f4f4, and odd positions get
		// opaque white, to give striped rows.
		if (position % 2 == 0) {
			viewTag.HSR_CarText.setBackgroundColor(0xfff4f4f4);
			viewTag.HSR_StartText.setBackgroundColor(0xfff4f4f4);
			viewTag.HSR_EndText.setBackgroundColor(0xfff4f4f4);
			viewTag.HSR_Love.setBackgroundColor(0xfff4f4f4);
			viewTag.HSR_Love_Layout.setBackgroundColor(0xfff4f4f4);

			// getFavoriteOrNOT only chooses between the direct and no-direct icons; both branches
			// give the layout the same row color.
			if (hsrm.getFavoriteOrNOT()) {
				viewTag.HSR_Through.setImageResource(R.drawable.icon_direct);
				viewTag.HSR_Throught_Layout.setBackgroundColor(0xfff4f4f4);
			} else {
				viewTag.HSR_Through.setImageResource(R.drawable.icon_nodirect);
				viewTag.HSR_Throught_Layout.setBackgroundColor(0xfff4f4f4);
			}

		} else {
			viewTag.HSR_CarText.setBackgroundColor(0xffffffff);
			viewTag.HSR_StartText.setBackgroundColor(0xffffffff);
			viewTag.HSR_EndText.setBackgroundColor(0xffffffff);
			viewTag.HSR_Love.setBackgroundColor(0xffffffff);
			viewTag.HSR_Love_Layout.setBackgroundColor(0xffffffff);

			if (hsrm.getFavoriteOrNOT()) {
				viewTag.HSR_Through.setImageResource(R.drawable.icon_direct);
				viewTag.HSR_Throught_Layout.setBackgroundColor(0xffffffff);
			} else {
				viewTag.HSR_Through.setImageResource(R.drawable.icon_nodirect);
				viewTag.HSR_Throught_Layout.setBackgroundColor(0xffffffff);
			}
		}

		// The heart shows the filled image when this row's train number is among the saved
		// favorites.
		if (tempStation.contains(viewTag.HSR_CarText.getText())) {
			viewTag.HSR_Love.setImageResource(R.drawable.btn_love02);
		} else {
			viewTag.HSR_Love.setImageResource(R.drawable.btn_love);
		}

		// Final copy so that the anonymous listener can reach this row's views.
		final ViewTag tag = viewTag;

		// Returning true consumes the touch, so ACTION_DOWN only shows a pressed image and
		// ACTION_UP commits the toggle; ACTION_CANCEL restores the saved image; other actions change
		// nothing.
		viewTag.HSR_Love.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				switch(arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Shows a pressed preview only: btn_love for a favorite about to be removed,
					// btn_love01 for one about to be added.
					if (tempStation.contains(tag.HSR_CarText.getText())) {
						tag.HSR_Love.setImageResource(R.drawable.btn_love);
					} else {
						tag.HSR_Love.setImageResource(R.drawable.btn_love01);
					}

					break;

				case MotionEvent.ACTION_UP:

					if (tempStation.contains(tag.HSR_CarText.getText())) {
						tag.HSR_Love.setImageResource(R.drawable.btn_love);

						// The train is removed from tempStation first so that the other rows see
						// the change before the sync task runs.
						tempStation.remove(tag.HSR_CarText.getText().toString());

						// The return value of fsq.delete becomes the payload of the "delete" sync
						// task.
						new SyncFavorite_Task(mContext).execute("delete",
								fsq.delete(member_id, "HSR", tag.HSR_CarText.getText().toString()));		
					} else {
						tag.HSR_Love.setImageResource(R.drawable.btn_love02);					
						//  two way sync	
						fsq.create(member_id, 0, 0, null, null, null, null, null, null, null, null
								, hsrm.getCar_No(), null, null, null, null);						
						tempStation.add(tag.HSR_CarText.getText().toString());
						
						new SyncFavorite_Task(mContext).execute("insert", UdnMemberStorage.setSyncObject("hsrail", member_id, hsrm.getCar_No(), "", "", "", "", ""));
						try {
							Kinesis kinesis = new Kinesis();
							kinesis.init(mContext);

							JSONArray attributes = new JSONArray();
							JSONObject att_object = new JSONObject();
							// Casting mContext to hsrresultpage throws if the adapter was built
							// with another context; the catch below then skips Kinesis and
							// Analytics, but the favorite is already saved and synced.
							att_object.put("label", "高鐵起訖站")
									.put("value", ((hsrresultpage)mContext).getStationName("StartText")+";"+((hsrresultpage)mContext).getStationName("EndText"))
									.put("category", "商務通勤;觀光旅遊;大眾運輸")
									.put("action", null);
							attributes.put(att_object);

							// Kinesis stream_put
							kinesis.stream_put(mContext, attributes, null);

							// 加入最愛 GA
							Analytics ga = new Analytics();
							// A value of 0 makes GoogleAnalytics_send send the event without an
							// event value.
							ga.GoogleAnalytics_send(mContext
									, "/乘高鐵/查時刻/查詢結果"
									, "加入最愛"
									, "高鐵"
									, hsrm.getCar_No()
									, 0);

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}


					break;

				case MotionEvent.ACTION_CANCEL:

					// A cancelled gesture restores the image that matches the current favorite
					// state, undoing the ACTION_DOWN preview.
					if (tempStation.contains(tag.HSR_CarText.getText())) {
						tag.HSR_Love.setImageResource(R.drawable.btn_love02);
					} else {
						tag.HSR_Love.setImageResource(R.drawable.btn_love);
					}

					break;
				}

				return true;
			}
		});


		return convertView;
	}

	/**
	 * Builds a two-element JSON array string such as ["insert",{"Userid":"guest","HSR":"123"}] for
	 * member "guest" and train "123"; if a put fails, the exception is printed and whatever the
	 * object holds so far is still added.
	 */
	public String setSyncObject(String CarNo){
		JSONArray delete_array = new JSONArray();	 
		delete_array.put("insert");


		JSONObject sync_object = new JSONObject();		 
		try {
		sync_object.put("Userid", member_id);
		sync_object.put("HSR", CarNo);		
		} catch (JSONException e) {
		e.printStackTrace();
		}
		delete_array.put(sync_object);	    
		return delete_array.toString();
	}
	// 將View存入標籤中，可提升效能
	class ViewTag {

		ImageView HSR_Love;
		TextView HSR_CarText;
		TextView HSR_StartText;
		TextView HSR_EndText;
		LinearLayout HSR_Love_Layout;
		/**
		 * HSR_Through gets the direct or no-direct icon, and HSR_Throught_Layout gets that icon's
		 * row background.
		 */
		ImageView HSR_Through;
		LinearLayout HSR_Throught_Layout;

		public ViewTag(ImageView HSR_Love,
				TextView HSR_CarText,
				TextView HSR_StartText,
				TextView HSR_EndText,
				LinearLayout HSR_Love_Layout,
				ImageView HSR_Through,
				LinearLayout HSR_Throught_Layout) {

			this.HSR_Love = HSR_Love;
			this.HSR_CarText = HSR_CarText;
			this.HSR_StartText = HSR_StartText;
			this.HSR_EndText = HSR_EndText;
			this.HSR_Love_Layout = HSR_Love_Layout;
			this.HSR_Through = HSR_Through;
			this.HSR_Throught_Layout = HSR_Throught_Layout;
		}

	}


}
