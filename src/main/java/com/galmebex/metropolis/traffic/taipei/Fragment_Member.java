/*
 * A member sign-in screen that offers e-mail/password login through UdnLogin and social login
 * through the hosting MainActivity, and opens sign-up and password-recovery pages in an embedded
 * WebView panel. The remembered e-mail address is stored in private SharedPreferences, filled into
 * the form when the view is built, and written back on login or when the user moves to the next
 * field. Each click handler first checks for an active network and shows a warning dialog if there
 * is none. sns_type records which provider was last chosen, so that onActivityResult can pass the
 * result to that provider's login object. webview_control slides the WebView panel away, or steps
 * it back through its history.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.api.API_Connection;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.snslogin.FBLogin;
import com.galmebex.member.snslogin.GPlusLogin;
import com.galmebex.member.snslogin.UdnLogin;

public class Fragment_Member extends Fragment {
	
	Context mContext;
	DrawerLayout drawer;

	/**
	 * The provider the user last started, set by the click handler before the login flow begins;
	 * it starts as UDN, so a result that arrives before any SNS click is not forwarded.
	 */
	private SNSType sns_type = SNSType.UDN;
	
//	Login object
	public UdnLogin mUdnLogin = null;
	/**
	 * These are fetched through getInstance in onCreateView, so they stay null until the view has
	 * been created.
	 */
	public FBLogin mFBLogin = null;
	public GPlusLogin mGPlusLogin = null;
	
	//	Shared Preferences
	SharedPreferences Udn_Email_SharedPreferences;
	
//	UI object
	ImageView icon_drawer, icon_fbLogin, icon_GplusLogin, icon_weiboLogin, member_webview_closebtn ;
	/**
	 * The panel that slides in over the form; it holds the WebView, its close button and the
	 * progress overlay.
	 */
	RelativeLayout member_webview_layout;
	EditText member_login_mail, member_login_pwd;
	Button member_login_button, member_add_button, member_forgot_button;
	WebView member_webview;
	/**
	 * This shows while a page loads; onPageFinished sets it to GONE, and every slide-out sets it
	 * back to VISIBLE so the next page shows it again.
	 */
	LinearLayout member_webview_progresslayout;
	
