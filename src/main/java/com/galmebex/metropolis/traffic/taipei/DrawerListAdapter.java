/*
 * Adapts a list of drawer entries to rows that show a fixed icon and localized label for each
 * position, and highlights the row whose index matches the DrawerId saved in the DrawerChoose
 * preferences. getView inflates drawerlist rows once and caches their child views in a ViewTag
 * stored as the row's tag. On every call it rereads the saved selection, so a changed preference
 * shows the next time rows are bound. Only the list's size and positions affect what is drawn;
 * getItem returns its strings, but no row displays them.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
	//----SharedPreferences檔名----
    private static final String DrawerChoose = "DrawerChoose";
    //----取得SharedPreferences狀態儲存----
    private SharedPreferences settings;
    /**
     * Copy of the last selection read in getView; defaults to 0, the first row.
     */
    int DrawerChooseNum = 0;
	
	private LayoutInflater myInflater;
	Context dlactxt;
	ArrayList<String> list = null;
	
	public DrawerListAdapter(Context context,ArrayList<String> drawItem) {
		myInflater = LayoutInflater.from(context);
		dlactxt = context;
		list = drawItem;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first match, so two equal strings both get the lower position as
		// their id.
		return list.indexOf(getItem(position));
	}
	
	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		
		ViewTag viewTag;       
		// A recycled row already carries its ViewTag, so findViewById runs only when a new row is
		// inflated.
		if (convertview == null) { 
            convertview = myInflater.inflate(R.layout.drawerlist, parent,false);
            
            viewTag = new ViewTag((ImageView) convertview.findViewById(R.id.drawicon),(TextView)convertview.findViewById(R.id.drawtext),(ImageView)convertview.findViewById(R.id.drawer_label),(RelativeLayout)convertview.findViewById(R.id.drawer_Relativelayout));
            
            convertview.setTag(viewTag);
        } else {
        	
            viewTag = (ViewTag) convertview.getTag();
            
        }
		
		
		//----取得SharedPreferences中目前選擇的抽屜項目----
	    settings = dlactxt.getSharedPreferences(DrawerChoose, 0);
		// Read on every call rather than once in the constructor, so the highlight follows the
		// latest stored choice without rebuilding the adapter.
		DrawerChooseNum = settings.getInt("DrawerId", 0);
		
		// Each case sets both the selected and unselected state because a recycled row may still
		// hold another row's highlight; positions 0 to 4 map to home, setting, source, share and
		// about. Any other position matches no case and keeps the recycled row's contents.
		switch(position){
		case 0:
			if(position==DrawerChooseNum)
			{
				viewTag.drawer_label.setVisibility(View.VISIBLE);
				// The selected row gets an opaque ARGB solid colour in place of the state-list
				// selector that unselected rows use.
				viewTag.drawer_layout.setBackgroundColor(0xFF2C394A);
			}
			else
			{
				viewTag.drawer_label.setVisibility(View.INVISIBLE);
				viewTag.drawer_layout.setBackgroundResource(R.drawable.drawer_item_selector);
			}
			viewTag.drawicon.setImageResource(R.drawable.icon_home);
			viewTag.drawtext.setText(dlactxt.getString(R.string.drawer_homepage));
			break;
		case 1:
			if(position==DrawerChooseNum)
			{
				viewTag.drawer_label.setVisibility(View.VISIBLE);
				viewTag.drawer_layout.setBackgroundColor(0xFF2C394A);
			}
			else
			{
				viewTag.drawer_label.setVisibility(View.INVISIBLE);
				viewTag.drawer_layout.setBackgroundResource(R.drawable.drawer_item_selector);
			}
			viewTag.drawicon.setImageResource(R.drawable.icon_setting);
			viewTag.drawtext.setText(dlactxt.getString(R.string.drawer_setting));
			break;
		case 2:
			if(position==DrawerChooseNum)
			{
				viewTag.drawer_label.setVisibility(View.VISIBLE);
				viewTag.drawer_layout.setBackgroundColor(0xFF2C394A);
			}
			else
			{
				viewTag.drawer_label.setVisibility(View.INVISIBLE);
				viewTag.drawer_layout.setBackgroundResource(R.drawable.drawer_item_selector);
			}
			viewTag.drawicon.setImageResource(R.drawable.icon_source);
			viewTag.drawtext.setText(dlactxt.getString(R.string.drawer_source));
			break;
		case 3:
			if(position==DrawerChooseNum)
			{
				viewTag.drawer_label.setVisibility(View.VISIBLE);
				viewTag.drawer_layout.setBackgroundColor(0xFF2C394A);
			}
			else
			{
				viewTag.drawer_label.setVisibility(View.INVISIBLE);
				viewTag.drawer_layout.setBackgroundResource(R.drawable.drawer_item_selector);
			}
			viewTag.drawicon.setImageResource(R.drawable.icon_shareapp);
			viewTag.drawtext.setText(dlactxt.getString(R.string.drawer_share));
			break;
		case 4:
			if(position==DrawerChooseNum)
			{
				viewTag.drawer_label.setVisibility(View.VISIBLE);
				viewTag.drawer_layout.setBackgroundColor(0xFF2C394A);
			}
			else
			{
				viewTag.drawer_label.setVisibility(View.INVISIBLE);
				viewTag.drawer_layout.setBackgroundResource(R.drawable.drawer_item_selector);
			}
			viewTag.drawicon.setImageResource(R.drawable.icon_about);
			viewTag.drawtext.setText(dlactxt.getString(R.string.drawer_about));
			break;
		}
		
		return convertview;
	}
	
	/**
	 * Holder for a row's four child views, built once for each inflated row.
	 */
	class ViewTag {
		
		ImageView drawicon;
		TextView drawtext;
		ImageView drawer_label;
		RelativeLayout drawer_layout;
		
		public ViewTag(ImageView drawicon,TextView drawtext,ImageView drawer_label,RelativeLayout drawer_layout){
			
			this.drawicon = drawicon;
			this.drawtext=drawtext;
			this.drawer_label = drawer_label;
			this.drawer_layout = drawer_layout;
		}
 	} 


	
}
