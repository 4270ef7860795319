/*
 * A ViewPager adapter that shows one image per page from a JSON array of photo entries. Remote
 * images load through Picasso, and entries whose producer is "not_image" get a placeholder
 * drawable instead. Tapping a page does one of two things: when contentORNot is false it opens the
 * content page with the whole news list. Otherwise it opens a map page for a "google_map" entry,
 * or a full-screen image page that gets the list with map entries removed and a shifted position.
 * The class also holds a byte-sized LRU bitmap cache and an AsyncTask that downloads bitmaps into
 * it, and both share image_url_list as a first-seen record of URLs.
 */
package com.galmebex.upaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UPaper_ImageAdapter extends PagerAdapter {
	private LayoutInflater myInflater;
	JSONArray news_list, img_list;
	Context mContext;
	/**
	 * Picks the mode: false gives center-cropped pages that open the content page, true gives
	 * fit-center pages that open the map or image viewer.
	 */
	boolean contentORNot = false;
	
	private LruCache<String, Bitmap> mMemoryCache;
	
	/**
	 * URLs in first-seen order; the download task evicts the cache entry for the first URL listed.
	 */
	ArrayList<String> image_url_list;
	
	public UPaper_ImageAdapter(Context c, JSONArray news_list, JSONArray img_list, boolean contentORNot) {
		myInflater = LayoutInflater.from(c);
		this.news_list = news_list;
		this.img_list = img_list;
		this.mContext = c;
		this.contentORNot = contentORNot;
		
		image_url_list = new ArrayList<String>();
		
		// maxMemory() returns a long, so it is cast; the cache gets one eighth, e.g. a
		// 67108864-byte heap gives an 8388608-byte budget.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
	    final int cacheSize = maxMemory / 8;
	
	    // Initialize memory cache	    
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in bytes rather than
	            // number of items.
	            return bitmap.getRowBytes() * bitmap.getHeight();
	        }
	    };
	}
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // Only stores absent keys, so the first bitmap cached under a URL is kept.
	    if (getBitmapFromMemoryCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}
	
	public Bitmap getBitmapFromMemoryCache(String key) {
	    return mMemoryCache.get(key);
	}

	@Override
	public int getCount() {
		// The page count comes from img_list alone; news_list length is not consulted.
		return img_list.length();
	}
	
	@Override
	public View instantiateItem(ViewGroup container, final int position) {
		// Inflated without a parent; the view is attached to the pager further down.
		View view = myInflater.inflate(R.layout.upaper_image_adapter, null);
		final ViewTag viewTag = new ViewTag((ImageView) container.findViewById(R.id.image), (ProgressBar) container.findViewById(R.id.progressBar));

		// Reassigned from the inflated view so the listener and Picasso target this page's own
		// views.
		viewTag.image = (ImageView) view.findViewById(R.id.image);
		viewTag.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This branch casts the context to UPaperPage and always sends position 0.
				if (!contentORNot) {
					Intent intent = new Intent();
					intent.setClass(mContext, UPaper_ContentPage.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", 0);
					bundle.putString("news_list", news_list.toString());
					bundle.putString("channel_name", ((UPaperPage)mContext).getCurrentChannelText());
					intent.putExtras(bundle);
					mContext.startActivity(intent);
					((UPaperPage)mContext).overridePendingTransition(R.anim.translate_l2, R.anim.translate_l1);
				} else {
					try {
						if (img_list.getJSONObject(position).getString("photoId").equals("google_map")) {
							Intent photo_intent = new Intent();
							photo_intent.setClass(mContext, UPaper_MapPage.class);
							Bundle bundle = new Bundle();
							// Chooses the news object by the content page's current page, not by
							// this adapter's position, so the context must be a
							// UPaper_ContentPage.
							bundle.putString("newsGPS", news_list.getJSONObject(((UPaper_ContentPage) mContext).getCurrentPage()).getJSONObject("info").getString("newsGPS"));
							bundle.putString("news_object", news_list.getJSONObject(((UPaper_ContentPage)mContext).getCurrentPage()).toString());
							photo_intent.putExtras(bundle);
							mContext.startActivity(photo_intent);
							((Activity)mContext).overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
						} else {
							Intent photo_intent = new Intent();
							photo_intent.setClass(mContext, UPaper_ImagePage.class);
							Bundle bundle = new Bundle();
							// The index is shifted to match the filtered list, e.g. [google_map,
							// A, B] with B tapped at 2 gives position 1 in [A, B].
							bundle.putInt("position", Map_Position(position, img_list));
							bundle.putString("photo_list", removeMapObject(img_list).toString());
							photo_intent.putExtras(bundle);
							mContext.startActivity(photo_intent);
							((Activity)mContext).overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		viewTag.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		try {
			if (!img_list.getJSONObject(position).getString("producer").equals("not_image")) {
				
				if (!contentORNot) {
					viewTag.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					viewTag.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				
				// The progress bar is hidden only on success; on error it stays visible.
				Picasso.with(mContext).load(img_list.getJSONObject(position).getString("fileName")).fit().centerInside().into(viewTag.image, new Callback() {
					
					@Override
					public void onSuccess() {
						viewTag.progressBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onError() {
						
					}
				});
			} else {
				viewTag.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				viewTag.progressBar.setVisibility(View.GONE);
				viewTag.image.setImageResource(R.drawable.bg_upaper_big);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		view.setTag(viewTag);
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view as its key.
		return view == object;
	}
	
	/**
	 * Builds a new array and leaves the argument unchanged; any entry without photoId throws
	 * JSONException.
	 */
	public JSONArray removeMapObject(JSONArray img_list) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < img_list.length(); i++) {
			if (!img_list.getJSONObject(i).getString("photoId").equals("google_map")) {
				result.put(img_list.getJSONObject(i));
			}
		}
		
		return result;
	}
	
	/**
	 * Subtracts one if any entry is "google_map", wherever it sits, e.g. position 3 becomes 2.
	 */
	public int Map_Position(int position, JSONArray img_list) throws JSONException {
		int newPosition = position;
		
		for (int i = 0; i < img_list.length(); i++) {
			if (img_list.getJSONObject(i).getString("photoId").equals("google_map")) {
				newPosition = position - 1;
				break;
			}
		}
		
		return newPosition;
	}
	
	/**
	 * Holds a page's image and progress views; the instance is stored as the page view's tag.
	 */
	class ViewTag {
		ImageView image;
		ProgressBar progressBar;
		
		public ViewTag(ImageView image, ProgressBar progressBar) {
			this.image = image;
			this.progressBar = progressBar;
		}
	}
	
	class DownloadImageInBackground extends AsyncTask<String, Void, Bitmap> {

		ImageView image;
		ProgressBar progressBar;
		
		public DownloadImageInBackground(ImageView image, ProgressBar progressBar) {
			super();
			this.image = image;
			this.progressBar = progressBar;
		}

		@Override
		protected Bitmap doInBackground(String... image_url) {
			Bitmap myBitmap = null;
			try {				
				// The URL is recorded before the cache lookup, so cached hits are listed too.
				if (!image_url_list.contains(image_url[0])) {
					image_url_list.add(image_url[0]);
				}
				
				if (getBitmapFromMemoryCache(image_url[0]) != null) {
					myBitmap = getBitmapFromMemoryCache(image_url[0]);
				} else {
					URL url = new URL(image_url[0]);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();

					InputStream input = connection.getInputStream();
					
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// A sample size of 2 halves each side, e.g. 1200x800 decodes to 600x400, and
					// RGB_565 uses 2 bytes per pixel.
					opts.inSampleSize=2;
					opts.inPreferredConfig=Bitmap.Config.RGB_565;
					myBitmap = BitmapFactory.decodeStream(input, null, opts);
					input.close();
					
					// snapshot().size() counts cached entries, so once more than three are held
					// the oldest recorded URL is evicted before adding the new one.
					if (mMemoryCache.snapshot().size() > 3 && image_url_list.size() > 0) {
						mMemoryCache.remove(image_url_list.get(0));
						
						image_url_list.remove(0);
						
						addBitmapToMemoryCache(image_url[0], myBitmap);
					} else {
						addBitmapToMemoryCache(image_url[0], myBitmap);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On I/O failure null is returned, which makes onPostExecute keep the progress bar
				// visible.
				myBitmap = null;
			}
			return myBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so touching the views here is allowed.
			if (result != null) {
				image.setImageBitmap(result);
				progressBar.setVisibility(View.GONE);				
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
	}

}
