/*
 * Shows contact details for transit data sources and turns taps on them into phone calls or mail
 * drafts. onCreateView inflates the layout, sends a screen hit to Analytics, finds each contact
 * TextView and gives all of them, plus the drawer icon, one shared click listener. That listener
 * chooses the action by view id. Phone entries start ACTION_CALL with a fixed tel: URI, mail
 * entries start ACTION_SENDTO with a mailto: URI, and the icon opens the host activity's drawer.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.googleanalytics.Analytics;

public class Fragment_Source extends Fragment
{
	DrawerLayout drawer;
	ImageView icon_drawer;
	TextView source_ubike_content_phone, source_ubike_content_email, source_bus_content, source_hsr_content, source_mrt_content_phone, source_mrt_content_email, source_newbus_content;
	
	/**
	 * Ignores the context and returns a new fragment with no arguments.
	 */
	public static Fragment newInstance(Context context)
	{
		Fragment_Source f = new Fragment_Source();
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent; the fragment manager attaches the returned view, and each
		// view creation sends one screen hit.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_source, null);
		Analytics ga = new Analytics();
		ga.GoogleAnalytics_send(getActivity(), "/資訊來源",null,null,null,0);
		// Looked up in the host activity, so that activity's layout must contain drawer_layout
		// before the icon can open it.
		drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		icon_drawer = (ImageView) root.findViewById(R.id.icon_drawer);
		icon_drawer.setOnClickListener(clickListner);
		source_ubike_content_phone=(TextView)root.findViewById(R.id.source_ubike_content_phone);
		source_ubike_content_phone.setOnClickListener(clickListner);
		source_ubike_content_email=(TextView)root.findViewById(R.id.source_ubike_content_email);
		source_ubike_content_email.setOnClickListener(clickListner);
		source_bus_content = (TextView)root.findViewById(R.id.source_bus_content);
		source_bus_content.setOnClickListener(clickListner);
		source_newbus_content= (TextView)root.findViewById(R.id.source_newbus_content);
		source_newbus_content.setOnClickListener(clickListner);
		source_hsr_content = (TextView)root.findViewById(R.id.source_hsr_content);
		source_hsr_content.setOnClickListener(clickListner);
		source_mrt_content_phone=(TextView)root.findViewById(R.id.source_mrt_content_phone);
		source_mrt_content_phone.setOnClickListener(clickListner);
		source_mrt_content_email=(TextView)root.findViewById(R.id.source_mrt_content_email);
		source_mrt_content_email.setOnClickListener(clickListner);
		return root;
	}


	/**
	 * One listener serves all eight views and tells them apart only by id; a view whose id has no
	 * case does nothing.
	 */
	private View.OnClickListener clickListner = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.source_ubike_content_phone:
				{
					// ACTION_CALL places the call directly rather than opening the dialer, and on
					// the platform it needs the CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:1999"));
					startActivity(callIntent);
					break;
				}
				// ACTION_SENDTO with a mailto URI opens only mail apps; if none is installed,
				// nothing opens, as in Fragment_About.
				case R.id.source_ubike_content_email:
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:service@youbike.com.tw"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
				case R.id.source_bus_content:
				{
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-27291181"));
					startActivity(callIntent);
					break;
				}
				
				case R.id.source_newbus_content:
				{
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02\u201389682460"));
					startActivity(callIntent);
					break;
				}
				case R.id.source_hsr_content:
				{
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-40663000"));
					startActivity(callIntent);
					break;
				}
				case R.id.source_mrt_content_phone:
				{
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02\u201321812345"));
					startActivity(callIntent);
					break;
				}
				case R.id.source_mrt_content_email:
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:email@mail.trtc.com.tw"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;

				}
				case R.id.icon_drawer:
				{
					// START follows layout direction, so the drawer opens from the right in
					// right-to-left locales.
					drawer.openDrawer(Gravity.START);
					break;
				}
				
			}
		}
	};
}
