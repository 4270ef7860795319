/*
 * Static helpers shared across the app: logging under one tag, a connectivity check, stream and
 * URL string handling, screen metrics, animation and activity helpers, clipboard and touch
 * effects, and WebView setup. setWebViewWithoutRWD builds on setWebView, so both share the base
 * settings. The nested Preference class keeps one lazily built wrapper around the default
 * SharedPreferences and reuses it for every later caller.
 */
package com.galmebex.lib.hybridad.ericlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 共用的靜態工具方法
 */
public final class Utility
{
	/**
	 * The private constructor stops instances, so every member is reached statically.
	 */
	private Utility(){}

	private static final String TAG = "ericlib";

	//Log
	public static void logD(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void logE(String msg)
	{
		Log.e(TAG, msg);
	}

	//Network
	/**
	 * 有可用的網路連線時回傳true
	 */
	public static boolean checkNetworkStatus(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		return info != null && info.isConnected();
	}

	/**
	 * 以UTF-8讀完整個串流
	 */
	public static String inputStreamToString(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Bytes are collected in 4096-byte chunks and decoded only once at the end, so a multibyte
		// character split across two reads still decodes correctly.
		byte[] buf = new byte[4096];
		int count;
		while((count = is.read(buf)) != -1)
			bos.write(buf, 0, count);
		// The stream passed in is closed here, so callers must not read from it afterwards.
		is.close();
		return bos.toString(Constant.ENCODING);
	}

	/**
	 * 網址中的空白換成%20
	 */
	public static String encodeURLSpace(String url)
	{
		// Every occurrence of Constant.SPACE1 is replaced and all other characters stay as they
		// are.
		return url.replace(Constant.SPACE1, "%20");
	}

	/**
	 * 取出Facebook close_popup網址中reload參數所帶的留言網址; 沒有reload參數時原樣回傳
	 */
	public static String getFB_CommentURL(String url) throws UnsupportedEncodingException
	{
		final String KEY = "reload=";
		int start = url.indexOf(KEY);
		if(start < 0)
			return url;
		start += KEY.length();
		int end = url.indexOf('&', start);
		// With no "&" after the key, the value runs to the end of the string.
		String value = (end < 0) ? url.substring(start) : url.substring(start, end);
		return URLDecoder.decode(value, Constant.ENCODING);
	}

	//Screen
	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		return context.getResources().getDisplayMetrics();
	}

	public static int dpsToPixels(Context context, int dps)
	{
		// Adding 0.5 before the int cast rounds positive results to nearest: density 1.5 and 3 dp
		// give 4.5 + 0.5 = 5.0, so 5 px, where plain truncation would give 4.
		return (int)(dps * getDisplayMetrics(context).density + 0.5f);
	}

	public static boolean isXLargeScreen(Context context)
	{
		// Masking keeps only the size bits, and >= makes any size class above XLARGE count as
		// well.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isAboveApiLevel21()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	//Animation
	/**
	 * 載入動畫; runOnEnd不為null時, 動畫結束後執行
	 */
	public static Animation prepareAnimation(Context context, int animResId, final Runnable runOnEnd)
	{
		Animation anim = AnimationUtils.loadAnimation(context, animResId);
		// With a null runOnEnd no listener is attached and the loaded animation is returned as is.
		if(runOnEnd != null)
		{
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation){}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					runOnEnd.run();
				}

				@Override
				public void onAnimationRepeat(Animation animation){}
			});
		}
		return anim;
	}

	//Activity
	/**
	 * 設定結果後結束Activity; exitAnim為0時不指定離場動畫
	 */
	public static void finishActivity(Activity activity, int resultCode, Intent data, int exitAnim)
	{
		activity.setResult(resultCode, data);
		activity.finish();
		// An enter animation of 0 means the activity that is revealed gets no animation, and only
		// exitAnim runs.
		if(exitAnim != 0)
			activity.overridePendingTransition(0, exitAnim);
	}

	/**
	 * 以外部程式(瀏覽器)開啟網址
	 */
	public static void startActivityIntentActionView(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
		// flag is added only then.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void toClipBoard(Context context, String label, String text)
	{
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	//View
	/**
	 * 按下時半透明, 放開或取消時還原; 不攔截事件, 所以點擊照常觸發
	 */
	public static void registerSimpleOnTouchVisualEffect(View view)
	{
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.5f);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1.0f);
						break;
				}
				return false;
			}
		});
	}

	public static Drawable byteArrayToDrawable(byte[] byteArray)
	{
		// decodeByteArray returns null for data it cannot decode, and that null is passed on. The
		// drawable uses the system Resources' display metrics, not the app's.
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		if(bitmap == null)
			return null;
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	//WebView
	/**
	 * 一般(RWD)網頁: 開啟JavaScript與DOM storage, 頁面依WebView寬度顯示
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setWebView(WebView webView)
	{
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// A wide viewport honors the page's viewport meta tag, and overview mode zooms out so the
		// content width fits the view.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}

	/**
	 * 非RWD網頁: 另外開放縮放(不顯示縮放鈕)
	 */
	public static void setWebViewWithoutRWD(WebView webView)
	{
		setWebView(webView);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		// Built-in zoom enables pinch zoom; setDisplayZoomControls(false) hides the on-screen zoom
		// buttons.
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	}

	public static void disableWebViewScrollBars(WebView webView)
	{
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
	}

	/**
	 * 吃掉拖曳事件, 網頁不會捲動; 點擊照常
	 */
	public static void disableWebViewScroll(WebView webView)
	{
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_MOVE is consumed, so DOWN and UP still reach the WebView and taps
				// still register.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
	}

	//Preference
	/**
	 * 存放在App預設的SharedPreferences
	 */
	public static class Preference
	{
		/**
		 * The instance holds the application context's preferences, so no Activity is kept alive
		 * by the singleton.
		 */
		private static Preference stInstance;
		private final SharedPreferences mPref;

		private Preference(Context context)
		{
			mPref = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/**
		 * Synchronized so that concurrent first calls create only one instance; once it exists,
		 * the context argument is ignored.
		 */
		public static synchronized Preference getInstance(Context context)
		{
			if(stInstance == null)
				stInstance = new Preference(context.getApplicationContext());
			return stInstance;
		}

		public boolean getBoolean(String key, boolean defValue)
		{
			return mPref.getBoolean(key, defValue);
		}

		public void putBoolean(String key, boolean value)
		{
			// apply writes to disk asynchronously but updates memory at once, so a getBoolean
			// right after sees the new value.
			mPref.edit().putBoolean(key, value).apply();
		}
	}
}
