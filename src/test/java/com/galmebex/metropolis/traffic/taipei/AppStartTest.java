/*
 * Checks the cold start under Robolectric with native graphics. The splash is advanced two seconds
 * until it starts MainActivity and finishes, and that intent is replayed into a real MainActivity.
 * The test then asserts the home fragment, its ten entries and the five drawer rows in order. save
 * renders the window's decor view into a bitmap and writes it as a PNG under target, once for the
 * home screen and once with the drawer open.
 */
package com.galmebex.metropolis.traffic.taipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: splash -> MainActivity with the home screen and the drawer; saves target/app-start*.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void splashOpensHomeAndDrawer() throws Exception {
		APP_CoverAnimationPage splash = Robolectric.buildActivity(APP_CoverAnimationPage.class).setup().get();
		// Without moving the looper clock on, the splash's delayed hand-off would not run and no
		// next activity would be recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof FragmentHomepage);
		int[] entries = { R.id.home_bus, R.id.home_ubike, R.id.home_mrt, R.id.home_hsr, R.id.home_carparking,
				R.id.home_news, R.id.home_offer, R.id.home_government, R.id.home_member, R.id.home_moreapp };
		for (int id : entries) {
			assertTrue(main.findViewById(id).isShown());
		}
		assertEquals("公車", ((TextView) main.findViewById(R.id.home_bus)).getText().toString());
		save(main, "app-start.png");

		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The drawer is opened without animation. The idle still lets layout settle before its
		// rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		String[] rows = { "首頁", "設定", "資訊來源", "分享APP", "關於我們" };
		// A ListView only has children for laid-out rows, so this also shows all five rows fit on
		// screen at once.
		assertEquals(rows.length, list.getChildCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			assertTrue(row.isShown());
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.drawtext)).getText().toString());
		}
		save(main, "app-start-drawer.png");
	}

	private static void save(MainActivity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so save must run after layout.
		// createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
