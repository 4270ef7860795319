/*
 * Sizes a wrapped ImageView's layout params from a target width or height and the image's
 * proportions, then sets the bitmap or drawable. Each display method works from a height-to-width
 * ratio and derives the missing dimension with a truncating int cast. It hands both sizes to
 * ViewEx.setAspect, so the view must already have layout params.
 */
package com.galmebex.lib.hybridad.ericlib.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewEx {

    // Field(s):
    private ImageView mImgView;

    // Constructor(s):
    public ImageViewEx(ImageView imgView) {
        mImgView = imgView;
    }

    /**
     * Uses minimum sizes, which are 0 for drawables without an intrinsic size; the resulting Ratio
     * divides width by height, the inverse of what the display methods return.
     */
    public static Ratio getAspectRatio(Drawable drawable) {
        Ratio ratio = new Ratio();
        ratio.width = drawable.getMinimumWidth();
        ratio.height = drawable.getMinimumHeight();
        return ratio;
    }

    public void displayWithCustomizeAspectRatio(Bitmap bitmap, int expectWidth, double heightRatio) {
        // Here the caller supplies the ratio directly, e.g. width 400 and heightRatio 0.75 give a
        // 300-pixel height.
        int imgH = (int) (expectWidth * heightRatio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, expectWidth, imgH);
        mImgView.setImageBitmap(bitmap);
    }

    public void displayWithCustomizeAspectRatio(Drawable drawable, int expectWidth, double heightRatio) {
        int imgH = (int) (expectWidth * heightRatio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, expectWidth, imgH);
        mImgView.setImageDrawable(drawable);
    }

    /**
     * Reuses the drawable already in the view, so the view must hold one.
     */
    public double displayWithCustomizeHeight(int expectHeight) {
        return displayWithCustomizeHeight(mImgView.getDrawable(), expectHeight);
    }

    public double displayWithCustomizeHeight(Bitmap bitmap, int expectHeight) {
        // Height over width: a 200x100 bitmap gives 0.5, so expectHeight 300 yields width 600.
        double ratio = (double)bitmap.getHeight() / bitmap.getWidth();
        int imgW = (int) (expectHeight / ratio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, imgW, expectHeight);
        mImgView.setImageBitmap(bitmap);
        return ratio;
    }

    public double displayWithCustomizeHeight(Drawable drawable, int expectHeight) {
        double ratio = (double)drawable.getMinimumHeight() / drawable.getMinimumWidth();
        int imgW = (int) (expectHeight / ratio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, imgW, expectHeight);
        mImgView.setImageDrawable(drawable);
        return ratio;
    }

    public double displayWithCustomizeWidth(int expectWidth) {
        return displayWithCustomizeWidth(mImgView.getDrawable(), expectWidth);
    }

    public double displayWithCustomizeWidth(Bitmap bitmap, int expectWidth) {
        double ratio = (double)bitmap.getHeight() / bitmap.getWidth();
        // The width is kept exactly and the height truncated, e.g. width 333 at ratio 0.5 gives
        // height 166.
        int imgH = (int) (expectWidth * ratio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, expectWidth, imgH);
        mImgView.setImageBitmap(bitmap);
        return ratio;
    }

    public double displayWithCustomizeWidth(Drawable drawable, int expectWidth) {
        double ratio = (double)drawable.getMinimumHeight() / drawable.getMinimumWidth();
        int imgH = (int) (expectWidth * ratio);
        prvPrepareDisplayWithCustomizeAspect(mImgView, expectWidth, imgH);
        mImgView.setImageDrawable(drawable);
        return ratio;
    }

    private void prvPrepareDisplayWithCustomizeAspect(ImageView imgView, int imgW, int imgH) {
        ViewEx.setAspect(mImgView, imgW, imgH);
    }

    // Inner Class(es):

    public static class Ratio {
        public int width;
        public int height;

        public double getRatio() {
            return (double)width / height;
        }
    }
}
