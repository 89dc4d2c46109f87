/*
 * Draws a variable-width ink line by stamping a tinted, scaled brush bitmap along quadratic curves
 * into the shared cache bitmap. startStroke must run first, because it converts the touch to image
 * coordinates, resets the three-point history and sets the starting width. After that, onTouchMove
 * and onTouchUp each shift the history and draw one curve segment. Width falls as the smoothed
 * touch speed rises. The stamp is built in setSizeProgress, which loads the source image on first
 * use.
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

public class DryinkBrush extends Brush {
    /**
     * prevPrevPoint, prevPoint and currentPoint hold the last three touch positions in image
     * coordinates, and drawStroke builds each curve segment from them.
     */
    protected Point prevPoint;
    protected Paint paint = new Paint();
    protected Point prevPrevPoint;
    protected Point anchorPoint = new Point(0.0f, 0.0f);
    protected Paint outlinePaint;
    /**
     * Base width in pixels. It is recalculated from sizeProgress at each startStroke, and
     * computeWidth subtracts speed from it.
     */
    protected int strokeWidth;
    /*
        If tapered is true when you end a stroke it will thin as it lifts
        the pen, if it's false the stroke will just end at its full width.
        Default is true.
     */
    public boolean tapered;
    /*
        If pressureSensitive is true the lines you draw vary in size
        based on how fast you draw.  If false then all lines have the
        same width based on strokeWidth.  Default is true.
     */
    public boolean pressureSensitive;
    Bitmap sourceBrushBitmap;
    Bitmap brushBitmap;
    Bitmap cacheBitmap;
    Canvas canvas;
    float minSize2;
    float maxSize2;
    /**
     * lastSpeed and lastWidth carry the smoothed speed and the end width from one move event to
     * the next, so each segment starts at the width where the previous one ended.
     */
    private float lastSpeed;
    private float lastWidth;
    private Point currentPoint;
    private ArrayList<Point> pointHistory;
    private Point startPoint;
    private ArrayList<Point> strokePoints;
    private float smoothing;
    Matrix matrix;
    private Path path;

    @Override
    public Object clone(){
        return this.copy();
    }

    public DryinkBrush(DrawingView drawingView) {
        minSize2 = 2;
        maxSize2 = 10;
        pointHistory = new ArrayList<Point>();
        strokePoints = new ArrayList<>();
        smoothing = 0.5f;
        matrix = new Matrix();
        path = new Path();

        tapered = true;
        pressureSensitive = true;
        strokeWidth = 5;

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

        // Stamps go into the cache view's bitmap through this canvas, not into the canvas passed
        // to the touch methods.
        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        canvas = new Canvas(cacheBitmap);
        // Unless the source bitmap is already loaded, setColor here only stores the color, and the
        // stamp waits for setSizeProgress.
        setColor(BoardGlobals.penColor);
    }

    public void loadBrushBitmap(){
        sourceBrushBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_dryink);
    }

    @Override
    public void startStroke(float x, float y, long time){
        paint.setColor(getColor());
        // Dividing and multiplying by 100 cancel out, so the paint alpha is alpha plus 2: an alpha
        // of 50 gives 52.
        paint.setAlpha((int) (alpha / 100f * 100f + 2));
        // Maps sizeProgress as a percentage onto the minSize to maxSize range, so 50 with a range
        // of 2 to 10 gives 6. The int copy below truncates, so 6.8 would become 6.
        paint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);
        strokeWidth = (int) (sizeProgress / 100f * (maxSize - minSize) + minSize);

        startPoint = null;
        strokePoints.clear();
        pointHistory.clear();
        path.reset();

        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // Converts the screen touch to image coordinates as (x - imageX) / scale: x 300, imageX
        // 100 and scale 2 give 100.
        currentPoint = new Point(-imageX * (1 / scale) + x * (1 / scale), -imageY * (1 / scale) + y * (1 / scale), time);

        prevPoint = currentPoint;
        // All three history points start at the touch, so the first move draws from the start
        // point toward the midpoint of the first two touches.
        prevPrevPoint = prevPoint;

        //compute some sizes from the touch speed
        lastSpeed = 0.0f;
        lastWidth = computeWidth(lastSpeed);

        anchorPoint.x = currentPoint.x;
        anchorPoint.y = currentPoint.y;
    }

    @Override
    public void setSizeProgress(int sizeProgress) {
        super.setSizeProgress(sizeProgress);
        // Replaces the stamp with a copy scaled to the current width and tinted with the current
        // color. For example, a 6 px target from a 60 px source uses the factor 0.1.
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
    public void setColor(int color) {
        super.setColor(color);
        if (sourceBrushBitmap != null){
            int width = sourceBrushBitmap.getWidth();
            if (brushBitmap != null && !brushBitmap.isRecycled()) {
                brushBitmap.recycle();
            }
            Bitmap scaledBitmap = BitmapUtils.scaleBitmapRecycle(sourceBrushBitmap, (sizeProgress / 100f * (maxSize - minSize) + minSize) / width, 255, false);
            brushBitmap = tintBitmap(scaledBitmap, color);
            scaledBitmap.recycle();
        }

    }

    @Override
    public void setAlpha(int alpha) {
        // Only stores the value, which reaches the paint at the next startStroke.
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchDown(Canvas canvas, Point point) {
        return null;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {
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
        float width;
        // With smoothing 0.5, a new sample of 4 after a last speed of 2 averages to 3. When
        // pressureSensitive is off, speed 0 keeps every segment at strokeWidth.
        if (pressureSensitive) {
            width = computeWidth(speed);
        } else {
            width = computeWidth(0);
        }

        // The width runs from lastWidth to the new width, so it changes gradually along the
        // segment.
        drawStroke(this.canvas, paint, lastWidth, width);

        lastSpeed = speed;
        lastWidth = width;

        // Invalidates the cache view so the new stamps are redrawn; null is returned instead of a
        // dirty rectangle.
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
        // The final point takes the current clock time rather than the event's time.
        currentPoint = new Point(-imageX * (1 / scale) + point.x * (1 / scale), -imageY * (1 / scale) + point.y * (1 / scale), System.currentTimeMillis());

        // A tapered end narrows from lastWidth to 0 over the last segment; otherwise the stroke
        // ends at the full strokeWidth.
        if (tapered) {
            drawStroke(this.canvas, paint, lastWidth, 0f);
        } else {
            float width = computeWidth(0);
            drawStroke(this.canvas, paint, lastWidth, width);
        }

        return null;
    }

    /**
     * Faster strokes are thinner, with a floor of 1: strokeWidth 6 with speed 2.5 gives 3.5, and
     * with speed 10 gives 1.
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
        return "DryinkBrush";
    }

    @Override
    public Brush copy() {
        // Pencil and Watercolor build on this brush with the same constructor, so each pen is
        // copied as its own kind.
        return copyOfOwnKind(BoardGlobals.drawingView);
    }

    private Point midpoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time) / 2);
    }

    private void drawStroke(Canvas cacheCanvas, Paint paint, float width1, float width2) {
        // Each segment runs from the midpoint of the two older points to the midpoint of the two
        // newer ones, with prevPoint as the control point, so consecutive curves meet at shared
        // midpoints.
        Point midp1 = midpoint(prevPoint, prevPrevPoint);
        Point mid2 = midpoint(currentPoint, prevPoint);

        drawInterpolated(cacheCanvas, midp1, prevPoint, mid2, paint, width1, width2);
    }

    public void drawInterpolated(Canvas cacheCanvas, Point startPoint, Point controlPoint, Point endPoint, Paint paint, float startWidth, float endWidth) {
        float widthDelta = endWidth - startWidth;
        // t advances by 0.01 and stays below 1, and the t = 0 sample is skipped, so each segment
        // gets about 99 stamps.
        for (float t = 0f; t < 1; t += 0.01) {
            // Use quadratic bezier equation
            float x1 = lerp(startPoint.x, controlPoint.x, t);
            float y1 = lerp(startPoint.y, controlPoint.y, t);
            float x2 = lerp(controlPoint.x, endPoint.x, t);
            float y2 = lerp(controlPoint.y, endPoint.y, t);
            float x = lerp(x1, x2, t);
            float y = lerp(y1, y2, t);
            // Width grows linearly in t: going from 6 to 4, t 0.5 gives 5.
            float stampWidth = widthDelta * t + startWidth;
            paint.setStrokeWidth(widthDelta * t + startWidth);
            int bitmapWidth =brushBitmap.getWidth();
            // Scale turns the bitmap width into the stamp width, so a 5 px stamp from a 6 px
            // bitmap scales by about 0.83. The translate then centres the scaled stamp on (x, y),
            // using half its scaled width on both axes.
            float scale = stampWidth / brushBitmap.getWidth();
            if (t != 0.0) {
                matrix.reset();
                matrix.postScale(scale, scale);
                matrix.postTranslate((x - (bitmapWidth * scale) / 2), (y - (bitmapWidth * scale) / 2));
                cacheCanvas.drawBitmap(brushBitmap, matrix, paint);
            }

        }
    }

    protected float lerp(float a, float b, float t) {
        return (b - a) * t + a;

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

        // Scales red, green and blue by the color's components over 255 and keeps alpha. White
        // areas take the color, black stays black and transparency is unchanged. The result is a
        // new ARGB_8888 bitmap, and the input is left as it was.
        float[] matrixArray = {
                red / 255f, 0       , 0       , 0, 0,
                0       , green / 255f, 0       , 0, 0,
                0       , 0       , blue / 255f, 0, 0,
                0       , 0       , 0       , 1, 0
        };
        ColorMatrix cm = new ColorMatrix();

        cm.set(matrixArray);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        return mutableBitmap;
    }
}
