/*
 * Paints a stroke by stamping a tinted, scaled brush bitmap along smoothed curves drawn into the
 * shared cache bitmap. The source bitmap loads lazily in setSizeProgress, which also builds
 * tintedBrush at the current size and color; setColor rebuilds it only once the source exists.
 * startStroke maps the touch into image coordinates, seeds the three rolling points and clears
 * lastDrawn. Each move or up event then draws one quadratic curve from midpoint to midpoint,
 * placing a copy of the stamp at each sample, rotated to follow the stroke.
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

public class GreasepaintBrush extends Brush {
    private Paint strokePaint = new Paint();
    private Paint outlinePaint;
    Bitmap sourceBitmap;
    Bitmap tintedBrush;
    protected Point lastDrawn;
    private ArrayList<Point> activePoints = new ArrayList<>();
    private Point currentPoint;
    private Point anchorPoint;
    private Point prevPoint;
    private Point olderPoint;
    float baseWidth = 2;
    float maxWidth = 10;
    private int penSize = 5;
    private float lastVelocity;
    private float lastWidth;
    private float smoothing = 0.5f;

    private Path path = new Path();
    Bitmap cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
    Canvas cacheCanvas = new Canvas(cacheBitmap);
    private ArrayList<Point> history = new ArrayList<>();

    Matrix matrix=new Matrix();
    @Override
    public Object clone() {
        return copy();
    }

    public GreasepaintBrush(DrawingView dv) {
        // penSize begins from the watercolor dimension; startStroke recomputes it from
        // sizeProgress before any drawing.
        penSize = (int) BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(penSize);
        strokePaint.setColor(BoardGlobals.penColor);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeWidth(penSize);
        outlinePaint.setColor(Color.BLACK);

        setColor(BoardGlobals.penColor);
        scaleWithZoom = true;
        size = BoardGlobals.context.getResources().getDimension(R.dimen.greasepaint_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.greasepaint_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.greasepaint_pensize_max);
        setSize(size);
    }

    private void loadBrushBitmap() {
        sourceBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_greasepaint);
    }

    @Override
    public void startStroke(float x, float y, long timestamp) {
        strokePaint.setColor(getColor());
        strokePaint.setAlpha((int) ((alpha / 100f) * 100f + 2));
        strokePaint.setStrokeWidth(sizeProgress / 100f * (maxSize - minSize) + minSize);
        // Same linear map as the stroke width; for example, progress 50, min 4 and max 12 give 8,
        // and the cast to int truncates any fraction.
        penSize = (int) (sizeProgress / 100f * (maxSize - minSize) + minSize);
        // Clearing lastDrawn makes the first sample of the new stroke seed it, so the stroke does
        // not rotate toward the previous stroke's end.
        lastDrawn = null;
        anchorPoint = null;
        history.clear();
        activePoints.clear();
        path.reset();
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // Screen to image space: (x - imageX) / scale.
        currentPoint = new Point(-imageX * (1f / scale) + (1f / scale) * x, -imageY * (1f / scale) + (1f / scale) * y, timestamp);
        prevPoint = currentPoint;
        olderPoint = prevPoint;
        lastVelocity = 0;
        lastWidth = calcWidth(0);
    }

    @Override
    public void setSizeProgress(int progress) {
        super.setSizeProgress(progress);
        // The first size change decodes the brush resource; after that the source is reused.
        if (sourceBitmap == null) loadBrushBitmap();
        float base = sourceBitmap.getWidth();
        // The old tinted stamp is recycled before it is replaced, and the isRecycled check stops a
        // second recycle.
        if (tintedBrush != null && !tintedBrush.isRecycled())
            tintedBrush.recycle();
        float newW = (sizeProgress / 100f * (maxSize - minSize) + minSize);
        // Scale factor that brings the stamp to the target width; for example, a 100 px source and
        // newW 20 give 0.2.
        float scale = newW / base;
        Bitmap temp = BitmapUtils.scaleBitmapRecycle(sourceBitmap, scale, 255, false);
        tintedBrush = tintBitmap(temp, this.getColor());
        // The scaled copy is only an input to tintBitmap, which returns a new bitmap, so it can be
        // recycled at once.
        temp.recycle();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point p) {
        if (p == null)
            return null;
        olderPoint = prevPoint;
        prevPoint = currentPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        currentPoint = new Point(-imageX * (1f / scale) + p.x * (1f / scale), -imageY * (1f / scale) + (1f / scale) * p.y, p.time);
        float velocity = currentPoint.speedTo(prevPoint);
        velocity = (smoothing * velocity) + ((1 - smoothing) * lastVelocity);
        // Width comes from calcWidth(0), so it stays at penSize (at least 1), and lastWidth from
        // startStroke matches it; every stamp in a stroke has the same size.
        float strokeWidth = calcWidth(0);
        drawSegment(cacheCanvas, strokePaint, lastWidth, strokeWidth);
        lastVelocity = velocity;
        lastWidth = strokeWidth;
        BoardGlobals.cacheView.invalidate();
        return null;
    }

    @Override
    public Rect onTouchDown(Canvas canvas, Point p) {
        // Nothing is drawn on touch down; startStroke seeds the stroke state instead.
        return null;
    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point p) {
        olderPoint = prevPoint;
        prevPoint = currentPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();
        // Unlike move events, the up point is used without a null check.
        currentPoint = new Point(-imageX * (1f / scale) + (1f / scale) * p.x, -imageY * (1f / scale) + (1f / scale) * p.y, p.time);
        float strokeWidth = calcWidth(0);
        drawSegment(cacheCanvas, strokePaint, lastWidth, strokeWidth);
        return null;
    }

    private float calcWidth(float velocity) {
        // Narrows the pen as speed rises, never below 1; for example, penSize 5 and velocity 7
        // give -2, which is raised to 1.
        float s = penSize - velocity;
        return s < 1 ? 1 : s;
    }

    @Override
    public float getWidth() {
        return penSize;
    }

    @Override
    public void recycle() {
        // Both bitmaps exist only after setSizeProgress has run.
        sourceBitmap.recycle();
        tintedBrush.recycle();
    }

    @Override
    public String getName() {
        return "GreasepaintBrush";
    }

    @Override
    public Brush copy() {
        return withSettings(new GreasepaintBrush(BoardGlobals.drawingView));
    }

    private Point midpoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time) / 2);
    }


    /**
     * Curve from midpoint(old, prev) to midpoint(prev, current) with prevPoint as control, so
     * adjacent segments meet at shared midpoints.
     */
    private void drawSegment(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        Point mid1 = midpoint(prevPoint, olderPoint);
        Point mid2 = midpoint(currentPoint, prevPoint);
        drawCurve(canvas, mid1, prevPoint, mid2, paint, startWidth, endWidth);
    }

    private void drawCurve(Canvas canvas, Point p1, Point p2, Point p3, Paint paint, float startWidth, float endWidth) {
        float widthDelta = endWidth - startWidth;

        // Steps t by 0.01 in float, giving about 100 samples, each found by nested lerps (de
        // Casteljau).
        for (float i = 0; i < 1; i += 0.01) {
            float x1 = lerp(p1.x, p2.x, i);
            float y1 = lerp(p1.y, p2.y, i);
            float x2 = lerp(p2.x, p3.x, i);
            float y2 = lerp(p2.y, p3.y, i);
            float x = lerp(x1, x2, i);
            float y = lerp(y1, y2, i);
            paint.setStrokeWidth((widthDelta * i) + startWidth);
            // tintedBrush is built by setSizeProgress, which ToolBar.selectBrush runs when the pen
            // is chosen.
            int imageWidth = tintedBrush.getWidth();
            // Factor that makes the stamp as wide as the current stroke width; for example, a
            // width of 12 and a 24 px stamp give 0.5.
            float scale = (widthDelta * i + startWidth) / tintedBrush.getWidth();
            // Seeds lastDrawn at the first sample of a stroke, so the first angle is measured from
            // that point.
            if (lastDrawn == null)
                lastDrawn = new Point(x, y);
            if (i != 0) {
                // Rotate the stamp along the stroke direction
                float angle = 180f - BitmapUtils.angleBetween(lastDrawn.x, lastDrawn.y, x, y);
                matrix.reset();
                // The order matters: rotate about the stamp's center in bitmap space, then scale
                // about the origin, then move into place.
                matrix.postRotate(-angle, tintedBrush.getWidth() / 2, tintedBrush.getWidth() / 2);
                matrix.postScale(scale, scale);
                // Subtracting half the scaled width puts the stamp's center on the sample point.
                matrix.postTranslate(x - imageWidth * scale / 2, y - imageWidth * scale / 2);
                canvas.drawBitmap(tintedBrush, matrix, paint);
                // lastDrawn is updated in place, so the next stamp's angle is measured from this
                // one.
                lastDrawn.x = x;
                lastDrawn.y = y;
            }
        }
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Before the source bitmap loads, only the color is stored; setSizeProgress later tints
        // with getColor().
        if (sourceBitmap != null) {
            float base = sourceBitmap.getWidth();
            if (tintedBrush != null && !tintedBrush.isRecycled())
                tintedBrush.recycle();
            float newW = (sizeProgress / 100f * (maxSize - minSize) + minSize);
            float scale = newW / base;
            Bitmap temp = BitmapUtils.scaleBitmapRecycle(sourceBitmap, scale, 255, false);
            tintedBrush = tintBitmap(temp, color);
            temp.recycle();
        }
    }

    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        // Returns a new ARGB_8888 bitmap of the same size; the input is left as it is and still
        // belongs to the caller.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        Paint paint = new Paint();
        // Multiplies each RGB channel by the color's component / 255 and keeps alpha. A grey pixel
        // (200, 200, 200) tinted with pure red (255, 0, 0) becomes (200, 0, 0), so white areas
        // take the full color and black stays black.
        float[] mColorMatrix = {
                red / 255.0f, 0, 0, 0, 0,
                0, green / 255.0f, 0, 0, 0,
                0, 0, blue / 255.0f, 0, 0,
                0, 0, 0, 1, 0,
        };
        ColorMatrix mMatrix = new ColorMatrix();
        mMatrix.set(mColorMatrix);
        paint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap, matrix, paint);
        return resultBitmap;
    }


}
