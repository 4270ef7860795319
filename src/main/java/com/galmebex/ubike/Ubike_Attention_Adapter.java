/*
 * Shows notice entries from a JSONArray as list rows with a title, HTML content and an update-date
 * line. Each row reads the object at its position by key, turning "__newline__" markers in the
 * content into line breaks before HTML rendering. Rows are recycled through a ViewTag holding the
 * three text views.
 */
package com.galmebex.ubike;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.R;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ubike_Attention_Adapter extends BaseAdapter {

	Context mContext;
	private LayoutInflater myInflater;
	JSONArray list=null;
	NumberFormat nf = NumberFormat.getInstance();
	
	 public Ubike_Attention_Adapter(Context ctxt,JSONArray Attention_Array){
        this.mContext = ctxt;
		this.myInflater = LayoutInflater.from(ctxt);
		this.list=Attention_Array;
    }
    
    @Override
    public int getCount() {
        // One row per array element, with no filtering.
        return list.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null when the element at position is not a JSON object.
        JSONObject jo = null;
        try {
            jo = list.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public long getItemId(int position) {
    	// Uses the element's numeric value when it is one, otherwise falls back to position, as it
    	// does for object rows.
    	long id = position;
        try {
            id = list.getLong(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewTag tag;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.ubike_attention_adapter, null);
            tag = new ViewTag((TextView)convertView.findViewById(R.id.attention_title),
    				  		  (TextView)convertView.findViewById(R.id.attention_content),
    				  		  (TextView)convertView.findViewById(R.id.attention_updatedate)
                              );
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }
        
        try {
        		// optString gives an empty string for a missing key, so an entry without a title
        		// shows a blank line.
        		tag.attention_title.setText(list.getJSONObject(position).optString("title").toString());
        		// For example, "a__newline__b" becomes "a<br>b", which Html.fromHtml renders on
        		// two lines.
        		tag.attention_content.setText(Html.fromHtml(list.getJSONObject(position).optString("content").toString().replace("__newline__", "<br>")));
        		// The date is placed into the ubike_attention_updatetext resource string as its
        		// format argument.
        		tag.attention_updatedate.setText(mContext.getResources().getString(R.string.ubike_attention_updatetext, list.getJSONObject(position).optString("date").toString()));
				        		   
		} catch (JSONException e) {
			// When the element is not an object, the row keeps whatever text the recycled view
			// last held.
			e.printStackTrace();
		} 
	    return convertView;
    }

    /**
     * Caches the row's three text views, so recycled rows skip findViewById.
     */
    class ViewTag {
 	
    	TextView attention_title;
	 	TextView attention_content;
	 	TextView attention_updatedate;
	 	
 		public ViewTag(TextView attention_title,TextView attention_content,TextView attention_updatedate) {
 			this.attention_title = attention_title;
 			this.attention_content = attention_content;
 			this.attention_updatedate = attention_updatedate;
 		}
    }
    
}
