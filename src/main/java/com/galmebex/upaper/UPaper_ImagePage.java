/*
 * A full-screen photo viewer activity, started with a "photo_list" JSON string and a "position"
 * extra. It fills a HackyViewPager through PhotoNews_PagerAdapter, adds one indicator dot per
 * photo, and captions the current photo with its description and producer. Each page selection
 * updates news_position, the caption and the dots together. open_close_menu slides the action bar
 * and caption out or back in, and the close button and back key both finish with a slide-down
 * transition. Lock and unLock switch the pager's locking on and off.
 */
package com.galmebex.upaper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UPaper_ImagePage extends Activity {
	
	Context mContext;
	
	LinearLayout content_image_description_layout, content_image_pagedot_layout;
	HackyViewPager news_pager;
	ImageButton news_close;
	RelativeLayout photo_content_actionbar;
	TextView content_image_text;
	
	ArrayList<ImageView> dot_imageview_list;
	PhotoNews_PagerAdapter adapter;
	JSONArray photo_list;
	/**
	 * Index of the shown photo, set from the extra and then updated by onPageSelected.
	 */
	int news_position;
	
	/**
	 * menu_open tracks whether the bars are shown; animation_running blocks a new toggle while one
	 * is running.
	 */
	boolean menu_open = true, animation_running = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upaper_imagepage);
		mContext = this;
		
		dot_imageview_list = new ArrayList<ImageView>();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				photo_list = new JSONArray(bundle.getString("photo_list"));
				news_position = bundle.getInt("position");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Must run after the extras are read, because it uses photo_list and news_position; setDot
		// comes after it because it needs the dot layout.
		initView();
		setDot(content_image_pagedot_layout, photo_list);
		// setDot lights dot 0, so this loop moves the highlight to the starting photo.
		for (int i = 0; i < dot_imageview_list.size(); i++) {
			if (i == news_position) {
				dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_on);
			} else {
				dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_off);
			}
		}
	}
	
	public void initView() {
		photo_content_actionbar = (RelativeLayout) findViewById(R.id.photo_content_actionbar);
		content_image_description_layout = (LinearLayout) findViewById(R.id.content_image_description_layout);
		content_image_pagedot_layout = (LinearLayout) findViewById(R.id.content_image_pagedot_layout);
		
		
		content_image_text = (TextView) findViewById(R.id.content_image_text);
		try {
			// getString throws on a missing key, which is caught and leaves the caption unset;
			// onPageSelected uses optString instead.
			content_image_text.setText(Html.fromHtml(photo_list.getJSONObject(news_position).getString("description") + "　" + photo_list.getJSONObject(news_position).getString("producer")));			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// header
		news_close = (ImageButton) findViewById(R.id.news_close);
		news_close.setOnClickListener(clickListener);
		
		// content
		news_pager = (HackyViewPager) findViewById(R.id.news_pager);
		news_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				try {
					// Set first because the caption and the dot loop both read it.
					news_position = arg0;
					content_image_text.setText(Html.fromHtml(photo_list.getJSONObject(news_position).optString("description")  + "　" + photo_list.getJSONObject(news_position).optString("producer")));

					for (int i = 0; i < dot_imageview_list.size(); i++) {
						if (i == news_position) {
							dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_on);
						} else {
							dot_imageview_list.get(i).setImageResource(R.drawable.bg_pagedot_off);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		adapter = new PhotoNews_PagerAdapter(mContext, photo_list);
		news_pager.setAdapter(adapter);
		
		// Called after setAdapter so the pager opens on the requested photo.
		news_pager.setCurrentItem(news_position);
	}

	public void setDot(LinearLayout containView, JSONArray photo_list) {
		// 4 dp in pixels, e.g. at density 2.0 it gives 8 px side margins and 16 px top and bottom
		// margins.
		int dotLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
		for (int i = 0; i < photo_list.length(); i++) {
			ImageView dot = new ImageView(mContext);
			
			if (i == 0) {
				dot.setImageResource(R.drawable.bg_pagedot_on);
			} else {
				dot.setImageResource(R.drawable.bg_pagedot_off);
			}
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        lp.setMargins(dotLength, dotLength*2, dotLength, dotLength*2);
	        dot.setLayoutParams(lp);

	        containView.addView(dot);
	        dot_imageview_list.add(dot);
		}
	}
	
	/**
	 * 收合動畫
	 */
	public void open_close_menu() {
		// Taps are ignored while animation_running is set, which only the second animation's
		// listener sets and clears.
		if (!animation_running) {
			if (menu_open) {
				Animation translate_t1 = AnimationUtils.loadAnimation(mContext, R.anim.translate_t1);
				// Fill-after keeps the views at their end position, because view animations do not
				// move the real layout.
				translate_t1.setFillAfter(true);
				photo_content_actionbar.startAnimation(translate_t1);
				
				Animation translate_b1 = AnimationUtils.loadAnimation(mContext, R.anim.translate_b1);
				translate_b1.setFillAfter(true);
				translate_b1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animation_running = true;
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						animation_running = false;
					}
				});
				content_image_description_layout.startAnimation(translate_b1);
				
				// Flipped right away rather than when the animation ends.
				menu_open = false;
			} else {
				Animation translate_t2 = AnimationUtils.loadAnimation(mContext, R.anim.translate_t2);
				translate_t2.setFillAfter(true);
				content_image_description_layout.startAnimation(translate_t2);
				
				Animation translate_b2 = AnimationUtils.loadAnimation(mContext, R.anim.translate_b2);
				translate_b2.setFillAfter(true);
				translate_b2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animation_running = true;
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						animation_running = false;
					}
				});
				photo_content_actionbar.startAnimation(translate_b2);
				
				menu_open = true;
			}
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the close button is handled; other ids fall through with no effect.
			switch (v.getId()) {
			case R.id.news_close:
				finish();
				overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
	}
	
	/**
	 * Delegates to HackyViewPager.setLocked; unLock reverses it.
	 */
	public void Lock() {
		news_pager.setLocked(true);
	}
	
	public void unLock() {
		news_pager.setLocked(false);
	}
}
