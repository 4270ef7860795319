/*
 * Builds the about screen. onCreateView inflates the layout, wires the views in initView, then
 * fills the version label and device details in setMobileInfo, which needs the label to exist
 * first. Taps share one click listener that opens the drawer, composes a feedback email with app,
 * Android and device details, or, when a network is active, loads the service or privacy page into
 * a WebView and slides its frame in. The close button slides the frame back out. Logo taps drive a
 * counter that eventually writes a flag to shared preferences.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmebex.api.API_Connection;
import com.galmebex.googleanalytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields are set in initView and setMobileInfo, so none may be used before onCreateView has run.
 */
public class Fragment_About extends Fragment{
	Context mContext;
	DrawerLayout drawer;
	/**
	 * Refreshed on every click, so it reflects the network at the moment of the tap; null means no
	 * active network.
	 */
	NetworkInfo netInfo;
	Button 	about_service,about_mail,about_privacy;
	WebView about_webView;
	ImageView  about_closebtn,about_logo_all,icon_drawer;
	RelativeLayout about_web_frame;
	TextView about_version;
	LinearLayout about_progresslayout;
	String MobileName="",MANUFACTURER_Name="";
	String APPversion,AndroidVersion;
	/* logo tap counter for the easter egg */
	int boring_count=0;
	/**
	 * Kept so a showing toast can be cancelled first, making rapid logo taps replace the message
	 * instead of queueing toasts.
	 */
	Toast egg_toast=null;
	public static Fragment newInstance() {
    	return new Fragment_About();
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about,
                container, false);
		mContext=getActivity();
		initView(rootView);

		// Reports a view of this screen to analytics each time the view is created.
		Analytics ga=new Analytics();
		ga.GoogleAnalytics_send(mContext, "/關於我們", null, null, null, 0);
		
