package com.k3d.engine.text;

import android.graphics.Bitmap;

/**
 * A text label; CoverSprite takes it as its label.
 */
public class TextSprite extends TextLabel {

    public TextSprite(Bitmap bitmap) {
        super(bitmap);
    }

    public static Bitmap createBitmap(int sizePx, String font, String text, int argb) {
        return renderText(sizePx, font, text, argb);
    }
}
