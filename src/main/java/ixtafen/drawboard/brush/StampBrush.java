/*
 * Paints a stroke by stamping a tinted, pre-scaled bitmap at regular spacing along the touch path,
 * onto the shared cache canvas taken from BoardGlobals.cacheView. startStroke clears that cache
 * and forgets the last stamp. onTouchDown and onTouchMove place stamps while lastPoint tracks
 * where the last one landed, and onTouchUp finishes with drawCurve, which tapers the final stamps
 * when curved is set. The stamp bitmap is rebuilt from the drawable resource whenever size or
 * alpha changes, and is re-tinted on colour changes; the spacing follows the stamp width. One
 * Matrix is reset and reused for every stamp.
 */
package ixtafen.drawboard.brush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

public class StampBrush extends Brush {

    /**
     * The board handed to copyOfOwnKind when the pen is copied.
     */
    DrawingView drawingView;
    /**
     * Drawable resource that is decoded afresh on every rebuild of the stamp.
     */
    protected int brushRes;
    /**
     * Extra uniform scale applied to every stamp after any zoom. Both constructors set it to 1.
     */
    protected float scale;
    protected boolean randomRotate;
    /**
     * When true, onTouchUp ends the stroke with shrinking stamps instead of evenly spaced ones.
     */
    private boolean curved;
    /**
     * Target stamp width in pixels, used at construction. Later sizes come from sizeProgress,
     * minSize and maxSize.
     */
    protected float width;
    /**
     * Scaled, alpha-applied but untinted copy of the resource. stampBitmap is its tinted version
     * and is what gets drawn, so a colour change only needs a re-tint.
     */
    Bitmap sourceBitmap;
    Bitmap stampBitmap;
    /**
     * Shared with BoardGlobals.cacheView. Stamps land here, and startStroke erases it.
     */
    Bitmap cacheBitmap;

    protected Paint strokePaint = new Paint();
    protected Paint gradientPaint;
    /**
     * Where the last stamp was placed, or the first touch of the stroke. A null value means the
     * next move only anchors the stroke.
     */
    protected Point lastPoint;
    /**
     * Collects the touch positions of the current stroke. This class only builds and resets it.
     */
    protected Path path;
    final int mode = 0;
    private float defaultSize = 60;
    /**
     * Pixels between stamps. baseSpacing keeps the value before zoom so that startStroke can
     * rescale it.
     */
    float spacing = 5;
    protected float baseSpacing;
    Matrix matrix = new Matrix();
    Canvas cacheCanvas;

    /**
     * When true, spacing keeps its current value instead of following the stamp width.
     */
    protected Boolean autoSpacing = false;
    private PorterDuffXfermode stampXfermode;
    /**
     * Alpha handed to scaleBitmap by the full constructor. Later rebuilds use alpha instead.
     */
    private int stampAlpha;

    /**
     * Leaves drawingView, brushRes and width unset, and ready stays false.
     */
    public StampBrush(int color) {
        scale = 1f;
        initBrush(color);
    }

    public StampBrush(DrawingView drawingView,
                      int brushRes, float width, int alpha, boolean randomRotate, boolean curved, PorterDuffXfermode xfermode) {
        this.drawingView = drawingView;
        this.brushRes = brushRes;
        scale = 1f;
        this.curved = curved;
        this.width = width;
        this.randomRotate = randomRotate;
        this.stampXfermode = xfermode;
        this.stampAlpha = alpha;
        // initBrush reads width, brushRes, stampXfermode and stampAlpha, so they are assigned
        // first. ready is raised only once initBrush has finished.
        initBrush(BoardGlobals.penColor);
        ready = true;
    }