		setMobileInfo();
		return rootView;
	}
	
    void initView(View rootView){
    	// The drawer is in the hosting activity's layout, not this fragment's view, hence the
    	// lookup through getActivity.
    	drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
    	about_service=(Button)rootView.findViewById(R.id.about_service);
    	about_progresslayout=(LinearLayout)rootView.findViewById(R.id.about_progresslayout);
    	
    	about_web_frame=(RelativeLayout)rootView.findViewById(R.id.about_web_frame);
    	// Starts hidden; only the slide-in animation from the click listener brings it into view.
    	about_web_frame.setVisibility(View.INVISIBLE);
    	about_webView=(WebView)rootView.findViewById(R.id.about_webview);
    	WebSettings webSettings = about_webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setSupportZoom(true);
    	webSettings.setBuiltInZoomControls(true);
    	// Hides the loading indicator when a page finishes; the close handler shows it again so
    	// the next load starts with it visible.
    	about_webView.setWebViewClient(new WebViewClient(){
    		 @Override
    	        public void onPageFinished(final WebView view, final String url) {
    		 	about_progresslayout.setVisibility(View.GONE);
    	     }
    	});
    	
    	
    	about_logo_all=(ImageView)rootView.findViewById(R.id.about_logo_all);
    	about_logo_all.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EasterEgg();
			}
    		
    	});
    	about_closebtn=(ImageView)rootView.findViewById(R.id.about_closebtn);
    	about_mail=(Button)rootView.findViewById(R.id.about_mail);
    	about_privacy=(Button)rootView.findViewById(R.id.about_privacy);
    	icon_drawer=(ImageView)rootView.findViewById(R.id.icon_drawer);
    	about_version=(TextView)rootView.findViewById(R.id.about_version);
    	icon_drawer.setOnClickListener(clickListener);
    	about_service.setOnClickListener(clickListener);
    	about_mail.setOnClickListener(clickListener);
    	about_privacy.setOnClickListener(clickListener);
    	
    	about_closebtn.setOnClickListener(clickListener);

    }
    
    private void setMobileInfo(){
   
		PackageInfo pInfo;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			APPversion = pInfo.versionName;
			about_version.setText(getString(R.string.about_version, APPversion));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
			
		AndroidVersion=android.os.Build.VERSION.RELEASE;
		MobileName=android.os.Build.MODEL;
		MANUFACTURER_Name=android.os.Build.MANUFACTURER;

    }
    
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {

			ConnectivityManager mConnectivity=(ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
			netInfo=mConnectivity.getActiveNetworkInfo();
			switch (v.getId()) {
			case R.id.about_service:
		    	// No active network and a disconnected one are treated alike: only a short warning
		    	// dialog is shown.
		    	if(netInfo==null||!netInfo.isConnected()){
		    		showNetworkDialog(v);
		    	}else{
		    	about_webView.loadUrl(API_Connection.Service_url);
		    	Animation animation_b1 = AnimationUtils.loadAnimation(mContext, R.anim.translate_t2);
		        // fillAfter keeps the frame at the slide-in's end position after the animation
		        // finishes.
		        animation_b1.setFillAfter(true);
				about_web_frame.startAnimation(animation_b1);
		    	}
			break;
			
			case R.id.about_privacy:
		    	if(netInfo==null||!netInfo.isConnected()){
		    		showNetworkDialog(v);
		    	}else{
		    	about_webView.loadUrl(API_Connection.Privacy_url);
		    	Animation animation_b1 = AnimationUtils.loadAnimation(mContext, R.anim.translate_t2);
		        animation_b1.setFillAfter(true);
				about_web_frame.startAnimation(animation_b1);
		    	}
			break;
			
			case R.id.about_mail:
				// Gives the subject a 14-digit timestamp of the current time: year, month, day,
				// hour, minute and second run together.
				SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMddHHmmss",Locale.TAIWAN); 
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SENDTO);    
				i.setData(Uri.parse(getActivity().getResources().getString(R.string.about_mail_to))); 
				i.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.about_mail_subject,sdf0.format(new Date()))); 
				i.putExtra(Intent.EXTRA_TEXT,   getActivity().getResources().getString(R.string.about_mail_body,APPversion,AndroidVersion,MANUFACTURER_Name,MobileName));
				try {
					// If no app can take the intent, ActivityNotFoundException is caught and
					// logged, so the tap does nothing visible.
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			break;
			
			case  R.id.icon_drawer:
				drawer.openDrawer(Gravity.START);
			break;
			
			//關閉webView
			case R.id.about_closebtn:
				Animation animation_b1 = AnimationUtils.loadAnimation(mContext, R.anim.translate_b1);
				// Without fillAfter the frame's offset resets when the animation ends, so
				// visibility alone hides it afterwards.
				animation_b1.setFillAfter(false);
				animation_b1.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
						// Changing visibility only after the slide-out completes keeps the
						// animation visible and leaves the indicator showing for the next load.
						about_web_frame.setVisibility(View.INVISIBLE);
				         about_progresslayout.setVisibility(View.VISIBLE);
					}
					
				});
				about_web_frame.startAnimation(animation_b1);
				
				break;
			}
		}
	};
	
    /**
     * Builds the dialog on the tapped view's context and dismisses it automatically after 1500 ms.
     */
    public void showNetworkDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(getResources().getString(R.string.NetWork_WarningText));
		builder.setCancelable(true);
		final AlertDialog dlg = builder.create();
		dlg.show();
		// The task cancels its own Timer so the timer thread ends after the single dismissal.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
		  public void run() {
		    dlg.dismiss(); // when the task active then close the dialog
		    t.cancel(); // also stop the timer thread
		  }
		}, 1500); // after 1.5 seconds, the task will be active.
	}	
	/*彩蛋*/
    public void EasterEgg(){
    	/*判斷彩蛋祕技數字是否進入範圍內*/
    	if (boring_count>=30 && boring_count<35){
    		// Counts 30 to 34 show a countdown of 35 minus the count, e.g. 5 when the count is 30,
    		// down to 1 at 34.
    		if (egg_toast!=null){
    			egg_toast.cancel();
    			egg_toast=Toast.makeText(mContext,"距離密技開啟還差:"+(35-boring_count)+"下", Toast.LENGTH_SHORT);
    			egg_toast.show();
    		}else{
    			egg_toast=Toast.makeText(mContext,"距離密技開啟還差:"+(35-boring_count)+"下", Toast.LENGTH_SHORT);
    			egg_toast.show();
    		}
    		boring_count++;
    	}else if (boring_count==35){
    		try{
    			// Mode 0 is MODE_PRIVATE; the flag is stored as false and apply writes it
    			// asynchronously.
    			SharedPreferences localSharePref = getActivity().getSharedPreferences("ad_status" , 0);
    			if (localSharePref != null ) {
    				Editor localEditor = localSharePref.edit();
    				localEditor.putBoolean("ad_status_value", false).apply();
    			}  
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
        	if (egg_toast!=null){
        		egg_toast.cancel();
        		egg_toast=Toast.makeText(mContext,"success", Toast.LENGTH_SHORT);
    			egg_toast.show();
    		}else{
    			egg_toast=Toast.makeText(mContext,"success", Toast.LENGTH_SHORT);
    			egg_toast.show();
    		}
    		// Returning to 0 restarts the sequence, so another 36 taps are needed to write the
    		// flag again.
    		boring_count=0;
    	}else{
    		// Counts 0 to 29 only increment silently, so the countdown first appears on the 31st
    		// tap and the flag is written on the 36th.
    		boring_count++;
    	}
    }
}
