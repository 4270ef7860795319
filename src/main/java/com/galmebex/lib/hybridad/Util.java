/*
 * Keeps a boolean preference recording that the finger motion has been done, and destroys a
 * WebView after a delay.
 */
package com.galmebex.lib.hybridad;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.galmebex.lib.hybridad.ericlib.Utility;

public class Util {
    private Util() {}

    public final static String PREF_KEY_FINGER_MOTION_IS_DONE = "fingerMotionIsDone";
    /**
     * Reads false until registerFingerMotionIsDone stores true; nothing shown here clears it.
     */
    public static boolean isFingerMotionDone(@NonNull Context context) {
        return Utility.Preference.getInstance(context).getBoolean(PREF_KEY_FINGER_MOTION_IS_DONE, false);
    }

    public static void registerFingerMotionIsDone(@NonNull Context context) {
        Utility.Preference.getInstance(context).putBoolean(PREF_KEY_FINGER_MOTION_IS_DONE, true);
    }

    // Destroy later so the zoom controls can fade out first
    public static void destroyWebView(@NonNull final WebView webView) {
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, usually the main thread. The delay is the zoom controls timeout plus one
        // second.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        }, ViewConfiguration.getZoomControlsTimeout() + 1000);

    }
}
