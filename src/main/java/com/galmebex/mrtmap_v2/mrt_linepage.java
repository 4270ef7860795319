/*
 * Shows the route between two metro stations passed in the launching Intent. onCreate binds the
 * views and starts getMRTLine_data with the two station names, then sends an analytics page hit
 * and a Kinesis event. The task fetches the route JSON from API_Connection.MRT_Line_API off the
 * main thread. On the main thread it then fills in the travel time, the three fares, and one
 * inflated row per path entry in trans_content_layout. The back icon and the back key both finish
 * the activity with the same slide animation.
 */
package com.galmebex.mrtmap_v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.galmebex.amazon.Kinesis;
import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the string extras "start_station" and "end_station" in the launching Intent; onCreate
 * reads both after initView has bound the views the task later fills.
 */
public class mrt_linepage extends Activity {
	/**
	 * Set to this activity in onCreate before the task starts. The task uses it for the progress
	 * dialog and the failure toast, and the ad listener uses it for the ad status check.
	 */
	Context mContext;

	/**
	 * Station names from the Intent extras; they are sent URL-encoded as Departure and Destination
	 * and joined with ';' for the Kinesis event.
	 */
	String start_station, end_station;

	ImageView icon_back;
	TextView time_count;
	/**
	 * Route rows are appended here in the order of trans_paths; the shown code only adds views and
	 * never removes them.
	 */
	LinearLayout trans_content_layout;

	PublisherAdView dfp_adView;

	/**
	 * Made visible only when the response carries all three fare keys; hidden when any is missing
	 * and when the fetch fails.
	 */
	LinearLayout ticket_layout;
	TextView mrt_ticket_normal, mrt_ticket_easycard, mrt_ticket_love;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
	    setContentView(R.layout.mrt_linepage_layout);
	    mContext = this;
	    
	    initView();
	    
	    Bundle b = getIntent().getExtras();
	    start_station = b.getString("start_station");
	    end_station = b.getString("end_station");
	    // execute() runs onPreExecute at once on this thread, so the progress dialog is up before
	    // the analytics calls below run.
	    new getMRTLine_data(start_station, end_station).execute();
	    
	    Analytics ga = new Analytics();
        ga.GoogleAnalytics_send(this, "/坐捷運/查詢路線", null, null, null, 0);
	    
