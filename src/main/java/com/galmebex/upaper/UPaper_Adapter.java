/*
 * Binds a JSON array of news items to list rows: row 0 becomes a headline block with a swipeable
 * photo pager, page dots and an optional ad, and every other row becomes a compact item with a
 * thumbnail, headline and source name. getView reuses inflated rows through a ViewTag holder and
 * shows either the headline or the child layout depending on position. setDot fills
 * dot_imageview_list, which the pager's page-change listener then reads to highlight the current
 * dot, so that list is shared between them. Tapping the headline opens UPaper_ContentPage with the
 * whole list serialized to a string, plus the position and channel name and id.
 */
package com.galmebex.upaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import com.squareup.picasso.Picasso;
import com.galmebex.api.PublicVariable;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPaper_Adapter extends BaseAdapter{
    Context mContext;
    LayoutInflater myInflater;
    
    /**
     * Points to the adapter most recently given to the headline pager; it is reassigned on each
     * bind that creates a new one.
     */
    UPaper_ImageAdapter image_adapter;
    
	/**
	 * The full item list, read on every bind and serialized whole into the content page's extras.
	 */
	JSONArray news_list;
	
	/**
	 * Set true after the first setDot build; setDot's rebuild test reads it together with the dot
	 * list and the dots' parent.
	 */
	boolean dot_setting = false;

    String Channel_Name,Channel_ID;
    /**
     * The dot views currently shown for the headline pager, in page order, so index i matches
     * pager page i.
     */
    ArrayList<ImageView> dot_imageview_list;


	public UPaper_Adapter(Context c,JSONArray al_news, String name, String id){
		mContext 		= 	c;
		myInflater 		= 	LayoutInflater.from(mContext);
		news_list		=	al_news;
	    Channel_Name = name;
	    Channel_ID = id;

		dot_imageview_list = new ArrayList<ImageView>();
	}
	
	@Override
	public int getCount() {
		// One row per array entry, with entry 0 rendered as the headline block.
		return news_list.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the entry at this index is not a JSON object.
		JSONObject j = null;
		try{
			j = news_list.getJSONObject(position);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return j;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewTag tag ;
		if(convertView == null){
			// Inflated with a null parent, so the row's root layout params come from the list when
			// the row is added.
			convertView = myInflater.inflate(R.layout.upaper_adapter,null);
			tag = new ViewTag((RelativeLayout) convertView.findViewById(R.id.headline_layout),
				(RelativeLayout) convertView.findViewById(R.id.child_layout),
				(HeaderViewPager) convertView.findViewById(R.id.headline_viewpager), 
				(LinearLayout) convertView.findViewById(R.id.pagedot_layout),
				(TextView) convertView.findViewById(R.id.headline_text), 
				(ImageView) convertView.findViewById(R.id.child_image),
				(TextView) convertView.findViewById(R.id.child_text),
				(TextView) convertView.findViewById(R.id.child_category),
				(ImageView) convertView.findViewById(R.id.bottomshape),
				(LinearLayout) convertView.findViewById(R.id.image_description_layout),
				(PublisherAdView) convertView.findViewById(R.id.dfp_adView));
			
			convertView.setTag(tag);

		}else{
			tag = (ViewTag) convertView.getTag();
		}
		
        // check to hide dfp AD
        if(position == 0) {
            // The ad view is shown only for the headline row and only when the stored ad status
            // allows it; the flag checked below must also be on for a request to be sent.
            if(PublicVariable.getAD_status(mContext))
                tag.dfp_adView.setVisibility(View.VISIBLE);
            else
                tag.dfp_adView.setVisibility(View.GONE);

            
            PublisherAdRequest request = new PublisherAdRequest.Builder()
            .build();
            
            if (PublicVariable.dfpAD_status){
                tag.dfp_adView.loadAd(request);
            }else{
                tag.dfp_adView.setVisibility(View.GONE); 
            }
            final ViewTag ad_tag = tag;
            tag.dfp_adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed request hides the ad view, so the headline row does not keep an
                    // empty ad area.
                    ad_tag.dfp_adView.setVisibility(View.GONE);  
                }
            });
        }else{
            tag.dfp_adView.setVisibility(View.GONE);
        }
		
		//headline_block
		if(position==0){
			
			tag.headline_layout.setVisibility(View.VISIBLE);
			tag.child_layout.setVisibility(View.GONE);
			//點大圖的行為
			tag.image_description_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
			        intent.setClass(mContext,UPaper_ContentPage.class);

			        Bundle bundle = new Bundle();
			        // This listener is only attached in the position-0 branch, so the captured
			        // position is always 0 here.
			        bundle.putInt("position", position);
			        bundle.putString("news_list", news_list.toString());  
			        bundle.putString("channel_name",Channel_Name);
			        bundle.putString("channel_id",Channel_ID);
			        intent.putExtras(bundle);	
			        
			        mContext.startActivity(intent);
			        ((UPaperPage) mContext).overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
				}
			});
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			
			// Makes the pager a 4:3 box from the screen width, e.g. 1080 px wide gives 810 px
			// tall.
			tag.headline_viewpager.getLayoutParams().height = (int) (displaymetrics.widthPixels*0.75);
			tag.headline_viewpager.getLayoutParams().width = displaymetrics.widthPixels;
	//点击图片的时候细节
			tag.headline_viewpager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					PointF downP = new PointF();
					PointF curP = new PointF();
					int act = event.getAction();
					
					// On down, move and up, the parent list is told not to intercept, so
					// horizontal swipes reach the pager instead of scrolling the list; returning
					// false lets the pager still handle the event.
					if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP) 
					{ 
						// Disallow ScrollView to intercept touch events.
						((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
						if (downP.x == curP.x && downP.y == curP.y) {
						}
					}
					return false; 
				}

			});
			try {
				// Dots are built once and rebuilt only when the headline binds to a different row
				// view. Later calls on the same view, even with a different photo list, add no dots.
				setDot(tag.pagedot_layout,news_list.getJSONObject(position).getJSONArray("photoList"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			tag.headline_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int page_position) {
					// Exactly one dot is switched on, the one whose index equals the selected
					// page; all others are set off.
					for(int i =0;i<dot_imageview_list.size();i++)
					{
						if(i==page_position){
							dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_on);
						}else{
							dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_off);
						}
					}	
				}
			});
			

			try {
				if(news_list.getJSONObject(position).has("photoList")){
			    	// An adapter is created only when the pager has none, so a reused headline
			    	// view keeps the photos from the adapter it was first given.
			    	if(tag.headline_viewpager.getAdapter()==null){
						image_adapter  = new UPaper_ImageAdapter(mContext,news_list,news_list.getJSONObject(position).getJSONArray("photoList"),false);
						tag.headline_viewpager.setAdapter(image_adapter);
			    	}
					
					// One photo hides the dots and two or more show them; an empty photo array
					// leaves the dot visibility as it was.
					if(news_list.getJSONObject(position).optJSONArray("photoList").length()==1){
						tag.pagedot_layout.setVisibility(View.GONE);
					}else if(news_list.getJSONObject(position).optJSONArray("photoList").length()==2){
						tag.pagedot_layout.setVisibility(View.VISIBLE);
					}else if(news_list.getJSONObject(position).optJSONArray("photoList").length()>2){
						tag.pagedot_layout.setVisibility(View.VISIBLE);
					}
					
					
					tag.headline_text.setText(news_list.getJSONObject(position).getJSONObject("entity").getString("headline"));
				}else{
					tag.headline_text.setText(news_list.getJSONObject(position).getJSONObject("entity").getString("headline"));

					tag.pagedot_layout.setVisibility(View.GONE);

					// Items without photos get a one-entry placeholder list, so the pager still
					// shows a single page; this branch installs a new adapter on every bind.
					image_adapter  = new UPaper_ImageAdapter(mContext,news_list,setDefaultImageList(),false);
					tag.headline_viewpager.setAdapter(image_adapter);
					
					//預設一張圖也是用viewpager，所以只是將padding 拉高，但圖會被遮住。
					tag.headline_viewpager.setPadding(0,0,0,tag.headline_text.getLineHeight());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			tag.headline_layout.setVisibility(View.GONE);
			tag.child_layout.setVisibility(View.VISIBLE);
			
			try {
				// A missing entity or info field is logged, and the text views keep whatever the
				// recycled row last showed.
				tag.child_text.setText(news_list.getJSONObject(position).getJSONObject("entity").getString("headline"));
				tag.child_category.setText(news_list.getJSONObject(position).getJSONObject("info").getString("sourceName"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			try {
				// Clearing first stops a recycled row from showing the previous item's thumbnail
				// while Picasso loads the new one.
				tag.child_image.setImageDrawable(null);
				if(news_list.getJSONObject(position).has("photoList")){
					tag.child_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Only the first photo's fileName is loaded, used directly as the image
					// location.
					Picasso.with(mContext).load(news_list.getJSONObject(position).getJSONArray("photoList").getJSONObject(0).getString("fileName")).into(tag.child_image);
				}else{
					tag.child_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Without photos, a bundled placeholder is shown with CENTER_INSIDE so it is
					// not cropped the way thumbnails are.
					tag.child_image.setImageResource(R.drawable.bg_upaper_small);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	/**
	 * Holds the child views looked up once at inflate time, stored as the row's tag so recycled
	 * rows skip the findViewById calls.
	 */
	class ViewTag{

        RelativeLayout headline_layout,child_layout;
        HeaderViewPager headline_viewpager;
        LinearLayout pagedot_layout,image_description_layout;
        TextView headline_text;
        
        ImageView child_image,bottomshape;
        TextView child_text, child_category;
        PublisherAdView dfp_adView;         
		
		public ViewTag( RelativeLayout headline_layout, 
						RelativeLayout child_layout, 
						HeaderViewPager headline_viewpager,
						LinearLayout pagedot_layout,
						TextView headline_text,
						ImageView child_image,
						TextView child_text,
						TextView child_category,
						ImageView bottomshape, 
						LinearLayout image_description_layout,
						PublisherAdView dfp_adView) {
			super();
			this.headline_layout = headline_layout;
			this.child_layout = child_layout;

			this.headline_viewpager = headline_viewpager;
			this.pagedot_layout = pagedot_layout;
			this.headline_text = headline_text;
			
			this.child_image = child_image;
			this.child_text = child_text;
			this.child_category = child_category;
			this.bottomshape = bottomshape;
			this.image_description_layout = image_description_layout;
			this.dfp_adView         = dfp_adView;
		}
	}
	
	/**
	 * The dots are rebuilt only when none have been built yet, the list is empty, or the first dot
	 * belongs to a different container; otherwise the call changes nothing, even if photo_list has
	 * a different length.
	 */
	public void setDot(LinearLayout containView,JSONArray photo_list){
		
		if(!dot_setting || dot_imageview_list.isEmpty() || dot_imageview_list.get(0).getParent() != containView){	
			dot_setting = true;			
			// The container and the list are both cleared, so the dots on screen and
			// dot_imageview_list stay the same length and order.
			containView.removeAllViews();
			dot_imageview_list.clear();
			
			// Converts 4 dp to pixels; at a density of 2.0 this is 8 px, giving 8 px side margins
			// and 16 px top and bottom.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());

			for(int i=0;i<photo_list.length();i++){

				ImageView dot = new ImageView(mContext);

				// The first dot starts on, matching the pager's initial page 0 before any
				// page-change callback fires.
				if(i==0){
					dot.setImageResource(R.drawable.bg_pagedot_on);

				}else{
					dot.setImageResource(R.drawable.bg_pagedot_off);
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
																			LinearLayout.LayoutParams.WRAP_CONTENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT
																			);
				lp.setMargins(margin, margin*2, margin, margin*2);
				dot.setLayoutParams(lp);
				containView.addView(dot);
				dot_imageview_list.add(dot);
			}
			
		}
		
	}
	
	/**
	 * setting if no image in news, will add default image to img list.
	 * 
	 * */
	public JSONArray setDefaultImageList() throws JSONException
	{
		// Returns a one-element array whose single entry has producer "not_image" and empty
		// fileName, photoId and description, so the pager has exactly one page.
		JSONArray img_list = new JSONArray();
		JSONObject img_object = new JSONObject();
		img_object.put("producer", "not_image")
		.put("fileName", "")
		.put("photoId", "")
		.put("description", "");		
		img_list.put(img_object);		
		return img_list;
	}
}
