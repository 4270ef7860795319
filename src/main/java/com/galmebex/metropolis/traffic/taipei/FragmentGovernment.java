/*
 * Shows three lists of traffic notices, for traffic control, general notices and emergency
 * notices, each in its own small WebView. Links open in a full overlay WebView that slides in.
 * onCreateView wires the views, sets up the overlay and starts a worker thread running runnable.
 * That worker fetches the three URLs through Ubike_Calc.getHtmlByGet, turns each reply into an
 * HTML list, and posts the three pages in one Message to handler_gov. The handler loads each page,
 * or hides a section whose reply was 0. The close button slides the overlay out and resets the
 * progress view for the next link.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.googleanalytics.Analytics;
import com.galmebex.ubike.Ubike_Calc;

import java.util.ArrayList;

public class FragmentGovernment extends Fragment{
	Context mContext;
	
	WebView government_webview;
	DrawerLayout drawer;
	RelativeLayout government_web_frame;
	LinearLayout government_progresslayout;
	ImageView government_closebtn,government_icon_drawer,em_sectionbar,tc_sectionbar;
	WebView tg_content,tc_content,em_content;
	RelativeLayout tg_layout,tc_layout,em_layout;
	
	String Taipei_TG_url = "http://its.taipei.gov.tw/atis_index/data/tg.aspx";
	String Taipei_TC_url = "http://its.taipei.gov.tw/atis_index/data/tc.aspx";
	String Taipei_EM_url = "http://its.taipei.gov.tw/atis_index/data/em.aspx";

	ArrayList<String> result = new ArrayList<String>();;
	
	public static Fragment newInstance(Context context) {
		Fragment f = new FragmentGovernment();
		return f;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root =(ViewGroup) inflater.inflate(R.layout.fragment_government, null);
		Analytics ga = new Analytics();
		mContext = getActivity();
		ga.GoogleAnalytics_send(getActivity(), "/政府公告", null, null, null,0);
		
		government_progresslayout = (LinearLayout) root.findViewById(R.id.government_progresslayout);
		
		tc_content = (WebView)root.findViewById(R.id.tc_content);
		tg_content = (WebView)root.findViewById(R.id.tg_content);
		em_content = (WebView)root.findViewById(R.id.em_content);
		
		tc_layout = (RelativeLayout)root.findViewById(R.id.tc_layout);
		
		// Returning true keeps the inline list in place and sends the link to the overlay instead;
		// government_web_frame and government_webview are assigned further down, which works
		// because this code runs only on a click.
		tg_content.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				government_web_frame.setVisibility(View.VISIBLE);
				government_webview.loadUrl(url);
				Animation translate_b1 = AnimationUtils.loadAnimation(mContext,
					R.anim.translate_t2);
				translate_b1.setFillAfter(true);
				government_web_frame.startAnimation(translate_b1);
				return true;
			}
		});
		em_content.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				government_web_frame.setVisibility(View.VISIBLE);
				government_webview.loadUrl(url);
				Animation translate_b1 = AnimationUtils.loadAnimation(mContext,
					R.anim.translate_t2);
				translate_b1.setFillAfter(true);
				government_web_frame.startAnimation(translate_b1);
				return true;
			}
		});
		tc_content.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				government_web_frame.setVisibility(View.VISIBLE);
				government_webview.loadUrl(url);
				Animation translate_b1 = AnimationUtils.loadAnimation(mContext,
					R.anim.translate_t2);
				translate_b1.setFillAfter(true);
				government_web_frame.startAnimation(translate_b1);
				return true;
			}
		});
		//Web view setting
		webview_setting(tg_content);
		webview_setting(em_content);
		webview_setting(tc_content);
		
		tg_layout = (RelativeLayout)root.findViewById(R.id.tg_layout);
		em_layout = (RelativeLayout)root.findViewById(R.id.em_layout);
		
		//web
		government_web_frame = (RelativeLayout) root.findViewById(R.id.government_web_frame);
		government_webview = (WebView)root.findViewById(R.id.government_webview);
		// The overlay gets zoom, DOM storage, database and app cache, plus wide-viewport overview
		// mode so pages fit the screen width.
		WebSettings webSettings = government_webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true); 
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// The progress layout covers the overlay until a page finishes loading; the close button
		// makes it visible again for the next link.
		government_webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				government_progresslayout.setVisibility(View.GONE);
			}
		});
		
		em_sectionbar = (ImageView)root.findViewById(R.id.em_sectionbar);
		tc_sectionbar = (ImageView)root.findViewById(R.id.tc_sectionbar);
		
		
		government_closebtn = (ImageView) root.findViewById(R.id.government_closebtn);
		government_icon_drawer = (ImageView) root.findViewById(R.id.government_icon_drawer);
		government_icon_drawer.setOnClickListener(clickListner);
		government_closebtn.setOnClickListener(clickListner);
		
		// The drawer belongs to the hosting activity's layout, not this fragment's root, so it is
		// looked up through getActivity().
		drawer = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);

		// Fetching runs off the UI thread, and its results come back only through handler_gov.
		new Thread(runnable).start();
		
		return root;
	}
	
	public void webview_setting(WebView mWebView){
		mWebView.loadDataWithBaseURL(null, "<html><body>loading...</body></html>", "text/html", "utf-8", null);
		WebSettings tc_content_WebSettings = mWebView.getSettings();
		tc_content_WebSettings.setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	}
	/**
	 * Swaps a URLSpan for a ClickableSpan with the same range and flags, so tapping the text opens
	 * the URL in the overlay.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	   {
	       int start = strBuilder.getSpanStart(span);
	       int end = strBuilder.getSpanEnd(span);
	       int flags = strBuilder.getSpanFlags(span);
	       ClickableSpan clickable = new ClickableSpan() {
	           public void onClick(View view) {
	        	   Log.d("GM", "clicklink: "+span.getURL());
	        	   government_web_frame.setVisibility(View.VISIBLE);
				   government_webview.loadUrl(span.getURL());
				   Animation translate_b1 = AnimationUtils.loadAnimation(mContext,
				   R.anim.translate_t2);
	        	   translate_b1.setFillAfter(true);
				   government_web_frame.startAnimation(translate_b1);
	           }
	       };
	       strBuilder.setSpan(clickable, start, end, flags);
	       strBuilder.removeSpan(span);
	   }
	   
	 protected void setTextViewHTML(TextView text, String html)
	   {
	       CharSequence sequence = Html.fromHtml(html);
	       SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	       // Every URLSpan parsed from the HTML is replaced, so each link in the text opens in the
	       // overlay.
	       URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);    
	       for(URLSpan span : urls) {
	           makeLinkClickable(strBuilder, span);
	       }
	      text.setText(strBuilder);
	   }
	
	/**
	 * Created during field initialisation, so it delivers on the looper of the thread that
	 * constructs the fragment. It reads index 0 as traffic control, 1 as general notices and 2 as
	 * emergency notices, the order in which runnable adds them.
	 */
	Handler handler_gov = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ArrayList<String> reslut = msg.getData().getStringArrayList("reslut");
			Log.i("mylog", "reslut-->" + reslut);
			// This is the exact page runnable builds from a reply of 0: a single item,
			// <li>0</li><br>. Such a reply counts as no notices, so the section and its bar are
			// hidden.
			if(!reslut.get(0).equals("<html><body><ul><li>0</li><br></ul></body></html>")){
				tc_content.loadDataWithBaseURL(null,reslut.get(0),"text/html", "utf-8", null);	
			}else{
				tc_content.loadDataWithBaseURL(null,"暫無交通管制資訊","text/html", "utf-8", null);
				tc_layout.setVisibility(View.GONE);
				tc_sectionbar.setVisibility(View.GONE);
			}
			if(!reslut.get(1).equals("<html><body><ul><li>0</li><br></ul></body></html>")){
				tg_content.loadDataWithBaseURL(null,reslut.get(1),"text/html", "utf-8", null);
			}else{
				tg_content.loadDataWithBaseURL(null,"暫無一般宣導資訊","text/html", "utf-8", null);
				tg_layout.setVisibility(View.GONE);
			}
			
			if(!reslut.get(2).equals("<html><body><ul><li>0</li><br></ul></body></html>")){
				em_content.loadDataWithBaseURL(null,reslut.get(2),"text/html", "utf-8", null);
			}else{
				em_content.loadDataWithBaseURL(null,"暫無緊急通告資訊","text/html", "utf-8", null);
				em_layout.setVisibility(View.GONE);
				em_sectionbar.setVisibility(View.GONE);
			}
        	// API 11 and later get ARGB 0x01000000, black at alpha 1 of 255, while older versions
        	// get fully transparent.
        	if (Build.VERSION.SDK_INT >= 11) {
			em_content.setBackgroundColor(0x01000000);	
			tg_content.setBackgroundColor(0x01000000);	
			tc_content.setBackgroundColor(0x01000000);
        	}else{
        	em_content.setBackgroundColor(Color.TRANSPARENT);	
			tg_content.setBackgroundColor(Color.TRANSPARENT);	
			tc_content.setBackgroundColor(Color.TRANSPARENT);
        	}
			// The lists become visible only after their content is set.
			em_content.setVisibility(View.VISIBLE);
			tg_content.setVisibility(View.VISIBLE);
			tc_content.setVisibility(View.VISIBLE);
		}
	};
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			StringBuffer buf = new StringBuffer();;
			ArrayList<String> result = new ArrayList<String>();
			// If any of the three replies is null, the worker takes the else branch and posts the
			// same notice three times, so the handler still finds indices 0 to 2.
			if(Ubike_Calc.getHtmlByGet(Taipei_TC_url) != null && Ubike_Calc.getHtmlByGet(Taipei_TG_url) != null && Ubike_Calc.getHtmlByGet(Taipei_EM_url) != null){
				//處理台北交通管制
				if(!Ubike_Calc.getHtmlByGet(Taipei_TC_url).equals(0)){
					String[] TC_Values = Ubike_Calc.getHtmlByGet(Taipei_TC_url).split(";");
					for(String value:TC_Values){
						value = "<li>"+value+"</li>"+"<br>"; 
						buf.append(value);
					}
					result.add("<html><body><ul>"+buf.toString()+"</ul></body></html>");
					buf = new StringBuffer();
				}
 
				//處理台北一般公告
				if(!Ubike_Calc.getHtmlByGet(Taipei_TG_url).equals(0)){
					String[] TC_Values = Ubike_Calc.getHtmlByGet(Taipei_TG_url).split(";");
					for(String value:TC_Values){
						value = "<li>"+value+"</li>"+"<br>"; 
						buf.append(value);
					}
					result.add("<html><body><ul>"+buf.toString()+"</ul></body></html>");
					buf = new StringBuffer();
				}

				//處理台北緊急通報
				if(!Ubike_Calc.getHtmlByGet(Taipei_EM_url).equals(0)){
					String[] TC_Values = Ubike_Calc.getHtmlByGet(Taipei_EM_url).split(";");
					for(String value:TC_Values){
						value = "<li>"+value+"</li>"+"<br>"; 
						buf.append(value);
					}
					result.add("<html><body><ul>"+buf.toString()+"</ul></body></html>");
					result.add(buf.toString());
				}
				
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putStringArrayList("reslut", result);
				msg.setData(data);
				FragmentGovernment.this.handler_gov.sendMessage(msg);
			}else{
				result.add("請連上網路以獲得最新公告");
				result.add("請連上網路以獲得最新公告");
				result.add("請連上網路以獲得最新公告");
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putStringArrayList("reslut", result);
				msg.setData(data);
				FragmentGovernment.this.handler_gov.sendMessage(msg);
			}
		}
	};
	
	/**
	 * One listener serves both buttons and dispatches on the clicked view's id.
	 */
	private OnClickListener clickListner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.government_icon_drawer:
				// Opens the drawer from the layout-direction start edge.
				drawer.openDrawer(Gravity.START);
				break;
			case R.id.government_closebtn:
				Animation translate_b1 = AnimationUtils.loadAnimation(mContext,
						R.anim.translate_b1);
				// With fill-after off, the frame snaps back once the slide ends, so onAnimationEnd
				// hides it and shows the progress layout, which the next onPageFinished hides
				// again.
				translate_b1.setFillAfter(false);
				translate_b1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						government_web_frame.setVisibility(View.INVISIBLE);
						government_progresslayout.setVisibility(View.VISIBLE);
					
					}

				});
				government_web_frame.startAnimation(translate_b1);
				break;
			}
		}
	};
}
