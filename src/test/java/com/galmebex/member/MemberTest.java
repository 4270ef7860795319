/*
 * Drives member sign-in end to end under Robolectric. Each test reaches the home screen's member
 * page, signs in with e-mail and password, a Google account or a Facebook activity result, and
 * waits for the success dialog. It then checks what the drawer header, the files under getFilesDir
 * and the SharedPreferences hold. The @Before step nulls static fields by reflection so login
 * state from an earlier test in the same JVM does not carry over. serverFavourites reads the sync
 * endpoint directly, so a test can see what the server side stored.
 */
package com.galmebex.member;

import static com.galmebex.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmebex.TestPlaces;
import com.galmebex.api.API_Connection;
import com.galmebex.carparking.CarParking_ContentPage;
import com.galmebex.carparking.CarParking_Page;
import com.galmebex.favorite.FavoriteSQLite;

import com.galmebex.member.snslogin.FBLogin;
import com.galmebex.member.snslogin.GPlusLogin;
import com.galmebex.member.snslogin.UdnLogin;
import com.galmebex.metropolis.traffic.taipei.APP_CoverAnimationPage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** 會員登入 (會員帳號、Google、Facebook) 由首頁的「會員登入」開始，經會員伺服器 (後端替身) 存好會員，抽屜顯示會員 */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	MainActivity main;

	/** 登入類別與 UdnMemberStorage 的資料庫是整個行程共用的 static：每個測試是新的行程 */
	@Before
	public void newProcess() throws Exception {
		// Each login class keeps its instance in a static field named m plus its simple name, for
		// example mUdnLogin in UdnLogin. Because the field is static, f.set(null, null) needs no
		// target object.
		for (Class<?> c : new Class<?>[] { UdnLogin.class, FBLogin.class, GPlusLogin.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("m" + c.getSimpleName());
			f.setAccessible(true);
			f.set(null, null);
		}
		// UdnMemberStorage's static fsql is cleared the same way, so its database reference is not
		// reused from an earlier test.
		java.lang.reflect.Field fsql = com.galmebex.member.udnserver.UdnMemberStorage.class.getDeclaredField("fsql");
		fsql.setAccessible(true);
		fsql.set(null, null);
	}

	/** 啟動畫面 -> MainActivity -> 首頁「會員登入」 */
	static MainActivity openMemberPage() {
		// idleFor moves the paused main looper's clock on two seconds so the splash's delayed
		// hand-off runs. Robolectric only records the started intent, so it is replayed by hand
		// into a real MainActivity.
		APP_CoverAnimationPage splash = Robolectric.buildActivity(APP_CoverAnimationPage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.home_member).performClick();
		// Runs what the click posted, so the member page's fields exist before the caller looks
		// them up.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** 等「登入成功」對話框，按確定回到首頁 */
	static void confirmLogin() throws Exception {
		// Login finishes off the main thread, so this polls. The dialog must be showing and carry
		// exactly the success message, so an error dialog or an older dialog does not count.
		waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& "登入成功".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted, so the home screen and drawer are up to date when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the drawer header text that the tests compare with a member name or the guest label.
	 */
	static String drawerName(MainActivity main) {
		return ((TextView) main.findViewById(R.id.drawer_user_name)).getText().toString();
	}

	@Test
	public void udnLoginShowsMemberAndSyncsFavourites() throws Exception {
		MainActivity main = openMemberPage();
		((EditText) main.findViewById(R.id.member_login_mail)).setText("lin.yating@example.com");
		((EditText) main.findViewById(R.id.member_login_pwd)).setText("taipei101");
		main.findViewById(R.id.member_login_button).performClick();
		confirmLogin();

		assertEquals("lin.yating", drawerName(main));
		// A non-empty avatar file shows the profile image was fetched and written, not just
		// created.
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
		// 會員的收藏與公車群組由會員伺服器取回
		File groups = new File(main.getFilesDir(), "BusGroup/bus_group.json");
		// Favourites and bus groups arrive after the success dialog, so the file is polled. length
		// > 0 also rules out a file that exists but is not yet written.
		waitUntil(() -> groups.exists() && groups.length() > 0);
		assertTrue(new String(Files.readAllBytes(groups.toPath()), "UTF-8").contains("上班"));

		// 點抽屜上方的會員名稱登出：回到訪客，收藏、頭像清掉，收藏同步關閉
		FavoriteSQLite favourites = new FavoriteSQLite(main);
		// Waiting for at least one favourite first means the zero count after logout shows they
		// were cleared, not that sync had not arrived yet.
		waitUntil(() -> favourites.getFavoriteAll().getCount() > 0);
		// The drawer header asks for confirmation, and the positive button confirms the logout.
		main.findViewById(R.id.drawer_user).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("訪客", drawerName(main));
		// The default here is "", so this only passes if logout wrote guest explicitly.
		assertEquals("guest", main.getSharedPreferences("MemberID", 0).getString("userid", ""));
		assertEquals(0, favourites.getFavoriteAll().getCount());
		assertFalse(new File(main.getFilesDir(), "userdata/userimg.png").exists());
		// Logout also switches favourite sync off in its own preferences file.
		assertEquals("off", main.getSharedPreferences("sync_select", 0).getString("sync_select", ""));
	}

	/** 手機上有兩個 Google 帳號，選第二個：存下的是第二個帳號的人與 e-mail */
	@Test
	public void googleLoginWithTheChosenAccount() throws Exception {
		// Two com.google accounts are registered before any activity starts, so the chooser can
		// list both, with the second one at index 1.
		for (String name : new String[] { "wang.shufen@gmail.com", "huang.jianhong@gmail.com" }) {
			shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
		MainActivity main = openMemberPage();
		main.findViewById(R.id.member_gplus_login).performClick();
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("huang.jianhong@gmail.com", choose.getListView().getAdapter().getItem(1));
		// Choosing item 1 picks the second account, and the stored profile below must belong to
		// it.
		shadowOf(choose).clickOnItem(1);
		confirmLogin();

		assertEquals("黃建宏", drawerName(main));
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
		// user_data.json holds the stored profile. Passing it as the assertion message prints its
		// content when the check fails.
		String stored = new String(Files.readAllBytes(new File(main.getFilesDir(), "userdata/user_data.json").toPath()), "UTF-8");
		assertTrue(stored, stored.contains("huang.jianhong@gmail.com"));
	}

	/** 選第二個帳號後 Google 授權畫面按同意：重新登入的仍是第二個帳號 */
	@Test
	public void googleConsentKeepsTheChosenAccount() throws Exception {
		for (String name : new String[] { "wang.shufen@gmail.com", "huang.jianhong@gmail.com" }) {
			shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
		MainActivity main = openMemberPage();
		main.findViewById(R.id.member_gplus_login).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		confirmLogin();
		// onActivityResult is called directly with RESULT_OK, the way the consent screen returning
		// would deliver it. It must produce a second success dialog.
		com.galmebex.member.snslogin.GPlusLogin.getInstance(main).onActivityResult(0, Activity.RESULT_OK, null);
		confirmLogin();
		// After the repeated login, the stored profile must still name the second account, not the
		// first.
		String stored = new String(Files.readAllBytes(new File(main.getFilesDir(), "userdata/user_data.json").toPath()), "UTF-8");
		assertTrue(stored, stored.contains("huang.jianhong@gmail.com"));
	}

	/** MainActivity 也會由推播通知直接開啟 (沒有經過啟動畫面) */
	@Test
	public void facebookLoginInAppOpenedFromANotification() throws Exception {
		// MainActivity is built straight from an intent carrying push_title, without passing
		// through the splash.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("push_title", "捷運淡水線恢復正常營運")).setup().get();
		main.findViewById(R.id.home_member).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Facebook 登入畫面取消：進度框關掉，仍是訪客；再登入一次，畫面回傳成功才登入
		main.findViewById(R.id.member_fb_login).performClick();
		// The Facebook sign-in is started for result. Its intent is kept so a result can be fed
		// back with receiveResult.
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After a cancel, the progress dialog must be closed and the drawer must still show the
		// guest.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals("訪客", drawerName(main));
		main.findViewById(R.id.member_fb_login).performClick();
		signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		// The second attempt answers RESULT_OK with an empty intent, and that alone must lead to
		// the success dialog.
		shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
		confirmLogin();

		assertEquals("臉書測試會員", drawerName(main));
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
	}

	/** 會員開著收藏同步時，按愛心的停車場送到會員伺服器；在設定關掉同步後，取消愛心不再送出 */
	@Test
	public void heartIsSyncedOnlyWhileSyncIsOn() throws Exception {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The car park list is built from a last known GPS position, so one is set before any
		// activity starts.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestPlaces.taipeiMainStation());
		MainActivity main = openMemberPage();
		((EditText) main.findViewById(R.id.member_login_mail)).setText("chen.chihhao@example.com");
		((EditText) main.findViewById(R.id.member_login_pwd)).setText("danshui88");
		main.findViewById(R.id.member_login_button).performClick();
		confirmLogin();
		// The stored userid keys the server lookups below. With the guest default, a login that
		// was never stored would make them query the wrong account.
		String uid = main.getSharedPreferences("MemberID", 0).getString("userid", "guest");

		// 首頁「停車」-> 京站停車場 -> 愛心
		main.findViewById(R.id.home_carparking).performClick();
		// Each activity start is replayed by hand: home, then CarParking_Page, then
		// CarParking_ContentPage from the clicked row.
		CarParking_Page page = Robolectric.buildActivity(CarParking_Page.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) page.findViewById(R.id.carparking_listView);
		// More than one row is required because row 1 is clicked next.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		CarParking_ContentPage lot = Robolectric.buildActivity(CarParking_ContentPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
		lot.findViewById(R.id.carparking_content_favorite).performClick();
		// The heart is sent to the server asynchronously, so the server's favourites are polled
		// until a carparking entry appears.
		waitUntil(() -> serverFavourites(uid).contains("carparking"));

		// 抽屜「設定」關掉收藏同步，再取消愛心：伺服器上的收藏不變
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// Drawer row 1 is the settings page.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Switch sync = (Switch) main.findViewById(R.id.sync_switch_button);
		// The switch being on after member login is the precondition for turning it off.
		assertTrue(sync.isChecked());
		sync.performClick();
		assertEquals("off", main.getSharedPreferences("sync_select", 0).getString("sync_select", ""));
		lot.findViewById(R.id.carparking_content_favorite).performClick();
		// With sync off nothing should reach the server, so there is nothing to poll for. The test
		// waits a second, drains the looper, then checks the entry is still there.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(serverFavourites(uid).contains("carparking"));
	}

	/**
	 * Returns the whole body, because the \A delimiter makes Scanner yield everything as one
	 * token. Any failure, including next() on an empty body, returns "", which callers read as not
	 * containing the entry.
	 */
	static String serverFavourites(String uid) {
		try (InputStream in = new URL(API_Connection.SyncMember_Get + uid).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			return "";
		}
	}

}
