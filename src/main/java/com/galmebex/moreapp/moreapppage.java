/*
 * Builds a screen listing other apps from a remote XML catalogue, matched against scraped store
 * developer pages for links and prices. onCreate records installed packages and, with a network,
 * posts getData to a background HandlerThread. getData fills parallel lists from the XML, scrapes
 * each developer page into the static paths and price arrays, then posts setUI to the main thread.
 * showMyList joins the XML lists with paths and price into MoreAPP_Model rows, adds a trailing
 * "bottom" row and hands them to ImageAdapter. The adapter loads icons on per-row threads and uses
 * installs and launch to either open an installed app or open its store page.
 */
package com.galmebex.moreapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 列出更多APP的頁面
 */
public class moreapppage extends Activity {
	/**
	 * APP列表
	 */
	private ListView fileList;

	/**
	 * Written by getData on the worker thread and read by showMyList and the adapter on the UI
	 * thread; paths and price are indexed together, so price[j] belongs to paths[j].
	 */
	public static String[] links, titles, infos, paths, price;

	Context context;

	private ProgressDialog progressDialog;
	/**
	 * Worker thread and its handler for getData; the thread is quit in onDestroy.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;

	private TextView MoreAPP_WarnText;

	String TAG = "MoreAPP";

	/**
	 * Rows bound by the adapter; showMyList appends to it, so each call adds more rows.
	 */
	ArrayList<MoreAPP_Model> APP_List = new ArrayList<MoreAPP_Model>();

	/**
	 * installs and launch are parallel lists: launch.get(i) is the launch intent for
	 * installs.get(i), null for a package with no launcher activity.
	 */
	public static ArrayList<String> installs = new ArrayList<String>();
	public static ArrayList<Intent> launch = new ArrayList<Intent>();

