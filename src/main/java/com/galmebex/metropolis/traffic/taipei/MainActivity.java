/*
 * Hosts the app's drawer and the R.id.main content area. onCreate wires the member header and five
 * drawer items, shows the home page on a fresh start, registers for GCM push, and fetches the DFP
 * ad setting. A notification launch shows its title in a dialog. selectItem swaps fragments
 * through showFragment and records the chosen position. A member id of "guest" in UdnMemberStorage
 * separates visitors from members, for both the header and Logout. Login results come back through
 * onActivityResult to the Google or Facebook singleton, and the back key returns to home before
 * the app exits.
 */
package com.galmebex.metropolis.traffic.taipei;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.dfpchecklib.DfpCheck;
import com.galmebex.dfpchecklib.SaveDfpAsyncTask;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.googleanalytics.Analytics;
import com.galmebex.member.snslogin.FBLogin;
import com.galmebex.member.snslogin.GPlusLogin;
import com.galmebex.member.udnserver.UdnMemberStorage;
import com.galmebex.push.AWSPush;
import com.galmebex.push.GCMHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * 主頁面：左側抽屜 (首頁、設定、資訊來源、分享APP、關於我們) 與內容區 R.id.main
 */
public class MainActivity extends FragmentActivity {
	//----SharedPreferences檔名 (DrawerListAdapter 讀同一個)----
	private static final String DrawerChoose = "DrawerChoose";
	/** AWS 推播服務名稱 */
	private static final String PUSH_TAG = "traffic";
	/** DFP 廣告設定 (udnDfp.json) 中本 APP 橫幅的 tag 與尺寸 */
	private static final String DFP_TAG = "traffic";

