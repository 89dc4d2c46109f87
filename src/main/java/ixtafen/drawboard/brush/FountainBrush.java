/*
 * Draws a smooth pen stroke whose width changes with pointer speed. It draws straight into the
 * shared cache bitmap rather than the canvas the touch handlers receive. startStroke must run
 * first: it maps the touch to image coordinates, seeds three rolling points (oldPoint, prevPoint,
 * latestPoint) and resets the width state. Each onTouchMove shifts those points, smooths the speed
 * into a width and draws one quadratic curve as a run of round dots whose width ramps between two
 * values. onTouchUp draws a last curve that narrows to zero.
 */
package ixtafen.drawboard.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

import java.util.ArrayList;

public class FountainBrush extends Brush {
    private Paint paint = new Paint();
    private Paint outlinePaint;
    private ArrayList<Point> activePoints = new ArrayList<>();
    private Point lastPoint;
    private Point latestPoint;
    private Point prevPoint;
    private Point oldPoint;
    float startWidth = 2;
    float endWidth = 10;
    private int penSize = 5;
    private float lastVelocity;
    private float lastWidth;
    private float smoothing = 0.1f;

    private Path path = new Path();
    /**
     * The cache bitmap is taken once, at construction, and every segment is drawn into
     * cacheCanvas; the canvas argument of the touch handlers is ignored.
     */
    Bitmap cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
    Canvas cacheCanvas = new Canvas(cacheBitmap);
    private ArrayList<Point> pointHistory = new ArrayList<>();

    @Override
    public Object clone() {
        return copy();
    }

    public FountainBrush(DrawingView dv) {
        penSize = (int) BoardGlobals.context.getResources().getDimension(R.dimen.fountain_pensize);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize);
        paint.setColor(BoardGlobals.penColor);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeWidth(penSize);
        outlinePaint.setColor(Color.BLACK);

        setColor(BoardGlobals.penColor);
        size = BoardGlobals.context.getResources().getDimension(R.dimen.fountain_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.fountain_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.fountain_pensize_max);
        setSize(size);
        scaleWithZoom = true;
    }

    @Override
    public void startStroke(float x, float y, long timestamp) {
        paint.setColor(getColor());
        // (alpha / 100f) * 100f reduces to alpha, so the paint alpha is alpha + 2; for example,
        // alpha 50 gives 52.
        paint.setAlpha((int) ((alpha / 100f) * 100f + 2));
        // Maps sizeProgress linearly onto minSize..maxSize; with min 2, max 10 and progress 50
        // this gives 0.5 * 8 + 2 = 6.
        paint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);
        penSize = (int) (sizeProgress / 100f * (maxSize - minSize) + minSize);
        // For progress 0..100 the smoothing factor runs from 0.1 to 0.6, so larger pens react
        // faster to speed changes.
        smoothing = 0.1f + (sizeProgress / 100f) * 0.5f;
        lastPoint = null;
        pointHistory.clear();
        activePoints.clear();
        path.reset();
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // Converts from screen to image space as (x - imageX) / scale; for example, x = 300,
        // imageX = 100 and scale = 2 give 100.
        latestPoint = new Point(-imageX * (1f / scale) + (1f / scale) * x, -imageY * (1f / scale) + (1f / scale) * y, timestamp);
        // All three points start equal, so the first segment's curve collapses onto the touch-down
        // point.
        prevPoint = latestPoint;
        oldPoint = prevPoint;
        lastVelocity = 0;
        lastWidth = calcWidth(0);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point p) {
        if (p == null) return null;
        oldPoint = prevPoint;
        prevPoint = latestPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();

        latestPoint = new Point(-imageX * (1f / scale) + p.x * (1f / scale), -imageY * (1f / scale) + (1f / scale) * p.y, p.time);

        float velocity = latestPoint.velocityTo(prevPoint);
        Logger.error("velocity:" + velocity);
        // A non-finite speed is reset to 0 so it cannot carry through lastVelocity into every
        // later width.
        if (Float.isInfinite(velocity)) velocity = 0;
        if (Float.isNaN(velocity)) velocity = 0;
        // Exponential smoothing: with smoothing 0.1, a raw speed of 20 and a previous value of 0,
        // the result is 0.1 * 20 + 0.9 * 0 = 2.
        velocity = (smoothing * velocity) + ((1 - smoothing) * lastVelocity);
        float strokeWidth = calcWidth(velocity);
        // Keeps the width at penSize or above, even if the smoothed speed is negative.
        if (strokeWidth < penSize) strokeWidth = penSize;
        drawSegment(cacheCanvas, paint, lastWidth, strokeWidth);
        lastVelocity = velocity;
        lastWidth = strokeWidth;
        BoardGlobals.cacheView.invalidate();
        return null;
    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point p) {
        oldPoint = prevPoint;
        prevPoint = latestPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();

        // The end point takes the current clock time, not p.time; p is read without a null check.
        latestPoint = new Point(-imageX * (1f / scale) + p.x * (1f / scale), -imageY * (1f / scale) + (1f / scale) * p.y, System.currentTimeMillis());

        // The end width of 0 makes the last curve taper from lastWidth down to nothing.
        float strokeWidth = 0;
        drawSegment(cacheCanvas, paint, lastWidth, strokeWidth);
        return null;
    }

    private float calcWidth(float velocity) {
        return penSize + velocity;
    }

    @Override
    public float getWidth() {
        return penSize * 10;
    }

    @Override
    public void recycle() {

    }

    @Override
    public String getName() {
        return "FountainBrush";
    }

    @Override
    public Brush copy() {
        return withSettings(new FountainBrush(BoardGlobals.drawingView));
    }

    private Point midpoint(Point p1, Point p2) {
        // The time field is averaged with integer division, so its fractional part is dropped.
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time) / 2);
    }


    /**
     * Draws a quadratic curve from the midpoint of (old, prev) to the midpoint of (prev, latest),
     * with prevPoint as control. Consecutive segments share a midpoint, so the strokes join
     * without corners.
     */
    private void drawSegment(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        Point mid1 = midpoint(prevPoint, oldPoint);
        Point mid2 = midpoint(latestPoint, prevPoint);
        drawCurve(canvas, mid1, prevPoint, mid2, paint, startWidth, endWidth);
    }

    private void drawCurve(Canvas canvas, Point p1, Point p2, Point p3, Paint paint, float startWidth, float endWidth) {
        float widthDelta = endWidth - startWidth;

        // Steps t by 0.01 in float, which gives about 100 samples. Each sample is found by de
        // Casteljau: it lerps along both legs and then between the results.
        for (float i = 0; i < 1; i += 0.01) {
            float x1 = lerp(p1.x, p2.x, i);
            float y1 = lerp(p1.y, p2.y, i);

            float x2 = lerp(p2.x, p3.x, i);
            float y2 = lerp(p2.y, p3.y, i);

            float x = lerp(x1, x2, i);
            float y = lerp(y1, y2, i);

            // Changes the shared paint's stroke width, so after the loop the paint keeps the last
            // sample's width. The t = 0 sample is skipped and never drawn.
            paint.setStrokeWidth((widthDelta * i) + startWidth);
            if (i != 0)
                canvas.drawPoint(x, y, paint);
        }
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }


}
