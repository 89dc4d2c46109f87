/*
 * Base class for drawing pens. It keeps colour, alpha and size settings, and subclasses turn touch
 * events into marks, returning the area they drew as a Rect, or null. Size is held as a percentage
 * between minSize and maxSize. Copies are made by copy(); for pens built from the board this goes
 * through copyOfOwnKind, which creates a new instance of the runtime class and then uses
 * withSettings to carry colour, alpha and size across.
 */
package ixtafen.drawboard.brush;

import android.graphics.Canvas;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;

import ixtafen.drawboard.Point;
import ixtafen.drawboard.drawpad.DrawingView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public abstract class Brush implements Cloneable {
    protected Queue<Point> points = new LinkedList<Point>();
    protected int color;
    public int type;
    protected String name;
    private PorterDuffXfermode xfermode;

    protected boolean scaleWithZoom = false;
    /**
     * A percentage. StampBrush maps it to 0-255 and keeps it at 5 or more.
     */
    public int alpha = 100;
    /**
     * Position of the size between minSize and maxSize, from 0 to 100.
     */
    public int sizeProgress = 100;
    public float size = 100;
    public float minSize = 0;
    public float maxSize = 100;

    @Override
    public Object clone() {
        return copy();
    }

    public abstract void setAlpha(int alpha);

    /**
     * 设置颜色ARGB颜色
     */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean ready = false;

    public Rect onTouchUp(Canvas canvas, Point point) {
        return null;
    }

    public Rect onTouchDown(Canvas canvas, Point point) {
        return null;
    }

    public abstract Rect onTouchMove(Canvas canvas, Point point);

    public abstract void recycle();

    public abstract String getName();

    public abstract Brush copy();

    /** Gives a pen's copy this brush's colour, alpha and size; each copy() ends with it. */
    protected Brush withSettings(Brush b) {
        b.setColor(getColor());
        // For StampBrush, setAlpha rebuilds the bitmap with the copy's old size. setSizeProgress
        // then rebuilds it again with both new values.
        b.setAlpha(alpha);
        b.setSizeProgress(sizeProgress);
        return b;
    }

    /** A pen of this brush's own kind, made by its constructor that takes the board, with this brush's settings. */
    protected Brush copyOfOwnKind(DrawingView view) {
        try {
            // getConstructor only finds a public constructor that takes exactly one DrawingView.
            // Without one, the NoSuchMethodException is rethrown as IllegalStateException.
            return withSettings(getClass().getConstructor(DrawingView.class).newInstance(view));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startStroke(float x, float y, long time) {
    }

    public void drawOverlay(Canvas canvas, ArrayList<Point> pointsArray, Point point) {
    }

    public void setXfermode(PorterDuffXfermode xfermode) {
        this.xfermode = xfermode;
    }

    public Xfermode getXfermode() {
        return xfermode;
    }

    public float getWidth() {
        return 0f;
    }

    public boolean isScaleWithZoom() {
        return scaleWithZoom;
    }

    public void setSizeProgress(int progress) {
        sizeProgress = progress;
    }

    public void setSize(float s) {
        // For example, minSize 10, maxSize 110 and s 60 give (60 − 10) / 100 * 100 = 50.
        setSizeProgress((int) ((s - minSize) / (maxSize - minSize) * 100));
    }

    public int getSizeProgress() {
        // Computed from the size field rather than read from sizeProgress.
        return (int) ((size - minSize) / (maxSize - minSize) * 100);
    }
}
