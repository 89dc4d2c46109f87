/*
 * Stamps a tinted, scaled brush bitmap along quadratic curves into the shared cache bitmap, with
 * each segment's width falling as the smoothed touch speed rises. startStroke converts the first
 * touch to image coordinates and seeds a three-point history. onTouchMove then draws one curve per
 * event, and onTouchUp draws a last segment back to full width. The stamp is rebuilt by
 * setSizeProgress, which loads the source image lazily, and by setColor once that image exists.
 */
package ixtafen.drawboard.brush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

import java.util.ArrayList;

public class MagicBrush extends Brush {
    private Paint paint = new Paint();
    private Paint outlinePaint;
    /**
     * Starts from the watercolor pen size dimension and is overwritten from sizeProgress at every
     * startStroke.
     */
    private int strokeWidth;
    Bitmap sourceBrushBitmap;
    Bitmap brushBitmap;
    Bitmap cacheBitmap;
    Canvas canvas;
    float minSize3;
    float maxSize3;
    private float lastSpeed;
    private float lastWidth;
    private Point currentPoint;
    private ArrayList<Point> pointHistory;
    private Point startPoint;
    private ArrayList<Point> strokePoints;
    private Point prevPoint;
    private Point prevPrevPoint;
    /**
     * Weight of the newest speed sample in the running average; 0.5 gives old and new speed equal
     * weight.
     */
    private float smoothing;
    Matrix matrix;
    private Path path;

