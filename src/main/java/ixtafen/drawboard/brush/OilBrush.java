/*
 * Draws an oil-style stroke onto the shared cache bitmap as a dense run of round dots along
 * smoothed quadratic curves. startStroke converts the touch point to image coordinates and seeds a
 * three-sample history. Each onTouchMove shifts that history, adds the new sample and draws one
 * curve segment. onTouchUp draws a final segment whose dot width tapers to 0. The paint is
 * round-capped, so each point is drawn as a filled circle whose diameter is the interpolated
 * width.
 */
package ixtafen.drawboard.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

import java.util.ArrayList;

public class OilBrush extends Brush {
    /**
     * Paint when user draws
     */
    private Paint paint;


    /**
     * Brush size in pixels
     */
    private int penSize;

    /**
     * Point list that is only cleared at the start of each stroke.
     */
    private ArrayList<Point> strokePoints = new ArrayList<Point>();


    float spacing = 2;

    float maxWidth = 10;

    /**
     * Weight of the new speed when smoothing the stroke speed
     */
    private float smoothing;

    /**
     * Path that is only reset, never drawn
     */
    private Path path;

    /**
     * Canvas over the cache view's bitmap; drawing goes here rather than to the canvas passed to
     * the touch methods.
     */
    Canvas canvas;
    Bitmap cacheBitmap;

    private ArrayList<Point> stamps;


    @Override
    public Object clone() {
        return copy();
    }

    public OilBrush(DrawingView drawingView) {
        stamps = new ArrayList<>();
        smoothing = 0.2f;
        penSize = (int)BoardGlobals.context.getResources().getDimension(R.dimen.oil_pensize);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(penSize);

        paint.setColor(BoardGlobals.penColor);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Style.STROKE);
        dotPaint.setStrokeJoin(Join.ROUND);
        dotPaint.setStrokeCap(Cap.ROUND);
        dotPaint.setStrokeWidth(penSize);
        dotPaint.setColor(0xff000000);

        path = new Path();

        setColor(BoardGlobals.penColor);

        size = BoardGlobals.context.getResources().getDimension(R.dimen.oil_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.oil_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.oil_pensize_max);

        setSize(size);
        scaleWithZoom = true;

        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        canvas = new Canvas(cacheBitmap);



    }

    private Point currPoint, prevPoint, prevPrevPoint, headPoint;
    private float smoothed;
    private float lastWidth;

    @Override
    public void startStroke(final float x, final float y, final long time) {
        paint.setColor(getColor());
        // Works out to alpha + 5, so an alpha of 50 gives 55.
        paint.setAlpha((int)(alpha/100f * 100 + 5));
        // Width maps sizeProgress linearly into [minSize, maxSize]: progress 50, minSize 10 and
        // maxSize 30 give 20.
        paint.setStrokeWidth((sizeProgress/100f) * (maxSize - minSize) + minSize);
        penSize = (int) ((sizeProgress/100f) * (maxSize - minSize) + minSize);
        headPoint = null;
        stamps.clear();
        strokePoints.clear();
        path.reset();
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();

        // Screen to image space is (x − imageX) / scale: imageX 100, scale 2 and x 300 give 100.
        // All three history points start here, so the first segment collapses onto this point.
        currPoint = new Point(-imageX*(1f/scale)+(1f/scale)*x, -imageY*(1f/scale)+(1f/scale)*y , time);
        prevPoint = currPoint;
        prevPrevPoint = prevPoint;
        // Speed 0, so the starting width is penSize.
        lastWidth = remainingWidth(0);
    }


    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {
        if(point != null) {

            // Every move is accepted, even one of zero length, and the history shifts by one, so
            // this segment starts where the previous one ended.
            prevPrevPoint = prevPoint;
            prevPoint = currPoint;
            float imageX = BoardGlobals.drawingView.getImageX();
            float imageY = BoardGlobals.drawingView.getImageY();
            float scale = BoardGlobals.drawingView.getScale();

            currPoint = new Point(-imageX*(1f/scale)+(1f/scale)*point.x, -imageY*(1f/scale)+(1f/scale)*point.y , point.time);
            float current = currPoint.speedTo(prevPoint) * smoothing + (1 - smoothing) * smoothed;
            // remainingWidth(0) is penSize, so every move segment keeps the full width; the
            // smoothed speed is stored in smoothed for the next call.
            float width = remainingWidth(0);
            drawSegment(this.canvas, paint, lastWidth, width);
            smoothed = current;
            lastWidth = width;

            BoardGlobals.cacheView.invalidate();
        }

        return null;
    }

    @Override
    public Rect onTouchDown(Canvas canvas, Point point) {
        return null;

    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point point) {
        prevPrevPoint = prevPoint;
        prevPoint = currPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();

        // The closing sample takes the system clock rather than the event's time.
        currPoint = new Point(-imageX*(1f/scale)+(1f/scale)*point.x, -imageY*(1f/scale)+(1f/scale)*point.y , System.currentTimeMillis());
        // The last segment tapers from lastWidth to 0: halfway along, a width of 20 has become 10.
        drawSegment(this.canvas, paint, lastWidth, 0);

        return null;

    }

    private float remainingWidth(float speed) {
        // There is no floor, and both call sites pass 0, so the result is penSize.
        return penSize - speed;
    }


    @Override
    public float getWidth() {
        return penSize;
    }

    @Override
    public void recycle() {


    }

    @Override
    public String getName() {

        return "OilBrush";
    }

    @Override
    public Brush copy() {
        return withSettings(new OilBrush(BoardGlobals.drawingView));
    }


    private Point midpoint(Point p1, Point p2) {
        // Time is averaged with long division, so it truncates.
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time)/2);
    }

    private void drawSegment(Canvas canvas, Paint paint, float fromWidth, float toWidth) {
        // The curve runs from the midpoint of the older pair, through prevPoint, to the midpoint
        // of the newest pair. Consecutive segments therefore share their joining point.
        Point start = midpoint(prevPoint, prevPrevPoint);
        Point ctrl = prevPoint;
        Point end = midpoint(currPoint, prevPoint);
        drawCurve(canvas, start, ctrl, end, paint, fromWidth, toWidth);
    }


    private Paint dotPaint;

    // Draws points along a quadratic curve from p0 to p2 with control point p1
    private void drawCurve(Canvas canvas, Point p0, Point p1, Point p2, Paint paint, float fromWidth, float toWidth) {
        float widthDelta = toWidth - fromWidth;
        float rand = 0.01f * BoardGlobals.drawingView.getScale();
        // About 100 float steps per segment. i = 0 is skipped because it repeats the previous
        // segment's end.
        for (float i = 0; i < 1; i+=0.01) {
            float x1 = lerp(p0.x, p1.x, i);
            float y1 = lerp(p0.y, p1.y, i);
            float x2 = lerp(p1.x, p2.x, i);
            float y2 = lerp(p1.y, p2.y, i);

            float x3 = lerp(x1, x2, i);
            float y3 = lerp(y1, y2, i);
            // The dot diameter moves linearly from fromWidth to toWidth along the segment.
            paint.setStrokeWidth(fromWidth + widthDelta * i);
            if(i != 0)
            canvas.drawPoint(x3, y3, paint);
        }
    }



    private float lerp(float v0, float v1, float t) {
        return v0 + t * (v1 - v0);
    }


}
