/*
 * Shows a web page inside the app in a full-screen WebView under a title bar that holds a close
 * button, the page title, a share button and a drop-down menu of page actions. Callers start it
 * through the static show or showForResult methods. Those methods pack the URL, a black or white
 * theme flag and a serializable parameter object of options and image overrides into the launch
 * intent, and onCreate reads them back before building any view. Page events from the WebView
 * clients drive the progress bar, turn sharing on and off, and add back/forward arrows to the menu
 * once history exists. Video, phone, messaging and mail links are handed to other apps, and a
 * static URL field carries a comments-plugin page across a popup-close redirect.
 */
package com.galmebex.lib.hybridad.inappbrowser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.Util;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.view.SpinnerEx;
import com.galmebex.lib.hybridad.ericlib.view.ViewEx;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppBrowserActivity extends Activity {
    /** 黑色 */
    public static int PRIMARY_COLOR_BLACK = 1;

    /** 白色 */
    public static int PRIMARY_COLOR_WHITE = 0;

    /**
     * Intent extra keys written by prvShow and read back by prvProcessIntent; both sides must use
     * the same key for a value to arrive.
     */
    private static String EXTRA_PARAMETER = "parameter";

    private static String EXTRA_PRIMARY_COLOR = "primaryColor";

    private static String EXTRA_URL = "url";

    private static String EXTRA_USE_ANIM = "useAnim";

    /**自己用來存放facebook fourms網址*/
    static String fb_fourms_url = null;

    /**
     * Holds an optional drawable resource override for one icon; 0 means none, so the drawing
     * helpers fall back to a built-in default. The setter returns this for chaining, and
     * Serializable lets the register travel inside the parameter extra.
     */
    static public class ImgResRegister1 implements Serializable {
        private static final long serialVersionUID = 7730226582879297282L;

        private int mResId = 0;

        public int getResId() {
            return mResId;
        }

        public ImgResRegister1 setResId(@DrawableRes int resId) {
            mResId = resId;
            return this;
        }
    }

    /**
     * Adds a pressed-state image; when it is non-zero, prvCreateIvXXXDrawable2 builds a state list
     * so the icon swaps while it is touched.
     */
    static public class ImgResRegister2 extends ImgResRegister1 implements Serializable {
        private static final long serialVersionUID = 5345724920103114956L;

        private int mResIdPressed = 0;

        public int getResIdPressed() {
            return mResIdPressed;
        }

        /**
         * Re-declared only to narrow the return type, so setResId(a).setResIdPressed(b) chains
         * without a cast; the cast holds because the super method returns this.
         */
        public ImgResRegister2 setResId(@DrawableRes int resId) {
            return (ImgResRegister2) super.setResId(resId);
        }

        public ImgResRegister2 setResIdPressed(@DrawableRes int resIdPressed) {
            mResIdPressed = resIdPressed;
            return this;
        }
    }

    /**
     * Adds a disabled-state image, which prvGetIvXXXDisableResId uses for the share and
     * back/forward icons when that action is unavailable.
     */
    static public class ImgResRegister3 extends ImgResRegister2 implements Serializable {
        private static final long serialVersionUID = 1672773955539150436L;

        private int mResIdDisabled = 0;

        public int getResIdDisabled() {
            return mResIdDisabled;
        }

        public ImgResRegister3 setResId(@DrawableRes int resId) {
            return (ImgResRegister3) super.setResId(resId);
        }

        public ImgResRegister3 setResIdDisabled(@DrawableRes int resIdDisabled) {
            mResIdDisabled = resIdDisabled;
            return this;
        }

        public ImgResRegister3 setResIdPressed(@DrawableRes int resIdPressed) {
            return (ImgResRegister3) super.setResIdPressed(resIdPressed);
        }
    }

    /**
     * Options bundle carried in the launch intent. All four flags default to true and every icon
     * register starts empty, so new InAppBrowserParameter() gives the stock look. The two color
     * fields stay null until set, and null means keep the theme's default.
     */
    static public class InAppBrowserParameter implements Serializable {
        private static final long serialVersionUID = 6047025147824750903L;

        private boolean mAllowShare = true;

        private boolean mSupportSpinner = true;

        private boolean mSupportRWD = true;

        private boolean mSupportLandscape = true;

        private Integer mTvTitleTextColor;

        private Integer mIvCloseFilterColor;


        /**
         * The register type fixes which states each icon supports: close and more accept pressed
         * images, share and back/forward also accept disabled images, and the rest accept only a
         * normal image.
         */
        private ImgResRegister2 mIvCloseImgResRegister = new ImgResRegister2();

        private ImgResRegister1 mIvCopyLinkImgResRegister = new ImgResRegister1();

        private ImgResRegister2 mIvMoreImgResRegister = new ImgResRegister2();

        private ImgResRegister3 mIvNextPageImgResRegister = new ImgResRegister3();

        private ImgResRegister1 mIvOpenLinkInBrowserImgResRegister = new ImgResRegister1();

        private ImgResRegister3 mIvPreviousPageImgResRegister = new ImgResRegister3();

        private ImgResRegister1 mIvRefreshImgResRegister = new ImgResRegister1();

        private ImgResRegister3 mIvShareImgResRegister = new ImgResRegister3();

        public ImgResRegister2 getIvCloseImgResRegister() {
            return mIvCloseImgResRegister;
        }

        public ImgResRegister1 getIvCopyLinkImgResRegister() {
            return mIvCopyLinkImgResRegister;
        }

        public ImgResRegister2 getIvMoreImgResRegister() {
            return mIvMoreImgResRegister;
        }

        public ImgResRegister3 getIvNextPageImgResRegister() {
            return mIvNextPageImgResRegister;
        }

        public ImgResRegister1 getIvOpenLinkInBrowserImgResRegister() {
            return mIvOpenLinkInBrowserImgResRegister;
        }

        public ImgResRegister3 getIvPreviousPageImgResRegister() {
            return mIvPreviousPageImgResRegister;
        }

        public ImgResRegister1 getIvRefreshImgResRegister() {
            return mIvRefreshImgResRegister;
        }

        public ImgResRegister3 getIvShareImgResRegister() {
            return mIvShareImgResRegister;
        }

        public boolean isAllowShare() {
            return mAllowShare;
        }

        public boolean isSupportLandscape() {
            return mSupportLandscape;
        }

        public boolean isSupportRWD() {
            return mSupportRWD;
        }

        public boolean isSupportSpinner() {
            return mSupportSpinner;
        }

        public InAppBrowserParameter setAllowShare(boolean allowShare) {
            mAllowShare = allowShare;
            return this;
        }

        public InAppBrowserParameter setSupportLandscape(boolean supportLandscape) {
            mSupportLandscape = supportLandscape;
            return this;
        }

        public InAppBrowserParameter setSupportRWD(boolean supportRWD) {
            mSupportRWD = supportRWD;
            return this;
        }

        public InAppBrowserParameter setSupportSpinner(boolean supportSpinner) {
            mSupportSpinner = supportSpinner;
            return this;
        }

        /**
         * Null when no color was set; prvProcessViewTvActivityTitle then keeps the white or black
         * text chosen from the theme.
         */
        @Nullable
        public Integer getTvTitleTextColor() {
            return mTvTitleTextColor;
        }

        public void setTvTitleTextColor(@ColorInt int color) {
            mTvTitleTextColor = color;
        }

        /**
         * Null means no tint; otherwise prvProcessViewIvClose applies the color to the close icon
         * with SRC_ATOP.
         */
        @Nullable
        public Integer getIvCloseFilterColor() {
            return mIvCloseFilterColor;
        }

        public void setIvCloseFilterColor(@ColorInt int color) {
            mIvCloseFilterColor = color;
        }

    }

    /**
     * Supplies the drop-down action menu. The list of function codes, not the ArrayAdapter's own
     * item list, decides the rows: getCount returns mFuncList.size(), and each position maps to a
     * code that picks the row layout and the click action. The closed spinner itself always shows
     * only the more icon.
     */
    private class PrvSpinnerAdapter extends ArrayAdapter<String> {
        private static final int FUNC_COPY_URL = 1;

        private static final int FUNC_OPEN_URL = 2;

        private static final int FUNC_PRIOR_NEXT = 0;

        private static final int FUNC_REFRESH = 3;

        /**
         * Snapshots of the WebView history taken at the last page event. They only choose enabled
         * or disabled arrow art, while the arrow clicks recheck mWebView directly.
         */
        private boolean mCanGoBack = false;

        private boolean mCanGoForward = false;

        /**
         * Starts as copy, open, refresh; prior/next is inserted at index 0 later and, once
         * present, is never removed.
         */
        private final List<Integer> mFuncList = new ArrayList<>();

        private PrvSpinnerAdapter() {
            super(InAppBrowserActivity.this, R.layout.spinner_view);

            // Arrays.asList gives a fixed-size list, so its contents are copied into the ArrayList
            // to allow the later insert at index 0.
            Integer[] funcArr = { FUNC_COPY_URL, FUNC_OPEN_URL, FUNC_REFRESH };
            mFuncList.addAll(Arrays.asList(funcArr));
        }

        /**
         * Called from prvSetIvXXXPageStatus only when back or forward is possible. Checking index
         * 0 keeps the row from being inserted twice, so after the first call the list is [0,1,2,3]
         * and later calls only refresh the flags. notifyDataSetChanged makes the spinner rebuild
         * its rows with the new list and flags.
         */
        private void addPriorNextPage(boolean canGoBack, boolean canGoForward) {
            if (mFuncList.get(0) != FUNC_PRIOR_NEXT) {
                mFuncList.add(0, FUNC_PRIOR_NEXT);
            }

            mCanGoBack = canGoBack;
            mCanGoForward = canGoForward;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFuncList.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are inflated fresh on every call instead of reusing convertView, because the
            // two row layouts differ and each row needs listeners bound to its current function.
            int func = mFuncList.get(position);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView;

            // The prior/next row holds two separate arrow buttons rather than one action, so the
            // click handling sits on the arrows.
            if (func == FUNC_PRIOR_NEXT) {
                rootView = inflater.inflate(R.layout.spinner_more_item_1, parent, false);

                ImageView ivPreviousPage = (ImageView) rootView.findViewById(R.id.ivPreviousPage);
                // Enabled art may include a pressed state through prvCreateIvXXXDrawable2;
                // disabled art is a plain resource from the disabled register or the _d default.
                if (mCanGoBack) {
                    ivPreviousPage.setImageDrawable(prvCreateIvXXXDrawable2(	// 設定圖片
                    		mInAppBrowserPara.getIvPreviousPageImgResRegister(),
                    		R.drawable.btn_arrowback));
                }
                else {
                    ivPreviousPage.setImageResource(prvGetIvXXXDisableResId(	// 設定圖片
                    		mInAppBrowserPara.getIvPreviousPageImgResRegister(),
                    		R.drawable.btn_arrowback_d));
                }

                ivPreviousPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Live history check rather than mCanGoBack, since history may have
                        // changed after the flags were stored; either way the drop-down is closed.
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        }

                        prvHideSpinnerDropDownList();
                    }
                });

                ImageView ivNextPage = (ImageView) rootView.findViewById(R.id.ivNextPage);
                if (mCanGoForward) {
                    ivNextPage.setImageDrawable(prvCreateIvXXXDrawable2(	// 設定圖片
                    		mInAppBrowserPara.getIvNextPageImgResRegister(),
                    		R.drawable.btn_arrownext));
                }
                else {
                    ivNextPage.setImageResource(prvGetIvXXXDisableResId(	// 設定圖片
                    		mInAppBrowserPara.getIvNextPageImgResRegister(),
                    		R.drawable.btn_arrownext_d));
                }

                ivNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mWebView.canGoForward()) {
                            mWebView.goForward();
                        }

                        prvHideSpinnerDropDownList();
                    }
                });

                rootView.setOnClickListener(null);
            }
            else {
                rootView = inflater.inflate(R.layout.spinner_more_item_2, parent, false);
                // The top separator shows only on the row at position 0, which is the copy row
                // only before prior/next is inserted: list [1,2,3] shows it on copy, and list
                // [0,1,2,3] shows it on none of the action rows.
                rootView.findViewById(R.id.vSepTop).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

                ImageView ivIcon = (ImageView) rootView.findViewById(R.id.ivIcon);
                TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);

                // Only the three codes handled here reach this branch, because the list holds just
                // these three plus prior/next.
                switch (mFuncList.get(position)) {
                    case FUNC_COPY_URL:
                    	// 設定圖片
                        ivIcon.setImageDrawable(prvCreateIvXXXDrawable1(	
                        		mInAppBrowserPara.getIvCopyLinkImgResRegister(),
                        		R.drawable.btn_copylink));

                        tvTitle.setText(R.string.copy_url);

                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Copies the URL currently shown, which can differ from mUrl after
                                // navigation; the clipboard label argument is empty.
                                Utility.toClipBoard(getContext(), "", mWebView.getUrl());

                                prvHideSpinnerDropDownList();
                            }
                        });

                        break;

                    case FUNC_OPEN_URL:
                        ivIcon.setImageDrawable(prvCreateIvXXXDrawable1(	// 設定圖片
                        		mInAppBrowserPara.getIvOpenLinkInBrowserImgResRegister(),
                        		R.drawable.btn_anotheropen));

                        tvTitle.setText(R.string.open_url);

                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 使用外部瀏覽器開啟本頁
                                Utility.startActivityIntentActionView(v.getContext(), mWebView.getUrl());

                                prvHideSpinnerDropDownList();
                            }
                        });

                        break;

                    case FUNC_REFRESH:
                        ivIcon.setImageDrawable(prvCreateIvXXXDrawable1(	// 設定圖片
                        		mInAppBrowserPara.getIvRefreshImgResRegister(),
                        		R.drawable.btn_refresh));

                        tvTitle.setText(R.string.refresh);

                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mWebView.reload();

                                prvHideSpinnerDropDownList();
                            }
                        });

                        break;
                }
            }

            return rootView;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rootView;

            // Unlike the drop-down rows, the closed view reuses convertView, since its layout
            // never varies.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.spinner_view, parent, false);
            }
            else {
                rootView = convertView;
            }

            ImageView ivMore = (ImageView) rootView.findViewById(R.id.ivMore);
            
            // The icon contrasts with the title bar: the black theme uses the white more icon, and
            // any other theme uses the black one.
            int resId = (mPrimaryColor == PRIMARY_COLOR_BLACK) ? 
                    R.drawable.btn_more_w : R.drawable.btn_more_b;    		
            
            ivMore.setImageDrawable(prvCreateIvXXXDrawable2(	// 設定圖片
            		mInAppBrowserPara.getIvMoreImgResRegister(),
            		resId));

            return rootView;
        }
    }

    /**
     * Mirrors load progress into the progress bar and the page's title into the title bar.
     */
    private class PrvWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // mPrgProgress is assigned in prvProcessView before this client is installed, so it is
            // set by the time callbacks arrive.
            mPrgProgress.setProgress(newProgress);

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((TextView) findViewById(R.id.tvActivityTitle)).setText(title);
        }
    }

    /**
     * Ties page loading to the UI. While a page loads, share is disabled and the progress bar
     * shown, and both are reversed when it finishes. Some URL schemes are routed to other apps
     * instead of being loaded.
     */
    private class PrvWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {		// 網頁開始
            mPrgProgress.setVisibility(View.VISIBLE);

            // Share stays unclickable with disabled art until onPageFinished turns it back on;
            // back/forward state is refreshed here too, because a new navigation can change
            // history.
            prvSetIvShareStatus(false);
            prvSetIvXXXPageStatus(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// When the mobile close-popup page finishes, the browser goes back to the
        	// comments-plugin URL that prvShow stored in the static field, then clears the field
        	// so it is used only once.
        	if (url.startsWith( "https://m.facebook.com/plugins/close_popup.php?reload=" )) {
                /*Facebook 彈出視窗關閉後, 重新載入先前記錄的網址*/
                mWebView.loadUrl( fb_fourms_url );
                /*用完歸0*/
                fb_fourms_url = null;
        	} 
        	
        	
            // Runs for every finished page, including the close-popup case above.
            mPrgProgress.setVisibility(View.GONE);

            prvSetIvShareStatus(true);
            prvSetIvXXXPageStatus(view);
        }

        // 處理 URL 打到 WebView
        // view: 目前所在的 WebView
        // url 將要開啟的網址
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {    
            // Each branch that launches another app falls through to return true, which tells the
            // WebView not to load the URL itself; only the last two branches can return the
            // default result of super.
            if (url.endsWith(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The video MIME type lets video players claim the intent; this branch and the
                // next both add the new-task flag and start through the WebView's context.
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
            else if (    url.startsWith("tel:")
                      || url.startsWith("sms:") || url.startsWith("smsto:")
                      || url.startsWith("mms:") || url.startsWith("mmsto:") ) {		 // 主要使用在按下電話網址時, 執行撥打功能
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }            
            else if (url.startsWith("mailto:")) {				// 主要使用在按下e-mail網址時, 執行寄e-mail功能
                // MailTo.parse splits the address, subject, cc and body out of the mailto URL. Cc
                // is passed only when present, and the mail goes out as an ACTION_SEND intent with
                // an html type, through the activity's own startActivity.
                MailTo mt = MailTo.parse(url);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[] { mt.getCc() } : null);
                emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(emailIntent);
            }
            else if (url.startsWith("https://www.facebook.com/plugins/close_popup.php")) {
	        	 try {
	        		 // 改為載入對應的留言網址
	        		 view.loadUrl( Utility.getFB_CommentURL( url ) );
	        		 return true;
				} catch (UnsupportedEncodingException e) {
					Utility.logE( "shouldOverrideUrlLoading(): " + e );
				}
                return super.shouldOverrideUrlLoading(view, url);
            }
            else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }
    }

    private ProgressBar mPrgProgress;

    /**
     * Read from the intent in prvProcessIntent and used by every view setup method, so it must be
     * set before prvProcessView runs.
     */
    private InAppBrowserParameter mInAppBrowserPara;

    // 目前這個頁面的主色系
    private int mPrimaryColor;

    // 目前這個頁面的 URL
    private String mUrl;

    /**
     * True when the launcher was an Activity; selects the slide-out exit animation in prvFinish.
     */
    private boolean mUseAnim;

    /**
     * Assigned in prvProcessView; onDestroy checks it for null in case creation stopped before
     * that point.
     */
    private WebView mWebView;

    /**
     * Back walks the page history first and closes the browser only at the first page, through the
     * same exit path as the close button.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            prvFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// 初始化動作
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        // Parameters must be read first, because the orientation lock and every view setup step
        // depend on mInAppBrowserPara and mPrimaryColor.
        prvProcessIntent();		// 處理傳進來之intent的內容值, 主要是一些控制項的顯示狀態
        // Portrait lock is requested before the views are configured; with landscape support left
        // on, the requested orientation is not changed here.
        if (!mInAppBrowserPara.isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prvProcessView();		// 各控制項的初值設定
    }

    @Override
    protected void onDestroy() {
        // The WebView is paused before it is handed to Util.destroyWebView; the null check covers
        // a creation that ended before the WebView was found.
        if (mWebView != null) {
            mWebView.onPause();
            Util.destroyWebView(mWebView);
        }

        super.onDestroy();
    }

    /**
     * Starts the browser with default options, the same as passing new InAppBrowserParameter().
     */
    public static void show(Context context, String url, int primaryColor) {
        show(context, url, primaryColor, new InAppBrowserParameter());
    }

    /**
     * The request code -1 makes prvShow use a plain startActivity, so no result is delivered.
     */
    public static void show(Context context, String url, int primaryColor, InAppBrowserParameter para) {
        prvShow(context, url, primaryColor, para, -1);
    }

    /**
     * A result comes back only when context is an Activity and requestCode is 0 or more; otherwise
     * this behaves like show.
     */
    public static void showForResult(Context context, String url, int primaryColor, int requestCode) {
        showForResult(context, url, primaryColor, new InAppBrowserParameter(), requestCode);
    }

    public static void showForResult(Context context, String url, int primaryColor, InAppBrowserParameter para, int requestCode) {
        prvShow(context, url, primaryColor, para, requestCode);
    }

    /**
     * Returns the registered image if one was set, else the default, with 0 standing for not
     * registered. For example, an empty copy-link register with default btn_copylink yields
     * btn_copylink.
     */
    private Drawable prvCreateIvXXXDrawable1(ImgResRegister1 imgResRegister1, @DrawableRes int defaultResId) {
        defaultResId = (imgResRegister1.getResId() == 0) ? defaultResId : imgResRegister1.getResId();

        return getResources().getDrawable(defaultResId);
    }

    /**
     * With a pressed image registered, builds a StateListDrawable. The pressed entry is added
     * before the empty state set because the list uses the first entry that matches, and an empty
     * set matches every state, so reversing them would hide the pressed image. A pressed image
     * also works when no normal image was registered, since the default then fills the normal
     * state.
     */
    private Drawable prvCreateIvXXXDrawable2(ImgResRegister2 imgResRegister2, @DrawableRes int defaultResId) {
        int resId = (imgResRegister2.getResId() == 0) ? defaultResId : imgResRegister2.getResId();

        if (imgResRegister2.getResIdPressed() == 0) {
            return getResources().getDrawable(resId);
        }
        else {
            Drawable drawable;

            StateListDrawable stateDrawable = new StateListDrawable();
            drawable = stateDrawable;

            stateDrawable.addState(
                    new int[] { android.R.attr.state_pressed },
                    getResources().getDrawable(imgResRegister2.getResIdPressed()));

            stateDrawable.addState(
                    new int[] { },
                    getResources().getDrawable(resId));

            return drawable;
        }
    }

    /**
     * Finishes with RESULT_OK and no data. When launched from a non-Activity context, mUseAnim is
     * false and 0 is passed in place of the slide-out animation.
     */
    private void prvFinish() {
        Utility.finishActivity(this, RESULT_OK, null, mUseAnim ? R.anim.translate_out_to_bottom_500 : 0);
    }

    /**
     * Unlike the two drawable builders, returns a resource id for setImageResource, and a
     * registered disabled image takes priority over the default.
     */
    private int prvGetIvXXXDisableResId(ImgResRegister3 imgResRegister3, int defaultResId) {
        defaultResId = (imgResRegister3.getResIdDisabled() != 0) ? imgResRegister3.getResIdDisabled() : defaultResId;
        return defaultResId;
    }

    /**
     * Closes the open drop-down after a menu action, through SpinnerEx.
     */
    private void prvHideSpinnerDropDownList() {
        SpinnerEx.hideSpinnerDropDown((Spinner)findViewById(R.id.spnSpinner));
    }

    /**
     * Missing extras fall back to no animation, the white theme and a null URL, which
     * prvProcessView skips loading.
     */
    private void prvProcessIntent() {
        Intent intent = getIntent();

        mUseAnim = intent.getBooleanExtra(EXTRA_USE_ANIM, false);

        mUrl = intent.getStringExtra(EXTRA_URL);
        mPrimaryColor = intent.getIntExtra(EXTRA_PRIMARY_COLOR, PRIMARY_COLOR_WHITE);
        mInAppBrowserPara = (InAppBrowserParameter)intent.getSerializableExtra(EXTRA_PARAMETER);
    }

    @SuppressWarnings("deprecation")
    private void prvProcessView() {
        prvProcessViewRlTitle();
        prvProcessViewIvClose();
        prvProcessViewTvActivityTitle();
        prvProcessViewLlXXXFunc();
        prvProcessViewIvShare();

        // Found before the WebView clients are attached, since both clients write to it from their
        // callbacks.
        mPrgProgress = (ProgressBar)findViewById(R.id.prgProgress);

            // The adapter must exist before loading starts, because page events cast the spinner's
            // adapter to PrvSpinnerAdapter whenever the spinner is visible.
            prvProcessViewSpnSpinner();

            mWebView = (WebView) findViewById(R.id.wvWebView);

            mWebView.setWebChromeClient(new PrvWebChromeClient());
            mWebView.setWebViewClient(new PrvWebViewClient());
            // The RWD flag chooses between Utility.setWebView and Utility.setWebViewWithoutRWD to
            // configure the WebView.
            if (mInAppBrowserPara.isSupportRWD()) {
                Utility.setWebView(mWebView);
            }
            else {
                Utility.setWebViewWithoutRWD(mWebView);
            }

            // A null URL leaves the WebView empty, and the title and share state then stay in
            // their initial form.
            if (mUrl != null) {
                mWebView.loadUrl(mUrl);
            }
    }

    private void prvProcessViewIvClose() {
        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        
        // The default close icon contrasts with the bar, white on the black theme and black
        // otherwise; a registered image replaces it, and a filter color tints either one.
        int defaultResId = (mPrimaryColor == PRIMARY_COLOR_BLACK) ?
                R.drawable.btn_down_w : R.drawable.btn_down_b;
        ivClose.setImageDrawable(prvCreateIvXXXDrawable2(	// 設定圖片
        		mInAppBrowserPara.getIvCloseImgResRegister(),
        		defaultResId));
        
		Integer color = mInAppBrowserPara.getIvCloseFilterColor(); 
		if ( color != null ) {
			ivClose.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
        
        
        
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {        // 按下關閉鈕
                prvFinish();
            }
        });		// setOnClickListener
    }

    private void prvProcessViewIvShare() {
        ImageView ivShare = (ImageView) findViewById(R.id.ivShare);

        // With sharing off, the button is removed from the layout. Otherwise it shows disabled art
        // until onPageFinished swaps in the normal art.
        if (!mInAppBrowserPara.isAllowShare()) {
            ivShare.setVisibility(View.GONE);
        }
        else {
            int defaultResId = (mPrimaryColor == PRIMARY_COLOR_BLACK) ?
                    R.drawable.btn_share_w_d : R.drawable.btn_share_b_d;
            ivShare.setImageResource(prvGetIvXXXDisableResId(	 // 設定圖片
            		mInAppBrowserPara.getIvShareImgResRegister(),
            		defaultResId));

            ivShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {		// 按下分享鈕
            		// Builds one explicit ACTION_SEND intent per app that can receive plain text,
            		// then offers them together in a chooser.
            		List<Intent> targetShareIntents = new ArrayList<Intent>();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    
                    // If no app resolves, the list is empty and the click does nothing.
                    List<ResolveInfo> resInfoList = getPackageManager()
    								.queryIntentActivities(shareIntent, 0);
                    
                    String shareBodyForMail = mWebView.getUrl();
                    String shareBody = mWebView.getUrl();
                    String packageName;
                    if (!resInfoList.isEmpty()) {
                        for (ResolveInfo resInfo : resInfoList) {
                           packageName = resInfo.activityInfo.packageName;
                           // Apps whose package name equals the literal checked here, or contains
                           // "mail", get the URL wrapped by Html.fromHtml as a styled text extra;
                           // all others get the plain URL string. Both kinds carry the page title
                           // as the subject.
                           if (TextUtils.equals(packageName,"com.google.android.gm") || packageName.contains("mail") ) {
                              Intent targetIntent = new Intent();
                              targetIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                              targetIntent.setAction(Intent.ACTION_SEND);
                              targetIntent.setType("text/plain");
                              targetIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBodyForMail));
                              targetIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
                              targetIntent.setPackage(packageName);  
                              targetShareIntents.add(targetIntent);
                           } else {
                              Intent targetIntent = new Intent();
                              targetIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                              targetIntent.setAction(Intent.ACTION_SEND);
                              targetIntent.setType("text/plain");
                              targetIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                              targetIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
                              targetIntent.setPackage(packageName);  
                              targetShareIntents.add(targetIntent);

                           }
                        }
                        if (!targetShareIntents.isEmpty()) {
                           // createChooser takes one base intent, so the first one is removed from
                           // the list and the rest go in as EXTRA_INITIAL_INTENTS. With three
                           // matching apps, one becomes the base and two become extra entries.
                           Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
                           chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                           startActivity(chooserIntent);
                        }
                    }
                }		// onClick(View)
            });		// setOnClickListener
        }
    }

    private void prvProcessViewLlXXXFunc() {
        // Adds a 10 dp right margin, converted to pixels, to the function bar only when share is
        // shown and the spinner is hidden.
        if (mInAppBrowserPara.isAllowShare() && !mInAppBrowserPara.isSupportSpinner()) {
            new ViewEx(findViewById(R.id.llXXXFunc)).setMargins(0,
                                                                 0,
                                                                 Utility.dpsToPixels(this, 10),
                                                                 0);
        }
    }

    private void prvProcessViewRlTitle() {
        // The title bar background follows the theme; icon and text colors elsewhere are chosen to
        // contrast with it.
        if (mPrimaryColor == PRIMARY_COLOR_BLACK) {
            findViewById(R.id.rlActivityTitle).setBackgroundResource(android.R.color.black);
        }
        else {
            findViewById(R.id.rlActivityTitle).setBackgroundResource(android.R.color.white);
        }
    }

    private void prvProcessViewSpnSpinner() {
        Spinner spnSpinner = (Spinner)findViewById(R.id.spnSpinner);

        // A hidden spinner gets no adapter, which also turns off history tracking, since
        // prvSetIvXXXPageStatus acts only on a visible spinner.
        if (!mInAppBrowserPara.isSupportSpinner()) {
            spnSpinner.setVisibility(View.GONE);
        }
        else {
            spnSpinner.setAdapter(new PrvSpinnerAdapter());
        }
    }

    private void prvProcessViewTvActivityTitle() {
        TextView tvActivityTitle = (TextView)findViewById(R.id.tvActivityTitle);
        
        
        // The theme color is applied first, and a registered title color, if any, then overrides
        // it.
        if (mPrimaryColor == PRIMARY_COLOR_BLACK ) {
            tvActivityTitle.setTextColor(getResources().getColor(android.R.color.white));
        }
        else {
            tvActivityTitle.setTextColor(getResources().getColor(android.R.color.black));
        }
        
        Integer textColor = mInAppBrowserPara.getTvTitleTextColor();
        if ( textColor != null ) {
        		tvActivityTitle.setTextColor(textColor);
        }
        
    }

    /**
     * Called with false from onPageStarted and true from onPageFinished. Enabled art comes from
     * prvCreateIvXXXDrawable2 so a pressed image can show, and disabled art comes from the
     * disabled register or the _d default.
     */
    private void prvSetIvShareStatus(boolean clickable) {
        ImageView ivShare = (ImageView)findViewById(R.id.ivShare);

        // 起始時要 disable
        ivShare.setClickable(clickable);

        if (clickable) {
            int defaultResId;
            if ( mPrimaryColor == PRIMARY_COLOR_BLACK ) {
                defaultResId = R.drawable.btn_share_w;    		
            } else {
                defaultResId = R.drawable.btn_share_b;    		
            }
            
            ivShare.setImageDrawable(
                    prvCreateIvXXXDrawable2(	// 設定圖片
                    		mInAppBrowserPara.getIvShareImgResRegister(),
                    		defaultResId));

        }
        else {
            int defaultResId = (mPrimaryColor == PRIMARY_COLOR_BLACK) ?
                    R.drawable.btn_share_w_d : R.drawable.btn_share_b_d;
            ivShare.setImageResource(prvGetIvXXXDisableResId(	// 設定圖片
            		mInAppBrowserPara.getIvShareImgResRegister(),
            		defaultResId));
        }
    }

    /**
     * Acts only when the spinner is visible, which is also when it holds a PrvSpinnerAdapter, so
     * the cast holds. Nothing changes when neither direction is possible, so the arrow row appears
     * only after the first navigation that creates history.
     */
    private void prvSetIvXXXPageStatus(WebView webView) {
        Spinner spnSpinner = (Spinner)findViewById(R.id.spnSpinner);

        if (spnSpinner.getVisibility() == View.VISIBLE) {
            boolean canGoBack = webView.canGoBack();
            boolean canGoForward = webView.canGoForward();

            if (canGoBack || canGoForward) {
                PrvSpinnerAdapter adpt = (PrvSpinnerAdapter)spnSpinner.getAdapter();
                adpt.addPriorNextPage(canGoBack, canGoForward);
            }
        }
    }

    // use InAppBrowserActivity.show(...) and InAppBrowserActivity.showForResult(...)
    private static void prvShow(Context context, String url, int primaryColor, InAppBrowserParameter para, int reqCode) {
        // The Activity check decides three things: whether a request code can be honored, whether
        // the new-task flag is needed, and whether the slide-in and slide-out animations are used.
        boolean isActivity = (context instanceof Activity);

        Intent intent = new Intent(context, InAppBrowserActivity.class);
        intent.putExtra(InAppBrowserActivity.EXTRA_USE_ANIM, isActivity);
        intent.putExtra(InAppBrowserActivity.EXTRA_URL, url);
        intent.putExtra(InAppBrowserActivity.EXTRA_PRIMARY_COLOR, primaryColor);
        intent.putExtra(InAppBrowserActivity.EXTRA_PARAMETER, para);

        // A negative reqCode, as show passes, or a non-Activity context leads to a plain start.
        // Outside an Activity the new-task flag is added, which the platform requires when
        // starting an activity from a non-Activity context.
        if (reqCode >= 0 && isActivity) {
            ((Activity)context).startActivityForResult(intent, reqCode);
        }
        else {
            if (!isActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        // A comments-plugin URL is kept in the static field so onPageFinished can return to it
        // after the close-popup page; any other URL leaves the field as it was.
        if (url != null && url.startsWith("https://www.facebook.com/plugins/comments.php")) {
        	/*紀錄第一個網址*/
        	fb_fourms_url = url;
        }
        
        
        // The slide-in transition applies only when launched from an Activity, matching the exit
        // animation chosen through EXTRA_USE_ANIM.
        if (isActivity) {
            ((Activity)context).overridePendingTransition(R.anim.translate_in_from_bottom_500, R.anim.steady);
        }
    }
}		// class InAppBrowserActivity
