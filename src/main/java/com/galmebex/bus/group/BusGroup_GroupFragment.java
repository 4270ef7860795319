/*
 * A fragment that shows one saved bus group as a list whose rows can be dragged into a new order.
 * onCreateView reads the group name, sets up the views, then starts getGroupItems_task, which
 * finds that group in the stored groups and joins each saved stop with route data from the host
 * page. On success the rows go into group_items and an adapter, and updateGroupItems_time asks the
 * bus stop API for each row's estimate and writes it back on the UI thread. Drops reorder
 * group_items in place, and updateGroupSort saves that order. Every path casts the host activity
 * to BusGroup_GroupPage.
 */
package com.galmebex.bus.group;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.galmebex.api.API_Connection;
import com.galmebex.bus.BusRouteModel;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusGroup_GroupFragment  extends  Fragment{
	Context mContext;
	
	DragSortListView busgroup_draglistview;
	BusGroup_GroupAdapter group_adapter;
	String group_name;
	/**
	 * The rows handed to the adapter; null until loading succeeds, and reordered in place by
	 * onDrop.
	 */
	JSONArray group_items;
	LinearLayout update_fake_layout;
	ProgressBar progressBar;
	TextView UpdateTime ,bus_warntext;
	
	/**
	 * The name goes into the arguments Bundle rather than a field so the fragment can be recreated
	 * with it.
	 */
	public static Fragment newInstance(String group_name) {
		 BusGroup_GroupFragment myinstance = new BusGroup_GroupFragment();
		 Bundle args = new Bundle(1);
		 args.putString("group_name",  group_name);
		 myinstance.setArguments(args);
	     return myinstance;
	    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container2,
			Bundle savedInstanceState) {
			View rootView = inflater.inflate( R.layout.busgroup_groupfragment,  container2, false);
			mContext = getActivity();
			
			group_name = getArguments().getString("group_name");
			initView(rootView);
			
			// Runs on the thread pool so the load does not wait behind other AsyncTasks on the
			// serial executor.
			new getGroupItems_task(group_name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		return rootView;
	}
	
	public void initView(View rootView){
		update_fake_layout = (LinearLayout) rootView.findViewById(R.id.update_fake_layout);
		progressBar = 	(ProgressBar) rootView.findViewById(R.id.progressBar);
		UpdateTime =  (TextView) rootView.findViewById(R.id.UpdateTime);
		bus_warntext =  (TextView) rootView.findViewById(R.id.bus_warntext);
		
		busgroup_draglistview = (DragSortListView) rootView.findViewById(R.id.busgroup_draglistview);
        DragSortController controller = new DragSortController(busgroup_draglistview);
        busgroup_draglistview.setFloatViewManager(controller);
        busgroup_draglistview.setDropListener(onDrop);
        // Dragging is allowed only when the host page reports reorder mode.
        busgroup_draglistview.setDragEnabled(((BusGroup_GroupPage)mContext).getReorder());
	}
	

    /**
     * Moves the row at from to to and shifts the rows between by one. With [A,B,C,D], from=1 and
     * to=3, slots 1 and 2 take C and D and slot 3 takes B, giving [A,C,D,B].
     */
    private DragSortListView.DropListener onDrop =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                	// The moved row is read before the loop because slot from is overwritten
                	// first.
                	JSONObject from_item = (JSONObject)group_adapter.getItem(from);
                	try {
                		if( from < to ){
	                		for(int i=from ; i <= to ; i++) {
	                			if(i==to)
	                				group_items.put(to, from_item);
	                			else{
		                			JSONObject temp_item = (JSONObject)group_adapter.getItem(i+1);
		                			group_items.put(i, temp_item);
	                			}
	                		}
                		}else{
	                		for(int i=from ; i >= to ; i--) {
	                			if(i==to)
	                				group_items.put(to, from_item);
	                			else{
		                			JSONObject temp_item = (JSONObject)group_adapter.getItem(i-1);
		                			group_items.put(i, temp_item);
	                			}
	                		}                			
                		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                // Runs even when from equals to, so the list always redraws after a drop.
                group_adapter.notifyDataSetChanged();
            }
    };
    
	class getGroupItems_task extends AsyncTask<Void, Void ,JSONArray > {
		String group_name ;
        public getGroupItems_task(String group_name) {
			this.group_name =  group_name;
		}
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
        }
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			// A missing or empty store returns null, which onPostExecute shows as the warning
			// view.
			JSONArray group_list = BusGroup_Filemanager.getBusGroup(mContext);
			
			
			if( group_list == null || group_list.length() <= 0)
				return null;
			else{
				for(int i =0 ; i<group_list.length() ; i++){
					try {
						// The first group whose name matches is used, and the method returns
						// straight away. A JSONException while building a group is logged, and the
						// search moves on to later groups.
						if( group_list.getJSONObject(i).getString("group_name").equals(group_name) ){
							JSONArray group_select_list =  group_list.getJSONObject(i).getJSONArray("group_list");
							JSONArray result_list = new JSONArray();
							for(int j=0 ; j < group_select_list.length() ; j++){                  
								 //search route info
								 BusRouteModel item_info = ((BusGroup_GroupPage)mContext).getRouteData(group_select_list.getJSONObject(j).getString("routeID"));
	 				 			 JSONObject result = new JSONObject();
	 						 		 // estimateTime starts at -1. updateGroupItems_time replaces
	 						 		 // it only for rows that get a matching API entry.
	 						 		 result.put("estimateTime", -1)
	 						 		 		.put("routeID",group_select_list.getJSONObject(j).getString("routeID") )
	 						 		 		.put("routeZh", item_info.getrouteZh() )
	 						 		 		.put("goBack", group_select_list.getJSONObject(j).getString("goback"))
	 						 		 		.put("stopZh", group_select_list.getJSONObject(j).getString("name"))
	 						 		 		.put("destinationZh", item_info.getdestinationZh() )
	 						 		 		.put("departureZh", item_info.getdepartureZh());
	 						 	result_list.put(result);
							}     
							return result_list;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			return null;
		}
		
		@Override protected void onPostExecute(JSONArray result) {
			
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			
			
			// Both a missing group and a group with no stops show the warning and hide the update
			// time.
			if(result == null || result.length() == 0){
				bus_warntext.setVisibility(View.VISIBLE);
				update_fake_layout.setVisibility(View.VISIBLE);
				((BusGroup_GroupPage)mContext).show_updateTime(false);
			}else{
	            group_items = result;
	            // The adapter gets the host page's SQLite handle and reorder flag as well as the
	            // rows.
	            group_adapter =  new BusGroup_GroupAdapter(mContext ,group_name ,group_items, ((BusGroup_GroupPage)mContext).getSQlite() ,((BusGroup_GroupPage)mContext).getReorder());
		        busgroup_draglistview.setAdapter(group_adapter);
		        updateTime();
		        ((BusGroup_GroupPage)mContext).show_updateTime(true);
			}
			 
		}
	}
	
	class updateGroupItems_time extends AsyncTask<String, Void ,JSONArray> {
	  JSONArray group_items;
	  /**
	   * Keys are compared by identity, so two rows with equal content stay separate. The map holds
	   * results until onPostExecute applies them on the UI thread.
	   */
	  Map<JSONObject, Integer> estimates = new IdentityHashMap<JSONObject, Integer>();
	  public updateGroupItems_time(JSONArray group_items) {
		  if( group_items != null ){
			  // Copies the row references into a new array, so a drop during the update cannot
			  // change the order being looped over. The row objects are still shared, so estimates
			  // land on the rows the adapter shows.
			  this.group_items = new JSONArray();
			  for(int i = 0 ; i < group_items.length() ; i++)
				  this.group_items.put(group_items.opt(i));
		  }
		}
	  
	  @Override
	  protected JSONArray doInBackground(String... arg0) {
			   if( group_items == null )
				   return null;
			   else{
			   for(int i = 0 ; i< group_items.length() ; i++){
					     // Each row gets its own client, which the finally block shuts down
					     // whether the request succeeds or fails.
					     HttpClient httpClient = new DefaultHttpClient();
					     try {
			    	 		 // The stop name is URL-encoded as UTF-8 and appended to the API base
			    	 		 // URL.
			    	 		 String APIurl = API_Connection.BusStopAPI + URLEncoder.encode(group_items.getJSONObject(i).getString("stopZh"), "UTF-8");
			    	 		 HttpGet request = new HttpGet(APIurl);
			    	 		 HttpResponse response = httpClient.execute(request); 
			    	 		 HttpEntity resEntity = response.getEntity();
				    		 InputStream instream = resEntity.getContent();
				    		 StringBuilder sb = new StringBuilder();
				    		 try {
				    		 BufferedReader reader = new BufferedReader(new InputStreamReader(instream ,"utf-8"), 8);
				    		 String line = null;
				    		 while ((line = reader.readLine()) != null) {
				    			    sb.append(line + "\n");
				    			}
				    		 } finally {
			    			instream.close();
				    		 }
				    		JSONArray search_list = new JSONArray(sb.toString());
				    		for(int j=0 ; j<search_list.length() ; j++){
				    			// A result matches when both goBack and routeID agree. If several
				    			// match, the last one wins.
				    			if(search_list.getJSONObject(j).getString("goBack").equals(group_items.getJSONObject(i).getString("goBack")) &&  search_list.getJSONObject(j).getString("routeID").equals(group_items.getJSONObject(i).getString("routeID"))    ){
				    				// When city is "10", the value is divided by 60 with integer
				    				// truncation, so 150 becomes 2. Other values are stored
				    				// unchanged.
				    				if(search_list.getJSONObject(j).getString("city").equals("10"))
				    					estimates.put(group_items.getJSONObject(i) ,  Integer.valueOf( search_list.getJSONObject(j).getString("estimateTime"))/60);
				    				else
				    					estimates.put(group_items.getJSONObject(i) ,  Integer.valueOf((search_list.getJSONObject(j).getString("estimateTime"))));
				    			}
				    		} 
			    			
			    			
							    	 
					     } catch (IOException e) {
					    	 e.printStackTrace();
					     } catch (JSONException e) {
					    	e.printStackTrace();
					     } catch (IllegalArgumentException e) {
					    	e.printStackTrace();
					     } finally {
					    	httpClient.getConnectionManager().shutdown();
					     }
						
				 }
			// Only whether the result is non-null matters to onPostExecute; the estimates travel
			// in the map.
			return group_items ;
		  }
		}
	  
	  @Override
	  protected void onPostExecute(JSONArray result) {
		  	super.onPostExecute(result);
	  		if(result!=null){
	  			// Writing to the shared row objects here keeps every change to adapter data on the
	  			// UI thread.
	  			for(Map.Entry<JSONObject, Integer> entry : estimates.entrySet()){
	  				try {
	  					entry.getKey().put("estimateTime", entry.getValue().intValue());
	  				} catch (JSONException e) {
	  					e.printStackTrace();
	  				}
	  			}
	  			group_adapter.notifyDataSetChanged();
	  		}
	  }
	}

	 /**
	  * Can be called again to refresh estimates. Before loading succeeds, group_items is null and
	  * the task changes nothing.
	  */
	 public void updateTime(){
	 	new updateGroupItems_time(group_items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	 }
	
	 public int getGroupList_length(){
			// Returns 0 until the group has loaded.
			return   group_items!=null? group_items.length() : 0;
		}
	 
	/**
	 * Saves the rows under this group's name in their current order, including any drops.
	 */
	public void updateGroupSort(){
		BusGroup_Filemanager.sortBusGroup(getActivity(), group_name, group_items);
	}
}
