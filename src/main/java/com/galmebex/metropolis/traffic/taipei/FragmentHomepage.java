/*
 * Home screen of the app. It inflates fragment_homepage, takes the drawer from the host activity's
 * layout, and wires eleven entry views to one shared click listener, then sends an analytics page
 * view. The listener either opens the drawer, swaps a government or member fragment into
 * MainActivity through showFragment, or picks an Activity class to start with a single Intent at
 * the end.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galmebex.bus.BusPage;
import com.galmebex.carparking.CarParking_Page;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.hsr.HSRPage;
import com.galmebex.moreapp.moreapppage;
import com.galmebex.mrtmap_v2.mrt_mainpage;
import com.galmebex.offer.OfferActivity;
import com.galmebex.ubike.UbikePage;
import com.galmebex.upaper.UPaperPage;

/**
 * 首頁：各功能的入口 (由 Fragment.instantiate 建立)
 */
public class FragmentHomepage extends Fragment {
	DrawerLayout drawer;

	public FragmentHomepage() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_homepage, container, false);
		// The drawer belongs to the activity's layout, not this fragment's, so the host must
		// contain drawer_layout; the click listener reads this field later.
		drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		int[] entries = { R.id.home_icon_drawer, R.id.home_bus, R.id.home_ubike, R.id.home_mrt, R.id.home_hsr,
				R.id.home_carparking, R.id.home_news, R.id.home_offer, R.id.home_government, R.id.home_member,
				R.id.home_moreapp };
		for (int id : entries) {
			// Every id in entries must exist in fragment_homepage, since a missing view gives null
			// and throws here.
			root.findViewById(id).setOnClickListener(clickListener);
		}
		Analytics ga = new Analytics();
		// Sent on every onCreateView, so returning to this page logs another home view; only the
		// screen path is filled in.
		ga.GoogleAnalytics_send(getActivity(), "/首頁", null, null, null, 0);
		return root;
	}

	/**
	 * The listener is built with the fragment and shared by all entries; it reads drawer at click
	 * time, after onCreateView has set it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// page stays null for the drawer, government, member and any unlisted id, so the final
			// check starts no activity for those.
			Class<?> page = null;
			switch (v.getId()) {
			case R.id.home_icon_drawer:
				drawer.openDrawer(Gravity.START);
				break;
			case R.id.home_bus:
				page = BusPage.class;
				break;
			case R.id.home_ubike:
				page = UbikePage.class;
				break;
			case R.id.home_mrt:
				page = mrt_mainpage.class;
				break;
			case R.id.home_hsr:
				page = HSRPage.class;
				break;
			case R.id.home_carparking:
				page = CarParking_Page.class;
				break;
			case R.id.home_news:
				page = UPaperPage.class;
				break;
			case R.id.home_offer:
				page = OfferActivity.class;
				break;
			case R.id.home_moreapp:
				page = moreapppage.class;
				break;
			//----政府公告、會員登入在主頁面內換頁----
			case R.id.home_government:
				((MainActivity) getActivity()).showFragment(FragmentGovernment.newInstance(getActivity()));
				break;
			// Like the government case, this casts the host to MainActivity, so these entries only
			// work while the fragment sits in MainActivity.
			case R.id.home_member:
				((MainActivity) getActivity()).showFragment(Fragment_Member.newInstance(getActivity()));
				break;
			}
			if (page != null) {
				// A plain Intent with no extras; the target page gets no data from home.
				startActivity(new Intent(getActivity(), page));
			}
		}
	};
}
