package com.k3d.engine.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.k3d.engine.Engine;
import com.k3d.engine.sprite.BitmapMesh;

/**
 * A sprite showing a line of text rendered into a bitmap.
 */
public class TextLabel extends BitmapMesh {

    /**
     * Text labels are built from a bitmap, usually from renderText.
     */
    public TextLabel(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * The text in the colour at sizePx, on a transparent bitmap just large enough. font "" or a
     * family name such as "sans" picks the typeface.
     */
    public static Bitmap renderText(int sizePx, String font, String text, int argb) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(sizePx);
        paint.setColor(argb);
        // Null or "" gives Typeface.DEFAULT.
        paint.setTypeface(font == null || font.length() == 0 ? Typeface.DEFAULT : Typeface.create(font, Typeface.NORMAL));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Kept at least 1 px, since an empty text would otherwise give a zero-size bitmap.
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // For example, ascent -40 and descent 10 give a height of 50.
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent, so the tallest glyphs touch the top edge.
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        return bitmap;
    }

    /** Shows the bitmap instead, at its size. */
    public void setBitmap(Bitmap bitmap, boolean recycle) {
        // Reuses the label's key, so addTexture frees and replaces the previous texture.
        Engine.getTextureManager().addTexture(bitmap, textureKey, false);
        setFrameGrid(bitmap.getWidth(), bitmap.getHeight(), 1, 1);
        pivotX = bitmap.getWidth();
        pivotY = bitmap.getHeight();
        getMesh().applyTexture(textureKey);
        // Only recycle a bitmap the caller does not use again; the upload has already copied it.
        if (recycle) {
            bitmap.recycle();
        }
    }
}
