/*
 * Shows the user's bus groups as pages of a ViewPager: page 0 is a group-editing page and each
 * later page is a fragment for one group. getGroup_task reads the group list from
 * BusGroup_Filemanager off the UI thread, then rebuilds GroupPagerAdapter and puts the pager back
 * on a chosen page. A self-reposting Runnable on the Handler ticks once a second, shows the
 * seconds since the last refresh, and asks the current group fragment to refresh every 30 ticks.
 * The ticker runs between onResume and onPause and is paused during reorder mode. Fragments call
 * back into the activity through getRouteData, getSQlite, getReorder, show_updateTime, updateGroup
 * and Favorite_delete, and onStop syncs the group data.
 */
package com.galmebex.bus.group;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.api.PublicVariable;
import com.galmebex.bus.BusRouteModel;
import com.galmebex.bus.BusSQLite;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.udnserver.SyncBusGroup_Task;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusGroup_GroupPage extends FragmentActivity {
	
	Context mContext;
	PagerTabStrip pagetab;
	/*群組TAB、群組編輯V*/
	BusGroup_Viewpager busgroup_viewpager;
	GroupPagerAdapter group_adapter;
	/*更新時間*/
	LinearLayout update_layout;
	TextView UpdateTime;
	/*上方button*/
	ImageView icon_back;
	ImageView icon_reorder;
	Button btn_order_ok;
	boolean reorder_select=false;//排序狀態
	/**
	 * Index of the selected page, set in onPageSelected; after each adapter rebuild getGroup_task
	 * uses it to return to the same page.
	 */
	int currentPage=0;
	Handler handler = new Handler();
	/**
	 * Seconds counted since the last refresh; onPageSelected sets it back to 0.
	 */
	int timer=0;
	/**
	 * Each run reposts itself, so a single post keeps the loop going until removeCallbacks is
	 * called; with no connection the counter stops and the text shows the offline message instead.
	 */
	private Runnable AutoUpdate = new Runnable(){
		public void run() {
			//每30秒更新該頁內容
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo netinfo = cm.getActiveNetworkInfo();  
			if (netinfo != null && netinfo.isConnected()) {
				// Trace from 0: runs 1 to 30 raise timer to 30 and show 1 to 30 seconds. Run 31
				// sees 30, refreshes the page, resets to 0 and shows 1 again.
				if(timer>=30){
					if(currentPage!=0){//第0頁為編輯群組
						try{
							((BusGroup_GroupFragment) group_adapter.getFragment(currentPage)).updateTime();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					//到了30秒後就要把時間重設
					timer=0;
				}
				timer++;
				UpdateTime.setText("於"+timer+"秒前更新");
			}else{
				UpdateTime.setText("無網路連線");
			}
			handler.postDelayed(this, 1000);
		}
	};
	
	ProgressDialog progress_dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busgroup_grouppage);
		getActionBar().hide();
		mContext=this;
		dbHelper=new BusSQLite(mContext);
		// Both databases are opened before the first getGroup_task, so fragments built from its
		// result can reach them through getRouteData and getSQlite.
		fsq = new FavoriteSQLite(BusGroup_GroupPage.this);
		
		initView();
		
		busgroup_adView=(PublisherAdView)findViewById(R.id.busgroup_adView);
		dfp_loading(busgroup_adView);
		
		// firstIn=true lands on page 1, the first group. With no groups the pager has a single
		// page, so ViewPager clamps the index to 0, the edit page.
		new getGroup_task(true,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//取得群組列表
		
		Analytics ga = new Analytics();
        ga.GoogleAnalytics_send(BusGroup_GroupPage.this,"/等公車/等公車/我的最愛", "編輯最愛", "公車最愛群組", null, 0);
	}

	/*Admob*/
	PublisherAdView busgroup_adView; 
    /**
     * Loads an ad only when PublicVariable.dfpAD_status is set and otherwise hides the view. The
     * listener then moves bg_busat down to fit the ad: 141dp when it shows and 91dp when it is
     * hidden or fails to load.
     */
    public void dfp_loading(final PublisherAdView adview){
    	PublisherAdRequest adRequest;
    	adRequest = new PublisherAdRequest.Builder().build();
    	if(PublicVariable.dfpAD_status == true)
    		adview.loadAd(adRequest);
    	else
    		adview.setVisibility(View.GONE);
        
    	adview.setAdListener(new AdListener(){
    		@Override
    		public void onAdLoaded() {
    			super.onAdLoaded();
    			if(PublicVariable.getAD_status(mContext)){
	    			adview.setVisibility(View.VISIBLE);
	    			RelativeLayout.LayoutParams ads_params = (RelativeLayout.LayoutParams) bg_busat.getLayoutParams();
	            	// dp is converted to pixels for this screen; at density 2.0, 141dp becomes
	            	// 282px.
	            	ads_params.topMargin = (int) TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP, 
		    				141, 
		    				mContext.getResources().getDisplayMetrics()); ;
		    		bg_busat.setLayoutParams(ads_params);
	    		}else{
	    			adview.setVisibility(View.GONE);
	    			RelativeLayout.LayoutParams ads_params = (RelativeLayout.LayoutParams) bg_busat.getLayoutParams();
	            	ads_params.topMargin = (int) TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP, 
		    				91, 
		    				mContext.getResources().getDisplayMetrics()); ;
		    		bg_busat.setLayoutParams(ads_params);
	    		}
    		}
    		@Override
    		public void onAdFailedToLoad(int errorCode) {    
    			super.onAdFailedToLoad(errorCode);
    			adview.setVisibility(View.GONE);
    			RelativeLayout.LayoutParams ads_params = (RelativeLayout.LayoutParams) bg_busat.getLayoutParams();
            	ads_params.topMargin = (int) TypedValue.applyDimension(
	    				TypedValue.COMPLEX_UNIT_DIP, 
	    				91, 
	    				mContext.getResources().getDisplayMetrics()); ;
	    		bg_busat.setLayoutParams(ads_params);
    		}
    	});
    }
    
	@Override
	protected void onResume(){
		super.onResume();
		// Paired with removeCallbacks in onPause, so only one ticking loop is queued while the
		// activity is visible.
		handler.postDelayed(AutoUpdate, 1000); //AutoUpdate here
		
	}
	@Override
	protected void onPause(){
		super.onPause();
		handler.removeCallbacks(AutoUpdate); 
		
	}
	@Override
	protected void onStop(){
		super.onStop();
		// Both helpers are closed here, so getRouteData and getSQlite must not be used after the
		// activity stops.
		fsq.close();
		dbHelper.close();
		handler.removeCallbacks(AutoUpdate); 
		// 同步群組資料
		JSONArray json_sync_busgroup=BusGroup_Filemanager.getBusGroup_sync(mContext);
		// The whole group data is sent as a JSON string on the thread pool each time the activity
		// stops.
		new SyncBusGroup_Task(mContext,json_sync_busgroup.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	//查詢路線底細
	BusSQLite dbHelper;
	public BusRouteModel getRouteData(String name){
		return(dbHelper.getRouteDetail(name));
	}
	//查詢最愛資料
	FavoriteSQLite fsq;
	public FavoriteSQLite getSQlite(){
		return(fsq!=null)?fsq:null;
	}
	
	/**
	 * With group_edit=true the reload keeps a non-zero current page. When the current page is 0 it
	 * stays on the edit page instead of jumping to the first group.
	 */
	public void updateGroup() {
		new getGroup_task(false,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//取得群組列表
	}
	
	
	ImageView bg_busat;
	FrameLayout busgroup_hidekb;
	void initView(){
		
		bg_busat=(ImageView)findViewById(R.id.bg_busat);
		
		/*隱藏鍵盤*/
		busgroup_hidekb =(FrameLayout)findViewById(R.id.busgroup_hidekb);
		busgroup_hidekb.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				// Returning false lets the touch continue on to other handlers after the keyboard
				// is hidden.
				return false;
			}
    	});
		/*UpdateTime*/
		update_layout=(LinearLayout)findViewById(R.id.update_layout);
		UpdateTime=(TextView)findViewById(R.id.UpdateTime);
		/*上方button*/
		icon_back =(ImageView)findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
	  			overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			}
		});
		icon_reorder =(ImageView)findViewById(R.id.icon_reorder);
		icon_reorder.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//進入編輯模式
				reorder_select = true;
				btn_order_ok.setVisibility(View.VISIBLE);
    			icon_reorder.setVisibility(View.GONE);
    			// The ticker stops so the fragments are not refreshed while the user reorders. The
    			// reload then recreates the group fragments after reorder_select is set, so they
    			// can read the mode through getReorder.
    			handler.removeCallbacks(AutoUpdate); //AutoUpdate off
    			
    			new getGroup_task(false,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//取得群組列表
    			busgroup_viewpager.setPagingEnabled(false);//不讓用戶滑
			} 
		});
		btn_order_ok =(Button)findViewById(R.id.btn_order_ok);
		btn_order_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//離開編輯模式
				reorder_select = false;
    			icon_reorder.setVisibility(View.VISIBLE);
    			btn_order_ok.setVisibility(View.GONE);
    			handler.postDelayed(AutoUpdate, 1000); //AutoUpdate here
    			//將該群組順序儲存
    			try{
    				((BusGroup_GroupFragment) group_adapter.getFragment(currentPage)).updateGroupSort();
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			busgroup_viewpager.setPagingEnabled(true);
    			new getGroup_task(false,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//取得群組列表
			}
		});
		/*viewpager*/
		busgroup_viewpager = (BusGroup_Viewpager)findViewById(R.id.busgroup_viewpager);
		busgroup_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {	}
			@Override
			public void onPageSelected(int pos) {
				currentPage=pos;
				// Page 0 is checked first in both conditions, so getFragment is never asked for
				// the edit page, whose fragment would fail the cast in getFragment.
				if(pos==0){//第0頁不顯示更新時間與排序按鈕
	    			update_layout.setVisibility(View.GONE);
	    			icon_reorder.setVisibility(View.GONE);
				}else if(!reorder_select){
	    			update_layout.setVisibility(View.VISIBLE);
	    			icon_reorder.setVisibility(View.VISIBLE);
				}else{
	    			update_layout.setVisibility(View.GONE);//排序不顯示
	    			icon_reorder.setVisibility(View.GONE);//排序不顯示
				}
				try{
					if(!reorder_select&&pos!=0){
						((BusGroup_GroupFragment) group_adapter.getFragment(currentPage)).updateTime();
					}
					
					//如果群組為空就不要秀出來
					if(pos==0||((BusGroup_GroupFragment) group_adapter.getFragment(currentPage)).getGroupList_length()==0){
						update_layout.setVisibility(View.GONE);   
					}else{
						update_layout.setVisibility(View.VISIBLE);   
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Restarting the loop here makes the new page's counter start at 1 second and
				// avoids queuing a second loop.
				timer=0;
				handler.removeCallbacks(AutoUpdate);
				handler.postDelayed(AutoUpdate, 1000); //AutoUpdate here
			}
			@Override
			public void onPageScrollStateChanged(int pos) {	}
		});
		/*TAB*/
		pagetab=(PagerTabStrip)findViewById(R.id.pagetab);
		pagetab.setTabIndicatorColor(Color.rgb (228, 228, 228)); 
		pagetab.setBackgroundColor(Color.rgb (228, 228, 228));
		pagetab.setTextColor(Color.rgb (49, 49, 49));
		pagetab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		pagetab.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}

	/**
	 * The two flags choose the landing page. firstIn goes to page 1. A reload from a group page
	 * keeps currentPage. A reload from page 0 goes to page 0 when group_edit is set and to page 1
	 * otherwise.
	 */
	class getGroup_task extends AsyncTask<Void, Void, JSONArray>{
		boolean firstIn=false;
		boolean group_edit=false;
		public getGroup_task(boolean firstIn,boolean group_edit){
			this.firstIn=firstIn;
			this.group_edit=group_edit;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_dialog=ProgressDialog.show(mContext, "群組更新中", "loading...", true);
		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			JSONArray busgroup_List=BusGroup_Filemanager.getBusGroup(mContext);
			// doInBackground never returns null, so the null check in onPostExecute always passes.
			return (busgroup_List!=null)?busgroup_List:new JSONArray();
		}

		protected void onPostExecute(JSONArray busgroup_List) {
			super.onPostExecute(busgroup_List);
			// An empty list still gets a new adapter that holds only the edit page.
			progress_dialog.dismiss();
			if(busgroup_List!=null){
				// The adapter is rebuilt on every reload, so page indexes shift when groups are
				// added or removed; an empty or missing list leaves only the edit page.
				group_adapter = new GroupPagerAdapter(((BusGroup_GroupPage) mContext).getSupportFragmentManager(), busgroup_List);
				busgroup_viewpager.setAdapter(group_adapter);
				if(!firstIn&&currentPage!=0){
					// If groups were removed, ViewPager clamps the index. For example, currentPage
					// 3 with two groups left (three pages) ends on page 2.
					busgroup_viewpager.setCurrentItem(currentPage);
				}else{
					if(group_edit){
						busgroup_viewpager.setCurrentItem(0);
					}else{
						busgroup_viewpager.setCurrentItem(1);
					}
				}
			}
			// Whatever path chose the page, landing on the edit page hides the update time.
			if(busgroup_viewpager.getCurrentItem()==0) update_layout.setVisibility(View.GONE);
		}
	}
	/**
	 * Page 0 is the edit fragment and page i shows group i-1, so getCount is length+1; three
	 * groups give four pages. mPageReferenceMap holds the fragments created by getItem, keyed by
	 * position, until destroyItem drops them.
	 */
	private class GroupPagerAdapter extends FragmentStatePagerAdapter {
		JSONArray news_List;
	    public GroupPagerAdapter(FragmentManager fm,JSONArray list) {
	      super(fm);
	      news_List = list;
	    }
	    HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
	    @Override
	    public Fragment getItem(int i) {
	    	Fragment fragment = null;
			if(i==0){
				fragment= BusGroup_GroupEditFragment.newInstance();
				mPageReferenceMap.put(i, fragment);
			}else{
				try {
					// Each group page is built from only the group_name of its list entry.
					fragment = BusGroup_GroupFragment.newInstance(news_List.getJSONObject(i-1).getString("group_name"));
					mPageReferenceMap.put(i, fragment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	      return fragment;
	    }
	    /**
	     * The result is cast to BusGroup_GroupFragment, so this is only meant for positions above
	     * 0.
	     */
	    public Fragment getFragment(int key) { 
	   	 return (BusGroup_GroupFragment) mPageReferenceMap.get(key);
	    }
		@Override
		public int getCount() {
			return news_List.length()+1;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		        super.destroyItem(container, position, object);
		        mPageReferenceMap.remove(Integer.valueOf(position));
		}
		@Override
		public CharSequence getPageTitle(int position) {
			if(position==0){
	            // The leading space is a placeholder that the ImageSpan over characters 0 to 1
	            // replaces with the edit icon. Setting the bounds gives the icon its intrinsic
	            // size.
	            SpannableStringBuilder sb = new SpannableStringBuilder(" 編輯群組");
	            Drawable myDrawable = getResources().getDrawable(R.drawable.icon_edit);
	            myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
	            ImageSpan img = new ImageSpan(myDrawable, ImageSpan.ALIGN_BASELINE);
	            sb.setSpan(img, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            return sb;
			} else {
	    		try {
					return news_List.getJSONObject(position-1).getString("group_name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	public boolean getReorder() {//回傳排序狀態
		return reorder_select;
	}

	public void show_updateTime(boolean bool) {
		// The time stays hidden on the edit page even when a fragment asks to show it.
		if(bool&&busgroup_viewpager.getCurrentItem()!=0){
			update_layout.setVisibility(View.VISIBLE);
		}else{
			update_layout.setVisibility(View.GONE);
		}
	}
	/**
	 * getString throws JSONException before any dialog appears if stopZh or routeZh is missing. On
	 * confirm, the stop is removed from the named group and the pages are reloaded on the current
	 * page.
	 */
	public void Favorite_delete(final String group_name,final JSONObject group_item) throws JSONException {
		new AlertDialog.Builder(mContext)
        .setTitle("刪除群組站點")
        .setMessage("確定要刪除 "+ group_item.getString("stopZh")+"\t"+group_item.getString("routeZh")+"？")
        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
       		//從群組移除該站點
       		BusGroup_Filemanager.removeBusGroup(mContext, group_name,group_item);
       		
       		new getGroup_task(false,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//取得群組列表
       		// A duration of 0 is Toast.LENGTH_SHORT.
       		Toast.makeText(getApplicationContext(),"已刪除",0).show();
           }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   // cancel鈕(nothing)
           }
        })
        .show();
	}
	
	protected void hideKeyboard(View view){
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
