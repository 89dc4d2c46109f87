/*
 * Draws a freehand stroke as a live preview and, on release, replaces it with a recognized shape.
 * Touch points arrive in screen coordinates and are turned into canvas coordinates using the
 * drawing view's image offset and zoom. They are collected in strokePoints and added to a rounded
 * path, which is redrawn on the cleared cache bitmap at every move. On touch up, if a move set
 * startPoint, the collected points go to ShapeRecognizer. A non-null result is drawn rotated about
 * its center as a translucent fill, a cut-out edge and the stroke outline, and is kept for
 * getResult. startStroke must come first, since it resets the points, the path and both paints.
 */
package ixtafen.drawboard.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.ShapeRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulerBrush extends Brush {

    private Paint paint = new Paint();
    private Paint fillPaint = new Paint();

    /**
     * Set at each touch up that follows at least one move, and set to null when recognition finds
     * nothing; after a stroke with no moves it keeps its earlier value.
     */
    ShapeRecognizer.ShapeResult result;
    private Path path;

    private Point lastPoint;
    /**
     * Canvas position of the first move; a non-null value shows the stroke had at least one move,
     * which onTouchUp requires before recognition.
     */
    private Point startPoint;

    Bitmap bitmap;

    Canvas canvas;

    /**
     * Every point of the current stroke in canvas coordinates: the start, each move and the
     * release, in that order. This list is the recognizer's input.
     */
    List<Point> strokePoints = new ArrayList<Point>();

    public RulerBrush(DrawingView view) {

        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(BoardGlobals.context.getResources().getDimension(R.dimen.ruler_pensize));

        setColor(BoardGlobals.penColor);

        fillPaint.setAntiAlias(true);

        path = new Path();

        bitmap = BoardGlobals.cacheView.getCacheBitmap();
        canvas = new Canvas(bitmap);
        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, whatever
        // flags the paint itself carries.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        size = BoardGlobals.context.getResources().getDimension(R.dimen.ruler_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.ruler_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.ruler_pensize_max);
        setSize(size);

        scaleWithZoom = true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void startStroke(float x, float y, long time) {
        startPoint = null;
        lastPoint = null;
        path.reset();
        paint.setColor(getColor());
        fillPaint.setColor(getColor());
        fillPaint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);
        paint.setAlpha((int) (alpha / 100f * 253f + 2));
        paint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);

        strokePoints.clear();

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float zoom = BoardGlobals.drawingView.getScale();
        // Screen to canvas: subtract the image offset, then divide by zoom. For example, offset
        // 100, zoom 2 and touch 300 give -50 + 150 = 100.
        float onCanvasX = -imageX * (1f / zoom) + (1f / zoom) * x;
        float onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * y;

        strokePoints.add(new Point(onCanvasX, onCanvasY, time));
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {

        if (point == null) {
            return null;
        }

        int left, top, right, bottom = 0;
        float stroke_size = paint.getStrokeWidth();
        int hw = (int) (stroke_size / 2f);
        left = (int) point.x - hw;
        top = (int) point.y - hw;
        right = (int) point.x + hw;
        // The returned box surrounds the raw screen point, not the canvas point used for drawing.
        bottom = hw + (int) point.y;

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float zoom = BoardGlobals.drawingView.getScale();
        float onCanvasX = -imageX * (1f / zoom) + point.getX() * (1f / zoom);
        float onCanvasY = -imageY * (1f / zoom) + point.getY() * (1f / zoom);

        strokePoints.add(new Point(
                onCanvasX, onCanvasY
        ));

        paint.setPathEffect(new CornerPathEffect(100));

        if (lastPoint != null) {
            onCanvasX = -imageX * (1f / zoom) + point.getX() * (1f / zoom);
            onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * point.getY();

            path.lineTo(onCanvasX, onCanvasY);
            // The full path is redrawn every move, so the bitmap is cleared first to drop the
            // previous, shorter preview.
            bitmap.eraseColor(0x00000000);

            this.canvas.drawPath(path, paint);
        } else {
            startPoint = new Point(-imageX * (1f / zoom) + point.getX() * (1f / zoom),
                    -imageY * (1f / zoom) + point.getY() * (1f / zoom));
            onCanvasX = -imageX * (1f / zoom) + point.getX() * (1f / zoom);
            onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * point.getY();

            path.moveTo(onCanvasX, onCanvasY);
        }

        BoardGlobals.cacheView.invalidate();

        lastPoint = point;

        return new Rect(left, top, right, bottom);
    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point point) {

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float zoom = BoardGlobals.drawingView.getScale();

        strokePoints.add(new Point(-imageX * (1f / zoom) + point.getX() * (1f / zoom),
                -imageY * (1f / zoom) + (1f / zoom) * point.getY()
        ));

        if (startPoint != null) {
            path.reset();
            // A radius of 0 gives sharp corners for the recognized shape, unlike the rounded
            // freehand preview.
            paint.setPathEffect(new CornerPathEffect(0));
            result = ShapeRecognizer.recognize(strokePoints);
            if (result != null) {
                bitmap.eraseColor(0x00000000);

                this.canvas.save();
                fillPaint.setXfermode(null);
                fillPaint.setStyle(Paint.Style.FILL);
                // alpha / 2 is integer division before the scaling: alpha 100 gives 128, and alpha
                // 51 gives (int)(25 / 100 * 253 + 2) = 65.
                fillPaint.setAlpha((int) ((alpha / 2) / 100f * 253f + 2));
                // The rotation applies to all three draws of the shape until restore undoes it.
                this.canvas.rotate(result.rotation, result.center.x, result.center.y);
                this.canvas.drawPath(result.path, fillPaint);

                fillPaint.setColor(Color.BLACK);
                fillPaint.setAlpha(100);
                fillPaint.setStyle(Paint.Style.STROKE);
                // With DST_OUT only the source alpha counts, so this removes part of the fill
                // along the shape's edge; the stroke paint then draws the outline over it.
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                this.canvas.drawPath(result.path, fillPaint);
                this.canvas.drawPath(result.path, paint);
                this.canvas.restore();

                // Builds a JSON array of {x, y} objects for the log; a point whose put throws is
                // left out and its stack trace printed.
                JSONArray array = new JSONArray();
                for (int i = 0; i < strokePoints.size(); i++) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("x", strokePoints.get(i).getX());
                        object.put("y", strokePoints.get(i).getY());
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.error("pointList:" + array.toString());
            }
        }

        return null;
    }

    @Override
    public void recycle() {
    }

    @Override
    public float getWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public String getName() {
        return "RulerBrush";
    }

    public ShapeRecognizer.ShapeResult getResult() {
        return result;
    }

    @Override
    public Brush copy() {
        return withSettings(new RulerBrush(BoardGlobals.drawingView));
    }

    @Override
    public Object clone() {
        return copy();
    }
}
