/*
 * Shows an offer's final page in a WebView with the activity toolbar hidden, and logs a close
 * event when the user leaves. newInstance packs the page URL, jobId and title into the arguments.
 * onActivityCreated hides the toolbar, finds the views and then wires them; the close button sends
 * the event to Analytics and Kinesis, removes the content fragment and restores the toolbar.
 * initHandler also copies jobId and title into static fields so the static onKeyDown, which has no
 * fragment instance, can log the same event for the back key.
 */
package com.galmebex.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferScanQRcodeFragment extends Fragment {
    private static final String TAG = "OfferScanQRcodeFragment";

    private View view;
    private ImageView closeBtn;
    private WebView webView;

    private ArrayList<ValidOffer> dataArray;
    private Bitmap bitmap;

    /**
     * Shared by all instances: they hold the values of the most recently initialised fragment and
     * stay null until initHandler first runs, in which case onKeyDown logs "null - null".
     */
    public static String jobid,title;

    public static int QRcodeWidth,QRcodeLength;

    /**
     * Arguments survive fragment re-creation; the keys FINALPAGE, JOBID and TITLE must match those
     * read in initHandler and the click handler.
     */
    public static OfferScanQRcodeFragment newInstance(String finalPage,String jobId,String title) {
        OfferScanQRcodeFragment offerScanQRcodeFragment = new OfferScanQRcodeFragment();
        Bundle args = new Bundle(0);
        args.putString("FINALPAGE", finalPage);
        args.putString("JOBID", jobId);
        args.putString("TITLE", title);
        offerScanQRcodeFragment.setArguments(args);
        return offerScanQRcodeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so the fragment must be placed into a container
        // view; a null container throws here.
        view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_offer_scan_qrcode, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an OfferActivity, since hiding the toolbar here and restoring it on
        // close both cast to it.
        if (isAdded()) {
            ((OfferActivity) getActivity()).toolbarInvisible();
        }
        // init must run first because initHandler uses the views it looks up.
        init();
        initHandler();
    }

    private void init() {
        closeBtn = (ImageView) view.findViewById(R.id.fragment_offer_scan_qrcode_toolbar_closeBtn);
        webView = (WebView) view.findViewById(R.id.fragment_offer_scan_qrcode_webview);
    }

    private void initHandler() {
        // Overwritten on each creation, so a newer fragment replaces the values onKeyDown will
        // report.
        jobid = getArguments().getString("JOBID");
        title = getArguments().getString("TITLE");

        webView.loadUrl(getArguments().getString("FINALPAGE"));
        webView.setWebViewClient(new SSLTolerentWebViewClient());

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Analytics ga = new Analytics();
                // The page path, event label and Kinesis value share the same "jobId - title"
                // text; jobId J7 and title Coffee give "J7 - Coffee".
                ga.GoogleAnalytics_send(getContext(),"/" + "享優惠" + "/" + getArguments().getString("JOBID") + " - " + getArguments().getString("TITLE"),"享優惠","兌換優惠 - 關閉",getArguments().getString("JOBID") + " - " + getArguments().getString("TITLE"),0L);

                // A JSONException while building the payload skips only the Kinesis send; the
                // analytics hit has already gone out and the fragment still closes.
                try {
                    Kinesis kinesis = new Kinesis();
                    kinesis.init(getContext());

                    JSONArray attributes = new JSONArray();
                    JSONObject att_object = new JSONObject();

                    att_object.put("category", "購物;好康")
                            .put("action", "行為_關閉享優惠")
                            .put("label", "內容標題")
                            .put("value", getArguments().getString("JOBID") + " - " + getArguments().getString("TITLE"));

                    attributes.put(att_object);
                    kinesis.stream_put(getContext(), attributes, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 有這裡 - 離開 Fragment 會立即將 ActionBar 出現
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("OfferContentFragment");
                // Removes the fragment found under the tag OfferContentFragment, rather than this
                // fragment by reference, before showing the toolbar again.
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                ((OfferActivity) getActivity()).toolbarVisible();
            }
        });
    }

    /**
     * Static so the activity can forward key events without a fragment reference; it logs only for
     * the back key but returns true for every key code.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event,Context context) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Analytics ga = new Analytics();
            ga.GoogleAnalytics_send(context,"/" + "享優惠" + "/" + jobid + " - " + title,"享優惠","兌換優惠 - 關閉",jobid + " - " + title,0L);

            try {
                Kinesis kinesis = new Kinesis();
                kinesis.init(context);

                JSONArray attributes = new JSONArray();
                JSONObject att_object = new JSONObject();

                att_object.put("category", "購物;好康")
                        .put("action", "行為_關閉享優惠")
                        .put("label", "內容標題")
                        .put("value", jobid + " - " + title);

                attributes.put(att_object);
                kinesis.stream_put(context, attributes, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
