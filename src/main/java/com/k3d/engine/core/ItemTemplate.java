package com.k3d.engine.core;

/**
 * A texture shared by the items of a menu.
 */
public class ItemTemplate extends Texture {
    /**
     * Adds nothing to Texture; the type marks a menu's item texture.
     */
    public ItemTemplate(int drawableResId, boolean mipmap) {
        super(drawableResId, mipmap);
    }
}