    private void initBrush(int color) {
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(20f);

        // sourceBitmap is still null here, so the overridden setColor only stores the colour.
        // Tinting happens when stampBitmap is built below.
        setColor(color);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stamp xfermode is applied only on API 11 and up, and only when one was given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            if (stampXfermode != null)
                gradientPaint.setXfermode(stampXfermode);

        //stamp style
        Shader gradient = new LinearGradient(0f, 0f, 0f, BoardGlobals.canvasHeight, 0xB1FFFFFF, 0x00000000, Shader.TileMode.CLAMP);
        // The paint carries a vertical gradient shader that runs from the top of the canvas to
        // BoardGlobals.canvasHeight, fading from 0xB1FFFFFF to fully transparent and clamped
        // beyond.
        gradientPaint.setShader(gradient);

        path = new Path();
        // Stamps draw into the cache view's bitmap and canvas rather than into the canvas passed
        // to the touch methods.
        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        cacheCanvas = BoardGlobals.cacheView.getCacheCanvas();

        sourceBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), brushRes);
        int orgBitmapW = sourceBitmap.getWidth();
        // Ratio that brings the resource to width pixels. For example, width 60 over a 120-pixel
        // resource gives 0.5.
        float scaleOrgBitmap = width / orgBitmapW;
        sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, scaleOrgBitmap, stampAlpha);
        stampBitmap = tintBitmap(sourceBitmap, getColor());
        Logger.info("brushOrgBmp:" + width);
        if (autoSpacing == false) {
            // This is integer division, so an 83-pixel stamp gives 10. Values below the brush_dis
            // dimension are raised to it.
            spacing = stampBitmap.getWidth() / 8;
            if (spacing < BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis))
                spacing = BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis);
        }
        baseSpacing = spacing;
    }

    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        // Writes a new ARGB_8888 bitmap of the same size and leaves the input unchanged.
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        int red = Color.red(tintColor);
        int green = Color.green(tintColor);
        int blue = Color.blue(tintColor);
        final Paint paint = new Paint();
        // Multiplies red, green and blue by the tint's channels over 255 and keeps alpha. For
        // example, tint 0x808080 turns a white pixel to a gray of about 128 while its transparency
        // stays; the tint's own alpha is not used.
        float[] tintArray = new float[]{
                red / 255f, 0, 0, 0, 0,
                0, green / 255f, 0, 0, 0,
                0, 0, blue / 255f, 0, 0,
                0, 0, 0, 1, 0};
        ColorMatrix m = new ColorMatrix();
        m.set(tintArray);
        paint.setColorFilter(new ColorMatrixColorFilter(tintArray));
        final Matrix matrix = new Matrix();
        canvas.drawBitmap(inBitmap, matrix, paint);
        return outBitmap;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Until initBrush has decoded the source, only the colour is stored.
        if (sourceBitmap != null) {
            stampBitmap = tintBitmap(sourceBitmap, color);
        }
    }

    /**
     * In straight mode this is the same as drawSegment. In curved mode each step is the previous
     * one times ratio, and each stamp is scaled by seg / spacing, so the stamps both close up and
     * shrink toward the end point.
     */
    private void drawCurve(Point lastPoint, Point point) {

        if (curved == false) {
            drawSegment(lastPoint, point);
        } else {
            float d = BitmapUtils.distance(lastPoint.x, lastPoint.y, point.x, point.y);
            float seg = spacing;
            // For example, with d 100 and spacing 10 the ratio is (100 − 7.4) / 100 = 0.926,
            // giving steps of 9.26, 8.57 and 7.94 pixels with stamps scaled 0.926, 0.857 and
            // 0.794.
            float ratio = (d - seg * 0.74f) / d;
            float x = lastPoint.x;
            float y = lastPoint.y;
            float deg = 180 - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, point.x, point.y);
            while (d > spacing) {
                seg = seg * ratio;
                x += (float) (-Math.sin(deg * Math.PI / 180) * seg);
                y += (float) (-Math.cos(deg * Math.PI / 180) * seg);

                //draw stamp here
                matrix.reset();
                if (randomRotate)
                    matrix.postRotate((int) (Math.random() * 360), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                if (scaleWithZoom) {
                    matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
                }
                matrix.postScale(seg / spacing, seg / spacing, stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                matrix.postScale(scale, scale);
                if (scaleWithZoom) {
                    // With zoom, the offset subtracts half of the zoomed and tapered stamp size
                    // instead of the plain bitmap size.
                    matrix.postTranslate(x - stampBitmap.getWidth() * BoardGlobals.drawingView.getScale() * (seg / spacing) / 2, y - stampBitmap.getHeight() * BoardGlobals.drawingView.getScale() * (seg / spacing) / 2);
                } else {
                    matrix.postTranslate(x - stampBitmap.getWidth() / 2, y - stampBitmap.getHeight() / 2);
                }
                cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
                // The remaining distance is measured from the new position. The loop stops once it
                // is spacing or less.
                d = BitmapUtils.distance(x, y, point.x, point.y);
            }
        }

    }

    @Override
    public Rect onTouchDown(Canvas canvas, Point point) {
        onTouchMove(canvas, point);
        return null;
    }

    /**
     * Places a stamp every spacing pixels from lastPoint until no more than spacing remains. Each
     * stamp is full size and is randomly rotated when randomRotate is set.
     */
    public void drawSegment(Point lastPoint, Point point) {
        float deg = 180 - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, point.x, point.y);
        float deg1 = BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, point.x, point.y);
        float d = BitmapUtils.distance(lastPoint.x, lastPoint.y, point.x, point.y);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(width / 2);
        p.setColor(0xFF0000FF);
        float x = lastPoint.x;
        float y = lastPoint.y;
        while (d > spacing) {
            x += (float) (-Math.sin(deg * Math.PI / 180) * spacing);
            y += (float) (-Math.cos(deg * Math.PI / 180) * spacing);

            //draw stamp here
            matrix.reset();
            if (randomRotate)
                matrix.postRotate((int) (Math.random() * 360), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
            if (scaleWithZoom) {
                matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
            }
            matrix.postScale(scale, scale);
            if (scaleWithZoom) {
                matrix.postTranslate(x - stampBitmap.getWidth() * BoardGlobals.drawingView.getScale() / 2, y - stampBitmap.getHeight() * BoardGlobals.drawingView.getScale() / 2);
            } else {
                matrix.postTranslate(x - stampBitmap.getWidth() / 2, y - stampBitmap.getHeight() / 2);
            }
            cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
            d = BitmapUtils.distance(x, y, point.x, point.y);
        }
        // lastPoint moves to the last stamp rather than to the touch point, so the remainder
        // carries into the next segment.
        this.lastPoint = new Point(x, y);

    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {
        if (point == null)
            return null;
        // Locks the cache bitmap while stamping, which serialises this with any other code that
        // locks the same object.
        synchronized (cacheBitmap) {
            strokePaint.setColor(getColor());
            // The first point of a stroke only starts the path and sets lastPoint. Nothing is
            // stamped or invalidated.
            if (lastPoint == null) {
                path.moveTo(point.x, point.y);
                lastPoint = point;
            } else {
                path.lineTo(point.x, point.y);
                float d = BitmapUtils.distance(lastPoint.x, lastPoint.y, point.x, point.y);
                // Moves shorter than spacing stamp nothing and leave lastPoint in place, so short
                // moves add up until the gap reaches spacing.
                if (!(d < spacing)) {
                    // A gap between one and two spacings gets one stamp, placed spacing beyond
                    // lastPoint, and that position becomes the new lastPoint.
                    if (d > spacing && d < spacing * 2) {
                        float x = lastPoint.x;
                        float y = lastPoint.y;
                        float deg = 180 - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, point.x, point.y);
                        x += (float) (-Math.sin(deg * Math.PI / 180) * spacing);
                        y += (float) (-Math.cos(deg * Math.PI / 180) * spacing);
                        this.lastPoint = new Point(x, y);
                        //draw stamp here
                        matrix.reset();
                        if (randomRotate)
                            matrix.postRotate((int) (Math.random() * 360), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                        if (scaleWithZoom)
                            matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
                        matrix.postScale(scale, scale);
                        if (scaleWithZoom) {
                            matrix.postTranslate(x - stampBitmap.getWidth() * BoardGlobals.drawingView.getScale() / 2, y - stampBitmap.getHeight() * BoardGlobals.drawingView.getScale() / 2);
                        } else {
                            matrix.postTranslate(x - stampBitmap.getWidth() / 2, y - stampBitmap.getHeight() / 2);
                        }
                        cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
                    } else {
                        // Larger gaps, or a gap exactly equal to spacing, go through drawSegment
                        // and then get one more stamp spacing past where it stopped. For example,
                        // with spacing 10 and d 35 there are stamps at 10, 20 and 30, then one at
                        // 40, leaving lastPoint 5 pixels past the touch.
                        drawSegment(lastPoint, point);
                        float x = lastPoint.x;
                        float y = lastPoint.y;
                        float deg = 180 - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, point.x, point.y);
                        x += (float) (-Math.sin(deg * Math.PI / 180) * spacing);
                        y += (float) (-Math.cos(deg * Math.PI / 180) * spacing);
                        this.lastPoint = new Point(x, y);
                        //draw stamp here
                        matrix.reset();
                        if (randomRotate)
                            matrix.postRotate((int) (Math.random() * 360), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                        if (scaleWithZoom) {
                            matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
                        }
                        matrix.postScale(scale, scale);
                        if (scaleWithZoom) {
                            matrix.postTranslate(x - stampBitmap.getWidth() * BoardGlobals.drawingView.getScale() / 2, y - stampBitmap.getHeight() * BoardGlobals.drawingView.getScale() / 2);
                        } else {
                            matrix.postTranslate(x - stampBitmap.getWidth() / 2, y - stampBitmap.getHeight() / 2);
                        }
                        cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
                    }
                }
                // Redraws the cache view on every move after the first point, whether or not a
                // stamp was placed.
                BoardGlobals.cacheView.invalidate();
            }

            // The dirty rectangle is half of strokePaint's fixed 20-pixel width around the touch,
            // such as (x − 10, y − 10, x + 10, y + 10), not the stamp size.
            int strokeWidth = (int) (strokePaint.getStrokeWidth() / 2);
            return new Rect(
                    (int) point.x - strokeWidth,
                    (int) point.y - strokeWidth,
                    (int) point.x + strokeWidth,
                    (int) point.y + strokeWidth);
        }
    }

    @Override
    public Rect onTouchUp(Canvas canvas, Point point) {
        if (point == null)
            return null;
        if (lastPoint != null) {
            // Closes the gap from the last stamp to the lift point with drawCurve, which tapers
            // when curved is set.
            drawCurve(lastPoint, point);
        }
        int strokeWidth = (int) (strokePaint.getStrokeWidth() / 2);
        return new Rect(
                (int) point.x - strokeWidth,
                (int) point.y - strokeWidth,
                (int) point.x + strokeWidth,
                (int) point.y + strokeWidth);
    }

    @Override
    public void startStroke(float x, float y, long time) {
        // Must run before each stroke. Clearing lastPoint makes the next touch an anchor, and the
        // cache bitmap is wiped to transparent.
        lastPoint = null;
        path.reset();
        cacheBitmap.eraseColor(Color.TRANSPARENT);
        if (scaleWithZoom) {
            // Under zoom the spacing scales with the zoom. For example, baseSpacing 10 at zoom
            // 0.05 gives 0.5, which is raised to the 1-pixel floor.
            spacing = baseSpacing * BoardGlobals.drawingView.getScale();
            if (spacing < 1) {
                spacing = 1;
            }
        }
    }

    @Override
    public void recycle() {
        // setColor, setAlpha, setSizeProgress and the touch methods all use these bitmaps, so the
        // pen is not to be drawn with or reconfigured after this.
        points.clear();
        stampBitmap.recycle();
        sourceBitmap.recycle();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Brush copy() {
        // Each stamp pen is rebuilt by its own constructor, which sets its resource, width and
        // size range.
        return copyOfOwnKind(drawingView);
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public float getWidth() {
        // Width of the current tinted stamp, in pixels.
        return stampBitmap.getWidth();
    }

    @Override
    public void setSizeProgress(int progress) {
        super.setSizeProgress(progress);
        // Needs the bitmaps made by initBrush, since the old ones are recycled before the resource
        // is decoded again.
        sourceBitmap.recycle();
        stampBitmap.recycle();
        sourceBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), brushRes);
        int orgBitmapW = sourceBitmap.getWidth();
        // The target width is the progress along minSize..maxSize, divided by the resource width.
        // For example, min 10, max 110 and progress 40 give 50 pixels.
        float scaleOrgBitmap = (progress / (float) 100 * (maxSize - minSize) + minSize) / orgBitmapW;
        // The alpha percentage maps to 0-255, so 50 gives 127.
        sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, scaleOrgBitmap, (int) (alpha / (float) 100 * 255));
        stampBitmap = tintBitmap(sourceBitmap, getColor());
        // Spacing follows the new stamp width by the same rule as in initBrush.
        if (autoSpacing == false) {
            spacing = stampBitmap.getWidth() / 8;
            if (spacing < BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis))
                spacing = BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis);
        }
        baseSpacing = spacing;
    }

    @Override
    public void setAlpha(int alpha) {
        sourceBitmap.recycle();
        stampBitmap.recycle();
        this.alpha = alpha;
        // Alpha below 5 is held at 5, which maps to 12 of 255.
        if (this.alpha < 5)
            this.alpha = 5;
        sourceBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), brushRes);
        int orgBitmapW = sourceBitmap.getWidth();
        // Keeps the current sizeProgress so that only the transparency changes. Spacing is left as
        // it is.
        float scaleOrgBitmap = (sizeProgress / ((float) 100) * (maxSize - minSize) + minSize) / orgBitmapW;
        sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, scaleOrgBitmap, (int) (this.alpha / (float) 100 * 255));
        stampBitmap = tintBitmap(sourceBitmap, getColor());
        Logger.info("setPenAlpha:" + (int) (this.alpha / (float) 100 * 255));
    }
}
