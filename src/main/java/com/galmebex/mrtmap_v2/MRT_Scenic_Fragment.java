/*
 * Shows the scenic spots near the current MRT station as an expandable list, one group per entry
 * of the station's "scenic_list" JSON array, and shows a warning view when that array is missing
 * or empty. The hosting MRT_StationPage supplies the station JSON and name. The inner adapter
 * renders each group's title and a single detail child, and places a DFP banner in group 0 and a
 * hybrid banner in group 2. A group click records which group is open in selectList, expands it
 * and tells the activity which spot was chosen. Expanding a group collapses the others through
 * onGroupExpand, so at most one group stays open.
 */
package com.galmebex.mrtmap_v2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.PublicVariable;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.adview.UdnHybridAdViewListener;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRT_Scenic_Fragment extends Fragment implements
                                                  ExpandableListView.OnGroupExpandListener {
  ExpandableListView mrt_scenic_listview;
  TextView mrt_scenic_warning;
  ExpandableAdapter adapter;
  /**
   * Station data read from the hosting activity in onCreateView; reload rebuilds the list from
   * this same object and does not fetch it again.
   */
  JSONObject mrt_object;
  /**
   * Station name, used only to build the Google Analytics screen path "坐捷運/周邊景點/<station>" in the
   * hybrid ad callbacks.
   */
  String mCurrentStation;
  /**
   * Position of the group last opened by a group click. It starts at 0. getGroupView hides the
   * banner of this group while it is expanded, and child clicks look up the title ad tagged with
   * this value.
   */
  int selectList = 0;

  /**
   * Returns a new instance of this fragment.
   */
  public static Fragment newInstance(Context context) {
    MRT_Scenic_Fragment f = new MRT_Scenic_Fragment();
    return f;
  }

  /**
   * Inflates the layout and fills the list once the views are found; the list cannot be filled
   * before rootView exists.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(
        R.layout.mrt_scenicfragment_layout, container, false);
    
    // Casts the hosting activity to MRT_StationPage, so this fragment works only inside that
    // activity; any other host throws ClassCastException.
    mrt_object = ((MRT_StationPage) getActivity()).getMRT_object();
    mCurrentStation = ((MRT_StationPage) getActivity()).getCurrentStation();
    mrt_scenic_listview = (ExpandableListView) rootView
        .findViewById(R.id.mrt_scenic_listview);
    mrt_scenic_warning = (TextView) rootView
        .findViewById(R.id.mrt_scenic_warning);
    
    //ScenicPage
    try {
      // The list is shown only when "scenic_list" exists and has at least one entry, so an empty
      // array gets the warning view instead of an empty list.
      if ((mrt_object.has("scenic_list"))
          && mrt_object.getJSONArray("scenic_list").length() > 0) {// has
                                                                   // mrt_object
        
        mrt_scenic_warning.setVisibility(View.GONE);
        mrt_scenic_listview.setVisibility(View.VISIBLE);
        // The adapter keeps the JSONArray itself, so it reads the spot data on every bind and
        // holds no copy.
        adapter = new ExpandableAdapter(getActivity(),
            mrt_object.getJSONArray("scenic_list"));
        mrt_scenic_listview.setOnGroupExpandListener(this);
        mrt_scenic_listview.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mrt_scenic_listview.setAdapter(adapter);
        mrt_scenic_listview
            .setChildDivider(null);
        
      } else {
        // Missing key or empty array: only the warning is visible.
        mrt_scenic_warning.setVisibility(View.VISIBLE);
        mrt_scenic_listview.setVisibility(View.GONE);
      }
      
    } catch (JSONException e) {
      // If "scenic_list" exists but is not an array, getJSONArray throws. The exception is only
      // logged, and both views keep the visibility from the layout.
      e.printStackTrace();
    }
    
    return rootView;
  }
  
  /*rebuilds the list from mrt_object*/
  public void reload() {
    // Same steps as onCreateView, run on the stored mrt_object. It needs the views that
    // onCreateView assigned, so calling it before the view is created throws NullPointerException.
    try {
      if ((mrt_object.has("scenic_list"))
          && mrt_object.getJSONArray("scenic_list").length() > 0) {// has
                                                                   // mrt_object
        
        mrt_scenic_warning.setVisibility(View.GONE);
        mrt_scenic_listview.setVisibility(View.VISIBLE);
        adapter = new ExpandableAdapter(getActivity(),
            mrt_object.getJSONArray("scenic_list"));
        mrt_scenic_listview.setOnGroupExpandListener(this);
        mrt_scenic_listview.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mrt_scenic_listview.setAdapter(adapter);
        mrt_scenic_listview
            .setChildDivider(null);
      } else {
        mrt_scenic_warning.setVisibility(View.VISIBLE);
        mrt_scenic_listview.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /*keeps only one group expanded at a time*/
  @Override
  public void onGroupExpand(int groupPosition) {
    // Collapses every group except the one being expanded. For example, with 4 groups, expanding
    // group 2 collapses groups 0, 1 and 3, which keeps single-expansion behaviour.
    int temp1 = adapter.getGroupCount();
    for (int i = 0; i < temp1; i++) {
      if (i != groupPosition)
        mrt_scenic_listview.collapseGroup(i);
    }
  }
  
  /**
   * Adapts the scenic JSONArray to the list. Each array element is one group, and each group has
   * exactly one child that shows the spot's details.
   */
  private class ExpandableAdapter extends BaseExpandableListAdapter {
    private LayoutInflater myInflater;
    JSONArray scenic_list;
    Context mCtxt;
    
    /**
     * The inflater context is the activity passed in by the fragment, so mCtxt can later be cast
     * to MRT_StationPage and used to open the in-app browser.
     */
    public ExpandableAdapter(Context ctxt, JSONArray scenic_list) {//傳進來的值
      // Cache the LayoutInflate to avoid asking for a new one each time.
      myInflater = LayoutInflater.from(ctxt);
      mCtxt = myInflater.getContext();
      this.scenic_list = scenic_list;
    }
    
    /**
     * Ignores childPosition and returns the whole group object, since each group has a single
     * child. An index with no value makes JSONArray.get throw, and the method then returns null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
      Object tmpChild = null;
      try {
        tmpChild = scenic_list.get(groupPosition);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return tmpChild;
    }
    
    /**
     * The child id is its position, which is always 0 because getChildrenCount returns 1.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return (long) childPosition;
    }
    
    @Override
    public View getChildView(final int groupPosition, int childPosition,
        boolean isLastChild, View convertView, final ViewGroup parent) {
      // Reuses convertView when the list recycles it, and inflates with a null parent otherwise.
      if (convertView == null) {
        LayoutInflater mInflate = (LayoutInflater) mCtxt
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = mInflate.inflate(
            R.layout.mrt_view_expandablelistview_content, null);
      }
      
      TextView content = (TextView) convertView
          .findViewById(R.id.mrt_view_expandablelistview_content_textview);
      ImageView content_bottomline = (ImageView) convertView
          .findViewById(R.id.mrt_view_expandablelistview_content_bottomline);
      final ImageView adView_blockhead = (ImageView) convertView
          .findViewById(R.id.adView_blockhead);
      final ImageView adView_block = (ImageView) convertView
          .findViewById(R.id.adView_block);
      final ImageView adView_end = (ImageView) convertView
          .findViewById(R.id.adView_end);
      final PublisherAdView adView = (PublisherAdView) convertView
          .findViewById(R.id.mrt_view_expandablelistview_content_adView);
      
      /*如果是第一個則要實例化ADView*/
      if (groupPosition == 0) {       
          // Only the first group's child can show the DFP ad and its three frame images; the
          // global ad switch decides whether they start visible.
          if(PublicVariable.getAD_status(getActivity())){
            adView.setVisibility(View.VISIBLE);
            adView_end.setVisibility(View.VISIBLE);
            adView_blockhead.setVisibility(View.VISIBLE);
            adView_block.setVisibility(View.VISIBLE);
          }else{
            adView.setVisibility(View.GONE);
            adView_end.setVisibility(View.GONE);
            adView_blockhead.setVisibility(View.GONE);
            adView_block.setVisibility(View.GONE);
          }

        // The ad loads only when the DFP switch is on; otherwise the ad view alone is hidden,
        // while the frame images keep the visibility set above.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
          if(PublicVariable.dfpAD_status){
        adView.loadAd(adRequest);} else {adView.setVisibility(View.GONE);}
        // If loading fails, the ad and its three frame images are hidden together, so no empty
        // frame is left.
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            super.onAdLoaded();
          }
          
          @Override
          public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adView.setVisibility(View.GONE);
            adView_end.setVisibility(View.GONE);
            adView_blockhead.setVisibility(View.GONE);
            adView_block.setVisibility(View.GONE);
          }
          
        });
      } else {// 不是第一個則不顯示
        // Recycled views may come from group 0, so every other group resets all four ad views to
        // GONE.
        adView.setVisibility(View.GONE);
        adView_end.setVisibility(View.GONE);
        adView_blockhead.setVisibility(View.GONE);
        adView_block.setVisibility(View.GONE);
      }
      
      content_bottomline.setVisibility(View.VISIBLE);
      
      // Builds an HTML string from up to five fields. Each field is added only when it has
      // content, and each field after the first is prefixed with <br> even when earlier fields
      // were skipped.
      StringBuilder MRT_ViewContent = new StringBuilder();
      try {
        // A field counts as empty when removing every character that is not a letter, digit or
        // underscore leaves nothing. Letters of any script count, so "台北" alone is shown.
        if (!scenic_list.getJSONObject(groupPosition).getString("捷運站")
            .replaceAll("[^\\p{L}\\p{N}_]", "").isEmpty()) {// 如果為空字串,就不會append
          // Cleans each value the same way: double quotes are removed, and both a literal
          // backslash-n pair and the marker "__newline__" become <br>. For example, the value
          // A\nB__newline__C renders as A, B and C on three lines.
          MRT_ViewContent.append("鄰近捷運站："
              + scenic_list.getJSONObject(groupPosition).getString("捷運站")
                  .replace("\"", "").replaceAll("\\\\n", "<br>")
                  .replace("__newline__", "<br>"));
                
        }
        if (!scenic_list.getJSONObject(groupPosition)
            .getString("景點位址").replaceAll("[^\\p{L}\\p{N}_]", "").isEmpty()) {
          MRT_ViewContent.append("<br>");
          MRT_ViewContent.append("位址："
              + scenic_list.getJSONObject(groupPosition)
                  .getString("景點位址").replace("\"", "")
                  .replaceAll("\\\\n", "<br>")
                  .replace("__newline__", "<br>"));
                  
                  
        }
        if (!scenic_list.getJSONObject(groupPosition)
            .getString("聯絡電話").replaceAll("[^\\p{L}\\p{N}_]", "").isEmpty()) {
          MRT_ViewContent.append("<br>");
          MRT_ViewContent.append("電話：" + scenic_list
              .getJSONObject(groupPosition).getString("聯絡電話")
              .replace("\"", "").replaceAll("\\\\n", "<br>")
              .replace("__newline__", "<br>"));
        }
        if (!scenic_list.getJSONObject(groupPosition)
            .getString("交通資訊").replaceAll("[^\\p{L}\\p{N}_]", "").isEmpty()) {
          MRT_ViewContent.append("<br>");
          MRT_ViewContent.append("資訊：" + scenic_list
              .getJSONObject(groupPosition).getString("交通資訊")
              .replace("\"", "").replaceAll("\\\\n", "<br>")
              .replace("__newline__", "<br>"));
        }
        if (!scenic_list.getJSONObject(groupPosition)
            .getString("開放時間").replaceAll("[^\\p{L}\\p{N}_]", "").isEmpty()) {
          MRT_ViewContent.append("<br>");
          MRT_ViewContent.append("時間："
              + scenic_list.getJSONObject(groupPosition)
                  .getString("開放時間").replace("\"", "")
                  .replaceAll("\\\\n", "<br>")
                  .replace("__newline__", "<br>"));
        }
        
      } catch (Exception e) {
        // A missing key makes getString throw, so the remaining fields are skipped; the text built
        // so far is still shown.
        e.printStackTrace();
      }
      
      // Html.fromHtml turns the <br> tags into line breaks in the TextView.
      content.setText(Html.fromHtml(MRT_ViewContent.toString()));
      
      mrt_scenic_listview.setFooterDividersEnabled(false); 
      
      // Tapping the detail collapses its group and makes visible the title ad that the group click
      // tagged with selectList.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            mrt_scenic_listview.collapseGroup(groupPosition);
            // findViewWithTag compares the boxed Integer tag with equals. When no view carries the
            // tag, collView is null and the resulting NullPointerException is caught and only
            // logged.
            PublisherAdView collView = (PublisherAdView) parent
                .findViewWithTag(selectList);
            collView.setVisibility(View.VISIBLE);
            
          } catch (NullPointerException ex) {
            ex.printStackTrace();
          }         
        }
      });
      
      return convertView;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
      // Every spot has exactly one detail row.
      return 1;
    }
    
    @Override
    public Object getGroup(int groupPosition) {
      Object tmpGroup = null;
      try {
        // Returns the raw JSON element at this position, or null when the index has no value.
        tmpGroup = scenic_list.get(groupPosition);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return tmpGroup;
    }
    
    @Override
    public int getGroupCount() {
      // One group per spot, so the list length follows the JSON array directly.
      return scenic_list.length();
    }
    
    @Override
    public long getGroupId(int groupPosition) {
      return (long) groupPosition;
    }
    
    /**
     * Binds the title row. It also decides the banner visibility and the ad type by position, and
     * installs the click handler that drives expand and collapse.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
        View convertView, final ViewGroup parent) {
      Log.d("groupPosition", ("" + groupPosition));
      if (convertView == null) {
        LayoutInflater mInflate = (LayoutInflater) mCtxt
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = mInflate.inflate(
            R.layout.mrt_view_expandablelistview_title, null);
      }
      
      TextView title1 = (TextView) convertView
          .findViewById(R.id.mrt_view_expandablelistview_title1);
          
      try {// 景點名稱
        // The spot name goes through the same quote and newline cleanup as the detail fields. A
        // missing "景點名稱" is only logged, and a recycled view keeps its old title.
        title1.setText(Html.fromHtml(scenic_list.getJSONObject(groupPosition)
            .getString("景點名稱").replace("\"", "")
            .replaceAll("\\\\n", "<br>").replace("__newline__", "<br>")));
                
            
      } catch (JSONException e) {
        e.printStackTrace();
      }
      
      final LinearLayout banner_layout = (LinearLayout) convertView
          .findViewById(R.id.banner_layout);
      
      final PublisherAdView adView = (PublisherAdView) convertView.findViewById(R.id.mrt_view_expandablelistview_title_adView);
      final UdnHybridAdView hybridAdView = (UdnHybridAdView) convertView.findViewById(R.id.hybridAdView);
      
      // The banner is hidden only for the selected group while it is expanded. For example, with
      // selectList 0 and group 0 expanded, group 0 hides its banner and every other group shows
      // it.
      if (selectList == groupPosition && isExpanded) {
        banner_layout.setVisibility(View.GONE);
      } else {
        banner_layout.setVisibility(View.VISIBLE);
      }
      
      if (groupPosition == 0) {
        // Group 0 carries the DFP banner. Its visibility follows the load result, and the hybrid
        // view is hidden.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
          
       if(PublicVariable.dfpAD_status){
        adView.loadAd(adRequest);} else {adView.setVisibility(View.GONE);}
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            super.onAdLoaded();
            adView.setVisibility(View.VISIBLE);
          }
          
          @Override
          public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adView.setVisibility(View.GONE);
          }
        });
        hybridAdView.setVisibility(View.GONE);
      } else if(groupPosition == 2){
        
          // Group 2 carries the hybrid banner, configured with the device serial and a 320x100
          // size before the listener is set and the ad is loaded.
          hybridAdView.setDeviceId(Build.SERIAL);
        hybridAdView.setAdSize(UdnHybridAdView.UdnAdViewSize.BANNER_320_100);
        hybridAdView.setAdListener(new UdnHybridAdViewListener() {
          @Override
          public void onAdLoaded() {
            Log.d("onAdLoaded", "success");
            hybridAdView.setVisibility(View.VISIBLE);
            // Impression tracking runs only when the loaded ad has metadata. The label is
            // "/campaign/group/ad/id", built from the metadata getters.
            if (hybridAdView.getUdnAdMetaData() != null) {
                // 廣告曝光數
                Analytics analytics =
                    new com.galmebex.googleanalytics.Analytics();
                // Sends a Google Analytics impression event under the station-specific screen
                // path, with a value of 0.
                analytics.GoogleAnalytics_send(mCtxt,
                    "坐捷運/周邊景點/"+mCurrentStation, "行銷平台",
                    "曝光數",
                    "/"
                        + hybridAdView.getUdnAdMetaData()
                            .getCampaignName()
                        + "/"
                        + hybridAdView.getUdnAdMetaData()
                            .getGroupName()
                        + "/"
                        + hybridAdView.getUdnAdMetaData()
                            .getAdName()
                        + "/"
                        + hybridAdView.getUdnAdMetaData().getId(),
                    (long) 0);
                    
              // 精準行銷
              try {
                // Also sends the same ad path as one attribute record to Kinesis. Any failure
                // while building or sending it is caught and only logged.
                Kinesis kinesis = new Kinesis();
                kinesis.init(mCtxt);
                JSONArray attributes =
                    new JSONArray();
                JSONObject att_object =
                    new JSONObject();
                att_object
                    .put("label",
                        "廣告素材")
                    .put("value",
                        "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getCampaignName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getGroupName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getAdName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getId())
                    .put("category",
                        "精準行銷")
                    .put("action",
                        "精準_廣告曝光");
                attributes.put(att_object);
                kinesis.stream_put(
                    MRT_Scenic_Fragment.this.getActivity(),
                    attributes, null);
                    
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          }
          
          @Override
          public void onAdFailedToLoad(
              UdnAdErrorCode errorCode, String rawMessage) {
              
          }
          
          @Override
          public void onAdFailedToReplace(
              UdnAdErrorCode errorCode, String rawMessage) {
              
          }
          
          @Override
          public void onAdReplaced() {
            
          }
          
          @Override
          public void onOverrideUrlLoading(final String uri) {
            // Ad links open in the in-app browser with the white theme, whether or not metadata is
            // present.
            InAppBrowserActivity.show(mCtxt, uri,
                InAppBrowserActivity.PRIMARY_COLOR_WHITE);
                
            // Click tracking mirrors impression tracking: a Google Analytics "點擊數" event plus a
            // Kinesis record whose action is "精準_廣告點擊".
            if (hybridAdView.getUdnAdMetaData() != null) {
              // 廣告點擊數
              Analytics analytics = new com.galmebex.googleanalytics.Analytics();
              analytics.GoogleAnalytics_send(mCtxt,
                  "坐捷運/周邊景點/"+mCurrentStation,
                  "行銷平台", "點擊數",
                  "/"
                      + hybridAdView.getUdnAdMetaData()
                          .getCampaignName()
                      + "/"
                      + hybridAdView.getUdnAdMetaData()
                          .getGroupName()
                      + "/"
                      + hybridAdView.getUdnAdMetaData()
                          .getAdName()
                      + "/"
                      + hybridAdView.getUdnAdMetaData()
                          .getId(),
                  (long) 0);
            
              try {
                // 精準行銷
                Kinesis kinesis = new Kinesis();
                kinesis.init(mCtxt);
                JSONArray attributes = new JSONArray();
                JSONObject att_object = new JSONObject();
                att_object
                    .put("label",
                        "廣告素材")
                    .put("value",
                        "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getCampaignName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getGroupName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getAdName()
                            + "/"
                            + hybridAdView
                                .getUdnAdMetaData()
                                .getId())
                    .put("category",
                        "精準行銷")
                    .put("action",
                        "精準_廣告點擊");
                attributes.put(att_object);
                kinesis.stream_put(mCtxt, attributes, null);
                
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          }
        });
        // The unit code comes from the shared PublicVariable, and the DFP view in this row is
        // hidden.
        hybridAdView.setAdUnitId(PublicVariable.hybridAD_code);
        hybridAdView.loadAd(true);
        
        adView.setVisibility(View.GONE);
        
      }else {
        // Groups other than 0 and 2 show no ad in their title row.
        hybridAdView.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
      }
      
      // The banner's visibility serves as the open/closed state: a visible banner means the tap
      // should open this group, and a hidden banner means it should close it.
      convertView.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
          // Opening: groups 0 and 2 keep their ad banner visible, while all other groups hide it.
          if (banner_layout.getVisibility() == View.VISIBLE) {
            if (groupPosition == 0) {
              adView.setVisibility(View.VISIBLE);
              banner_layout.setVisibility(View.VISIBLE);
            } else if(groupPosition == 2){
                hybridAdView.setVisibility(View.VISIBLE);
                banner_layout.setVisibility(View.VISIBLE);
            }else {
              adView.setVisibility(View.GONE);
              banner_layout.setVisibility(View.GONE);
            }
            // Tags the title ad with its position, so a later child click can find it through
            // findViewWithTag(selectList).
            adView.setTag(groupPosition);
            
            // selectList must be set before expandGroup, because the rebinding getGroupView
            // compares positions with it when deciding banner visibility.
            selectList = groupPosition;
            // Expanding fires onGroupExpand, which collapses every other group.
            mrt_scenic_listview.expandGroup(groupPosition);
            
            // Logs the opened spot's name to Kinesis. A missing name or a send failure is caught
            // and only logged, and the expand has already happened.
            try { 	//kinesis
              Kinesis kinesis = new Kinesis();
              kinesis.init(mCtxt);
              JSONArray attributes =
                  new JSONArray();
              JSONObject att_object =
                  new JSONObject();
              att_object
                  .put("label",
                      "景點")
                  .put("value",scenic_list
                          .getJSONObject(groupPosition)
                          .getString("景點名稱"))
                  .put("category",
                      "觀光旅遊;大眾運輸")
                  .put("action",
                      "通勤;購物");
              attributes.put(att_object);
              kinesis.stream_put(mCtxt, attributes, null);
              
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } else {
            // Closing: hides the banner and collapses the group; selectList keeps its last value.
            banner_layout.setVisibility(View.GONE);
            mrt_scenic_listview.collapseGroup(groupPosition);
          }
          
          // Whether opening or closing, the hosting MRT_StationPage is told the spot name; a
          // missing "景點名稱" is only logged.
          try {
            ((MRT_StationPage) mCtxt).move_to_Scenic(
                scenic_list.getJSONObject(
                    groupPosition).getString("景點名稱"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      
      return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
      // Ids are plain positions, so they are reported as not stable.
      return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }
}