	/**
	 * These six lists are parallel: one entry per XML app with a non-empty androidurl, at the same
	 * index in each.
	 */
	ArrayList<String> appid_list_xml = new ArrayList<String>();
	ArrayList<String> app_list_xml = new ArrayList<String>();
	/**
	 * Developer page URLs, kept free of duplicates so each page is fetched once.
	 */
	ArrayList<String> devid_list = new ArrayList<String>();
	ArrayList<String> img_list = new ArrayList<String>();
	ArrayList<String> link_list = new ArrayList<String>();
	ArrayList<String> info_list = new ArrayList<String>();
	ArrayList<String> path_list = new ArrayList<String>();
	/**
	 * Prefix for developer pages; getData appends the URL-encoded developer id.
	 */
	String web_url = "https://play.google.com/store/apps/developer?id=";

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moreapppage);

		Analytics ga = new Analytics();
		ga.GoogleAnalytics_send(this, "/更多APP", null, null, null, 0);

		ActionBar ab = getActionBar();

		// The home button is enabled only on API 14 and above.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
		}

		ab.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.divide_bar_shape));
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		ab.setCustomView(R.layout.actionbar_layout);
		TextView actionbar_text = (TextView) findViewById(R.id.actionbar_text);
		actionbar_text.setText("更多APP");

		fileList = (ListView) findViewById(R.id.MoreAPPList);
		MoreAPP_WarnText = (TextView) findViewById(R.id.MoreAPP_WarnText);

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);

		// Every installed package is appended together with its launch intent, keeping both lists
		// aligned.
		for (ApplicationInfo packageInfo : packages) {
			installs.add(packageInfo.packageName);
			launch.add(pm.getLaunchIntentForPackage(packageInfo.packageName));
			Log.d(TAG, "Installed package :" + packageInfo.packageName);
			Log.d(TAG,
					"Launch Activity :"
							+ pm.getLaunchIntentForPackage(packageInfo.packageName));
		}

		context = this;
		// Without an active connection getData never runs and progressDialog stays null; only the
		// warning text is shown.
		if (checkNetworkStatus()) {
			MoreAPP_WarnText.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			progressDialog = ProgressDialog.show(context, "", "Loading...");
			mThread = new HandlerThread("parse");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
			// getData does network I/O, so it runs on the worker looper rather than the UI thread.
			mThreadHandler.post(getData);
		} else {
			MoreAPP_WarnText.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.GONE);
		}
        /* ------------ AWS Kinesis ------------ */
        try{
            // Any failure in this analytics block is caught and printed, so it cannot abort
            // onCreate.
            Kinesis kinesis = new Kinesis();
            kinesis.init(this);
            JSONArray attributes = new JSONArray();
            JSONObject att_object = new JSONObject();
            // With org.json, put with a null value removes the key, so only "action" ends up in
            // the object.
            att_object.put("label", null).put("value", null).put("category", null).put("action", "更多APP");
            attributes.put(att_object);
            kinesis.stream_put(this, attributes, null);
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action bar home button behaves like back: it finishes with the same slide animation
		// as onBackPressed.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}

	@Override
	protected void onDestroy() {
		// mThread is null when onCreate found no network.
		if (mThread != null) {
			mThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * Created during field initialisation on the UI thread, so posts to it run on the main looper.
	 */
	private Handler mUI_Handler = new Handler();

	private Runnable getData = new Runnable() {
		@Override
		public void run() {
			// Selects the href of each title link on the developer pages; xPathPrice selects the
			// price buttons, in document order.
			String xPathClass = "//a[@class='title']/@href";
			String xPathPrice = "//div[@class='reason-set']//button[@class='price buy id-track-click']";
			Document doc = null;
			Object[] stats_paths = null;
			Object[] price_temp = null;

			try {
				HtmlCleaner htmlCleaner = new HtmlCleaner();

				CleanerProperties props = htmlCleaner.getProperties();
				// Cleaning options for the scraped HTML: comments dropped, unicode entities
				// recognised, multi-word attributes allowed.
				props.setAllowHtmlInsideAttributes(false);
				props.setAllowMultiWordAttributes(true);
				props.setRecognizeUnicodeChars(true);
				props.setOmitComments(true);

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// If the parser does not support a feature, the exception is ignored and parsing
				// goes on with its defaults.
				try {
					// do not resolve external entities from the remote XML
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The catalogue is fetched and parsed synchronously on this worker thread.
				doc = builder.parse(new URL(API_Connection.MoreAPP_xml)
						.openStream());
				NodeList app = doc.getElementsByTagName("app");

				// Provisional array of nulls; if an exception comes before paths is refilled,
				// these nulls make the catch below clear the list.
				paths = new String[app.getLength()];

				for (int i = 0; i < app.getLength(); i++) {
					Element element = (Element) app.item(i);
					
					// All spaces are removed from the title, e.g. "My App" becomes "MyApp"; the
					// adapter checks row names against these stripped titles.
					String title = getElementValue(element, "name")
							.trim().replaceAll(" ", "");
					String infos = getElementValue(element, "description").trim();
					String links = getElementValue(element, "androidurl")
							.trim();
					// Entries with an empty androidurl are skipped, so none of the parallel lists
					// holds them.
					if (links.length() >= 1) {
						String paths = getElementValue(element, "androidappid")
								.trim();
						// The developer id is URL-encoded, e.g. "A B" becomes "A+B".
						String dev_id = web_url
								+ URLEncoder.encode(getElementValue(element,
										"androiddeveloperid").trim().toString(),
										"UTF-8");
						app_list_xml.add(title);
						appid_list_xml.add(paths);
						if (!devid_list.contains(dev_id)) {
							devid_list.add(dev_id);
						}
						String img = getElementValue(element, "smallicon")
								.trim();
						img_list.add(img);
						link_list.add(links);
						info_list.add(infos);
						path_list.add(paths);
					}
				}

				TagNode tagNode = null;
				// The first page becomes the root and later pages are added as its children, so
				// one XPath evaluation covers all pages.
				for (int i = 0; i < devid_list.size(); i++) {
					if (i == 0) {
						URL url = new URL(devid_list.get(i));
						tagNode = htmlCleaner.clean(url);
					} else {
						URL url = new URL(devid_list.get(i));
						tagNode.addChild(htmlCleaner.clean(url));
					}
				}

				stats_paths = tagNode.evaluateXPath(xPathClass);
				Log.e("get", Integer.toString(stats_paths.length));
				// With scraped links, paths is replaced by the hrefs and prices are read by
				// position, so price[i] is taken to match paths[i].
				if (stats_paths.length != 0) {
					int num = stats_paths.length;
					paths = new String[num];
					for (int i = 0; i < num; i++) {
						paths[i] = (String) stats_paths[i];
					}
					price_temp = tagNode.evaluateXPath(xPathPrice);
					price = new String[num];
					if (price_temp.length != 0) {
						for (int i = 0; i < num; i++) {
							String con = ((TagNode) price_temp[i]).getText()
									.toString();
							// Removes runs of two spaces: "    $0.99" becomes "$0.99", while three
							// spaces leave one.
							con = con.replaceAll("  ", "");
							Log.d("", "price: " + con);
							price[i] = con;
						}
					} else {
						// No price buttons found: each entry gets the same fixed label.
						for (int i = 0; i < num; i++) {
							price[i] = "安裝";
						}
					}

				} else {
					// With no scraped links, paths holds the XML app ids themselves, so in
					// showMyList each id matches its own entry and gets the fixed label.
					paths = new String[appid_list_xml.size()];
					price = new String[appid_list_xml.size()];
					for (int i = 0; i < appid_list_xml.size(); i++) {
						paths[i] = appid_list_xml.get(i);
						price[i] = "安裝";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure after every link and a price slot are in keeps the list, as a missing
				// price shows as empty text; any other failure shows no apps.
				if (paths == null || Arrays.asList(paths).contains(null) || price == null || price.length < paths.length) {
					paths = new String[0];
					price = new String[0];
				}
			}

			// Posted whether or not parsing succeeded, so setUI always builds the list and
			// dismisses the dialog.
			mUI_Handler.post(setUI);
		}

		// Returns the text of the first child with the given tag; a missing tag gives a null
		// element, whose NullPointerException is caught below, so the result is "".
		protected String getElementValue(Element parent, String label) {
			return getCharacterDataFromElement((Element) parent
					.getElementsByTagName(label).item(0));
		}

		// Only the first child node is read; CDATA counts as CharacterData, but an element child
		// or empty element gives "".
		private String getCharacterDataFromElement(Element e) {
			try {
				Node child = e.getFirstChild();
				if (child instanceof CharacterData) {
					CharacterData cd = (CharacterData) child;
					return cd.getData();
				}
			} catch (Exception ex) {
			}
			return "";
		}
	};

	private Runnable setUI = new Runnable() {
		@Override
		public void run() {
			showMyList();
			// The dialog is dismissed only after the adapter is set.
			progressDialog.dismiss();
		}
	};

	// APP圖示與名字顯示
	private void showMyList() {
		// Initialize Model Input Information
		for (int i = 0; i < appid_list_xml.size(); i++) {
			// For each XML app i and each scraped link j, a row is added when paths[j] contains
			// the app id; matching is by substring, so "com.x" also matches a link for
			// "com.x.app", and a repeated href gives a repeated row.
			for (int j = 0; j < paths.length; j++) {
			MoreAPP_Model APP_object = null;
				if (link_list.get(i).isEmpty()) {
				} else {
					if (paths[j].contains(appid_list_xml.get(i))) {
						// Name, info, icon and link come from the XML at index i; the price comes
						// from the scraped index j.
						APP_object = new MoreAPP_Model(app_list_xml.get(i),
								info_list.get(i), img_list.get(i),
								link_list.get(i), price[j]);
						APP_List.add(APP_object);
					}
				}
			}
		}

		MoreAPP_Model APP_object = null;
		// Sentinel row named "bottom" with a null icon; the adapter shows it as the more-apps
		// button and starts no icon download for it.
		APP_object = new MoreAPP_Model("bottom", "看更多udnAPP", null,
				"/store/apps/details?id=com.galmebex.news", "免費");
		APP_List.add(APP_object);

		ImageAdapter adapter = new ImageAdapter(this, APP_List,
				R.layout.moreapp_listitem, new String[] { "image", "title",
						"info" },
				new int[] { R.id.iv_img, R.id.tv_appName, R.id.tv_appContent });
		// The adapter holds APP_List itself, so later appends to it show up on the next refresh.
		fileList.setAdapter(adapter);

	}

	/**
	 * 偵測網路是否打開
	 */
	public Boolean checkNetworkStatus() {
		// True only when an active network exists and reports connected; no active network, as in
		// airplane mode, gives false.
		Boolean NetWorkisOK = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			NetWorkisOK = true;
		}

		return NetWorkisOK;
	}

	class ImageAdapter extends BaseAdapter {
		/**
		 * Decoded icons keyed by row position; synchronized because loader threads write while the
		 * UI thread reads.
		 */
		Map<Integer, Bitmap> images = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		ArrayList<MoreAPP_Model> applist = null;
		private LayoutInflater myInflater;

		public ImageAdapter(Context context, ArrayList<MoreAPP_Model> applist,
				int resource, String[] from, int[] to) {
			myInflater = LayoutInflater.from(context);
			this.applist = applist;
		}

		@Override
		public Object getItem(int position) {
			return applist.get(position);
		}

		@Override
		public int getCount() {
			return applist.size();
		}

		@Override
		public long getItemId(int position) {
			// MoreAPP_Model does not override equals, so indexOf finds the same object and returns
			// position unless one object was added twice.
			return applist.indexOf(getItem(position));
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Holds each row's views so a recycled row skips the findViewById lookups.
			class ViewTag {
				LinearLayout MoreAPPlist_item;
				RelativeLayout contentLayout, MoreUdnAPPbuttonLayout;
				Button moreapp_button;
				ImageView file_image;
				TextView file_name;
				TextView file_info;
				ImageButton file_button;
				TextView file_price;
				TextView file_open;

				public ViewTag(LinearLayout MoreAPPlist_item,
						RelativeLayout contentLayout,
						RelativeLayout MoreUdnAPPbuttonLayout,
						Button moreapp_button, ImageView file_image,
						TextView file_name, TextView file_info,
						ImageButton file_button, TextView file_price,
						TextView file_open) {
					this.MoreAPPlist_item = MoreAPPlist_item;
					this.contentLayout = contentLayout;
					this.MoreUdnAPPbuttonLayout = MoreUdnAPPbuttonLayout;
					this.moreapp_button = moreapp_button;
					this.file_image = file_image;
					this.file_name = file_name;
					this.file_info = file_info;
					this.file_button = file_button;
					this.file_price = file_price;
					this.file_open = file_open;
				}
			}

			ViewTag viewTag;

			// Only a fresh row is inflated and tagged; a recycled row reuses its ViewTag.
			if (convertView == null) {
				convertView = myInflater.inflate(R.layout.moreapp_listitem,
						null);

				viewTag = new ViewTag(
						(LinearLayout) convertView
								.findViewById(R.id.moreapplist_item),
						(RelativeLayout) convertView
								.findViewById(R.id.appitem_layout),
						(RelativeLayout) convertView
								.findViewById(R.id.moreudnapp_button_layout),
						(Button) convertView.findViewById(R.id.moreapp_button),
						(ImageView) convertView.findViewById(R.id.iv_img),
						(TextView) convertView.findViewById(R.id.tv_appName),
						(TextView) convertView.findViewById(R.id.tv_appContent),
						(ImageButton) convertView.findViewById(R.id.tv_button),
						(TextView) convertView.findViewById(R.id.tv_price),
						(TextView) convertView.findViewById(R.id.tv_open));

				convertView.setTag(viewTag);
			} else {
				viewTag = (ViewTag) convertView.getTag();
			}

			// Three cases: a name not among the XML titles hides the row, "bottom" shows only the
			// button layout, and any other row shows its content.
			if (!app_list_xml.contains(applist.get(position).getAPP_Name())
					&& !applist.get(position).getAPP_Name().equals("bottom")) {
				viewTag.MoreAPPlist_item.setVisibility(View.GONE);
				viewTag.contentLayout.setVisibility(View.GONE);
				viewTag.MoreUdnAPPbuttonLayout.setVisibility(View.GONE);
			} else if (!app_list_xml.contains(applist.get(position)
					.getAPP_Name())
					&& applist.get(position).getAPP_Name().equals("bottom")) {
				viewTag.MoreAPPlist_item.setVisibility(View.VISIBLE);
				viewTag.contentLayout.setVisibility(View.GONE);
				viewTag.MoreUdnAPPbuttonLayout.setVisibility(View.VISIBLE);
			} else {
				viewTag.MoreAPPlist_item.setVisibility(View.VISIBLE);
				viewTag.contentLayout.setVisibility(View.VISIBLE);
				viewTag.MoreUdnAPPbuttonLayout.setVisibility(View.GONE);
			}

			// The position tag lets handleMessage drop an icon that arrives after this view was
			// recycled for another position.
			viewTag.file_image.setTag(position);
			// Name and info are set only here for a cached icon, or when the download arrives in
			// handleMessage.
			if (images.get(position) != null) {
				viewTag.file_image.setImageBitmap(images.get(position));
				viewTag.file_image.setVisibility(View.VISIBLE);
				viewTag.file_name.setText(applist.get(position).getAPP_Name());
				viewTag.file_info.setText(applist.get(position).getAPP_Info());
			} else if (applist.get(position).getAPP_Icon() != null) {
				viewTag.file_image.setVisibility(View.GONE);
				final int pos = position;
				final ViewTag tag = viewTag;
				// Created inside getView on the UI thread, so handleMessage runs there and may
				// touch the views.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						if (!Integer.valueOf(pos).equals(tag.file_image.getTag())) {
							return;
						}
						tag.file_image.setImageBitmap((Bitmap) message.obj);
						tag.file_image.setVisibility(View.VISIBLE);
						tag.file_name.setText(applist.get(position)
								.getAPP_Name());
						tag.file_info.setText(applist.get(position)
								.getAPP_Info());
					}
				};

				// Each uncached row with an icon starts its own thread; a failed download caches
				// null, so the next bind of that row tries again.
				new Thread() {
					@Override
					public void run() {
						if (applist.get(position).getAPP_Icon() != null) {
							Bitmap drawable = LoadImageFromWebOperations(applist
									.get(position).getAPP_Icon());
							images.put(pos, drawable);
							Message message = handler.obtainMessage(1, drawable);
							handler.sendMessage(message);
						}
					}
				}.start();
			}

			// The price is set even when it is hidden below in favour of the open label.
			viewTag.file_price.setText(applist.get(position).getAPP_Price());
			try {
				// The package is the text after "id=", e.g. ".../details?id=com.x.app" gives
				// "com.x.app"; without "id=" indexOf gives -1 and the cut starts at index 2.
				if (installs.contains(applist
						.get(position)
						.getAPP_Url()
						.substring(applist.get(position).getAPP_Url().indexOf("id=") + 3,
										applist.get(position).getAPP_Url().length()))) {
					viewTag.file_button
							.setBackgroundResource(R.drawable.btn_open01);
					viewTag.file_open.setVisibility(View.VISIBLE);
					viewTag.file_price.setVisibility(View.GONE);
				} else {
					viewTag.file_button
							.setBackgroundResource(R.drawable.btn_dollar);
					viewTag.file_price.setVisibility(View.VISIBLE);
					viewTag.file_open.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// On an exception, e.g. a null URL, the button keeps whatever state the recycled
				// view had.
				Log.e(TAG, "error: "+ex);
			}

			// Opens a fixed publisher search in the store app.
			viewTag.moreapp_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=pub:udn.com"));

					moreapppage.this.startActivity(intent);
				}
			});

			viewTag.file_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Analytics ga = new Analytics();
					ga.GoogleAnalytics_send(moreapppage.this, "/更多APP",
							"更多APP", applist.get(position).getAPP_Name(),
							null, 0);

					Intent intent = new Intent();
					String sParam = applist.get(position).getAPP_Url();
					// Same package extraction as in getView.
					sParam = sParam.substring(sParam.indexOf("id=") + 3,
							sParam.length());
					// An installed app is opened with its stored launch intent; otherwise its
					// store page is opened.
					if (installs.contains(sParam)) {
						// Starts the launch intent at the first matching index; duplicated entries
						// from repeated onCreate calls are skipped.
						for (int i = 0; i < launch.size(); i++) {
							if (installs.get(i).equals(sParam)) {
								startActivity(launch.get(i));
								break;
							}
						}
					} else {
						// Tries the market: scheme first; with no app to handle it,
						// ActivityNotFoundException falls back to the web page.
						try {
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + sParam));
							moreapppage.this.startActivity(intent);
						} catch (android.content.ActivityNotFoundException anfe) {
							intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ sParam));
							moreapppage.this.startActivity(intent);
						}
					}
				}
			});

			return convertView;
		}

		/**
		 * Null bytes give a null bitmap, and decodeByteArray also returns null for data it cannot
		 * decode.
		 */
		private Bitmap LoadImageFromWebOperations(String imageurl) {
			byte[] data = getImage(imageurl);
			if (data == null) {
				return null;
			}
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			return image;
		}

		/**
		 * Returns null for a malformed URL or any response other than 200, and otherwise the full
		 * body.
		 */
		public byte[] getImage(String path) {
			URL url = null;
			try {
				url = new URL(path);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				Log.e(this.getClass().getName(), e2.toString());
				return null;
			}
			HttpURLConnection httpURLconnection = null;
			try {
				httpURLconnection = (HttpURLConnection) url.openConnection();

				httpURLconnection.setRequestMethod("GET");
				// Read timeout of 6 * 1000 = 6000 ms.
				httpURLconnection.setReadTimeout(6 * 1000);
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(this.getClass().getName(), e1.toString());
			}
			byte[] result = null;
			try {
				if (httpURLconnection.getResponseCode() == 200) {
					InputStream in = httpURLconnection.getInputStream();
					result = readStream(in);
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(this.getClass().getName(), e.toString());
			}
			return result;
		}

		public byte[] readStream(InputStream in) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			try {
				// Copies in 1024-byte chunks until read returns -1; on an IOException the bytes
				// read so far are returned.
				while ((len = in.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(this.getClass().getName(), e.toString());
			}
			byte[] data = outputStream.toByteArray();
			return data;
		}

	}
}
