/*
 * Runs the offer screens. On create it opens the read-tracking database, binds the views, starts
 * an offer load when online, sends analytics events, and then picks the first fragment. If the
 * intent carries the push extras, the load callback looks for the offer whose job id matches and
 * opens it, or starts MainActivity if none matches. Otherwise the list fragment is shown at once,
 * and the load callback records offer job ids in the database. The fragment manager set in init is
 * shared through the MyOfferValue application object, so init must run before the later setup
 * steps.
 */
package com.galmebex.offer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ReadCheck;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends FragmentActivity implements OfferLoadHelper.OnLoadHelperPostExecuteListener{
    private static final String TAG = "OfferActivity";

    /**
     * Loads valid offers. This activity registers itself as listener in initHandler, but its own
     * onCustomPostExecute is empty, so the work after loading happens in the callbacks set in
     * initMainFragment.
     */
    public OfferLoadHelper offerLoadHelper = new OfferLoadHelper();

    private FragmentManager fragmentManager;
    private FrameLayout frameLayout;

    private TextView wifiErrorTv;
    public ConnectivityManager connectivityManager;
    public NetworkInfo wifiInfo;
    private Toolbar toolbar;
    private ImageView backImg;
    /**
     * Holds the last result of isOnline. If the check throws, the earlier value is returned, which
     * starts as false.
     */
    boolean connected = false;
    public MyOfferValue myOfferValue;

    private ArrayList<ValidOffer> dataArray;
    Sql_Entries dataBase;
    /**
     * Taken from the "newsid" and "push_title" intent extras in initMainFragment.
     */
    String eventid,pushTitle;
    /**
     * Becomes true once a loaded offer's job id matches eventid.
     */
    Boolean apiDataCheck = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        dataBase = new Sql_Entries(this);

        // The fragmentManager and view fields set in init are read by initHandler and
        // initMainFragment, so init must come first.
        init();
        initHandler();
        analysisSetting();
        initMainFragment();

    }



    private void init(){
        // The cast throws ClassCastException if the application object is not a MyOfferValue.
        myOfferValue = (MyOfferValue)getApplicationContext();

        fragmentManager = getSupportFragmentManager();
        myOfferValue.setFragmentManager(fragmentManager);
        frameLayout = (FrameLayout)findViewById(R.id.activity_offer_main_fragment);
        wifiErrorTv = (TextView)findViewById(R.id.activity_offer_wifi);
        toolbar = (Toolbar)findViewById(R.id.activity_offer_toolbar);
        backImg = (ImageView)findViewById(R.id.activity_offer_toolbar_backBtn);
    }

    private void initHandler(){
            if(isOnline()){
                offerLoadHelper.setOnLoadHelperPostExecuteListener(OfferActivity.this);
                // Passes the device serial as the id, with empty strings for the other two
                // arguments.
                offerLoadHelper.getValidOffer(OfferActivity.this, getDeviceId_2(),"","");
            }else{
                // When offline, the fragment container is hidden and the error text view is shown
                // instead.
                frameLayout.setVisibility(View.GONE);
                wifiErrorTv.setVisibility(View.VISIBLE);
            }

        backImg.setOnClickListener(listener);
    }






    private void initMainFragment() {
        Intent intent = getIntent();
        eventid = intent.getStringExtra("newsid");
        pushTitle = intent.getStringExtra("push_title");

        // The push path needs both extras and a non-empty id. With an empty id, neither branch
        // runs, so no load starts and no fragment is added.
        if (eventid != null && pushTitle != null) {
            if (eventid.length() != 0) {
                Analytics GA = new Analytics();
                // The label joins id and title, so id "42" with title "Sale" sends "42 - Sale".
                GA.GoogleAnalytics_send(this, "push", "push", "push", eventid + " - " + pushTitle, 0);

                offerLoadHelper.getValidOffer(this, getDeviceId_2(),"","").setOnLoadHelperPostExecuteListener(new OfferLoadHelper.OnLoadHelperPostExecuteListener() {
                    @Override
                    public void onCustomPostExecute() {

                        myOfferValue = (MyOfferValue)getApplicationContext();
                        // Reads the list that the load stored in the application object.
                        dataArray = myOfferValue.getValidOfferListsData();

                        if (dataArray == null || dataArray.size() == 0) {
                            wifiErrorTv.setVisibility(View.VISIBLE);
                            wifiErrorTv.setText("目前暫無優惠");
                        } else {
                            /*iterator the array to decide which mission you want to open */

                            for (int i = 0; i < dataArray.size(); i++) {

                                // Takes the first match and stops. For example, if index 2
                                // matches, the content fragment gets the whole list with position
                                // 2.
                                if (eventid.equals(dataArray.get(i).getJobId())) {
                                    apiDataCheck = true;
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    // Uses replace without addBackStack, so this transaction adds
                                    // no back stack entry.
                                    ft.replace(R.id.activity_offer_main_fragment, OfferContentFragment.newInstance(dataArray, eventid, i), "OfferActivity");   //最新
                                    ft.commit();
                                    break;

                                }

                            }
                            // When nothing matches, MainActivity is started, but this activity is
                            // not finished.
                            if (apiDataCheck == false) {     //It means there is no match or other situation. Therefore we jump to first page
                                Intent mainActivityIntent = new Intent();
                                mainActivityIntent.setClass(OfferActivity.this, MainActivity.class);
                                OfferActivity.this.startActivity(mainActivityIntent);
                            }
                        }
                    }
                });
            }
        } else {
            offerLoadHelper.getValidOffer(this, getDeviceId_2(),"","").setOnLoadHelperPostExecuteListener(new OfferLoadHelper.OnLoadHelperPostExecuteListener() {
                @Override
                public void onCustomPostExecute() {
                    myOfferValue = (MyOfferValue) getApplicationContext();
                    dataArray = myOfferValue.getValidOfferListsData();

                    if (dataArray != null) {
                        // isFirstTime returns true only on its first call ever, because it sets
                        // the stored flag as it answers.
                        if (isFirstTime()) {
                            for (int i = 0; i < dataArray.size(); i++) {
                                // On first run every job id is inserted with state 0 without
                                // checking whether it already exists.
                                ReadCheck readCheck = new ReadCheck(dataArray.get(i).getJobId().toString(), 0);
                                dataBase.insert(readCheck);
                            }
                        } else {
                            for (int i = 0; i < dataArray.size(); i++) {
                                // On later runs only ids that search does not find are inserted,
                                // so existing rows keep their state.
                                if (!dataBase.search(dataArray.get(i).getJobId())) {
                                    ReadCheck readCheck = new ReadCheck(dataArray.get(i).getJobId().toString(), 0);
                                    dataBase.insert(readCheck);
                                }
                            }
                        }
                    }
                }
            });

            // The list fragment is shown right away, without waiting for the load callback.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.activity_offer_main_fragment, OfferListFragment.newInstance(), "OfferActivity");
            ft.commit();
        }
    }



    private void analysisSetting(){
        Analytics GA = new Analytics();
        Kinesis kinesis = new Kinesis();

        GA.GoogleAnalytics_send(this,"/享優惠/主頁",null,null,null,0);

        try {
            kinesis.init(this);
            JSONArray Attributes = new JSONArray();
            JSONObject obj_tmp = new JSONObject();

            // put returns the same JSONObject, so the four keys go into one object.
            obj_tmp.put("category", "購物;好康").put("action", "內容_資訊").put("label", "主類別").put("value", "享優惠");

            Attributes.put(obj_tmp);

            // Sends a one-element array holding that object.
            kinesis.stream_put(this,Attributes,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // The back stack count chooses between popping a fragment and leaving for MainActivity.
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        Fragment f = fragmentManager.findFragmentById(R.id.activity_offer_main_fragment);
        if (stackHeight > 0) {

            if (f instanceof OfferContentFragment) {
                // While content is showing, the fragment tagged "OfferListAdapter" is removed with
                // the slide animations.
                Fragment frag = fragmentManager.findFragmentByTag("OfferListAdapter");

                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.translate_r2,R.anim.translate_r1).remove(frag).commit();

            } else if (f instanceof OfferListFragment) {
                finish();
                overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
            }else if (f instanceof OfferScanQRcodeFragment) {
                // While the scanner is showing, the fragment tagged "OfferContentFragment" is
                // removed and the toolbar is shown again.
                Fragment frag = fragmentManager.findFragmentByTag("OfferContentFragment");

                getSupportFragmentManager().beginTransaction().remove(frag).commit();
                /*Toolbar visible*/
                toolbarVisible();
            }


        } else {
            // With an empty back stack, the default back handling runs first, then MainActivity is
            // started with the slide transition.
            super.onBackPressed();
            Intent intent = new Intent(OfferActivity.this,MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
        }
    }

    //forward key events to the QR code scanner when it is showing
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Fragment f = fragmentManager.findFragmentById(R.id.activity_offer_main_fragment);

        // Key events go to the scanner fragment's static handler. The super result is returned in
        // every case.
        if (f instanceof OfferScanQRcodeFragment) {
            OfferScanQRcodeFragment.onKeyDown(keyCode, event, OfferActivity.this);
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Runs when the load registered in initHandler finishes, and does nothing.
     */
    @Override
    public void onCustomPostExecute() {

    }

    private View.OnClickListener listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.activity_offer_toolbar_backBtn:
                    // Works like onBackPressed but has no scanner branch and no super call. With
                    // an empty stack it starts MainActivity without finishing this activity.
                    int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
                    Fragment f = fragmentManager.findFragmentById(R.id.activity_offer_main_fragment);
                    if (stackHeight > 0) {

                        if (f instanceof OfferContentFragment) {
                            Fragment frag = fragmentManager.findFragmentByTag("OfferListAdapter");
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.translate_r2,R.anim.translate_r1).remove(frag).commit();
                        }else if (f instanceof OfferListFragment){
                            finish();
                            overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
                        }
                    }else{
                        Intent intent = new Intent(OfferActivity.this,MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
                    }
                    break;
            }
        }
    };


    /**
     * Shows the same no-offers message as the empty-list case in the push path.
     */
    public void showError(){
        wifiErrorTv.setVisibility(View.VISIBLE);
        wifiErrorTv.setText("目前暫無優惠");
    }

    public void toolbarInvisible(){
        toolbar.setVisibility(View.GONE);
    }

    public void toolbarVisible(){
        toolbar.setVisibility(View.VISIBLE);
    }


    public String getDeviceId_2()
    {
        String serialDevice = "";
        // Build.SERIAL exists from API 9. On older versions the result stays an empty string.
        if (Build.VERSION.SDK_INT >= 9)
        {
            serialDevice = Build.SERIAL;
        }
        return serialDevice;
    }

    /**
     * check for network connect
     */
    public boolean isOnline() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getActiveNetworkInfo();
            // Counts as online only when an active network exists that is both available and
            // connected, of any type.
            connected = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected();
            return connected;
        } catch (Exception e) {
            Log.v("connectivity", e.toString());
        }
        return connected;
    }

    //以下提供亮螢幕方法
    private void setBrightnessLevel(int i) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.003921569 is about 1/255, so i from 0 to 255 maps to 0 to 1. For example, 128 gives
        // about 0.502.
        lp.screenBrightness= Float.valueOf(0.003921569F * i);

        getWindow().setAttributes(lp);
    }
    private boolean isFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A missing key defaults to false, which marks the first run.
        boolean ranBefore = preferences.getBoolean("FIRSTSTORAGE", false);
        if (!ranBefore) {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FIRSTSTORAGE", true);
            // commit writes synchronously, so the flag is saved before this method returns.
            editor.commit();
        }
        return !ranBefore;
    }








}
