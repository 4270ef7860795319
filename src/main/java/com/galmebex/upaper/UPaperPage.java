/*
 * Shows a full-screen FragmentActivity with the action bar hidden, holding a custom ViewPager. The
 * ViewPager has exactly one page, a UPaper_Fragment created from API_Connection.UPaper_Channels.
 * The inner adapter keeps the fragments it creates in a SparseArray keyed by position, so
 * getFragment can reach a live page. Entries are dropped when their page is destroyed. The back
 * icon and the back key both finish with the same slide transition.
 */
package com.galmebex.upaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.api.API_Connection;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

public class UPaperPage extends FragmentActivity {
    ImageView icon_back;
    TextView action_title,warn_text;
    UPaperPagerAdapter adapter;
    DisplayMetrics metrics;
    Context mContext;
    CustomViewPager UPaper_ViewPager;
    ProgressDialog check_progress;

    /**
     * GA
     */
    Analytics ga;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upaperpage);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mContext = this;
        // getActionBar can return null, for example under a theme without one, hence the check.
        if(getActionBar()!=null){getActionBar().hide();}
        initView();
        ga = new Analytics();
        ga.GoogleAnalytics_send(mContext,"/品生活/主頁",null,null,null,0);
    }

    /**
     * Depends on initView having set action_title, so it can only be called after onCreate.
     */
    public String getCurrentChannelText(){
        return action_title.getText().toString();
    }

    public void initView(){
        warn_text = (TextView)findViewById(R.id.warn_text);
        icon_back = (ImageView) findViewById(R.id.icon_back);
        icon_back.setOnClickListener(myListener);
        action_title = (TextView) findViewById(R.id.action_title);
        UPaper_ViewPager = (CustomViewPager)findViewById(R.id.upaper_viewpager);
        adapter = new UPaperPagerAdapter(getSupportFragmentManager(),API_Connection.UPaper_Channels);
        UPaper_ViewPager.setAdapter(adapter);
    }
    private class UPaperPagerAdapter extends FragmentStatePagerAdapter {
        private String channel_url;
        private SparseArray<Fragment> mPageReferenceMap = new SparseArray<Fragment>();
        UPaperPagerAdapter(FragmentManager fm, String channel_url){
            super(fm);
            this.channel_url = channel_url;
        }
        @Override
        public Fragment getItem(int i) {
            // Every call builds a new fragment with the same channel URL and overwrites the map
            // entry, so getFragment returns the newest one.
            Fragment UPaper_fragment = UPaper_Fragment.newInstance(channel_url);
            mPageReferenceMap.put(i, UPaper_fragment);
            return UPaper_fragment;
        }
        public UPaper_Fragment getFragment(int key) {
            // Returns null for a position with no entry, such as a page restored by the fragment
            // manager without going through getItem.
            return (UPaper_Fragment) mPageReferenceMap.get(key);
        }
        @Override
        public int getCount() {
            // There is a single page, position 0.
            return 1;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map from holding a fragment whose page has been torn down.
            mPageReferenceMap.remove(position);
        }
    }
    private View.OnClickListener myListener = new View.OnClickListener(){
        public void onClick(View v){
            switch(v.getId()){
                case R.id.icon_back:
                    finish();
                    // Called right after finish() so the exit uses the slide animation instead of
                    // the default.
                    overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
                    break;
            }
        }
    };
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this finish() with the same transition as the back
        // icon replaces the default back behaviour.
        finish();
        overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
    }
}
