/*
 * Closes an open Spinner drop-down by calling Spinner's own onDetachedFromWindow through
 * reflection; any failure is only logged through Utility.logE.
 */
package com.galmebex.lib.hybridad.ericlib.view;

import android.widget.Spinner;

import com.galmebex.lib.hybridad.ericlib.Utility;

import java.lang.reflect.Method;

public class SpinnerEx {

    /**
     * 收起Spinner的下拉清單; Spinner沒有公開的關閉方法, 它在onDetachedFromWindow裡會關掉popup
     */
    public static void hideSpinnerDropDown(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            // The method is protected, so it must be made accessible before invoke.
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            Utility.logE("hideSpinnerDropDown(): e = " + e);
        }
    }
}