//	int
	int selected = 0;
	

	/**
	 * The context is not used; mContext is taken from getActivity() in onCreateView instead.
	 */
	public static Fragment newInstance(Context context) {
		Fragment_Member f = new Fragment_Member();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Return view from xml.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_member, null);
		mContext = getActivity();
		// This must run before CookieSyncManager.getInstance() is called in onPageFinished.
		CookieSyncManager.createInstance(mContext);
		Udn_Email_SharedPreferences = getActivity().getSharedPreferences("Udn_Email_SharedPreferences", Context.MODE_PRIVATE);
		// The drawer belongs to the activity's layout rather than this fragment's root, so it is
		// looked up through getActivity().
		drawer = ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
		
		member_webview_layout = (RelativeLayout) root.findViewById(R.id.member_webview_layout);
		icon_drawer = (ImageView) root.findViewById(R.id.member_icon_drawer);
		icon_fbLogin = (ImageView) root.findViewById(R.id.member_fb_login);
		icon_GplusLogin = (ImageView) root.findViewById(R.id.member_gplus_login);
		icon_weiboLogin = (ImageView) root.findViewById(R.id.member_weibo_login);
		
		member_login_button = (Button) root.findViewById(R.id.member_login_button);
		member_add_button = (Button) root.findViewById(R.id.member_add_button);
		member_forgot_button = (Button) root.findViewById(R.id.member_forgot_button);
		
		member_login_mail = (EditText) root.findViewById(R.id.member_login_mail);
		member_login_pwd = (EditText) root.findViewById(R.id.member_login_pwd);
		
		member_webview_progresslayout = (LinearLayout) root.findViewById(R.id.member_webview_progresslayout);
		member_webview_closebtn = (ImageView) root.findViewById(R.id.member_webview_closebtn);
		member_webview = (WebView) root.findViewById(R.id.member_webview);
		
	    // JavaScript and DOM storage are enabled because the sign-up and recovery pages run as web
	    // forms inside this panel.
	    WebSettings settings = member_webview.getSettings();
	    settings.setJavaScriptEnabled(true);
	    settings.setSupportZoom(true);
	    settings.setBuiltInZoomControls(true);
	    settings.setAppCacheEnabled(true);
	    settings.setDatabaseEnabled(true);
	    settings.setDomStorageEnabled(true);
	    settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
	    member_webview.setWebViewClient( new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Reaching the sign-up success URL closes the panel automatically, just as the
				// close button would.
				if (url.equals(API_Connection.Member_add_success)) {
				       Animation translate_b1 = AnimationUtils.loadAnimation(
				    		   getActivity(), R.anim.translate_b1);
				       // Fill-after is off so the panel does not stay at its off-screen position;
				       // the end listener hides it instead.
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
				            	member_webview_layout.setVisibility(View.INVISIBLE);
				            	member_webview_progresslayout.setVisibility(View.VISIBLE);
				            }
				        });
				       member_webview_layout.startAnimation(translate_b1); 
				}
				// Returning false lets the WebView load every URL itself, including the success
				// URL.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				member_webview_progresslayout.setVisibility(View.GONE);
				// This writes the session cookies from each finished page to storage.
				CookieSyncManager.getInstance().sync();
			}	    
	        });

	    member_webview.setWebChromeClient(new WebChromeClient(){
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
	    	    // The page's alert() is shown as a native dialog; it cannot be cancelled, so OK is
	    	    // the only way out and result.confirm() always runs, which lets the page's script
	    	    // continue.
	    	    new AlertDialog.Builder(getActivity())
	    	    .setMessage(message)
	    	    .setPositiveButton(R.string.Button_OK,
	    	        new DialogInterface.OnClickListener() 
	    	        {
	    	            public void onClick(DialogInterface dialog, int which) 
	    	            {
	    	               result.confirm();
	    	            }
	    	        })
	    	        .setCancelable(false)
	    	        .create()
	    	        .show();     
	    	        // Returning true tells the WebView that this client has handled the alert.
	    	        return true;
	    	}

				});

		// The empty default leaves the field blank the first time the screen opens.
		member_login_mail.setText(Udn_Email_SharedPreferences.getString("udn_email", ""));
		member_login_mail.setOnEditorActionListener(new DoneOnEditorActionListener());
		member_login_pwd.setOnEditorActionListener(new DoneOnEditorActionListener());

		icon_drawer.setOnClickListener(clickListner);
		icon_fbLogin.setOnClickListener(clickListner);
		icon_GplusLogin.setOnClickListener(clickListner);
		icon_weiboLogin.setOnClickListener(clickListner);
		
		member_login_button.setOnClickListener(clickListner);
		member_add_button.setOnClickListener(clickListner);
		member_forgot_button.setOnClickListener(clickListner);
		member_webview_closebtn.setOnClickListener(clickListner);
		
		mUdnLogin = UdnLogin.getInstance(getActivity());
		mFBLogin = FBLogin.getInstance(getActivity());
		mGPlusLogin = GPlusLogin.getInstance(getActivity());
		// The warning only informs the user; the screen is still built and returned without a
		// network.
		if (!checkNetworkstatus()) {
			showNetWarningDialog();
		}
		
		Analytics ga = new Analytics();
		ga.GoogleAnalytics_send(mContext, "/會員登入", null, null, null, 0);		
		return root;
	}
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Google_Plus flow uses this result; it is passed to GPlusLogin so its sign-in
		// can go on.
		switch (sns_type) {
		case UDN:
			break;
		case Facebook:

			break;
		case Google_Plus:
			// 將此次登入的結果回傳至 GPlusLogin 的 onActivityResult
			// 以讓 Google+ 登入流程繼續接下來的動作
			mGPlusLogin.onActivityResult(requestCode, resultCode, data);
			break;
		case WEIBO:
			break;
		}
	}
	
	/**
	 * One listener serves every button and icon and dispatches on the view id.
	 */
	private View.OnClickListener clickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Analytics ga;
			switch (v.getId()) {
			case R.id.member_icon_drawer:
				// The keyboard is hidden as the drawer opens so it does not stay over the drawer.
				drawer.openDrawer(Gravity.START);
		        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			case R.id.member_fb_login:
				if (checkNetworkstatus()) {
					// The type is set before the activity starts the login, so the result reaching
					// onActivityResult is sent to the right provider; mContext must be a
					// MainActivity or this cast throws.
					sns_type = SNSType.Facebook;
					((MainActivity)mContext).FB_Login_function();
					ga = new Analytics();
					ga.GoogleAnalytics_send(mContext, "/會員登入", "會員", "登入會員/fb", null, 0);
				} else {
					showNetWarningDialog();
				}
				break;
			case R.id.member_gplus_login:
				if (checkNetworkstatus()) {
					sns_type = SNSType.Google_Plus;				
					((MainActivity)mContext).GPlusLogin();
					ga = new Analytics();
					ga.GoogleAnalytics_send(mContext, "/會員登入", "會員", "登入會員/G+", null, 0);
				} else {
					showNetWarningDialog();
				}
				break;
			case R.id.member_weibo_login:
				if (checkNetworkstatus()) {
					// Only the provider type is recorded here; no login is started.
					sns_type = SNSType.WEIBO;
				} else {
					showNetWarningDialog();
				}
				break;
			case R.id.member_login_button:
				if (checkNetworkstatus()) {
					sns_type = SNSType.UDN;
					String email = member_login_mail.getText().toString();
					// The e-mail is saved before the login starts, so it is kept even if the login
					// fails.
					Udn_Email_SharedPreferences.edit().putString("udn_email", email).apply();
					String password = member_login_pwd.getText().toString();
					mUdnLogin.startLogin(getActivity(), email, password);
					ga = new Analytics();
					ga.GoogleAnalytics_send(mContext, "/會員登入", "會員", "登入會員/udn", null, 0);
				} else {
					showNetWarningDialog();
				}
		        // The keyboard is hidden whether or not the network check passed.
		        InputMethodManager imm2 = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			case R.id.member_add_button:
				if (checkNetworkstatus()) {					
					member_webview_layout.setVisibility(View.VISIBLE);
					// The cache is cleared so the sign-up or recovery page is fetched fresh each
					// time it opens.
					member_webview.clearCache(true);
					member_webview.loadUrl(API_Connection.Member_add);
				    Animation translate_b1 = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_t2);
					// Fill-after keeps the panel at the on-screen end position once the slide-in
					// ends.
					translate_b1.setFillAfter(true);
					member_webview_layout.startAnimation(translate_b1);
					ga = new Analytics();
					ga.GoogleAnalytics_send(mContext, "/會員登入", "會員", "加入會員/udn", null, 0);
				} else {
					showNetWarningDialog();
				}
				break;
			case R.id.member_forgot_button:
				if (checkNetworkstatus()) {
					member_webview_layout.setVisibility(View.VISIBLE);
					member_webview.clearCache(true);
					member_webview.loadUrl(API_Connection.Member_forget);
				    Animation translate_b1 = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_t2);
					translate_b1.setFillAfter(true);
					member_webview_layout.startAnimation(translate_b1);
					ga = new Analytics();
					ga.GoogleAnalytics_send(mContext, "/會員登入", "會員", "忘記密碼/udn", null, 0);
				} else {
					showNetWarningDialog();
				}
				break;
			case	R.id.member_webview_closebtn:
				webview_control();
				break;
			}
		}
	};


	
	
	/**
	 * This shows a confirmation dialog whose OK button only closes it.
	 */
	public void login_success() {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());
		MyAlertDialog.setMessage("登入成功！");  
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    } 
		};
		MyAlertDialog.setNeutralButton(R.string.Button_OK,OkClick); 
		MyAlertDialog.show();
		
	}

	/**
	 * This listener is set on both the e-mail and the password fields.
	 */
	class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done starts a login with the current field values, but unlike the login button it
			// does not save the e-mail, does not set sns_type and sends no analytics event.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
		        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if (checkNetworkstatus()) {
					String email = member_login_mail.getText().toString();
					String password = member_login_pwd.getText().toString();
					mUdnLogin.startLogin(getActivity(), email, password);
				} else {
					showNetWarningDialog();
				}
				return true;
			}
			else if (actionId == EditorInfo.IME_ACTION_NEXT)
			{
				// Next saves the e-mail as the user leaves the field.
				Udn_Email_SharedPreferences.edit().putString("udn_email", member_login_mail.getText().toString()).apply();
			}
			// Returning false for Next lets the system move focus to the password field as usual.
			return false;
		}
	}
	
	public boolean checkNetworkstatus() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
    	// This only checks that an active network exists; it does not check whether that network
    	// is connected.
    	if (netInfo == null){ 
    		return false; 
    	} else {
			return true; 
		}
	}
	/**
	 * The OK button does nothing beyond closing the dialog.
	 */
	public void showNetWarningDialog() {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());
		MyAlertDialog.setMessage(getActivity().getResources().getString(R.string.NetWork_WarningText));  
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    } 
		};
		MyAlertDialog.setNeutralButton(getActivity().getResources().getString(R.string.Button_OK),OkClick); 
		MyAlertDialog.show();
	}
	
	/**
	 * This uses the fragment's own view token, so it needs getView() to be non-null.
	 */
	protected void hideKeyboard() {
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(this.getView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * This returns true only when the panel is not showing, meaning nothing was done; otherwise it
	 * slides the panel out or goes back one page and returns false.
	 */
	public boolean webview_control() {
		boolean flag = false;
		// For example, the user opens the recovery page and taps a link: the first close goes
		// back, because the URL is no longer Member_forget, and the second close slides the panel
		// out, because the URL now matches.
		if (member_webview_layout.isShown() && (member_webview.getUrl().equals(API_Connection.Member_add) || member_webview.getUrl().equals(API_Connection.Member_forget))) {
		       Animation translate_b1 = AnimationUtils.loadAnimation(
		    		   getActivity(), R.anim.translate_b1);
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
		            	hideKeyboard();
		            	member_webview_layout.setVisibility(View.INVISIBLE);
		            	member_webview_progresslayout.setVisibility(View.VISIBLE);
		            }
		        });
		       member_webview_layout.startAnimation(translate_b1);
		} else if (member_webview_layout.isShown() && !member_webview.canGoBack()){
		       Animation translate_b1 = AnimationUtils.loadAnimation(
		    		   getActivity(), R.anim.translate_b1);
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
		            	hideKeyboard();
		            	member_webview_layout.setVisibility(View.INVISIBLE);
		            	member_webview_progresslayout.setVisibility(View.VISIBLE);
		            }
		        });
		       member_webview_layout.startAnimation(translate_b1);
		} else if (member_webview_layout.isShown() && member_webview.canGoBack()) {
			member_webview.goBack();
		} else {
			flag = true;
		}
		return flag;
	}

	
	/**
	 * These are the login providers used as the values of sns_type.
	 */
	public enum SNSType {
		UDN, Facebook, Google_Plus, WEIBO
	}

	
}