    public MagicBrush(DrawingView drawingView) {
        minSize3 = 2;
        maxSize3 = 10;
        pointHistory = new ArrayList<Point>();
        strokePoints = new ArrayList<Point>();
        smoothing = 0.5f;
        matrix = new Matrix();
        path = new Path();

        strokeWidth = (int) BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(BoardGlobals.penColor);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(Color.BLACK);

        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        // Drawing goes through this canvas into the cache view's bitmap, not into the canvas
        // passed to the touch methods.
        canvas = new Canvas(cacheBitmap);
        // The size fields are not yet set here, and unless the source image is loaded, only the
        // color is stored.
        setColor(BoardGlobals.penColor);

        scaleWithZoom = true;

        this.size = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize);
        this.minSize = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize_min);
        this.maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize_max);
        // Applied after minSize and maxSize so the call sees the magic pen range.
        setSize(size);
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    private void loadBrushBitmap() {
        sourceBrushBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_dryink);
    }

    @Override
    public void startStroke(float x, float y, long time) {
        paint.setColor(getColor());
        // The two factors of 100 cancel, leaving alpha plus 2, so 30 becomes 32.
        paint.setAlpha((int) (alpha / 100f * 100f + 2));
        // A percentage of the minSize to maxSize span: 25 over 4 to 20 gives 8.
        paint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);
        strokeWidth = (int) (sizeProgress / 100f * (maxSize - minSize) + minSize);

        startPoint = null;
        strokePoints.clear();
        pointHistory.clear();
        path.reset();

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // Screen to image coordinates: (x - imageX) / scale, so x 250, imageX 50 and scale 4 give
        // 50.
        currentPoint = new Point(-imageX * (1 / scale) + x * (1 / scale), -imageY * (1 / scale) + y * (1 / scale), time);

        prevPoint = currentPoint;
        // With all three points equal, the first curve starts exactly at the touch point.
        prevPrevPoint = prevPoint;

        //compute some sizes from the touch speed
        lastSpeed = 0.0f;
        lastWidth = computeWidth(lastSpeed);
    }

    @Override
    public void setSizeProgress(int sizeProgress) {
        super.setSizeProgress(sizeProgress);
        // Loads the source image on first use, then rebuilds the stamp scaled to the target width
        // and tinted with the current color.
        if (sourceBrushBitmap == null) {
            loadBrushBitmap();
        }
        int width = sourceBrushBitmap.getWidth();
        if (brushBitmap != null && !brushBitmap.isRecycled()) {
            brushBitmap.recycle();
        }
        Bitmap scaledBitmap = BitmapUtils.scaleBitmapRecycle(sourceBrushBitmap, (sizeProgress / 100f * (maxSize - minSize) + minSize) / width, 255, false);
        brushBitmap = tintBitmap(scaledBitmap, getColor());
        scaledBitmap.recycle();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored; the paint picks it up at the next startStroke.
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchDown(Canvas canvas, Point point) {
        return null;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {
        // Ignores a null point without touching the history.
        if (point == null) {
            return null;
        }
        prevPrevPoint = prevPoint;
        prevPoint = currentPoint;

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        currentPoint = new Point(-imageX * (1 / scale) + point.x * (1 / scale), -imageY * (1 / scale) + point.y * (1 / scale), point.time);

        // Calculate the speed of the touch event
        // A weighted average is used and calculate a width for the new segment of the line to be drawn
        float speed = currentPoint.speedTo(prevPoint) * smoothing + lastSpeed * (1 - smoothing);
        // Width always follows speed. A smoothed speed of 3 with strokeWidth 8 gives 5.
        float width = computeWidth(speed);
        // Drawn from lastWidth to the new width on the cache canvas, so consecutive segments join
        // without a jump in width.
        drawStroke(this.canvas, paint, lastWidth, width);

        lastSpeed = speed;
        lastWidth = width;

        // The cache view is invalidated so the stamps show; no dirty rectangle is returned.
        BoardGlobals.cacheView.invalidate();
        return null;
    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point point) {
        //See onTouchMove
        prevPrevPoint = prevPoint;
        prevPoint = currentPoint;

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // The last point is timestamped with the current clock, not the event time.
        currentPoint = new Point(-imageX * (1 / scale) + point.x * (1 / scale), -imageY * (1 / scale) + point.y * (1 / scale), System.currentTimeMillis());

        // The stroke ends at the full strokeWidth instead of thinning out.
        float width = computeWidth(0);
        drawStroke(this.canvas, paint, lastWidth, width);
        return null;
    }

    /**
     * Subtracts speed from strokeWidth with a floor of 1, so 8 minus 9.5 gives 1.
     */
    private float computeWidth(float speed) {
        float start = strokeWidth - speed;
        if (start < 1) start = 1;
        return start;
    }

    @Override
    public float getWidth() {
        return this.strokeWidth;
    }

    @Override
    public void recycle() {
    }

    @Override
    public String getName() {
        return "MagicBrush";
    }

    @Override
    public Brush copy() {
        // Builds a fresh MagicBrush on the shared drawing view and passes it to withSettings.
        return withSettings(new MagicBrush(BoardGlobals.drawingView));
    }

    private Point midpoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time) / 2);
    }

    private void drawStroke(Canvas cacheCanvas, Paint paint, float width1, float width2) {
        // The curve runs between the midpoints of the older and the newer pair of points, with
        // prevPoint as the control, so successive curves share endpoints.
        Point midp1 = midpoint(prevPoint, prevPrevPoint);
        Point mid2 = midpoint(currentPoint, prevPoint);

        drawInterpolated(cacheCanvas, midp1, prevPoint, mid2, paint, width1, width2);
    }

    private void drawInterpolated(Canvas cacheCanvas, Point startPoint, Point controlPoint, Point endPoint, Paint paint, float startWidth, float endWidth) {
        float widthDelta = endWidth - startWidth;
        // Steps t by 0.01 below 1 and skips t = 0, giving about 99 stamps per segment.
        for (float t = 0f; t < 1; t += 0.01) {
            // Use quadratic bezier equation
            float x1 = lerp(startPoint.x, controlPoint.x, t);
            float y1 = lerp(startPoint.y, controlPoint.y, t);
            float x2 = lerp(controlPoint.x, endPoint.x, t);
            float y2 = lerp(controlPoint.y, endPoint.y, t);
            float x = lerp(x1, x2, t);
            float y = lerp(y1, y2, t);
            float stampWidth = widthDelta * t + startWidth;
            paint.setStrokeWidth(widthDelta * t + startWidth);
            int bitmapWidth =brushBitmap.getWidth();
            // For a 7 px stamp from a 14 px bitmap the scale is 0.5, and the translate centres the
            // scaled stamp on (x, y) using half its scaled width for both axes.
            float scale = stampWidth / brushBitmap.getWidth();
            if (t != 0.0) {
                matrix.reset();
                matrix.postScale(scale, scale);
                matrix.postTranslate((x - (bitmapWidth * scale) / 2), (y - (bitmapWidth * scale) / 2));
                cacheCanvas.drawBitmap(brushBitmap, matrix, paint);
            }

        }
    }

    private float lerp(float a, float b, float t) {
        return (b - a) * t + a;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        if (sourceBrushBitmap != null) {
            int width = sourceBrushBitmap.getWidth();
            if (brushBitmap != null && !brushBitmap.isRecycled()) {
                brushBitmap.recycle();
            }
            Bitmap scaledBitmap = BitmapUtils.scaleBitmapRecycle(sourceBrushBitmap, (sizeProgress / 100f * (maxSize - minSize) + minSize) / width, 255, false);
            brushBitmap = tintBitmap(scaledBitmap, color);
            scaledBitmap.recycle();
        }
    }

    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        int intrinsicWidth = bitmap.getWidth();
        int intrinsicHeight = bitmap.getHeight();
        Bitmap mutableBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        Paint paint = new Paint();

        // Multiplies each color channel by the matching component over 255 and leaves alpha
        // unchanged, drawing the result into a new ARGB_8888 bitmap.
        float[] matrixArray = {
                red / 255f, 0, 0, 0, 0,
                0, green / 255f, 0, 0, 0,
                0, 0, blue / 255f, 0, 0,
                0, 0, 0, 1, 0
        };
        ColorMatrix cm = new ColorMatrix();

        cm.set(matrixArray);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        return mutableBitmap;
    }
}
