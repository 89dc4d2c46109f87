package com.k3d.engine.core;

/**
 * A texture shared by the rows of a list as their background.
 */
public class ItemBackground extends Texture {
    public ItemBackground(int drawableResId, boolean mipmap) {
        super(drawableResId, mipmap);
    }

    /** The texture key. */
    public String getTextureKey() {
        // The key is the texture's name.
        return getName();
    }
}
