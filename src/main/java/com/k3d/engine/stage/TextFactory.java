/*
 * Renders text as a new, caller-owned bitmap by passing Color.DKGRAY to TextLabel.renderText.
 */
package com.k3d.engine.stage;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.k3d.engine.text.TextLabel;

/**
 * Text bitmaps in the default colour.
 */
public class TextFactory {
    public static Bitmap createText(int sizePx, String font, String text) {
        return TextLabel.renderText(sizePx, font, text, Color.DKGRAY);
    }
}
