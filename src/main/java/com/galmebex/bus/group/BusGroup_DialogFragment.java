/*
 * Shows a dialog where the user can create named bus groups and mark which groups hold one bus
 * stop. onCreateDialog reads the route name and a JSON array string from the arguments, takes
 * bus_object from that array and sets the title. It then starts getBusGroup_task, which reads the
 * stored groups through BusGroup_Filemanager, fills group_list and group_addition_list, and binds
 * BusGroupAdapter. Touching a row's heart saves bus_object to that group or removes it, and each
 * save also sends two records to Kinesis. The confirm button refreshes the host list and starts a
 * sync task, and destroying the view refreshes the host page, so the host activity must be a
 * BusPage.
 */
package com.galmebex.bus.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmebex.amazon.Kinesis;
import com.galmebex.bus.BusPage;
import com.galmebex.member.udnserver.SyncBusGroup_Task;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusGroup_DialogFragment extends DialogFragment {
	EditText bus_group_add_edittext;
	ImageButton bus_group_addbtn;
	/**
	 * The stop whose group membership is shown and toggled; the task matches groups against it by
	 * comparing JSON strings.
	 */
	JSONObject bus_object;
	String routeZh;
	ListView bus_group_listview;
	/**
	 * Names of all stored groups; each finished task replaces this list with a new one.
	 */
	ArrayList<String> group_list;
	/**
	 * Names of the groups that currently hold bus_object; row touches change it in place.
	 */
	ArrayList<String> group_addition_list;

	BusGroupAdapter group_adapter;
	Context mContext;

	/**
	 * bus_object is passed as the text of a JSON array, and onCreateDialog parses it later.
	 */
	public static BusGroup_DialogFragment newInstance(String routeZh,
			String bus_object) {
		BusGroup_DialogFragment f = new BusGroup_DialogFragment();

		Bundle args = new Bundle();
		args.putString("bus_object", bus_object);
		args.putString("routeZh", routeZh);
		f.setArguments(args);

		return f;
	}

	/**
	 * mContext is set in onCreateDialog, and the cast here fails unless the host activity is a
	 * BusPage.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		((BusPage) mContext).refreshPage();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.busgroup_dialogfragment, null);
		// Set before the listeners are built, because the confirm button and onDestroyView read
		// it.
		mContext = getActivity();
		initView(view);
		try {
			routeZh = getArguments().getString("routeZh");
			JSONArray temp = new JSONArray(getArguments().getString(
					"bus_object"));
			for (int i = 1; i < temp.length(); i++) {
				bus_object = temp.getJSONObject(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TextView title = (TextView) view.findViewById(R.id.bus_group_title);
		try {
			// Route name and stop name are joined by two tab characters.
			title.setText(routeZh + "\t\t" + bus_object.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		builder.setView(view)
		// Add action buttons
				.setPositiveButton("確認",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								((BusPage) mContext).refreshList();
								// The sync task is built from the string form of the current sync
								// data and runs on the shared thread pool.
								new SyncBusGroup_Task(mContext,
										BusGroup_Filemanager
												.getBusGroup_sync(mContext)
												.toString())
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						});
		// Both lists are created before the task starts, because the duplicate check reads
		// group_list and getView reads group_addition_list.
		group_list = new ArrayList<String>();
		group_addition_list = new ArrayList<String>();
		// The task finishes after the dialog is shown, so the list stays empty until onPostExecute
		// binds the adapter.
		new getBusGroup_task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return builder.create();

	}

	void initView(View rootView) {
		bus_group_add_edittext = (EditText) rootView
				.findViewById(R.id.bus_group_add_edittext);
		bus_group_add_edittext.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});
		bus_group_addbtn = (ImageButton) rootView
				.findViewById(R.id.bus_group_addbtn);
		bus_group_addbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Input is checked in order: empty, then symbols, then duplicate names; for
				// example "Home/Work" is rejected at the symbol check because of "/".
				if (bus_group_add_edittext.getText().length() == 0) {
					Toast.makeText(getActivity(), "群組名稱不得空白",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (checkSpecialChar(bus_group_add_edittext.getText()
						.toString())) {
					Toast.makeText(getActivity(), "群組名稱不得包含特殊符號",
							Toast.LENGTH_SHORT).show();
					return;
				}
				hideKeyboard();
				// The duplicate test is an exact, case-sensitive match, so "home" and "Home" count
				// as different groups.
				if (!group_list.contains(bus_group_add_edittext.getText()
						.toString())
						&& bus_group_add_edittext.getText().length() > 0) {
					BusGroup_Filemanager.createBusGroup(getActivity(),
							bus_group_add_edittext.getText().toString());
					// Reloads every group from storage and rebuilds the adapter, so the new name
					// appears in the list.
					new getBusGroup_task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					bus_group_add_edittext.setText("");

				} else if (group_list.contains(bus_group_add_edittext.getText()
						.toString())) {
					Toast.makeText(getActivity(), "重複的群組名稱",
							Toast.LENGTH_SHORT).show();
				}

			}

		});
		bus_group_listview = (ListView) rootView
				.findViewById(R.id.bus_group_listview);
	}

	private void hideKeyboard() {
		if (bus_group_add_edittext != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
			inputManager.hideSoftInputFromWindow(
					bus_group_add_edittext.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Returns true as soon as any listed symbol occurs as a substring; for example "A&B" stops at
	 * "&". Spaces, "-", "_" and Chinese characters are not in the list, so they pass.
	 */
	public boolean checkSpecialChar(String input_char) {
		boolean isSpetialChar = false;
		String special_check[] = { "!", "@", "#", "$", "%", "^", "&", "*",
				"(", ")", "`", "~", "=", "+", "[", "]", "{", "}", "|", ";",
				":", "'", ",", ".", "<", ">", "/", "?", "\"", "\\" };
		for (int i = 0; i < special_check.length; i++) {
			if (input_char.contains(special_check[i])) {
				isSpetialChar = true;
				break;
			}
		}
		return isSpetialChar;
	}

	/**
	 * Builds all group names. As a side effect, it replaces group_addition_list with the names of
	 * groups that already hold bus_object.
	 */
	class getBusGroup_task extends AsyncTask<Void, Void, ArrayList<String>> {
		/**
		 * A new list for each task instance, so memberships removed since the last load do not
		 * carry over.
		 */
		ArrayList<String> additions = new ArrayList<String>();

		protected ArrayList<String> doInBackground(Void... param) {
			ArrayList<String> result = new ArrayList<String>();
			// Memberships are collected into a task-local list on the worker thread and
			// handed over to group_addition_list in onPostExecute on the UI thread.
			JSONArray list = BusGroup_Filemanager
					.getBusGroup(getActivity());
			if (list != null) {
				for (int i = 0; i < list.length(); i++) {
					// If a group has group_name but no group_list, its name is added before the
					// exception, so it appears in the list without a membership.
					try {
						result.add(
								list.getJSONObject(i).getString("group_name"));
						for (int j = 0; j < list.getJSONObject(i)
								.getJSONArray("group_list").length(); j++) {
							// Matching uses the JSON text, so the same stop written with a
							// different key order does not match.
							if (list.getJSONObject(i)
									.getJSONArray("group_list")
									.getJSONObject(j)
									.toString()
									.equals(bus_object
											.toString())) {
								additions.add(list.getJSONObject(i)
										.getString("group_name"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// A null result makes onPostExecute keep the earlier lists and adapter.
				result = null;
			}
			return result;
		}

		protected void onPostExecute(ArrayList<String> result) {

			super.onPostExecute(result);
			if (result != null) {
				group_list = result;
				group_addition_list = additions;
				// A new adapter is built over the new group_list each time the task finishes.
				group_adapter = new BusGroupAdapter(getActivity(), group_list);
				bus_group_listview.setAdapter(group_adapter);
				group_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds one row per group name. It reads the outer group_addition_list directly, so membership
	 * changes made by touches show when rows are bound again.
	 */
	class BusGroupAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		Context mContext;
		ArrayList<String> group_list;

		public BusGroupAdapter(Context ctxt, ArrayList<String> group_list) {
			myInflater = LayoutInflater.from(ctxt);
			mContext = ctxt;
			this.group_list = group_list;
		}

		@Override
		public int getCount() {
			return group_list.size();
		}

		@Override
		public Object getItem(int position) {
			return group_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id changes whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewTag tag;
			// Reuse the recycled row and its ViewTag when available.

			if (convertView == null) {
				convertView = myInflater.inflate(
						R.layout.bus_group_listadapter, parent, false);
				tag = new ViewTag(
						((ImageView) convertView
								.findViewById(R.id.group_love)),
						(TextView) convertView.findViewById(R.id.group_name));
				convertView.setTag(tag);
			} else {
				tag = (ViewTag) convertView.getTag();
			}

			tag.group_name.setText(group_list.get(position));
			// btn_love means not a member and btn_love02 means a member; btn_love01 shows a press
			// on a row that is not a member.
			if (!group_addition_list.contains(group_list.get(position))) {
				tag.group_love.setImageResource(R.drawable.btn_love);
			} else {
				tag.group_love.setImageResource(R.drawable.btn_love02);
			}
			// The listener is set again on each bind so that a reused row acts on its current
			// position.
			tag.group_love.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					// DOWN shows the press, CANCEL restores the image for the current state, and
					// only UP commits the change. Returning true consumes every event.
					switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (group_addition_list.contains(group_list
								.get(position))) {
							tag.group_love
									.setImageResource(R.drawable.btn_love);
						} else {
							tag.group_love
									.setImageResource(R.drawable.btn_love01);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						if (group_addition_list.contains(group_list
								.get(position))) {
							tag.group_love
									.setImageResource(R.drawable.btn_love02);
						} else {
							tag.group_love
									.setImageResource(R.drawable.btn_love);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:

						if (group_addition_list.contains(group_list
								.get(position))) {
							tag.group_love
									.setImageResource(R.drawable.btn_love);
							// The in-memory list and the stored group are updated together, so
							// later binds and reloads agree.
							group_addition_list.remove(group_list.get(position));
							BusGroup_Filemanager.removeBusGroup(getActivity(),
									group_list.get(position), bus_object);
						} else {
							tag.group_love
									.setImageResource(R.drawable.btn_love02);
							group_addition_list.add(group_list.get(position));
							BusGroup_Filemanager.saveBusGroup(getActivity(),
									group_list.get(position), bus_object);
							try {
								// Runs only when the stop is added. It sends the stop name and
								// routeZh as two attributes, and any exception is only printed, so
								// the save made above stands.
								Kinesis kinesis = new Kinesis();
								kinesis.init(mContext);
								JSONArray attributes = new JSONArray();
								JSONObject att_object = new JSONObject();
								att_object
										.put("label",
												"最愛公車站牌")
										.put("value",
												bus_object.getString("name"))
										.put("category", "大眾運輸")
										.put("action", "通勤;購物");
								attributes.put(att_object);
								JSONObject att_object1 = new JSONObject();
								att_object1
										.put("label",
												"最愛公車路線")
										.put("value", routeZh)
										.put("category", "大眾運輸")
										.put("action", "通勤;購物");
								attributes.put(att_object1);
								kinesis.stream_put(mContext, attributes, null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						break;
					}
					return true;
				}
			});
			return convertView;

		}

		/**
		 * Caches a row's heart and name views so a reused row skips the lookups.
		 */
		class ViewTag {

			public ViewTag(ImageView group_love, TextView group_name) {

				this.group_love = group_love;
				this.group_name = group_name;
			}

			ImageView group_love;
			TextView group_name;

		}

	}

}
