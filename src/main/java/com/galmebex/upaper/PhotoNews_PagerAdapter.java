/*
 * Pages through a JSON array of photos, inflating one zoomable PhotoView per entry and loading
 * that entry's "fileName" URL with Picasso. A progress bar stays visible until the load succeeds.
 * The hosting context must be an Activity, and for the listeners it must be a UPaper_ImagePage.
 * Zoom changes lock or unlock paging on that page, and taps toggle its menu. The adapter also
 * holds an LRU bitmap cache sized to one eighth of the heap, which the inner download task fills
 * by URL.
 */
package com.galmebex.upaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class PhotoNews_PagerAdapter extends PagerAdapter {
    private LayoutInflater myInflater;
    Context mContext;
    JSONArray list;
    /**
     * Keyed by image URL, and bounded in bytes through sizeOf below.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * URLs in the order the download task first saw them, used to pick the oldest cache entry to
     * drop.
     */
    ArrayList<String> image_url_list;
    /**
     * Screen width in pixels, compared with the zoomed photo's edges to decide whether paging is
     * locked.
     */
    int device_width;

    public PhotoNews_PagerAdapter(Context c, JSONArray list) {
        myInflater = LayoutInflater.from(c);
        this.list = list;
        mContext = c;
        image_url_list = new ArrayList<String>();

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory());

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // For example, with a 64 MB heap (67,108,864 bytes) the limit is 8,388,608 bytes. A
        // 1000×800 ARGB_8888 bitmap has 4000 row bytes, so it counts as 3,200,000 bytes and about
        // two such bitmaps fit.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        device_width = displaymetrics.widthPixels;

    }
    /**
     * 將BITMAP放入 CACHE　LRUCACHE系統會自動將到達容量上限的BITMAP根據時間來砍掉
     * @param key
     * @param bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept and the new bitmap is ignored, and the lookup also
        // marks that entry as recently used.
        if (getBitmapFromMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    /**
     * 從 CACHE 取出 BITMAP
     * @param key
     * @return bitmap 存在就回傳　不存在就回傳null
     */
    public Bitmap getBitmapFromMemoryCache(String key) {
        // Returns null when the key was never stored or has been evicted.
        return mMemoryCache.get(key);
    }
    @Override
    public int getCount() {
        // There is one page per element of the JSON array.
        return list.length();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view = myInflater.inflate(R.layout.upaper_image_content_adapter, null);
        // These lookups search the pager itself, not the new page, and the fields are replaced
        // just below by the inflated page's own views, which are the ones the listener and
        // callback use.
        final ViewTag viewTag = new ViewTag((PhotoView) container.findViewById(R.id.gallery_image),(ProgressBar) container.findViewById(R.id.gallery_progressBar));
        viewTag.gallery_image = (PhotoView) view.findViewById(R.id.gallery_image);
        // Limits zoom to four times the fitted size.
        viewTag.gallery_image.setMaximumScale(4);
        viewTag.gallery_image.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rectF) {
                // While the zoomed image extends past both the left edge and the screen width,
                // paging is locked so dragging pans the photo; at an edge, swiping to the next
                // page is allowed again.
                if(rectF.left < 0.0 && rectF.right > device_width){
                    ((UPaper_ImagePage) mContext).Lock();
                }else{
                    ((UPaper_ImagePage) mContext).unLock();
                }
            }
        });
        viewTag.gallery_image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                ((UPaper_ImagePage) mContext).open_close_menu();
            }
        });
        /**
         * 載入成功時隱藏LOADING
         */
        viewTag.gallery_progressBar = (ProgressBar) view.findViewById(R.id.gallery_progressBar);
        try {
            // onError does nothing, so a failed load leaves the spinner showing.
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    viewTag.gallery_progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            };
            // fit() waits until the PhotoView has been measured and then resizes the image to it,
            // and centerInside keeps the aspect ratio. An entry without "fileName" throws a
            // JSONException, which is caught, and the page stays on its spinner.
            Picasso.with(mContext)
                    .load(list.getJSONObject(position).getString("fileName"))
                    .fit().centerInside()
                    .into(viewTag.gallery_image, callback);
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        view.setTag(viewTag);
        ((ViewPager)container).addView(view, 0);
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the view; its Picasso request and cached bitmaps are left as they are.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object arg1) {
        return v == arg1;
    }

    /**
     * Downloads param[0] over HttpURLConnection, decodes it into a Bitmap off the main thread, and
     * caches it under its URL.
     */
    class DownloadImageInBackground extends AsyncTask<String, Void, Bitmap> {
        PhotoView photoview;
        ProgressBar gallery_progressBar;
        String articleId;
        public DownloadImageInBackground(ProgressBar gallery_progressBar, PhotoView photoview, String articleId) {
            this.photoview = photoview;
            this.gallery_progressBar = gallery_progressBar;
            this.articleId = articleId;
        }
        @Override
        protected Bitmap doInBackground(String... param) {
            Bitmap myBitmap = null;
            try {
                // Each URL is recorded only once, so the list keeps first-seen order.
                if (!image_url_list.contains(param[0])) {
                    image_url_list.add(param[0]);
                }
                java.net.URL url = new java.net.URL(param[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                myBitmap = BitmapFactory.decodeStream(input, null, opt);
                input.close();
                // Because sizeOf is overridden, size() is a byte total, so this branch runs once
                // any bitmap larger than five bytes is cached. It drops the oldest recorded URL's
                // bitmap before storing the new one.
                if (mMemoryCache.size() > 5 && image_url_list.size() > 0) {
                    mMemoryCache.remove(image_url_list.get(0));
                    image_url_list.remove(0);
                    //存入CACHE
                    addBitmapToMemoryCache(param[0], myBitmap);
                }else{
                    addBitmapToMemoryCache(param[0], myBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download yields null, which onPostExecute skips, leaving the spinner
                // visible.
                myBitmap = null;
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                photoview.setImageBitmap(result);
                gallery_progressBar.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Holds the page's image and spinner, stored as the page view's tag.
     */
    class ViewTag {
        PhotoView gallery_image;
        ProgressBar gallery_progressBar;

        public ViewTag(PhotoView gallery_image, ProgressBar gallery_progressBar) {
            this.gallery_image = gallery_image;
            this.gallery_progressBar = gallery_progressBar;
        }
    }

}
