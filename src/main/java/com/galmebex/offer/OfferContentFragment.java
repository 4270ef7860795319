/*
 * Shows a swipeable pager of offer details, one OfferContentListFragment page for each ValidOffer
 * passed in the arguments, with buttons to redeem the offer, navigate to its address or call its
 * number. onActivityCreated binds the views, then initHandler reads the offer list, builds the
 * pager, picks the starting page, reports the view to Google Analytics and Kinesis, and wires the
 * listeners. The field positions tracks the selected page, and every button handler and
 * updateOfferButtons read the offer at that index. A CALL_PHONE permission request returns through
 * onRequestPermissionsResult, which dials the offer at that same index.
 */
package com.galmebex.offer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class OfferContentFragment extends Fragment {

    /**
     * Request code passed to requestPermissions by the phone button; onRequestPermissionsResult
     * acts only on this value.
     */
    private static final int REQUEST_CALL_PHONE = 111;

    private static final String TAG = "OfferContentFragment";
    private View view;
    private Button offerBtn;
    private LinearLayout addressBtnLayout;
    private LinearLayout phoneBtnLayout;
    private LinearLayout btnGroupLayout;
    private TextView addressTv;
    private TextView phoneTv;
    private ImageView addressImg;
    private ImageView phoneImg;
    private CustomViewPager viewPager;
    private ViewPagerAdapter adapter;
    private ArrayList<ValidOffer> dataArray;
    /**
     * Overwritten on each loop pass in getFragment, so afterwards they hold the values of the last
     * offer in dataArray, not of the selected page.
     */
    private String add, tel, jobId;
    /**
     * Index into dataArray of the page being shown; set from the arguments in initHandler and
     * updated by onPageSelected.
     */
    private int positions;
    public ConnectivityManager connectivityManager;
    public NetworkInfo wifiInfo;
    List<Fragment> fragments = new ArrayList<>();
    /**
     * Kept between calls so that isOnline returns the previous result when its lookup throws;
     * starts as false.
     */
    boolean connected = false;
    private String eventId;
    /**
     * Set to "Y" when an event id is present, which adds a push flag to the Kinesis article
     * object; null otherwise.
     */
    String pushCheck;

    /**
     * Packs the offer list, event id and starting page into the arguments Bundle that initHandler
     * reads back under the same keys.
     */
    public static OfferContentFragment newInstance(ArrayList<ValidOffer> mainDataArray, String eventId, int pushPosition) {
        OfferContentFragment offerContentfragment = new OfferContentFragment();
        Bundle args = new Bundle(0);
        args.putSerializable("MAINDATAARRAY", mainDataArray);
        args.putString("EVENTID", eventId);
        args.putInt("PUSHPOSITION", pushPosition);
        offerContentfragment.setArguments(args);
        return offerContentfragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_offer_content, container, false);
        return view;
    }

    /**
     * init must run before initHandler, because initHandler uses the views that init looks up in
     * the layout inflated by onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initHandler();

    }

    /**
     * Puts the address and phone icons and labels back to their normal look; the click listeners
     * switch them to the highlighted look before leaving for maps or the dialer, so this resets
     * them when the fragment is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        addressImg.setImageResource(R.drawable.icon_pin_tw);
        addressTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color6));
        phoneImg.setImageResource(R.drawable.icon_phone_tw);
        phoneTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color6));
    }

    /**
     * Handles the answer to the CALL_PHONE request made by the phone button, and places the call
     * for the offer at positions once permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent dialIntent;
        switch (requestCode) {
            case REQUEST_CALL_PHONE:
                // An empty grantResults array is treated like a denial, so the toast asking the
                // user to allow calls is shown.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dataArray.get(positions).getTel()));
                    startActivity(dialIntent);
                } else {
                    Toast.makeText(getContext(), "請開啟播打電話功能，才能享用更好的服務喔!", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one detail page per offer, in list order, to the fragments field and returns that
     * same list. Each page gets eventId if the field is non-null at this point, otherwise that
     * offer's own jobId.
     */
    private List<Fragment> getFragment() {
        for (ValidOffer data : dataArray) {
            // One offer without an image list is enough to hide the whole pager, although a page
            // is still added for it.
            if (data.getImageURLList() == null) {
                viewPager.setVisibility(View.INVISIBLE);
            }
            add = data.getAdd();
            tel = data.getTel();
            jobId = data.getJobId();
            if (eventId != null) {
                fragments.add(OfferContentListFragment.newInstance(data.getImageURLList(), data.getTitle(), data.getBegTm(), data.getEndTm(), data.getContent(), add, tel, eventId));
            } else {
                fragments.add(OfferContentListFragment.newInstance(data.getImageURLList(), data.getTitle(), data.getBegTm(), data.getEndTm(), data.getContent(), add, tel, jobId));
            }
        }
        return fragments;
    }

    /**
     * Looks up every view this fragment uses; each must exist in fragment_offer_content or later
     * calls on it will fail.
     */
    private void init() {
        offerBtn = (Button) view.findViewById(R.id.fragment_offer_content_offerBtn);
        addressBtnLayout = (LinearLayout) view.findViewById(R.id.fragment_offer_content_addressBtn);
        phoneBtnLayout = (LinearLayout) view.findViewById(R.id.fragment_offer_content_phoneBtn);
        btnGroupLayout = (LinearLayout) view.findViewById(R.id.fragment_offer_content_btn_group);
        addressTv = (TextView) view.findViewById(R.id.fragment_offer_content_addressTv);
        phoneTv = (TextView) view.findViewById(R.id.fragment_offer_content_phoneTv);
        addressImg = (ImageView) view.findViewById(R.id.fragment_offer_content_addressImg);
        phoneImg = (ImageView) view.findViewById(R.id.fragment_offer_content_phoneImg);
        viewPager = (CustomViewPager) view.findViewById(R.id.fragment_offer_content_viewpager);
    }

    /**
     * Loads the offer list only when online and arguments exist. Offline, or with no list under
     * either key, dataArray stays null and the method ends at the check below.
     */
    private void initHandler() {
        if (isOnline()) {
            if (getArguments() != null) {
                if (getArguments().getSerializable("MAINDATAARRAY") != null) {
                    dataArray = (ArrayList<ValidOffer>) getArguments().getSerializable("MAINDATAARRAY");
                } else if (getArguments().getSerializable("dataArray") != null) {
                    dataArray = (ArrayList<ValidOffer>) getArguments().getSerializable("dataArray");
                }
            }
        } else {
            Toast.makeText(getContext(), "請連上網路\n才能使用最完整的服務喔", Toast.LENGTH_SHORT).show();
        }

        // Only a toast is shown here, and the setup that uses dataArray is skipped.
        if (dataArray == null) {
            Toast.makeText(getContext(), "目前暫無優惠", Toast.LENGTH_SHORT).show();
            return;
        }

        /**
         * FragmentPagerAdapter.getItem:每個頁面依次加載，並保存在內存中(適合少量頁面)
         * FragmentStatePagerAdapter.getItem：只有當前頁面和相鄰的兩頁被保留在內存中，
         *                                   其他頁面會被清除自動釋放內存，並在需要時將其重新實例化
         *                                   (適合頁面數目龐大)
         * */
        List<Fragment> fragments = getFragment();
        // Child fragment manager because the pages live inside this fragment rather than directly
        // in the activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one attached, so nearby pages do not
        // need to be rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);

        eventId = getArguments().getString("EVENTID");

        // Non-empty event id: open at PUSHPOSITION without animation and report the event id with
        // that offer's title.
        if (eventId != null && eventId.length() != 0) {
            pushCheck = "Y";
            positions = getArguments().getInt("PUSHPOSITION");
            viewPager.setCurrentItem(getArguments().getInt("PUSHPOSITION"),false);

            Analytics ga = new Analytics();
            ga.GoogleAnalytics_send(getContext(), "/享優惠/" + eventId + " - " + dataArray.get(getArguments().getInt("PUSHPOSITION")).getTitle(), null, null, null, 0);// 設定分類標籤

        } else {
            pushCheck = null;
            // newInstance stores no POSITION key, and Bundle.getInt returns 0 for a missing key,
            // so with arguments from newInstance this opens the first page.
            positions = getArguments().getInt("POSITION");
            viewPager.setCurrentItem(getArguments().getInt("POSITION"));
            Analytics ga = new Analytics();
            ga.GoogleAnalytics_send(getContext(), "/享優惠/" + dataArray.get(getArguments().getInt("POSITION")).getJobId() + " - " + dataArray.get(getArguments().getInt("POSITION")).getTitle(), null, null, null, 0);// 設定分類標籤
        }

        // Sends one content-view record for the offer at positions; a JSONException from building
        // the objects is printed and the rest of setup still runs.
        try { // Kinesis
            Kinesis kinesis = new Kinesis();
            kinesis.init(getContext());
            JSONArray attributes = new JSONArray();
            JSONObject att_object = new JSONObject();
            att_object.put("category", "購物;好康").put("action", "內容_資訊").put("label", "內容標題").put("value", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle());
            attributes.put(att_object);
            JSONObject article_object = new JSONObject();
            if (pushCheck != null) {
                article_object.put("articleId", dataArray.get(positions).getJobId()).put("push", pushCheck);
            } else {
                article_object.put("articleId", dataArray.get(positions).getJobId());
            }
            kinesis.stream_put(getContext(), attributes, article_object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps positions in step with the pager so the buttons act on the visible offer,
                // then resets the buttons to that offer's type.
                positions = position;
                updateOfferButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /*
         * browsertype == 1 path to QRCode
         *
         * browsertype == 2 put PhoneID in finalPage url then GO to browser
         * */

        updateOfferButtons();

        offerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isAdded guards the getContext calls below, which need the fragment attached to
                // its activity.
                if (isAdded() && dataArray != null && dataArray.size() != 0) {

                    try {
                        Analytics ga = new Analytics();
                        ga.GoogleAnalytics_send(getContext(), "/享優惠/" + dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), "享優惠", "兌換優惠 - 開啟", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), 0);  // categorized Tag of Google Analytics

                        // Amazon Kinesis
                        Kinesis kinesis = new Kinesis();
                        kinesis.init(getContext());
                        JSONArray attributes = new JSONArray();
                        JSONObject att_object = new JSONObject();
                        att_object.put("category", "購物;好康").put("action", "行為_查看享優惠").put("label", "內容標題").put("value", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle());
                        attributes.put(att_object);
                        kinesis.stream_put(getContext(), attributes, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Type "2" opens the offer's final page URL in an external browser; type "1"
                    // adds a QR scan fragment over the activity's main container and puts it on
                    // the back stack, so Back returns here. The QR path casts the context to
                    // OfferActivity, so the host must be that activity.
                    if (dataArray.size() > positions && dataArray.get(positions).getBrowsertype() != null) {
                        /* browsertype :  1 qrcode, 2 finalpage */

                        if (dataArray.get(positions).getBrowsertype().equals("2")) {

                            String originUrl = dataArray.get(positions).getFinalPage();
                            String url = "";
                            if (originUrl != null) {
                                if (originUrl.contains("$")) {
                                    url = originUrl.substring(0, originUrl.indexOf("$")) + getDeviceId() + originUrl.substring(originUrl.lastIndexOf("$") + 1, originUrl.length() - 1);
                                } else {
                                    url = originUrl;
                                }
                            }

                            // A null final page leaves url empty, and then nothing is opened.
                            if (!url.equals("")) {
                                Uri u = Uri.parse(url);
                                Intent it = new Intent(Intent.ACTION_VIEW, u);
                                view.getContext().startActivity(it);
                            }
                        } else if (dataArray.get(positions).getBrowsertype().equals("1")) { // QRCode

                            ((OfferActivity) view.getContext()).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.activity_offer_main_fragment, OfferScanQRcodeFragment.newInstance(dataArray.get(positions).getFinalPage(), dataArray.get(positions).getJobId(), dataArray.get(positions).getTitle()), "OfferContentFragment")
                                    .addToBackStack("OfferContentFragment")
                                    .commit();

                        }
                    }
                }
            }
        });

        // Highlights the address button, reports the route request, then opens turn-by-turn
        // navigation to the offer's address in Google Maps.
        addressBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addressImg.setImageResource(R.drawable.icon_pin_on_tw);
                addressTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color1));
                Analytics ga = new Analytics();
                ga.GoogleAnalytics_send(getContext(), "/享優惠/" + dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), "享優惠", "路線規劃", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), 0);// 設定分類標籤

                try {
                    Kinesis kinesis = new Kinesis();
                    kinesis.init(getContext());
                    JSONArray attributes = new JSONArray();
                    JSONObject att_object = new JSONObject();
                    att_object.put("category", "購物;好康").put("action", "行為_規劃路線").put("label", "內容標題").put("value", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle());
                    attributes.put(att_object);
                    kinesis.stream_put(getContext(), attributes, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Uri.encode escapes spaces and non-ASCII characters in the address so it fits in
                // the q parameter.
                Uri naviIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(dataArray.get(positions).getAdd()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, naviIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // Only starts navigation when the Google Maps app can handle the intent; otherwise
                // the click does nothing more than report the event.
                if (mapIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        // Highlights the phone button, reports the call, then dials the offer's number directly,
        // requesting CALL_PHONE first if it is not granted.
        phoneBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                phoneImg.setImageResource(R.drawable.icon_phone_on_tw);
                phoneTv.setTextColor(ContextCompat.getColor(getContext(), R.color.color1));
                Analytics ga = new Analytics();
                ga.GoogleAnalytics_send(getContext(), "/享優惠/" + dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), "享優惠", "撥打電話", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle(), 0);// 設定分類標籤

                try {
                    Kinesis kinesis = new Kinesis();
                    kinesis.init(getContext());
                    JSONArray attributes = new JSONArray();
                    JSONObject att_object = new JSONObject();
                    att_object.put("category", "購物;好康").put("action", "行為_撥打電話").put("label", "內容標題").put("value", dataArray.get(positions).getJobId() + " - " + dataArray.get(positions).getTitle());
                    attributes.put(att_object);
                    kinesis.stream_put(getContext(), attributes, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent dialIntent;

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions exists only from API 23, so below that no request is made
                    // and the click places no call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                    }

                } else {
                    dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dataArray.get(positions).getTel()));
                    startActivity(dialIntent);
                }
            }
        });
    }


    /**
     * Shows the buttons for the offer at positions: type "2" hides address and phone, type "1"
     * shows them. Any other type, including null, leaves the buttons as they were.
     */
    private void updateOfferButtons() {
        if ("2".equals(dataArray.get(positions).getBrowsertype())) {
            phoneBtnLayout.setVisibility(View.GONE);
            addressBtnLayout.setVisibility(View.GONE);
            // TextView.setText runs the filters, so a button name of ten characters is cut to its
            // first eight; type "1" below allows six.
            offerBtn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            offerBtn.setText(dataArray.get(positions).getBtnnm());
        } else if ("1".equals(dataArray.get(positions).getBrowsertype())) {
            phoneBtnLayout.setVisibility(View.VISIBLE);
            addressBtnLayout.setVisibility(View.VISIBLE);
            offerBtn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            offerBtn.setText(dataArray.get(positions).getBtnnm());
        }
    }

    /**
     * 檢查網路連線
     */
    public boolean isOnline() {
        // Connected means an active network exists and reports itself both available and
        // connected.
        try {
            connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getActiveNetworkInfo();
            connected = wifiInfo != null && wifiInfo.isAvailable()
                    && wifiInfo.isConnected();
            return connected;
        } catch (Exception e) {
            // If the lookup throws, for example when getContext returns null, the previous result
            // is returned instead.
            return connected;
        }
    }

    /**
     * Returns Build.SERIAL on API 9 and later, else an empty string; the redeem button puts this
     * value into the final page URL.
     */
    public String getDeviceId() {
        String serial = "";
        if (Build.VERSION.SDK_INT >= 9) {
            serial = Build.SERIAL;
        }
        return serial;
    }

    /**
     * Shows the button group; btnGroupInvisible below uses GONE, which also removes the group's
     * space from the layout.
     */
    public void btnGroupVisible() {
        btnGroupLayout.setVisibility(View.VISIBLE);
    }

    public void btnGroupInvisible() {
        btnGroupLayout.setVisibility(View.GONE);
    }

    /**
     * Serves pages from the list built by getFragment. FragmentPagerAdapter keeps every page it
     * creates in memory, which fits a short offer list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        private ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // The page count is the list size, so the positions read from the arguments must be
            // below it.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
