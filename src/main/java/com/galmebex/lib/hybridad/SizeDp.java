/*
 * Size2D whose width and height are in dp, turned into pixels for a given Context through
 * Utility.dpsToPixels.
 */
package com.galmebex.lib.hybridad;

import android.content.Context;

import com.galmebex.lib.hybridad.ericlib.Size2D;
import com.galmebex.lib.hybridad.ericlib.Utility;

public class SizeDp extends Size2D {
    public int getWidthPixel(Context context) {
        return Utility.dpsToPixels(context, width);
    }

    public int getHeightPixel(Context context) {
        return Utility.dpsToPixels(context, height);
    }
}
