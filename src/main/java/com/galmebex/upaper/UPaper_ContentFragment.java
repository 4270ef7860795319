/*
 * Shows one news article in a WebView inside a fragment. newInstance packs the list and the chosen
 * item into arguments as JSON strings. onCreateView parses them back and, if the item has "info",
 * fetches the article content in the background by category and article id. On success the content
 * fills an HTML asset template (headline, reporter line, body with photos inlined) that is loaded
 * against the site's base URL. If the fetch fails or the template cannot be built, the item's own
 * URL is loaded instead. Link taps inside the page are caught: photo links open an image pager at
 * the tapped index, and every other link opens a separate web page activity.
 */
package com.galmebex.upaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPaper_ContentFragment extends Fragment {

    /**
     * Set in onCreateView to the host activity; the link handler later casts it to Activity to set
     * the transition animation.
     */
    Context mContext;

    JSONArray  news_list;
    /**
     * Holds the list item passed in until a successful fetch replaces it with the fetched content.
     * Photo taps read "photoList" from whichever object is stored here at that moment.
     */
    JSONObject news_object;

    TextView no_network_text;
    WebView  content_webView;
    PublisherAdView dfp_adView;

    /**
     * Bundle cannot hold JSON objects, so both are stored as strings and parsed again in
     * onCreateView. Both arguments must be non-null because toString is called on them.
     */
    public static Fragment newInstance(JSONArray news_list,JSONObject news_object) {

        UPaper_ContentFragment fragment = new UPaper_ContentFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString("News_Array_String", news_list.toString());
        bundle.putString("News_Object_String",news_object.toString());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.upaper_contentfragment, container, false);
        mContext = getActivity();

        initView(rootView);

        try {
            // The arguments must come from newInstance. A JSONException here is only logged, which
            // leaves the page blank.
            news_list    = new JSONArray (getArguments().getString("News_Array_String"));
            news_object  = new JSONObject(getArguments().getString("News_Object_String"));

            // Without an "info" object no fetch starts and the WebView stays empty.
            if (news_object.has("info")) {
                // The thread pool executor lets several instances fetch at the same time instead
                // of queuing on the default serial executor. The first parameter is categoryId and
                // the second is articleId; optInt gives 0 when a field is missing.
                new getUPaperNewsContent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, news_object.getJSONObject("info").optInt("categoryId"), news_object.getJSONObject("info").optInt("articleId"));
            }

        } catch (JSONException e) {e.printStackTrace();}

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (content_webView != null) {
            // Loading a blank page stops the current page, along with any script or media running
            // in it, once the view is gone.
            content_webView.loadUrl("about:blank");
        }
    }

    public void initView(View rootView){

        no_network_text = (TextView)rootView.findViewById(R.id.no_network_text);

        dfp_adView = (PublisherAdView) rootView.findViewById(R.id.dfp_adView);
        // The ad view is hidden when loading fails. When it loads, its visibility follows the
        // stored ad setting read through PublicVariable.getAD_status.
        dfp_adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (PublicVariable.getAD_status(mContext)) {
                    dfp_adView.setVisibility(View.VISIBLE);
                } else {
                    dfp_adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                dfp_adView.setVisibility(View.GONE);
            }
        });

        //--webview
        content_webView = (WebView) rootView.findViewById(R.id.content_webview);
        content_webView.setWebChromeClient(new WebChromeClient());
        content_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Mixed-content mode lets http resources load inside the https-based page; the setting
        // exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            content_webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        WebSettings webSettings = content_webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Both onReceivedError overloads are overridden because the request-based one only exists
        // from API 23 and older devices call the other. Either one only shows the offline text and
        // leaves the WebView as it is.
        content_webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                no_network_text.setVisibility(View.VISIBLE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                no_network_text.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {

                if (url.startsWith("https://news-site.example/img/photo/")) {

                    try {
                        Intent photo_intent = new Intent();
                        photo_intent.setClass(getActivity(), UPaper_ImagePage.class);
                        Bundle bundle = new Bundle();
                        // The part after the prefix becomes the pager position, so "/img/photo/2"
                        // gives 2. A non-numeric suffix throws NumberFormatException, and the
                        // catch below swallows it.
                        bundle.putInt("position", Integer.valueOf(url.replace("https://news-site.example/img/photo/", "")));
                        // If news_object has no "photoList", a JSONException is caught and nothing
                        // opens.
                        bundle.putString("photo_list", news_object.getJSONArray("photoList").toString());
                        photo_intent.putExtras(bundle);
                        getActivity().startActivity(photo_intent);
                        getActivity().overridePendingTransition(R.anim.translate_t2, R.anim.nomove);

                    } catch (Exception ex) { ex.printStackTrace(); }

                } else {
                    // Any other link, including links to other sites, opens in UPaperWebviewPage,
                    // with the URL passed as "news_url".
                    Intent intent = new Intent();
                    intent.setClass(mContext, UPaperWebviewPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("news_url", url);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.translate_t2, R.anim.nomove);

                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request){

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (request.getUrl().toString().startsWith("https://news-site.example/img/photo/")) {
                        try {
                            Intent photo_intent = new Intent();
                            photo_intent.setClass(getActivity(), UPaper_ImagePage.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", Integer.valueOf(request.getUrl().toString().replace("https://news-site.example/img/photo/", "")));
                            bundle.putString("photo_list", news_object.getJSONArray("photoList").toString());
                            photo_intent.putExtras(bundle);
                            getActivity().startActivity(photo_intent);
                            getActivity().overridePendingTransition(R.anim.translate_t2, R.anim.nomove);

                        } catch (Exception ex) { ex.printStackTrace(); }

                    } else {
                        Intent intent = new Intent();
                        intent.setClass(mContext, UPaperWebviewPage.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("news_url", request.getUrl().toString());
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.translate_t2, R.anim.nomove);
                    }
                }
                return true;
            }
        });

    }

    /**
     * Takes two integers, category id first and article id second, and returns the parsed content,
     * or null on any network or parse failure.
     */
    private class getUPaperNewsContent extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... params) {

            Call call;
            JSONObject object = null;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(API_Connection.UPaper_Channels_Content.replace("[cate]",String.valueOf(params[0])).replace("[article]",String.valueOf(params[1])))
                        .get()
                        .build();

                call = client.newCall(request);
                Response response = call.execute();

                // The body is parsed whatever the HTTP status. A non-JSON body throws
                // JSONException, object stays null, and onPostExecute takes the fallback path.
                object = new JSONObject(response.body().string());

            } catch (IOException | JSONException e) {e.printStackTrace();}


            return object;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (result != null) {
                try {
                    // The stored item is replaced before rendering so that photo taps later use
                    // the fetched photoList.
                    news_object = result;

                    // setContentPage handles template failures itself. It can only throw
                    // JSONException from its fallback, when the arguments cannot be parsed.
                    setContentPage(news_object);
                    if (PublicVariable.dfpAD_status) {
                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                        dfp_adView.loadAd(adRequest);
                    } else {
                        dfp_adView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {e.printStackTrace();}

            } else {
                // The fetch failed, so news_object is still the original list item; its "info.url"
                // is loaded as a plain web page.
                if (news_object != null && news_object.has("info")) {
                    try {
                        content_webView.loadUrl(news_object.getJSONObject("info").optString("url"));

                        if (PublicVariable.dfpAD_status){
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                            dfp_adView.loadAd(adRequest);
                        } else {
                            dfp_adView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                }
            }
        }
    }

    private void setContentPage(JSONObject contentObject) throws JSONException {

        try {
            // With this base URL, relative links in the template resolve to the site, and photo
            // taps reach the photo branch of the link handler. Any exception while building the
            // template, such as a missing asset or a missing JSON field, falls back to the article
            // URL below.
            content_webView.loadDataWithBaseURL("https://news-site.example",getNewsTemplate(contentObject), "text/html", "utf-8", null);

        } catch (Exception e) {
            e.printStackTrace();
            // The article address is in the list item handed in, not in the content.
            JSONObject info = new JSONObject(getArguments().getString("News_Object_String")).optJSONObject("info");
            if (info != null) {
                content_webView.loadUrl(info.optString("url"));
            }
        }

    }

    /**
     * readLine drops line breaks, so the template is joined into one line before the three
     * placeholders are replaced.
     */
    public String getNewsTemplate(JSONObject news_object) throws IOException {
        String html_result = null;

        StringBuilder buf = new StringBuilder();
        InputStream   template  = getActivity().getAssets().open("upaper_content_v2/article_page.html");
        BufferedReader in = new BufferedReader(new InputStreamReader(template));
        String   str;

        while ((str = in.readLine()) != null) {
            buf.append(str.toString());
        }

        in.close();

        try {
            // A missing headline, body or info field throws JSONException, which is rethrown as
            // IOException so setContentPage falls back to the URL. photoList is optional. After
            // the photos are inlined, each CRLF in the body becomes a paragraph tag.
            html_result = buf.toString().replace("[article_title]",         "<h1 id=\"id_article_page\">"+news_object.getJSONObject("entity").getString("headline")+"</h1>")
                    .replace("[article_reporter]",      setReporter(news_object.getJSONObject("info").getString("reporter"), news_object.getJSONObject("info").getString("provider"),news_object.getJSONObject("info").getString("presentDate")))
                    .replace("[article_page_content]",  setPhoto(news_object.getJSONObject("entity").getString("body"),news_object.optJSONArray("photoList")).replace("\r\n", "<p>"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        return html_result;
    }

    /**
     * Takes the part before the first space and splits it on "/". Integer.valueOf drops leading
     * zeros, so month field 03 and day field 05 give 3月5日. Input without two slashes throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getDate (String postDate) {
        String[] Date_YMD = postDate.split(" ")[0].split("/");
        Integer  month    = Integer.valueOf(Date_YMD[1]);
        Integer  day      = Integer.valueOf(Date_YMD[2]);

        return month + "月" + day + "日";
    }

    private String setReporter(String reporter,String provider,String presentDate){

        String reportline = "";

        // When reporter or date is null, an empty string replaces the placeholder and no reporter
        // block appears.
        if (reporter != null && presentDate != null) {

            String  dateMMdd     = getMMdd(presentDate);
            String  dateHHmm     = getHHmm(presentDate);
            String reporter_text = "";

            // fromHtml decodes entities and strips tags into plain text. The mode flag is used
            // from API 24, and the older overload is used below that.
            if (Build.VERSION.SDK_INT >= 24) {
                reporter_text = Html.fromHtml(provider + " " + reporter,Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                reporter_text = Html.fromHtml(provider + " " + reporter).toString();
            }

            reportline = "<div class=\"figure full_width\">\n" +
                    "<figure>\n" +
                    "<figcaption>\n" +
                    "<p id=\"id_player_title\">"+reporter_text+"</p>\n" +
                    "<p><span id=\"id_player_date\">"+dateMMdd+"</span><span id=\"id_player_time\">"+dateHHmm+"</span></p>\n" +
                    "</figcaption>\n" +
                    "</figure>\n" +
                    "</div>";

        }

        return reportline;
    }

    private String getMMdd(String date){

        String dateMMdd     = "";
        // The date must match "yyyy/MM/dd HH:mm:ss". If it does not, the parse error is logged and
        // an empty string is returned, which leaves the date span empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            // Parsing The Given Date
            Date presentDate = sdf.parse(date);

            // Get MM/dd
            SimpleDateFormat sdfMMdd = new SimpleDateFormat("MM/dd");
            // Unlike getDate, this keeps leading zeros, for example 03/05.
            dateMMdd = sdfMMdd.format(presentDate);

        } catch (ParseException e) {e.printStackTrace();}
        return dateMMdd;
    }

    private String getHHmm(String date){

        String dateHHmm     = "";
        // Uses the same input format as getMMdd. A mismatch returns "" and leaves the time span
        // empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            // Parsing The Given Date
            Date presentDate = sdf.parse(date);

            // Get HH:mm
            SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm");
            dateHHmm = sdfHHmm.format(presentDate);

        } catch (ParseException e) {e.printStackTrace();}

        return dateHHmm;
    }

    private String setPhoto (String contentBody,JSONArray photoList) throws JSONException {

        String newContentBody;

        if (photoList != null && photoList.length() != 0) {
            Pattern p = Pattern.compile("\\<!--@IMAGE(.*?)@-->");
            // The matcher keeps scanning the original string while contentBody is reassigned.
            // Replacing group(0) swaps every identical marker at once.
            Matcher m = p.matcher(contentBody);
            while (m.find()) {
                // The pattern has one group, so this loop runs once per match.
                for (int i=1;i<=m.groupCount();i++ ) {

                    for (int j=0;j<photoList.length();j++) {

                        if (photoList.getJSONObject(j).getInt("photoId") == Integer.valueOf(m.group(i).split("_")[1])) {

                            String imgCode = "<p><div class=\"figure full_width\">\n" +
                                    "<figure>\n" +
                                    "<div class=\"media\"><a href=\"img/photo/"+j+"\"><img src=\""+photoList.getJSONObject(j).getString("fileName")+"\" alt=\"\"/></a></div>\n" +
                                    "<figcaption>\n" +
                                    "<p>"+ photoList.getJSONObject(j).getString("description")+" "+photoList.getJSONObject(j).getString("producer") + "</p>\n" +
                                    "</figcaption>\n" +
                                    "</figure>\n" +
                                    "</div><p>";

                            // A marker with no matching photoId stays as an HTML comment and does
                            // not show.
                            contentBody = contentBody.replace(m.group(0),imgCode);
                        }
                    }
                }
            }
        }

        // A null or empty photoList returns the body unchanged.
        newContentBody = contentBody;

        return newContentBody;
    }



}
