/*
 * Shows one offer's detail page: an image carousel sized from the screen width, a title, a date
 * range, HTML content in a WebView, and address and phone lines. The data arrives as arguments
 * through newInstance. onCreateView inflates the layout, then onActivityCreated runs init to find
 * the views and initHandler to fill and wire them. A link tapped in the content WebView opens in a
 * second WebView frame that slides in, while the host activity's toolbar and the
 * OfferContentFragment's button group are hidden; the close image reverses this. Each intercepted
 * link also sends a page view to Google Analytics and a record to Kinesis.
 */
package com.galmebex.offer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ValidOffer;
import com.galmebex.upaper.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class OfferContentListFragment extends Fragment {

    /*--------------------State--------------------*/
    private static final String TAG = "OfferContentList";
    /**
     * Root view kept from onCreateView. init and the close button's animation loading read it, so
     * they rely on onCreateView having run first.
     */
    private View view;

    /*--------------------xml variable--------------------*/
    private TextView titleTv, timeTv, addressTitleTv, phoneTitleTv, addressTv, phoneTv;
    private ImageView inAppBrowserCloseImg;
    /**
     * contentWv renders the offer's HTML. inAppWv shows the pages of links tapped inside
     * contentWv, within webFrame.
     */
    private WebView contentWv, inAppWv;
    private TabLayout tab;
    private RelativeLayout webFrame;

    /*--------------------variable--------------------*/
    private int pos;
    /**
     * beg and end hold the dates reformatted as YYYY/MM/DD. The other strings are copied from the
     * arguments in initHandler.
     */
    private String beg, end, title, content, add, eventId, tel;
    private ViewPagerAdapter adapter;
    /**
     * Cached pager pages. loadPicture fills the list only while it is empty, so the same fragments
     * are reused if this instance builds its view again.
     */
    List<Fragment> pic = new ArrayList<>();

    /*--------------------custom variable--------------------*/
    public static int viewPagerLength;//圖片viewpager的高度
    CustomViewPager viewPager;


    /*--------------------onCreate--------------------*/
    public OfferContentListFragment() {
        // Required empty public constructor
    }

    //傳資料
    public static OfferContentListFragment newInstance(ArrayList<ValidOffer.ImageURLList> dataArray, String title,
                                                       String beg, String end, String content, String add, String tel,
                                                       String eventId) {
        // The values go in as arguments rather than constructor parameters, so getArguments still
        // returns them after the system recreates the fragment. The keys must match the reads in
        // initHandler and loadPicture.
        OfferContentListFragment fragment = new OfferContentListFragment();
        // The Bundle size is only an initial capacity; the eight entries still fit because the
        // Bundle grows.
        Bundle args = new Bundle(0);
        args.putSerializable("DATAARRAY", dataArray);
        args.putString("TITLE", title);
        args.putString("BEG", beg);
        args.putString("END", end);
        args.putString("CONTENT", content);
        args.putString("ADD", add);
        args.putString("TEL", tel);
        args.putString("EVENT_ID", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_offer_content_list, container, false);
        return view;
    }
    /*--------------------onCreate--------------------*/

    /*--------------------onActivityCreated--------------------*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init must run first, because initHandler fills and wires the views that init looks up.
        init();
        initHandler();
    }

    //Init main xml
    private void init() {

        //get device width
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The pager height is 56 percent of the screen width. For a display 1080 pixels wide that
        // is 604.8, which the int cast below truncates to 604.
        double height = dm.widthPixels * 0.56;
        // The field is static, so every instance shares this value and other classes can read it
        // without a reference to this fragment.
        viewPagerLength = (int) height;

        titleTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_titleTv);
        timeTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_timeTv);
        addressTitleTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_adTitleTv);
        phoneTitleTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_phTitleTv);
        addressTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_adTv);
        phoneTv = (TextView) view.findViewById(R.id.fragment_offer_content_list_phTv);

        inAppBrowserCloseImg = (ImageView) view.findViewById(R.id.fragment_offer_content_list_closebtn);
        webFrame = (RelativeLayout) view.findViewById(R.id.fragment_offer_content_list_web_frame);
        contentWv = (WebView) view.findViewById(R.id.fragment_offer_content_list_inforWv);
        inAppWv = (WebView) view.findViewById(R.id.fragment_offer_content_list_inAppWv);

        viewPager = (CustomViewPager) view.findViewById(R.id.fragment_offer_content_list_viewpager);
        tab = (TabLayout) view.findViewById(R.id.fragment_offer_content_list_tab);
    }

    //Buttons in main xml
    private void initHandler() {

        //建立viewpager頁面
        if (getArguments().getSerializable("DATAARRAY") != null) {
            // The adapter receives the cached list returned by loadPicture.
            List<Fragment> pictures = loadPicture();
            adapter = new ViewPagerAdapter(getChildFragmentManager(), pictures);
            viewPager.setAdapter(adapter);
            // The dot tabs appear only with two or more images; a single image hides the tab
            // strip. The true flag makes the tabs refresh when the adapter's data changes.
            if (pictures.size() > 1) {
                tab.setupWithViewPager(viewPager, true);
            } else {
                tab.setVisibility(View.GONE);
            }
        } else {
            // Without an image list, the whole carousel is hidden.
            viewPager.setVisibility(View.GONE);
        }


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        String begtime = getArguments().getString("BEG");
        String endtime = getArguments().getString("END");
        // If either date is missing, beg and end both keep their previous values, which start as
        // null, and the time line is then left empty.
        if (begtime != null && endtime != null) {
            // The first eight characters are read as YYYYMMDD, so the digits ABCDEFGH become
            // ABCD/EF/GH. A string shorter than eight characters throws
            // StringIndexOutOfBoundsException.
            beg = begtime.substring(0, 4) + "/" + begtime.substring(4, 6) + "/" + begtime.substring(6, 8);
            end = endtime.substring(0, 4) + "/" + endtime.substring(4, 6) + "/" + endtime.substring(6, 8);
        }

        title = getArguments().getString("TITLE");
        content = getArguments().getString("CONTENT");
        add = getArguments().getString("ADD");
        tel = getArguments().getString("TEL");
        eventId = getArguments().getString("EVENT_ID");
        titleTv.setText(title);
        // Shows "beg - end" only when both dates were formatted; otherwise the line is empty.
        timeTv.setText(beg != null && end != null ? beg + " - " + end : "");

        // The content is rendered as UTF-8 HTML. The WebViewClient set further down intercepts its
        // links.
        contentWv.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        // An empty address hides all four address and phone views, so a phone number is shown only
        // together with an address.
        if (add.length() == 0 || add.equals("")) {
            addressTitleTv.setVisibility(View.GONE);
            phoneTitleTv.setVisibility(View.GONE);
            addressTv.setVisibility(View.GONE);
            phoneTv.setVisibility(View.GONE);
        } else {
            addressTv.setText(add);
            phoneTv.setText(tel);
        }

        //inapp btn
        inAppBrowserCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation translate_b1 = AnimationUtils.loadAnimation(view.getContext(), R.anim.translate_b1);
                // With fillAfter false, the frame does not keep the animation's end state.
                // onAnimationEnd therefore hides the frame so it stays out of view.
                translate_b1.setFillAfter(false);
                translate_b1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        webFrame.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                //顯示上方title & 提供優惠 & 後退btn
                ((OfferActivity) getActivity()).toolbarVisible();
                ((OfferContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.activity_offer_main_fragment)).btnGroupVisible();

                // The toolbar and the button group are restored before the slide starts. The
                // activity must be an OfferActivity and the fragment in
                // activity_offer_main_fragment an OfferContentFragment, or the casts above throw
                // ClassCastException.
                webFrame.startAnimation(translate_b1);
            }
        });

        contentWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every URL that the content WebView tries to open is loaded here instead.
                inAppWv.loadUrl(url);
                // A plain WebViewClient keeps later navigation inside inAppWv instead of handing
                // it to an external browser.
                inAppWv.setWebViewClient(new WebViewClient());

                Animation translate_b1 = AnimationUtils.loadAnimation(view.getContext(), R.anim.translate_t2);
                // fillAfter true keeps the frame at the animation's end position.
                translate_b1.setFillAfter(true);

                //隱藏上方title & 提供優惠 & 後退btn
                ((OfferActivity) getActivity()).toolbarInvisible();
                ((OfferContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.activity_offer_main_fragment)).btnGroupInvisible();

                //開啟in-app browser
                webFrame.setVisibility(View.VISIBLE);
                // The frame is made visible before the slide-in so that the animation is drawn.
                webFrame.startAnimation(translate_b1);

                //Google Analytics
                sendTracker("/享優惠/" + eventId + " - " + title, url);

                // Returning true tells contentWv the URL was handled, so the content page itself
                // does not navigate.
                return true;
            }
        });
    }

    //Google Analytics
    private void sendTracker(String pageView, String url) {
        // Both sends share one try block. A JSONException while building the Kinesis record is
        // printed and skips stream_put, but the Analytics send has already run by then.
        try {
            //-------Google Analytics
            Analytics analytics = new Analytics();
            // Sends a page path built from eventId and title, together with the tapped URL.
            analytics.GoogleAnalytics_send(getContext(), pageView, "享優惠", "店家資訊", url, 0L);

            //-------amazon kinesis
            Kinesis kinesis = new Kinesis();
            kinesis.init(getContext());
            JSONArray attributes = new JSONArray();
            JSONObject att_object = new JSONObject();
            // Builds one record with category, action, label and the tapped URL as its value. It
            // is wrapped in a one-element array for stream_put.
            att_object.put("category", "購物;好康")
                    .put("action", "行為_in-App browser")
                    .put("label", "內容標題")
                    .put("value", url);
            attributes.put(att_object);
            kinesis.stream_put(getContext(), attributes, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one OfferContentPagerFragment per image entry. Each gets its own URL, its index and
     * the whole list, so the full-screen viewer can page between images.
     */
    private List<Fragment> loadPicture() {
        if (getArguments() != null) {
            ArrayList<ValidOffer.ImageURLList> dataArray = (ArrayList<ValidOffer.ImageURLList>) getArguments().getSerializable("DATAARRAY");
            // Filling the list only when it is empty avoids duplicate pages when initHandler runs
            // again on the same instance. A null list leaves pic empty.
            if (pic.size() == 0 && dataArray != null) {
                for (int i = 0; i < dataArray.size(); i++) {
                    pic.add(OfferContentPagerFragment.newInstance(dataArray.get(i).getImageURLList(), i, dataArray));
                }
            }
        }
        return pic;
    }

    /*--------------------onActivityCreated--------------------*/

    /*--------------------缩放viewpager--------------------*/
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * This is the same list object that loadPicture returns, not a copy.
         */
        List<Fragment> pictures;

        /**
         * -1 matches no real page, so the first setPrimaryItem call always measures.
         */
        private int currentPosition = -1;

        private ViewPagerAdapter(FragmentManager fm, List<Fragment> picture) {
            super(fm);
            this.pictures = picture;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment for the position rather than creating a new one.
            return pictures.get(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Measures only when the primary page changes.
            if (position != currentPosition) {
                Fragment fragment = (Fragment) object;
                // The container is cast, so this adapter must be attached to a CustomViewPager.
                CustomViewPager pager = (CustomViewPager) container;
                // currentPosition is updated only once the page's view exists. If the view is not
                // there yet, a later call for the same position tries again.
                if (fragment != null && fragment.getView() != null) {
                    currentPosition = position;
                    // Hands the current page's view to the pager's measureCurrentView.
                    pager.measureCurrentView(fragment.getView());
                }
            }
        }
    }
    /*--------------------缩放viewpager--------------------*/
}
