/*
 * Holds the shared decode options and two scalers: scaleBitmap returns a filtered, scaled copy
 * made through a matrix, and scaleBitmapWithColor draws the scaled source onto a new ARGB bitmap
 * filled with a colour.
 */
package com.k3d.engine.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap decoding options and scaling.
 */
public class BitmapUtil {

    /** Options the engine decodes bitmaps with; set by initConfig. */
    public static BitmapFactory.Options options;

    /**
     * Must run before options is read, because options is null until then; decodes become
     * ARGB_8888 and mutable.
     */
    public static void initConfig() {
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
    }

    public static Bitmap scaleBitmap(Bitmap src, float scale) {
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /** The bitmap scaled and drawn over a solid colour. */
    public static Bitmap scaleBitmapWithColor(Bitmap src, float scale, int color, boolean recycleSrc) {
        // Rounded and clamped to at least 1 px: a 3 px side at scale 0.1 rounds to 0 and becomes
        // 1, so createBitmap never gets a zero size.
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The source is recycled only after it has been drawn; with recycleSrc true, the caller
        // must not use src again.
        if (recycleSrc) {
            src.recycle();
        }
        return out;
    }
}