	    // Any exception while building or sending the event is printed and swallowed, so it cannot
	    // stop the activity from opening.
	    try
        {
            Kinesis kinesis = new Kinesis();
            kinesis.init(this);

            JSONArray attributes = new JSONArray();
            JSONObject att_object = new JSONObject();
            // The value field packs both station names as "start;end"; for example, stations A and
            // B give "A;B".
            att_object.put("label", "捷運站").put("value", start_station+";"+end_station)
                    .put("category", "大眾運輸").put("action", "通勤;購物");
            attributes.put(att_object);
            kinesis.stream_put(this, attributes, null);
        }
        catch (Exception e)
        {e.printStackTrace();}
	}
	
	private void initView() {
		icon_back = (ImageView) findViewById(R.id.icon_back);
		icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
			}
		});
		
		time_count = (TextView) findViewById(R.id.time_count);
		trans_content_layout = (LinearLayout) findViewById(R.id.trans_content_layout);

		// An ad is requested only when PublicVariable.dfpAD_status is set; otherwise the view is
		// hidden and no request is made.
		dfp_adView = (PublisherAdView) findViewById(R.id.dfp_adView);
		PublisherAdRequest p_request = new PublisherAdRequest.Builder().build();
		if (PublicVariable.dfpAD_status) {
			dfp_adView.loadAd(p_request);	
		} else {
			dfp_adView.setVisibility(View.GONE);
		}
		// Even after a successful load, PublicVariable.getAD_status decides again whether to show
		// the ad, so a loaded ad can stay hidden; any load failure hides the view.
		dfp_adView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				super.onAdLoaded();
				if (PublicVariable.getAD_status(mContext)) {
					dfp_adView.setVisibility(View.VISIBLE);					
				} else {
					dfp_adView.setVisibility(View.GONE);
				}
			}
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				dfp_adView.setVisibility(View.GONE);
			}
		});

		ticket_layout = (LinearLayout) findViewById(R.id.ticket_layout);
		mrt_ticket_normal = (TextView) findViewById(R.id.mrt_ticket_normal);
		mrt_ticket_easycard = (TextView) findViewById(R.id.mrt_ticket_easycard);
		mrt_ticket_love = (TextView) findViewById(R.id.mrt_ticket_love);
	}

	/**
	 * Same exit as the back icon: finish, then play the reverse slide animation.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.translate_r2, R.anim.translate_r1);
	}
	
	/**
	 * One-shot task: it fetches and parses the route for the given pair on a background thread and
	 * returns null on an I/O or JSON failure, then renders the result on the main thread.
	 */
	class getMRTLine_data extends AsyncTask<Void, Void, JSONObject> {
        String start, end;
        ProgressDialog progress;

        public getMRTLine_data(String start, String end) {
            this.start = start;
            this.end = end;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and user-cancelable; onPostExecute dismisses it whether or not the
            // fetch succeeded.
            progress = ProgressDialog.show(mContext, "路線資訊", "搜尋中...", true);
            progress.setCancelable(true);
        }

        protected JSONObject doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject JObject = null;
            InputStream iStream = null;
            try {
                // Station names are URL-encoded as UTF-8 before being appended to the query
                // string.
                HttpGet httpGet = new HttpGet(API_Connection.MRT_Line_API + "Departure=" + URLEncoder.encode(start, "utf-8") + "&Destination=" + URLEncoder.encode(end, "utf-8"));
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                iStream = entity.getContent();

                // The body is read line by line and rejoined with '\n'; the 8-character buffer
                // size only affects how reads are chunked, not the resulting text.
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream, "utf-8"), 8);
                StringBuilder strBuilder = new StringBuilder();
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    strBuilder.append(line + "\n");
                }
                bReader.close();
                iStream.close();
                // A body that is not a JSON object throws JSONException, which leads to the null
                // return below.
                JObject = new JSONObject(strBuilder.toString());
                return JObject;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
				e.printStackTrace();
			} finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only after a caught JSONException or IOException; onPostExecute treats null
            // as a failed search.
            return null;
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            progress.dismiss();
            // A non-null result must hold drive_time and trans_paths. A missing key throws
            // JSONException, which is printed and leaves any views already filled as they are. For
            // example, a drive_time of "25" is shown as "25" followed by the minute character.
            if (result != null) {
                try {
                    time_count.setText(result.getString("drive_time") + "分");

                    // Fares appear only if all three keys are present, and each is prefixed with
                    // "NT$"; for example, 20 becomes "NT$20".
                    if (result.has("ticket_normal") && result.has("ticket_easycard") && result.has("ticket_love")) {
                    	ticket_layout.setVisibility(View.VISIBLE);
                    	mrt_ticket_normal.setText("NT$" + result.getString("ticket_normal"));
                    	mrt_ticket_easycard.setText("NT$" + result.getString("ticket_easycard"));
                    	mrt_ticket_love.setText("NT$" + result.getString("ticket_love"));
                    } else {
                    	ticket_layout.setVisibility(View.GONE);
                    }
                    
                    // take_type: 0 = departure station, 1 = transfer station, 2 = destination station
                    for (int i = 0; i < result.getJSONArray("trans_paths").length(); i++) {

                        if (result.getJSONArray("trans_paths").getJSONObject(i).getInt("take_type") == 0) {

                            RelativeLayout _RInflater = (RelativeLayout) getLayoutInflater().inflate(R.layout.mrt_linepage_start_layout, null);
                            TextView start_title = (TextView) _RInflater.findViewById(R.id.start_title);
                            start_title.setText(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_station"));

                            ImageView start_metroicon = (ImageView) _RInflater.findViewById(R.id.start_metroicon);
                            // Branch-line entries hide the icon with INVISIBLE rather than GONE,
                            // which keeps its space in the row layout.
                            if (result.getJSONArray("trans_paths").getJSONObject(i).getBoolean("mrt_branchline") == false) {
                                start_metroicon.setVisibility(View.VISIBLE);
                                start_metroicon.setImageResource(getRouteResource(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_line_number")));
                            } else {
                                start_metroicon.setVisibility(View.INVISIBLE);
                            }

                            TextView start_metro_text = (TextView) _RInflater.findViewById(R.id.start_metro_text);
                            start_metro_text.setText(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_direction"));

                            trans_content_layout.addView(_RInflater);

                        }else if(result.getJSONArray("trans_paths").getJSONObject(i).getInt("take_type") == 1){

                            RelativeLayout _RInflater = (RelativeLayout) getLayoutInflater().inflate(R.layout.mrt_linepage_trans_layout, null);
                            TextView trans_title = (TextView) _RInflater.findViewById(R.id.trans_title);
                            trans_title.setText(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_station"));

                            ImageView trans_metroicon = (ImageView) _RInflater.findViewById(R.id.trans_metroicon);
                            if (result.getJSONArray("trans_paths").getJSONObject(i).getBoolean("mrt_branchline") == false) {
                                trans_metroicon.setVisibility(View.VISIBLE);
                                trans_metroicon.setImageResource(getRouteResource(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_line_number")));
                            } else {
                                trans_metroicon.setVisibility(View.INVISIBLE);
                            }

                            TextView trans_metro_text = (TextView) _RInflater.findViewById(R.id.trans_metro_text);
                            trans_metro_text.setText(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_direction"));

                            trans_content_layout.addView(_RInflater);

                        }else if(result.getJSONArray("trans_paths").getJSONObject(i).getInt("take_type") == 2){

                            // The destination row shows only the station name; no line icon or
                            // direction is read for it.
                            RelativeLayout _RInflater = (RelativeLayout) getLayoutInflater().inflate(R.layout.mrt_linepage_end_layout, null);
                            TextView end_title = (TextView) _RInflater.findViewById(R.id.end_title);
                            end_title.setText(result.getJSONArray("trans_paths").getJSONObject(i).getString("mrt_station"));

                            trans_content_layout.addView(_RInflater);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	// A null result means the fetch or parse failed: fares are hidden and a short
            	// failure toast is shown instead of any rows.
            	ticket_layout.setVisibility(View.GONE);
                Toast.makeText(mContext, "搜尋失敗，請檢查網路狀態。", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Maps line numbers "1" to "5" to their metro icon drawables; any other string returns 0.
         */
        int getRouteResource(String line_number) {
            int icon = 0;
            switch (line_number) {
                case "1":
                	icon = R.drawable.icon_metro1;
                    break;
                case "2":
                	icon = R.drawable.icon_metro2;
                    break;
                case "3":
                    icon = R.drawable.icon_metro3;
                    break;
                case "4":
                	icon = R.drawable.icon_metro4;
                    break;
                case "5":
                	icon = R.drawable.icon_metro5;
                    break;
                default:
                    break;
            }
            return icon;
        }
    }
}
