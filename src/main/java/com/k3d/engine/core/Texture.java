package com.k3d.engine.core;

import android.graphics.Bitmap;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;

/**
 * A GL texture owned by app code, registered in the TextureManager under a generated key that
 * nodes take as their texture. Built on the GL thread.
 */
public class Texture {
    /**
     * Shared by all instances and subclasses, so every key is unique; built only on the GL thread.
     */
    private static int counter = 0;

    private final String name;
    private int width;
    private int height;

    public Texture(int drawableResId, boolean mipmap) {
        this(ColorBuffers.loadBitmap(Engine.getContext(), drawableResId), mipmap, true);
    }

    /** The bitmap stays the caller's; it may be null, which gives an empty texture. */
    public Texture(Bitmap bitmap, boolean mipmap) {
        this(bitmap, mipmap, false);
    }

    private Texture(Bitmap bitmap, boolean mipmap, boolean recycle) {
        counter++;
        // For example, the third texture created is "Texture3"; a subclass uses its own simple
        // name with the same counter.
        name = getClass().getSimpleName() + counter;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        Engine.getTextureManager().addTexture(bitmap, name, mipmap);
        // Only the resource constructor loads its own bitmap, so only that one is recycled, after
        // the upload has read its pixels.
        if (recycle) {
            bitmap.recycle();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The texture key. */
    public String getName() {
        return name;
    }

    /**
     * The key's GL texture lives until this is called.
     */
    public void release() {
        Engine.getTextureManager().unloadTexture(name);
    }
}
