package com.k3d.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.k3d.engine.core.Renderer;
import com.k3d.engine.image.BitmapUtil;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.vos.Vec3s;

import java.io.IOException;
import java.io.InputStream;

/**
 * The engine's shared state (last pointer position, clock) and its helpers: pixel to model units
 * (256 px a unit, y and z pointing the other way), quads, bitmaps, screen positions of nodes.
 */
public class ColorBuffers {

    /** Last pointer position in px. */
    public static float touchX;
    public static float touchY;

    /** Engine clock in ms, for taps, flings and tweens. */
    public static long currentTime;
    /** Wall time in ms. */
    public static long nowMillis;

    /** Brings the clocks up to now. */
    public static void tick(Renderer renderer) {
        currentTime = renderer.getTimer().getTime();
        nowMillis = System.currentTimeMillis();
    }

    /**
     * 256 px make one model unit: 512 px gives 2.
     */
    public static float toX(float px, SceneNode node) {
        return px / 256;
    }

    /**
     * Negated because screen y grows downward and model y upward: 128 px gives -0.5.
     */
    public static float toY(float px, SceneNode node) {
        return -px / 256;
    }

    /**
     * Negated like y: 256 px gives -1.
     */
    public static float toZ(float px, SceneNode node) {
        return -px / 256;
    }

    /** px in model units. */
    public static float toUnits(float px) {
        return px / 256;
    }

    /** The two triangles (a, b, c) and (a, c, d). */
    public static void addQuad(SceneNode node, int a, int b, int c, int d) {
        // Both triangles share a and c, so pass the corners in order around the quad.
        node.getBuffer().add(a, b, c);
        node.getBuffer().add(a, c, d);
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId, BitmapUtil.options);
    }

    /** A bitmap from the assets, or null when it can't be read. */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        // The stream is closed in finally whether decoding works or not; a failure to open or
        // close gives null.
        try {
            InputStream in = context.getAssets().open(assetPath);
            try {
                return BitmapFactory.decodeStream(in, null, BitmapUtil.options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the screen point (px, origin top left) is on the node's rectangle: its size
     * (pivotX x pivotY) at its position, with its parents' positions and scales.
     */
    public static boolean hitTest(SceneNode node, float x, float y) {
        // Node offsets are px from the screen centre, so the centre is added to compare with
        // top-left px.
        float cx = Renderer.width / 2 + computeOffsetX(node);
        float cy = Renderer.height / 2 + computeOffsetY(node);
        float hw = node.pivotX * worldScaleX(node) / 2;
        float hh = node.pivotY * worldScaleY(node) / 2;
        // abs on the half sizes lets a node with a negative scale still be hit.
        return Math.abs(x - cx) <= Math.abs(hw) && Math.abs(y - cy) <= Math.abs(hh);
    }

    /** The node's x on screen, from the centre, as setX takes it. */
    public static float computeOffsetX(SceneNode node) {
        float x = 0;
        // Walks up from the node: each parent scales the offset so far and adds its own position.
        // Child x 10 under a parent at 100 with scale 2 gives 100 + 2 * 10 = 120.
        for (SceneNode n = node; n != null; n = parentOf(n)) {
            x = n.getX() + n.getScaleX() * x;
        }
        return x;
    }

    /** The node's y on screen, from the centre, as setY takes it. */
    public static float computeOffsetY(SceneNode node) {
        float y = 0;
        for (SceneNode n = node; n != null; n = parentOf(n)) {
            y = n.getY() + n.getScaleY() * y;
        }
        return y;
    }

    /** The node's scale on screen, its parents' included. */
    public static float worldScaleX(SceneNode node) {
        float s = 1;
        for (SceneNode n = node; n != null; n = parentOf(n)) {
            s *= n.getScaleX();
        }
        return s;
    }

    public static float worldScaleY(SceneNode node) {
        float s = 1;
        for (SceneNode n = node; n != null; n = parentOf(n)) {
            s *= n.getScaleY();
        }
        return s;
    }

    private static SceneNode parentOf(SceneNode node) {
        // The walk stops at the first parent that is not a SceneNode, such as the Renderer root.
        return node.getParent() instanceof SceneNode ? (SceneNode) node.getParent() : null;
    }

    /** The gap when columns cells of the size share the total: (total - columns*cell)/(columns+1). */
    public static float computeSpacing(int total, int cell, int columns) {
        // Total 1080, cell 300, 3 columns gives (1080 - 900) / 4 = 45; the float divisor keeps the
        // fraction.
        return (total - columns * cell) / (columns + 1f);
    }

    /** A design font size for this screen. */
    public static int fontSize(int size) {
        // Truncated toward zero: 25 at scale 0.5 gives 12.
        return (int) (size * EngineConfig.scale);
    }

    /** A copy of the node's tint. */
    public static Vec3s colorOf(SceneNode node) {
        Vec3s c = node.getColor();
        // A new Vec3s, so changing it leaves the node's colour as it is.
        return new Vec3s(c.x, c.y, c.z, c.alpha);
    }

    /** A design size in px for this screen. */
    public static float scaleOf(float px) {
        return px * EngineConfig.scale;
    }
}
