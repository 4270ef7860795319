/*
 * Shows a swipeable pager of news articles passed in as a JSON string in the launching intent,
 * starting at the tapped position, with a back button and a share button. onCreate reads the
 * extras and logs the opening article, then initView wires the buttons and the pager. The pager's
 * page listener keeps currentPosition in step with the visible page, so sharing and analytics
 * always use the article on screen. Each article view and each share sends a Google Analytics hit
 * and a Kinesis record built from the article's "entity" and "info" objects. onActivityResult
 * forwards results to callbackManager, which onCreate creates before any of this happens.
 */
package com.galmebex.upaper;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galmebex.amazon.Kinesis;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPaper_ContentPage extends FragmentActivity{

	CustomViewPager viewpager;
	UPaperPagerAdapter adapter;

	Context mContext;

	/**
	 * Parsed from the "news_list" extra. Each element needs "entity.headline" and an "info" object
	 * with url, articleId, offlineTime, presentDate and postDate for the share and analytics code
	 * to succeed. It stays null when no extras arrive.
	 */
	JSONArray news_list;

	/**
	 * Index into news_list of the article on screen. It starts from the "position" extra, is then
	 * updated by onPageSelected, and is read by the share button.
	 */
	int currentPosition = 0;
	ImageView icon_back;
	ImageView icon_share;

	String channelName = "";
	/**
	 * Taken from the "channel_id" extra and sent as categoryId in every Kinesis record.
	 */
	String channelID;

	Analytics ga;

	ShareDialog shareDialog;
	/**
	 * Created in onCreate and fed by onActivityResult; shareDialog is only built inside FB_share.
	 */
	CallbackManager callbackManager;

	public UPaper_ContentPage(){
		super();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded, whatever its requestCode, so Facebook SDK dialogs can
		// complete.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upaper_contentpage);
		mContext = this;

		// The SDK is initialized before any of its objects, such as the CallbackManager below, are
		// created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		ga = new Analytics();

		Bundle bundle = this.getIntent().getExtras();

        // Without extras, news_list stays null and currentPosition stays 0.
        if (bundle!=null){
			currentPosition = bundle.getInt("position");
			channelName = bundle.getString("channel_name");
			channelID = bundle.getString("channel_id");
			try {
				// If the string fails to parse, the exception is printed, news_list stays null and
				// the logging below is skipped.
				news_list = new JSONArray(bundle.getString("news_list"));

				// Only position 0 is logged here. setCurrentItem at the end of initView fires
				// onPageSelected only when the item changes, so opening at position 3 is logged by
				// the listener, while opening at 0 would otherwise log nothing.
				if(currentPosition == 0){
					ga.GoogleAnalytics_send(mContext,"/品生活/"+news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline"),null,null,null,0L);

					// This sits in its own try block, so a missing info field or a Kinesis failure
					// doesn't abort onCreate. It builds the same record as onPageSelected: two
					// attribute objects (the category label and the headline) plus article
					// details, where articleId is read as an int and stored as a string, e.g.
					// 12345 becomes "12345".
					try {
                        Kinesis kinesis = new Kinesis();
                        kinesis.init(mContext);

                        JSONArray attributes = new JSONArray();

                        JSONObject att_object = new JSONObject();
						att_object.put("label","類別").put("value","品生活").put("category","新聞").put("action","新聞");
                        attributes.put(att_object);

                        JSONObject att_object1 = new JSONObject();
                        att_object1.put("label","內容標題").put("value",news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline")).put("category","新聞").put("action","新聞");
                        attributes.put(att_object1);

						JSONObject article_object = new JSONObject();
						article_object.put("articleId", String.valueOf(news_list.getJSONObject(currentPosition).getJSONObject("info").getInt("articleId")))
								.put("categoryId", channelID)
								.put("offlineTime",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("offlineTime"))
								.put("presentDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("presentDate"))
								.put("postDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("postDate"));

                        kinesis.stream_put(mContext, attributes, article_object);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

		// The action bar is hidden, and views are built only after news_list is set, because
		// initView hands that list to the adapter.
		ActionBar ab = getActionBar();
		ab.hide();
		initView();
	}
	public void initView(){

		icon_back =  (ImageView) findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the same way as onBackPressed, with the reverse slide animation applied
				// after finish.
				finish();
				overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			}
		});
		icon_share =  (ImageView) findViewById(R.id.icon_share);
		icon_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The share intent and the analytics are in separate try blocks, so a failure in
				// one doesn't stop the other.
				try{
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The subject is the headline and the text is info.url; the chooser lets the user
				// pick any app that handles text/plain.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline"));
				sendIntent.putExtra(Intent.EXTRA_TEXT, news_list.getJSONObject(currentPosition).getJSONObject("info").getString("url"));
				startActivity(Intent.createChooser(sendIntent, "share to"));
				}catch (Exception e){
					e.printStackTrace();
				}
				// Runs as soon as the chooser opens, whichever app the user picks or if they
				// cancel. It tags the record with action "fb" and a social category instead of the
				// news ones.
				try {
					Kinesis kinesis = new Kinesis();
					kinesis.init(mContext);

					JSONArray attributes = new JSONArray();

					JSONObject att_object = new JSONObject();
					att_object.put("label","類別").put("value","品生活").put("action","fb").put("category","社群");
					attributes.put(att_object);

					JSONObject att_object1 = new JSONObject();
					att_object1.put("label","內容標題").put("value",news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline")).put("action","fb").put("category","社群");
					attributes.put(att_object1);

					JSONObject article_object = new JSONObject();
					article_object.put("articleId", String.valueOf(news_list.getJSONObject(currentPosition).getJSONObject("info").getInt("articleId")))
							.put("categoryId", channelID)
							.put("offlineTime",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("offlineTime"))
							.put("presentDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("presentDate"))
							.put("postDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("postDate"));

					kinesis.stream_put(mContext, attributes, article_object);

					// Unlike the page-view hits, this hit also carries an event category and
					// action alongside the page path.
					ga.GoogleAnalytics_send(mContext,"/品生活/"+news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline"),"SNS 互動","分享 - fb",null,0L);
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		viewpager = (CustomViewPager)findViewById(R.id.upaper_viewpager);
		adapter = new UPaperPagerAdapter(getSupportFragmentManager(), news_list);
		viewpager.setAdapter(adapter);
		// The listener is registered before setCurrentItem, so the jump to a non-zero starting
		// page fires onPageSelected and gets logged.
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Updated first, so the Kinesis block below and the share button both read the
				// newly shown article.
				currentPosition = position;
				try {
					// Google Analytics and Kinesis are in separate try blocks, so a headline
					// lookup failure here doesn't skip the Kinesis record.
					ga.GoogleAnalytics_send(mContext,"/品生活/"+news_list.getJSONObject(position).getJSONObject("entity").getString("headline"),null,null,null,0L);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					Kinesis kinesis = new Kinesis();
					kinesis.init(mContext);

					JSONArray attributes = new JSONArray();

					JSONObject att_object = new JSONObject();
					att_object.put("label","類別").put("value","品生活").put("category","新聞").put("action","新聞");
					attributes.put(att_object);

					JSONObject att_object1 = new JSONObject();
					att_object1.put("label","內容標題").put("value",news_list.getJSONObject(currentPosition).getJSONObject("entity").getString("headline")).put("category","新聞").put("action","新聞");
					attributes.put(att_object1);

					JSONObject article_object = new JSONObject();
					article_object.put("articleId", String.valueOf(news_list.getJSONObject(currentPosition).getJSONObject("info").getInt("articleId")))
							.put("categoryId", channelID)
							.put("offlineTime",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("offlineTime"))
							.put("presentDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("presentDate"))
							.put("postDate",news_list.getJSONObject(currentPosition).getJSONObject("info").getString("postDate"));

					kinesis.stream_put(mContext, attributes, article_object);
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// For start position 0 no callback fires, because the item doesn't change; onCreate covers
		// that case.
		viewpager.setCurrentItem(currentPosition);
		}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}


	/**
	 * Returns the pager's own index, which matches currentPosition once any onPageSelected has
	 * run.
	 */
	public int getCurrentPage(){
		return viewpager.getCurrentItem();
	}


	/**
	 * Builds one UPaper_ContentFragment per article. FragmentStatePagerAdapter destroys off-screen
	 * pages and recreates them on demand, so the map below holds only pages that are currently
	 * alive.
	 */
	class UPaperPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Filled in getItem and emptied in destroyItem, so getFragment returns null for any
		 * position whose page is not alive.
		 */
		HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

		public UPaperPagerAdapter(FragmentManager fm, JSONArray news_list) {
			super(fm);
			this.news_list = news_list;
		}

		JSONArray news_list;

		@Override
		public Fragment getItem(int position) {
			// Stays null, and is returned as null, if the element at position is not a JSON
			// object.
			Fragment fragment = null;
			try {
				// Each page gets the whole list plus its own article object.
				fragment = UPaper_ContentFragment.newInstance(news_list, news_list.getJSONObject(position));
				mPageReferenceMap.put(position, fragment);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return fragment;
		}

		public Fragment getFragment(int key) {
			return (UPaper_ContentFragment) mPageReferenceMap.get(key);
		}

		@Override
		public int getCount() {
			return news_list.length();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the entry keeps the map in step with the pages the pager still holds.
			mPageReferenceMap.remove(position);

		}
	}


	/**
	 * Looks for an installed Facebook app by querying activities that accept a text/plain
	 * ACTION_SEND and taking the first whose package name starts with "com.facebook", compared
	 * case-insensitively. The intent is only used for this lookup and is not started. If an app is
	 * found, the link is shared through the SDK's ShareDialog with a title, image and URL;
	 * otherwise a short toast is shown.
	 */
	public void FB_share(String urlToShare, String name, String img_url){
		boolean facebookAppFound = false;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).startsWith("com.facebook")) {
				intent.setPackage(info.activityInfo.packageName);
				facebookAppFound = true;
				break;
			}
		}

		if (!facebookAppFound) {
			Toast.makeText(mContext, "您尚未安裝Facebook APP", Toast.LENGTH_SHORT).show();
		}else{
			// A new dialog is created on each call, with this activity as its host.
			shareDialog = new ShareDialog(this);
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(name)
					.setImageUrl(Uri.parse(img_url))
					.setContentUrl(Uri.parse(urlToShare))
					.build();

			shareDialog.show(linkContent);
		}
	}
}
