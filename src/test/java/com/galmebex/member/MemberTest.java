package com.galmebex.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galmebex.member.snslogin.FBLogin;
import com.galmebex.member.snslogin.GPlusLogin;
import com.galmebex.member.snslogin.UdnLogin;
import com.galmebex.metropolis.traffic.taipei.APP_CoverAnimationPage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** S7 會員登入 (會員帳號、Google、Facebook) 由首頁的「會員登入」開始，經會員伺服器 (後端替身) 存好會員，抽屜顯示會員 */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	MainActivity main;

	/** 登入類別是整個行程共用的 singleton：每個測試是新的行程 */
	@Before
	public void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { UdnLogin.class, FBLogin.class, GPlusLogin.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("m" + c.getSimpleName());
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** 啟動畫面 -> MainActivity -> 首頁「會員登入」 */
	static MainActivity openMemberPage() {
		APP_CoverAnimationPage splash = Robolectric.buildActivity(APP_CoverAnimationPage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.home_member).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void waitUntil(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** 等「登入成功」對話框，按確定回到首頁 */
	static void confirmLogin() throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& "登入成功".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
		// 會員的收藏與公車群組由會員伺服器取回
		File groups = new File(main.getFilesDir(), "BusGroup/bus_group.json");
		waitUntil(() -> groups.exists() && groups.length() > 0);
		assertTrue(new String(Files.readAllBytes(groups.toPath()), "UTF-8").contains("上班"));
	}

	@Test
	public void googleLoginWithTheDevicesAccount() throws Exception {
		shadowOf(AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()))
				.addAccount(new Account("wang.shufen@gmail.com", "com.google"));
		MainActivity main = openMemberPage();
		main.findViewById(R.id.member_gplus_login).performClick();
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("wang.shufen@gmail.com", choose.getListView().getAdapter().getItem(0));
		shadowOf(choose).clickOnItem(0);
		confirmLogin();

		assertEquals("王淑芬", drawerName(main));
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
	}

	@Test
	public void facebookLogin() throws Exception {
		MainActivity main = openMemberPage();
		main.findViewById(R.id.member_fb_login).performClick();
		confirmLogin();

		assertEquals("臉書測試會員", drawerName(main));
		assertTrue(new File(main.getFilesDir(), "userdata/userimg.png").length() > 0);
	}
}
