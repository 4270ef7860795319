/*
 * Builds the settings screen: it restores a sync toggle and a language label from shared
 * preferences, saves the user's changes to them, and lets the user open the navigation drawer.
 * onCreateView inflates the layout, reads the member id, wires the toggle and click handlers,
 * sends a screen hit to Analytics and sets the label from the stored language. The click listener
 * either opens the drawer or shows a language list. A choice there goes through changeLang, which
 * writes the locale string back to the same preference that onCreateView reads. Sync can only be
 * switched on when a member id other than "guest" is stored.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galmebex.googleanalytics.Analytics;

import java.util.Locale;

public class Fragment_Setting extends Fragment
{
	String TAG = "Fragment_Setting";
	String language_now = "";
	/**
	 * Stays "guest" unless the MemberID preferences hold a userid; the sync listeners treat
	 * "guest" as not signed in.
	 */
	String member_id = "guest";
	SharedPreferences SelectLanguage;
	SharedPreferences SelectSyncData;
	SharedPreferences member_shared;
	ViewGroup root ;
	DrawerLayout drawer;
	TextView layout_language_setting_selector;
	ImageView setting_icon_drawer;

	/**
	 * The context argument is not used; the fragment is created with no arguments.
	 */
	public static Fragment newInstance(Context context)
	{
		Fragment_Setting f = new Fragment_Setting();

		return f;
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so nothing is attached here; the fragment manager attaches the
		// returned view.
		root = (ViewGroup) inflater.inflate(R.layout.fragment_setting, null);
		// The drawer belongs to the host activity, so the activity's layout must contain
		// drawer_layout for the drawer icon to work.
		drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		setting_icon_drawer = (ImageView) root.findViewById(R.id.setting_icon_drawer);
		layout_language_setting_selector = (TextView) root.findViewById(R.id.layout_language_setting_selector);
		setting_icon_drawer.setOnClickListener(clickListener);
		layout_language_setting_selector.setOnClickListener(clickListener);
		
		SelectSyncData = getActivity().getSharedPreferences("sync_select", 0);
		member_shared = getActivity().getSharedPreferences("MemberID", 0);
		// Read once per view creation, so a sign-in made later is only seen after the view is
		// rebuilt.
		member_id = member_shared.getString("userid", member_id) ;
		
		// Switch exists only from API level 14; older devices get a ToggleButton under the same
		// id, and since both are CompoundButtons the two branches run the same logic.
		if (Build.VERSION.SDK_INT >= 14)
		{
			Switch sync_button = (Switch) root.findViewById(R.id.sync_switch_button);
			// The saved state is applied before the listener is attached, so restoring it writes
			// nothing and shows no toast; a missing value counts as "off".
			if (SelectSyncData.getString("sync_select", "off").equals("on"))
			{
				sync_button.setChecked(true);
			}
			else
			{
				sync_button.setChecked(false);
			}
			
			sync_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Members save "on" or "off" with commit, which writes before returning, and
					// turning sync off also shows a warning. A guest's button is forced back to
					// unchecked with a warning, and the stored value is left as it was.
					if(!member_id.equals("guest"))
					{
		                 if (isChecked)
		                 {
		                	 SelectSyncData.edit().putString("sync_select", "on").commit();
		                 }
		                 else
		                 {
		                	 Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.member_closesync_warntext), Toast.LENGTH_SHORT).show();
		                	 SelectSyncData.edit().putString("sync_select", "off").commit();
		                 }
		                 Log.d(TAG, "isChecked" + isChecked);
					}
					else
					{
						buttonView.setChecked(false);
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.member_sync_warntext), Toast.LENGTH_SHORT).show();	 
					}
				}
			});
		}
		else
		{
			ToggleButton sync_button = (ToggleButton) root.findViewById(R.id.sync_switch_button);
			if (SelectSyncData.getString("sync_select", "off").equals("on"))
			{
				sync_button.setChecked(true);
			}
			else
			{
				sync_button.setChecked(false);
			}
			
			sync_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(!member_id.equals("guest"))
					{
		                 if (isChecked)
		                 {
		                	 SelectSyncData.edit().putString("sync_select", "on").commit();
		                 }
		                 else
		                 {
		                	 Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.member_closesync_warntext), Toast.LENGTH_SHORT).show();
		                	 SelectSyncData.edit().putString("sync_select", "off").commit();
		                 }
		                 Log.d(TAG, "isChecked" + isChecked);
					}
					else
					{
						buttonView.setChecked(false);
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.member_sync_warntext), Toast.LENGTH_SHORT).show();	 
					}
				}
			});
		}
		SelectLanguage =  getActivity().getSharedPreferences("language_select", Context.MODE_PRIVATE);
		Analytics ga = new Analytics();
		ga.GoogleAnalytics_send(getActivity(), "/設定",null,null,null,0);
		// Defaults to "zh_TW". changeLang stores Locale.toString(), so picking Locale.CHINA stores
		// "zh_CN" and the next view shows the CN label. A value matching none of the three
		// branches leaves the label as the layout sets it.
		language_now =SelectLanguage.getString("language", "zh_TW");
		if(language_now.equals("zh_TW"))
		{
			layout_language_setting_selector.setText(getActivity().getBaseContext().getResources().getString(R.string.drawer_setting_language_TW));
		}
		else if(language_now.equals("zh_CN"))
		{
			layout_language_setting_selector.setText(getActivity().getBaseContext().getResources().getString(R.string.drawer_setting_language_CN));
		}
		else if(language_now.equals("en"))
		{
			layout_language_setting_selector.setText(getActivity().getBaseContext().getResources().getString(R.string.drawer_setting_language_EN));
		}
		return root;
	}

	
	/**
	 * Created with the fragment, before onCreateView. It uses drawer and the selector label, which
	 * are only assigned once the view is built, and clicks can only arrive after that.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				
				case R.id.setting_icon_drawer:
				{
					drawer.openDrawer(Gravity.START);
					break;
					
				}
				case R.id.layout_language_setting_selector:
				{
					// This order fixes the dialog positions 0 to 2 that ListClick maps to the
					// Taiwan, China and English locales.
					String[] LanguageList = 
						{ getActivity().getResources().getString(R.string.drawer_setting_language_TW), 
						getActivity().getResources().getString(R.string.drawer_setting_language_CN), 
							getActivity().getResources().getString(R.string.drawer_setting_language_EN ) };
					
					AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());

				
					MyAlertDialog.setTitle("選擇語言");

					DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int position)
						{
							// The label is set straight from the picked entry; for example,
							// position 1 shows the CN string and then calls
							// changeLang(Locale.CHINA).
							layout_language_setting_selector.setText(LanguageList[position]); 
							
							switch (position)
							{
								case 0:
									changeLang(Locale.TAIWAN);
									break;
								case 1:
									changeLang(Locale.CHINA);
									break;
								case 2:
									changeLang(Locale.ENGLISH);
									break;
							}
						}
					};

					DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					};

					MyAlertDialog.setItems(LanguageList, ListClick);
					// The neutral button only dismisses the dialog; its listener adds nothing.
					MyAlertDialog.setNeutralButton("取消", OkClick);
					MyAlertDialog.show();
				}
				
			}
		}
	};

	/**
	 * Saves the locale string first. It then applies a new Configuration carrying that locale to
	 * the base context's resources, so later resource lookups use it. Views already on screen are
	 * not reloaded by this call.
	 */
	public void changeLang(Locale lang)
	{
		SelectLanguage.edit().putString("language", lang.toString()).commit();
		Configuration config = new Configuration();
		config.locale = lang;
		getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());

	}
}
