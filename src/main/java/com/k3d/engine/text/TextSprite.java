package com.k3d.engine.text;

import android.graphics.Bitmap;

/**
 * A text label; CoverSprite takes it as its label.
 */
public class TextSprite extends TextLabel {

    /**
     * Adds nothing to TextLabel.
     */
    public TextSprite(Bitmap bitmap) {
        super(bitmap);
    }

}