	DrawerLayout drawer;
	ListView drawer_list;
	DrawerListAdapter drawerAdapter;
	ImageView drawer_user_img;
	TextView drawer_user_name;
	/**
	 * Created on first use and reused by later showProgressDialog calls.
	 */
	ProgressDialog progressDialog;
	GCMHelper gcmHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 每個頁面有自己的標題列與抽屜按鈕
		getActionBar().hide();

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer_list = (ListView) findViewById(R.id.drawer_list);
		drawer_user_img = (ImageView) findViewById(R.id.drawer_user_img);
		drawer_user_name = (TextView) findViewById(R.id.drawer_user_name);
		findViewById(R.id.drawer_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any id other than "guest" counts as logged in; for a guest the header tap does
				// nothing.
				if (!UdnMemberStorage.getMemberIDFromPref(MainActivity.this, Context.MODE_PRIVATE).equals("guest")) {
					new AlertDialog.Builder(MainActivity.this).setMessage(R.string.drawer_logout)
						.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Logout();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				}
			}
		});

		// The order here must match the positions in selectItem: 0 home, 1 setting, 2 source, 3
		// share, 4 about.
		ArrayList<String> drawItem = new ArrayList<String>();
		drawItem.add(getString(R.string.drawer_homepage));
		drawItem.add(getString(R.string.drawer_setting));
		drawItem.add(getString(R.string.drawer_source));
		drawItem.add(getString(R.string.drawer_share));
		drawItem.add(getString(R.string.drawer_about));
		drawerAdapter = new DrawerListAdapter(this, drawItem);
		drawer_list.setAdapter(drawerAdapter);
		drawer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		UserStatusSetting();
		// savedInstanceState is null only on a fresh start; on recreation the fragment manager
		// restores the fragment in R.id.main, so home is not forced again.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		//----推播：向GCM註冊，取得的 registration id 交給 AWS 推播伺服器----
		gcmHelper = new GCMHelper(this, new GCMHelper.PushListener() {
			@Override
			public void gcmRegistered(boolean isSuccess, String msg) {
			}

			@Override
			public boolean gcmSendRegistrationIdToAppServer(String regId) {
				// The registration id is sent with PUSH_TAG, and true is returned without checking
				// the send result.
				new AWSPush().send(getApplicationContext(), regId, PUSH_TAG);
				return true;
			}
		});
		gcmHelper.openGCM();

		//----DFP 廣告設定：下載 udnDfp.json，由 DfpCheck 決定各頁的 DFP 廣告是否載入 (下載失敗時用上次存的設定)----
		new SaveDfpAsyncTask(getApplicationContext(), API_Connection.DFP_Check_API, new SaveDfpAsyncTask.AsyncResponse() {
			@Override
			public void onSuccess(String output) {
				// Both callbacks run the same check, so PublicVariable.dfpAD_status is set whether
				// or not the download succeeded. The task runs on THREAD_POOL_EXECUTOR instead of
				// the serial default, so other AsyncTasks do not wait on it.
				PublicVariable.dfpAD_status = new DfpCheck().checkAdOpen(getApplicationContext(), DFP_TAG, "320", "50", false);
			}

			@Override
			public void onError(String output) {
				PublicVariable.dfpAD_status = new DfpCheck().checkAdOpen(getApplicationContext(), DFP_TAG, "320", "50", false);
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		//----由推播通知開啟----
		String newsid = getIntent().getStringExtra("newsid");
		String push_title = getIntent().getStringExtra("push_title");
		// Only push_title decides whether this runs; a missing newsid shows up in the label as
		// "null - title".
		if (push_title != null) {
			Analytics GA = new Analytics();
			GA.GoogleAnalytics_send(this, "push", "push", "push", newsid + " - " + push_title, 0);
			new AlertDialog.Builder(this).setMessage(push_title).setPositiveButton(R.string.Button_OK, null).show();
		}
	}

	/**
	 * 抽屜選項：0 首頁、1 設定、2 資訊來源、3 分享APP (不換頁)、4 關於我們
	 */
	void selectItem(int position) {
		// f stays null for share and any unlisted position, so the saved position and content stay
		// unchanged, but the drawer still closes.
		Fragment f = null;
		switch (position) {
		case 0:
			f = Fragment.instantiate(this, FragmentHomepage.class.getName());
			break;
		case 1:
			f = Fragment_Setting.newInstance(this);
			break;
		case 2:
			f = Fragment_Source.newInstance(this);
			break;
		case 3:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.drawer_share_text, getPackageName()));
			startActivity(Intent.createChooser(share, getString(R.string.drawer_share)));
			break;
		case 4:
			f = Fragment_About.newInstance();
			break;
		}
		if (f != null) {
			// commit writes synchronously, so when notifyDataSetChanged redraws, the adapter
			// reading DrawerChoose already sees the new position.
			getSharedPreferences(DrawerChoose, 0).edit().putInt("DrawerId", position).commit();
			drawerAdapter.notifyDataSetChanged();
			showFragment(f);
		}
		drawer.closeDrawer(GravityCompat.START);
	}

	/** 將頁面放進 R.id.main */
	public void showFragment(Fragment f) {
		// replace removes the current fragment, and nothing goes on the back stack; onKeyDown
		// handles going back instead.
		getSupportFragmentManager().beginTransaction().replace(R.id.main, f).commit();
	}

	/**
	 * 會員狀態：登入後於抽屜上方顯示會員名稱與頭像，訪客顯示預設文字
	 */
	public void UserStatusSetting() {
		// For a guest the default text and icon are set. For a member, the name comes from
		// FavoriteSQLite and the image only when the file exists, otherwise the view keeps its
		// current image.
		if (UdnMemberStorage.getMemberIDFromPref(this, Context.MODE_PRIVATE).equals("guest")) {
			drawer_user_name.setText(R.string.drawer_guest);
			drawer_user_img.setImageResource(R.drawable.icon_member);
		} else {
			drawer_user_name.setText(new FavoriteSQLite(this).getUserName());
			File img = new File(getFilesDir() + "/userdata/userimg.png");
			if (img.exists()) {
				drawer_user_img.setImageBitmap(BitmapFactory.decodeFile(img.getPath()));
			}
		}
	}

	/**
	 * 登出：會員編號回到訪客，清掉收藏與會員資料、頭像，關閉收藏同步
	 */
	void Logout() {
		// The id is reset first so that the UserStatusSetting call at the end sees "guest" and
		// shows the visitor header. A missing image file does not stop the following steps.
		UdnMemberStorage.saveToPref(this, Context.MODE_PRIVATE, "guest");
		new FavoriteSQLite(this).deleteAllFavorite();
		new File(getFilesDir() + "/userdata/userimg.png").delete();
		getSharedPreferences("sync_select", Context.MODE_PRIVATE).edit().putString("sync_select", "off").commit();
		UserStatusSetting();
	}

	public void FB_Login_function() {
		FBLogin.getInstance(this).startLogin(this);
	}

	/**
	 * Google 登入：選擇手機上的 Google 帳號
	 */
	public void GPlusLogin() {
		final GPlusLogin mGPlusLogin = GPlusLogin.getInstance(this);
		// With no accounts the dialog opens with an empty list and login never starts.
		final String[] accountNames = mGPlusLogin.getAccountNames();
		new AlertDialog.Builder(this)
			.setTitle(R.string.member_gplus_choose)
			.setItems(accountNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mGPlusLogin.startLogin(MainActivity.this, accountNames[which]);
				}
			}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Google 授權畫面回來後繼續登入；其他 (Facebook 登入畫面) 交給 FBLogin
		if (requestCode == 0) {
			GPlusLogin.getInstance(this).onActivityResult(requestCode, resultCode, data);
		} else {
			FBLogin.getInstance(this).onActivityResult(requestCode, resultCode, data);
		}
	}

	//----登入流程會從背景執行緒呼叫，一律交給 UI 執行緒----
	public void showProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setMessage(getString(R.string.progress_loading));
					progressDialog.setCancelable(false);
				}
				// Skipped while the activity is finishing, so no dialog is attached to a closing
				// window.
				if (!isFinishing()) {
					progressDialog.show();
				}
			}
		});
	}

	public void closeProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the dialog was never created or is already hidden.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.main);
			// 會員頁的網頁 (註冊、忘記密碼) 先處理返回鍵
			if (f instanceof Fragment_Member && !((Fragment_Member) f).webview_control()) {
				return true;
			}
			// 其他頁面返回首頁，首頁再按才離開
			if (f != null && !(f instanceof FragmentHomepage)) {
				selectItem(0);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
