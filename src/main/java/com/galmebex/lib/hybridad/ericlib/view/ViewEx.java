/*
 * Helpers around a single View, plus static view utilities: synthesizing a back-key press,
 * generating unique view ids on any API level, reading screen or parent-relative centers, and
 * editing layout params. Each layout setter changes the view's existing layout params in place and
 * passes them back through setLayoutParams, so the view must already have params. The gravity and
 * margin setters return false when the params type lacks that property.
 */
package com.galmebex.lib.hybridad.ericlib.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewEx {

    // Static Field(s):
    private static final AtomicInteger mNextGeneratedViewId = new AtomicInteger(1);

    // Field(s):
    private View mView;

    // Constructor(s):

    public ViewEx(View view) {
        mView = view;
    }

    // Method(s):

    public void dispatchKeyBackEvent() {
        // Sends a down event and then an up event, so the view sees one complete back press.
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Drop-in replacement for {@link View#generateViewId()} (which is only
     * available in <strong>API 17</strong> and up) that also works on older devices.
     */
    @SuppressLint("NewApi")
    public static int generateViewId() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = View.generateViewId();
        } else {
            int newValue;

            // Compare-and-set retries when another thread advanced the counter between the read
            // and the update, so no two callers get the same id; the id returned is the value
            // before the increment, so the first is 1, and at 0x00FFFFFF the counter wraps back to
            // 1.
            do {
                result = mNextGeneratedViewId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                // This is the same upper bound that aapt uses.
                newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (mNextGeneratedViewId.compareAndSet(result, newValue)) {
                    break;
                }
            } while (true);
        }
        return result;
    }

    public static ScreenLoc getCenterOnScreen(@NonNull View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        ScreenLoc screenLoc = new ScreenLoc(loc[0], loc[1]);

        // Integer halving truncates, so a 101-pixel-wide view at screen x 10 reports center x 60.
        screenLoc.x += view.getWidth() / 2;
        screenLoc.y += view.getHeight() / 2;
        return screenLoc;
    }

    public static ScreenLoc getLocationOnScreen(@NonNull View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        ScreenLoc screenLoc = new ScreenLoc(loc[0], loc[1]);
        return screenLoc;
    }

    public static float getCenterX(View view) {
        // Uses float halving and parent-relative coordinates, unlike the screen-based methods;
        // left 10 and width 101 give 60.5.
        return view.getLeft() + (view.getWidth() / 2f);
    }

    public static float getCenterY(View view) {
        return view.getTop() + (view.getHeight() / 2f);
    }

    public void setAspect(int width, int height) {
        setAspect(mView, width, height);
    }

    public void setAspect(int width, float heightRatio) {
        // Truncates the product, e.g. width 300 with ratio 0.5625 gives height 168.
        int height = (int) (width * heightRatio);
        setAspect(mView, width, height);
    }

    public static void setAspect(View view, int width, int height) {
        ViewGroup.LayoutParams lPara = view.getLayoutParams();
        lPara.width = width;
        lPara.height = height;
        // Passing the params back through setLayoutParams makes the view request a new layout for
        // the new size.
        view.setLayoutParams(lPara);
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams lPara = mView.getLayoutParams();
        lPara.height = height;
        mView.setLayoutParams(lPara);
    }

    public boolean setLayoutGravity(int gravity) {
        ViewGroup.LayoutParams lPara = mView.getLayoutParams();
        // Only LinearLayout and FrameLayout params expose a gravity field; other types are left
        // unchanged and reported with false.
        if (lPara instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lPara).gravity = gravity;
        } else if (lPara instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lPara).gravity = gravity;
        } else {
            return false;
        }
        mView.setLayoutParams(lPara);
        return true;
    }

    public boolean setMargins(int left, int top, int right, int bottom) {
        if (!(mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return false;
        }
        ViewGroup.MarginLayoutParams vgPara = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        vgPara.setMargins(left, top, right, bottom);
        mView.setLayoutParams(vgPara);
        return true;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams lPara = mView.getLayoutParams();
        lPara.width = width;
        mView.setLayoutParams(lPara);
    }


    // Inner Class(es):
    public static class ScreenLoc {
        public int x;
        public int y;

        public ScreenLoc(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
