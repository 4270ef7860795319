/*
 * Lets the user add, rename, delete and drag-reorder bus groups shown in a list. onCreateView
 * builds the views and starts getBusGroup_task, which reads the groups through
 * BusGroup_Filemanager off the main thread. The task then fills group_name_list and sets a
 * BusGroupAdapter over the same JSONArray it keeps in group_items. Each change is written through
 * BusGroup_Filemanager and followed by updateGroup on the host activity, which is cast to
 * BusGroup_GroupPage. Renaming a row turns off dragging and makes the add field unfocusable, and
 * the add button does nothing while dragging is off or before the names have loaded.
 */
package com.galmebex.bus.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusGroup_GroupEditFragment extends Fragment {

	/**
	 * The hosting activity, set in onCreateView; the code casts it to BusGroup_GroupPage to call
	 * updateGroup after every change.
	 */
	Context mContext;
	/**
	 * Set in onPostExecute to the same array the adapter shows, so the drop listener's in-place
	 * writes also reorder the visible rows.
	 */
	JSONArray group_items;
	/**
	 * Names used by the duplicate checks on add and rename; a new list replaces it each time the
	 * load task starts.
	 */
	ArrayList<String> group_name_list;
	/**
	 * Becomes true once onPostExecute has copied the loaded names, even when loading returned
	 * null; the add button ignores clicks until then.
	 */
	boolean group_names_loaded;
	BusGroupAdapter group_adapter;
	DragSortListView busgroup_draglistview;
	EditText bus_group_add_edittext;
	ImageButton bus_group_addbtn;
	ProgressBar progressBar;

	public static Fragment newInstance() {
		BusGroup_GroupEditFragment fragment = new BusGroup_GroupEditFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.busgroup_group_editfragment,
				container, false);
		mContext = getActivity();
		initView(rootView);

		// The adapter is set only when this task finishes, so the list stays empty until then.
		new getBusGroup_task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}

	public void initView(View rootView) {
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// 新增群組
		bus_group_addbtn = (ImageButton) rootView
				.findViewById(R.id.bus_group_addbtn);
		// The listener reads busgroup_draglistview and bus_group_add_edittext, which are assigned
		// further down this method; this works because clicks only arrive after initView has
		// returned.
		bus_group_addbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drag is off while a row is being renamed, so this test also blocks adding during
				// a rename.
				if (busgroup_draglistview.isDragEnabled() && group_names_loaded) {
					if (bus_group_add_edittext.getText().length() == 0) {
						Toast.makeText(getActivity(), "群組名稱不得空白",
								Toast.LENGTH_SHORT).show();
					} else {
						hideKeyboard();
						if(checkSpecialChar(bus_group_add_edittext.getText().toString())){
							Toast.makeText(getActivity(), "群組名稱不得包含特殊符號",
									Toast.LENGTH_SHORT).show();
						}else if (!group_name_list
								.contains(bus_group_add_edittext.getText()
										.toString())
								&& bus_group_add_edittext.getText().length() > 0) {
							// The name has passed the empty, special-character and duplicate
							// checks; after the file change the host page refreshes.
							BusGroup_Filemanager.createBusGroup(getActivity(),
									bus_group_add_edittext.getText().toString());
							((BusGroup_GroupPage) mContext).updateGroup();

						} else if (group_name_list
								.contains(bus_group_add_edittext.getText()
										.toString())) {
							Toast.makeText(getActivity(), "重複的群組名稱",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		bus_group_add_edittext = (EditText) rootView
				.findViewById(R.id.bus_group_add_edittext);
		// 拖曳排序群組順序
		busgroup_draglistview = (DragSortListView) rootView
				.findViewById(R.id.busgroup_draglistview);
		// Rows hold an EditText and buttons, so list items must be able to take focus.
		busgroup_draglistview.setItemsCanFocus(true);
		DragSortController controller = new DragSortController(
				busgroup_draglistview);
		busgroup_draglistview.setFloatViewManager(controller);
		busgroup_draglistview.setDropListener(onDrop);
		busgroup_draglistview.setDragEnabled(true);

	}

	private void hideKeyboard() {
		if(bus_group_add_edittext!=null){
			InputMethodManager inputManager = 
				    (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(bus_group_add_edittext.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
	}

	/**
	 * Loads the groups on a pool thread and hands them to the list on the main thread.
	 */
	class getBusGroup_task extends AsyncTask<Void, Void, JSONArray> {
		/**
		 * Filled on the background thread and copied into group_name_list only in onPostExecute,
		 * so the shared list is touched only on the main thread.
		 */
		final ArrayList<String> loaded_names = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is created here on the main thread. onPostExecute fills it with the loaded
			// names, and adding waits until then.
			group_name_list = new ArrayList<String>();
			group_name_list.clear();
		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			try{
				// This local hides the field of the same name; the field is set from the result in
				// onPostExecute.
				JSONArray group_items = BusGroup_Filemanager.getBusGroup(getActivity());
				if (group_items != null) {
					for (int i = 0; i < group_items.length(); i++) {
						// An entry without a readable group_name is skipped instead of ending the
						// whole load.
						try {
							loaded_names.add(group_items.getJSONObject(i).getString(
									"group_name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return group_items;
				}
			}catch(NullPointerException ex){
				ex.printStackTrace();
			}
			

			// Reached when getBusGroup gives null or a NullPointerException was caught;
			// onPostExecute then still marks the names as loaded but sets no adapter.
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			group_name_list.addAll(loaded_names);
			group_names_loaded = true;
			// isAdded keeps the views from being touched if the fragment was detached while
			// loading ran.
			if (result != null && isAdded()) {
				group_items = result;
				group_adapter = new BusGroupAdapter(getActivity(), result);
				busgroup_draglistview.setAdapter(group_adapter);
				group_adapter.notifyDataSetChanged();
			}

		}

	}

	class BusGroupAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		Context mContext;
		JSONArray group_list;
		/**
		 * Position of the row in rename mode, or -1 when there is none; while it is set, delete
		 * and rename on other rows are ignored.
		 */
		int edit_position = -1;

		public BusGroupAdapter(Context ctxt, JSONArray group_list) {
			myInflater = LayoutInflater.from(ctxt);
			mContext = ctxt;
			this.group_list = group_list;
		}

		@Override
		public int getCount() {
			return group_list.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return group_list.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewTag viewTag;
			if (convertView == null) {
				convertView=myInflater.inflate(R.layout.busgroup_edit_groupadapter, parent,
						false);
				// A ViewTag caches the row's views so a recycled row skips the findViewById
				// lookups.
				viewTag= new ViewTag(
						(EditText) convertView.findViewById(R.id.edit_group_name),
						(ImageView) convertView.findViewById(R.id.icon_reorder),
						(ImageView) convertView.findViewById(R.id.icon_reorder_fake),
						(ImageView) convertView.findViewById(R.id.icon_delete),
						(ImageView) convertView.findViewById(R.id.icon_rename),
						(TextView) convertView.findViewById(R.id.group_name) );
				convertView.setTag(viewTag);
			} else {
				viewTag = (ViewTag) convertView.getTag();
			}


			try {
				viewTag.group_name.setText(group_list.getJSONObject(position)
						.getString("group_name"));
				viewTag.edit_group_name.setText(group_list.getJSONObject(position)
						.getString("group_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final ViewTag tag = viewTag;
			
			
			// Listeners are set again on every getView call, so a recycled row acts on its current
			// position and views.
			tag.edit_group_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tag.edit_group_name.requestFocus();
				}
			});
			tag.icon_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting needs this row to show its TextView, not its EditText, and no other
					// row to be in rename mode.
					if((edit_position == position || edit_position==-1) && tag.group_name.isShown()){
						// With only one group left, the confirm button calls createDefaultBusGroup
						// instead of deleteBusGroup, as the dialog text about a default group
						// says.
						if(group_list.length()==1){
							new AlertDialog.Builder(mContext)
							.setTitle("刪除群組")
							.setMessage("若刪除全部群組，系統會自動建立一個「預設群組」")
							.setPositiveButton("確定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											BusGroup_Filemanager.createDefaultBusGroup(mContext, null, true);
											((BusGroup_GroupPage)mContext).updateGroup();
													Toast.makeText(mContext, "群組已刪除", Toast.LENGTH_SHORT).show();		
													
									}}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						}else{
							new AlertDialog.Builder(mContext)
							.setTitle("刪除群組")
							.setMessage("刪除群組，將同時刪除最愛站點，確定刪除此群組？")
							.setPositiveButton("確定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
								
										// The group to delete is found by the name shown in the
										// row.
										BusGroup_Filemanager.deleteBusGroup(mContext, tag.group_name.getText().toString());
										((BusGroup_GroupPage)mContext).updateGroup();
												Toast.makeText(mContext, "群組已刪除", Toast.LENGTH_SHORT).show();
										
								
									}}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						}
						
					}
				}
			});

			// rename
			tag.icon_rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (edit_position == position || edit_position == -1) {
						edit_position = position;
						// First click: switch the row to its EditText, disable drag and make the
						// add field unfocusable, so nothing else changes while editing.
						if (tag.group_name.isShown()) {// to edit
							tag.group_name.setVisibility(View.GONE);
							tag.edit_group_name.setVisibility(View.VISIBLE);
							tag.icon_rename.setImageResource(R.drawable.icon_rename_on);
							closeDrag();
							setEditText_editable(false);
						} else {
							// Second click: validate the typed name and commit it.
							if (tag.edit_group_name.getText().length() != 0) {// to
																				// rename
								if(checkSpecialChar(tag.edit_group_name.getText().toString())){
									Toast.makeText(getActivity(), "群組名稱不得包含特殊符號",
											Toast.LENGTH_SHORT).show();
								}else if (!tag.edit_group_name.getText().toString().equals(tag.group_name.getText().toString())
										&& group_name_list.contains(tag.edit_group_name.getText().toString())) {
									// Only a name that differs from the current one and is already
									// in group_name_list counts as a duplicate, so keeping the
									// same name is allowed.
									Toast.makeText(getActivity(), "重複的群組名稱",
											Toast.LENGTH_SHORT).show();
								} else {	
									setEditText_editable(true);
									tag.group_name.setVisibility(View.VISIBLE);
									tag.edit_group_name.setVisibility(View.GONE);
									tag.icon_rename
											.setImageResource(R.drawable.icon_rename_selector);
									// 更換群組名稱
									if (!tag.edit_group_name.getText().toString().equals(tag.group_name.getText().toString())) {
										// Files change only when the name differs; updateGroup and
										// the reset below run either way.
										BusGroup_Filemanager.RenameBusGroup(
												mContext,
												tag.group_name.getText()
														.toString(), tag.edit_group_name
														.getText().toString());
									}
									((BusGroup_GroupPage)mContext).updateGroup();
									hideKeyboard();
									// Clears rename mode, so delete and rename work again on every
									// row.
									edit_position = -1;
								}
							} else if (tag.edit_group_name.getText().length() == 0) {
								Toast.makeText(getActivity(), "群組名稱不得空白",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds one row's views and is stored as that row's tag.
		 */
		class ViewTag {
			public ViewTag(EditText edit_group_name,
					ImageView icon_reorder, ImageView icon_reorder_fake, ImageView icon_delete,
					ImageView icon_rename, TextView group_name) {		
				this.edit_group_name = edit_group_name;
				this.icon_reorder = icon_reorder;
				this.icon_reorder_fake=icon_reorder_fake;
				this.icon_delete = icon_delete;
				this.icon_rename = icon_rename;
				this.group_name = group_name;
			}

			EditText edit_group_name;
			ImageView icon_reorder, icon_reorder_fake, icon_delete, icon_rename;
			TextView group_name;
		}

	}

	public void closeDrag() {
		busgroup_draglistview.setDragEnabled(false);
	}
	
	public boolean checkSpecialChar(String input_char){
		String[] special_char = {"!","@","#","$","%","^","&","*","(",")","`","~","=","+","[","]","{","}","|",
				";",":","'",",",".","<",">","/","?","\"","\\"};
		for(int i=0;i<special_char.length;i++){
			if(input_char.contains(special_char[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Changes the add field's focusability only: false while a row is renamed, true when the
	 * rename ends.
	 */
	public void setEditText_editable(boolean setfocusable){
		bus_group_add_edittext.setFocusable(setfocusable);
	}

	// 拖曳排序
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves the item at from to index to by shifting the items between them one place, in
			// the array the adapter shares. Going down, from=1, to=3 on [A,B,C,D]: index 1 gets C,
			// index 2 gets D, index 3 gets B, giving [A,C,D,B]. Each slot is read before it is
			// overwritten, which is why the loop walks from from toward to.
			if (from != to) {
				JSONObject from_item = (JSONObject) group_adapter.getItem(from);
				try {
					// 往下
					if (from < to) {
						for (int i = from; i <= to; i++) {
							if (i == to) {
								group_items.put(to, from_item);
							} else {
								JSONObject temp_item = (JSONObject) group_adapter
										.getItem(i + 1);
								group_items.put(i, temp_item);
							}
						}
					} else {
						// Going up, from=3, to=1 on [A,B,C,D]: index 3 gets C, index 2 gets B,
						// index 1 gets D, giving [A,D,B,C].
						for (int i = from; i >= to; i--) {
							if (i == to) {
								group_items.put(to, from_item);
							} else {
								JSONObject temp_item = (JSONObject) group_adapter
										.getItem(i - 1);
								group_items.put(i, temp_item);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs even when from equals to: the list refreshes, the current order is saved
			// through sortBusGroup, and the host page updates.
			group_adapter.notifyDataSetChanged();
			BusGroup_Filemanager.sortBusGroup(mContext, group_items);
			((BusGroup_GroupPage) mContext).updateGroup();
		}
	};
}
