/*
 * Loads the list of valid offers and shows it in a RecyclerView through OfferListAdapter. When the
 * activity is created it checks connectivity. Offline, it shows the wifi error text in place of
 * the list; online, it registers itself as OfferLoadHelper's listener and requests offers with the
 * device serial. When the helper finishes, onCustomPostExecute reads the result from the
 * application object, cast to MyOfferValue, and either sets the adapter or asks OfferActivity to
 * show an error.
 */
package com.galmebex.offer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

public class OfferListFragment extends Fragment implements OfferLoadHelper.OnLoadHelperPostExecuteListener {

    /*--------------------State--------------------*/
    private static final String TAG = "OfferListFragment";
    private View view;

    /*--------------------XML--------------------*/
    private RecyclerView recyclerView;
    private TextView wifi_errorTv;

    private ImageView toolbarBackBtn;


    /*--------------------OfferLoadHelper--------------------*/
    public OfferLoadHelper offerLoadHelper = new OfferLoadHelper();
    public MyOfferValue myOfferValue;

    /*--------------------variable--------------------*/
    private ArrayList<ValidOffer> dataArray;

    /*--------------------Internet connection define--------------------*/
    public ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo;
    boolean connected = false;


    /*--------------------onCreate--------------------*/
    public OfferListFragment() {
        // Required empty public constructor
    }

    public static OfferListFragment newInstance() {
        OfferListFragment fragment = new OfferListFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_offer_list, container, false);
        return view;
    }
    /*--------------------onCreate--------------------*/

    /*--------------------onActivityCreated--------------------*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init must run first, because initHandler uses the views it finds.
        init();
        initHandler();
    }

    //Init main xml
    private void init() {

        //init RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_offerList_recyclerView);
        // A vertical linear list with the default add and remove animations.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //init error message textView
        wifi_errorTv = (TextView) view.findViewById(R.id.fragment_offerList_wifi);

    }

    //Show the offline message or load the offer list
    private void initHandler() {
        if (!isOnline()) {
            wifi_errorTv.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // The listener is registered before the request, so the completion callback reaches
            // this fragment.
            offerLoadHelper.setOnLoadHelperPostExecuteListener(this);
            // Passes the serial from getDeviceId followed by two empty strings.
            offerLoadHelper.getValidOffer(getContext(),getDeviceId(),"","");

        }
    }

    //OfferLoadHelper callback
    @Override
    public void onCustomPostExecute() {
        // Returns early when the fragment is no longer attached, since the result is reached
        // through the context.
        if (getContext() == null) {
            return;
        }
        // The application object must be a MyOfferValue or this cast throws. It holds the list
        // that the helper stored.
        myOfferValue = (MyOfferValue) getContext().getApplicationContext();
        dataArray = myOfferValue.getValidOfferListsData();
        // A null list counts as a failed load. showError is called only while the fragment is
        // added, so getActivity is not null there.
        if (dataArray != null) {
            OfferListAdapter adapter = new OfferListAdapter(dataArray);
            recyclerView.setAdapter(adapter);
        }else{
            if(isAdded()){
                ((OfferActivity) getActivity()).showError();
            }
        }

    }

    //get device id
    public String getDeviceId() {
        String serial = "";
        // Build.SERIAL is read only on API level 9 and later; earlier levels return the empty
        // string.
        if (Build.VERSION.SDK_INT >= 9)
            serial = Build.SERIAL;

        return serial;
    }
    /*--------------------onActivityCreated--------------------*/

    /*--------------------Internet connection check--------------------*/
    public boolean isOnline() {
        try {
            connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getActiveNetworkInfo();
            connected = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected();
        } catch (Exception e) {
            Log.v("connectivity", e.toString());
        }

        // If an exception occurred, the last stored result is returned, which is false until a
        // check succeeds.
        return connected;
    }
    /*--------------------Internet connection check--------------------*/

}
