// Stand-in for Google Mobile Ads' DFP banner com.google.android.gms.ads.doubleclick.PublisherAdView
// (the ads client library needs the Google Play services app, and the ad service is outside).
// This is a stand-in: a plain view that serves no ad; every loadAd reports onAdFailedToLoad
// (no fill) to the listener set at that time, on the main looper, so the app's hide path runs.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends FrameLayout {

	private AdListener adListener;
	/** loadAd 被呼叫的次數（測試可讀） */
	public int loadCount = 0;

	public PublisherAdView(Context context) {
		super(context);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PublisherAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(PublisherAdRequest request) {
		loadCount++;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
