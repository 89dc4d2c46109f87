/*
 * Paints a textured stroke onto the shared cache bitmap by stamping two tinted textures along
 * smoothed quadratic curves. startStroke converts the touch point to image coordinates and seeds a
 * three-sample history. Each accepted onTouchMove shifts that history, turns the smoothed speed
 * into a width and draws one curve segment; onTouchUp draws the closing segment back at full
 * width. Both textures are decoded from drawables, scaled to the current size and tinted with the
 * current color, so setSizeProgress must run before a stroke is drawn. Every sample stamps the
 * main texture, and a randomly rotated grain stamp is added once the curve is half a stamp away
 * from the last one.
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
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

import java.util.ArrayList;

public class MagicBrush2 extends Brush {
    /**
     * Paint when user draws
     */
    private Paint strokePaint = new Paint();

    /**
     * Black paint used to stamp the grain texture
     */
    private Paint blackPaint;

    /**
     * Brush size in pixels
     */
    private int penSize;

    /**
     * Point list that is only cleared at the start of each stroke.
     */
    private ArrayList<Point> strokePoints = new ArrayList<Point>();


    float spacing = 2;

    float maxGap = 10;

    /**
     * Weight of the new speed when smoothing the stroke width
     */
    private float smoothing;

    /**
     * Reused for every stamp; it is reset before each one so the previous stamp's transform never
     * carries over.
     */
    Matrix matrix;
    /**
     * Image-space position of the last grain stamp; startStroke puts it on the touch-down point
     * and drawCurve moves it whenever it stamps grain.
     */
    private Point stampPoint;

    /**
     * Path that is only reset, never drawn
     */
    private Path path;

    /**
     * Source images, decoded once by loadBitmaps on the first setSizeProgress call.
     */
    private Bitmap magicBitmap;
    /**
     * Scaled, tinted copies that drawCurve stamps; each is recycled before it is replaced on a
     * size or color change.
     */
    private Bitmap magicTexture;
    private Bitmap grainBitmap;
    private Bitmap grainTexture;

    /**
     * Canvas over the cache view's bitmap; every segment is drawn here, not on the canvas passed
     * to the touch methods.
     */
    Canvas canvas;
    Bitmap cacheBitmap;

    private ArrayList<Point> stamps;


    @Override
    public Object clone() {
        return copy();
    }

    public MagicBrush2(DrawingView drawingView) {
        matrix = new Matrix();
        stamps = new ArrayList<>();
        smoothing = 0.5f;
        penSize = (int)BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stampPoint = new Point();

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeCap(Cap.ROUND);
        strokePaint.setStrokeWidth(penSize);

        strokePaint.setColor(BoardGlobals.penColor);

        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Style.STROKE);
        blackPaint.setStrokeJoin(Join.ROUND);
        blackPaint.setStrokeCap(Cap.ROUND);
        blackPaint.setStrokeWidth(penSize);

        blackPaint.setColor(0xff000000);

        path = new Path();

        setColor(BoardGlobals.penColor);
        scaleWithZoom = true;

        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        canvas = new Canvas(cacheBitmap);

        size = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.magic_pensize_max);

        setSize(size);


    }

    private void loadBitmaps(){
        magicBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_magic);
        grainBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_grain);
    }

    private Point pendingPoint, prevPoint, currPoint, prevPrevPoint;
    private float lastSpeed;
    private float lastWidth;

    @Override
    public void startStroke(final float x, final float y, final long time) {
        strokePaint.setColor(getColor());
        strokePaint.setAlpha((int)(alpha/100f * 100 + 2));
        // Stroke width maps sizeProgress linearly into [minSize, maxSize]: progress 50, minSize 10
        // and maxSize 30 give 50/100 × 20 + 10 = 20. The line above works out to alpha + 2, so an
        // alpha of 50 gives 52.
        strokePaint.setStrokeWidth((sizeProgress/100f) * (maxSize - minSize) + minSize);
        penSize = (int) ((sizeProgress/100f) * (maxSize - minSize) + minSize);
        pendingPoint = null;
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
        lastSpeed = 0;
        // Speed 0 gives the full pen width, or 1 if penSize is below 1.
        lastWidth = remainingWidth(0);

        // Seeding the grain anchor here means the first grain stamp waits until the curve is half
        // a stamp away from the touch-down point.
        stampPoint.x = -imageX*(1f/scale)+(1f/scale)*x;
        stampPoint.y = -imageY*(1f/scale)+(1f/scale)*y;
    }

    @Override
    public void setSizeProgress(int progress) {
        super.setSizeProgress(progress);
        // Loads the source images on first use, then rebuilds both textures at a scale of target
        // width divided by the main source width. The grain texture uses that same factor.
        if(magicBitmap == null) loadBitmaps();
        int bigSize = magicBitmap.getWidth();
        if(magicTexture != null && !magicTexture.isRecycled()) magicTexture.recycle();
        Bitmap scaled = BitmapUtils.scaleBitmapRecycle(magicBitmap, (((sizeProgress/100f) * (maxSize - minSize) + minSize)/bigSize), 255, false);
        magicTexture = tint(scaled, getColor());
        // tint returns a new bitmap, so the scaled intermediate can be recycled at once.
        scaled.recycle();

        if(grainTexture != null && !grainTexture.isRecycled()) grainTexture.recycle();
        Bitmap scaled2 = BitmapUtils.scaleBitmapRecycle(grainBitmap , (((sizeProgress/100f) * (maxSize - minSize) + minSize)/bigSize), 255, false);
        grainTexture = tint(scaled2, getColor());
        scaled2.recycle();

    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point point) {
        if(point != null) {
            float imageX = BoardGlobals.drawingView.getImageX();
            float imageY = BoardGlobals.drawingView.getImageY();
            float scale = BoardGlobals.drawingView.getScale();
            // Moves shorter than one pixel of the image are dropped, so currPoint only advances on
            // a real movement.
            float x = -imageX*(1f/scale)+(1f/scale)*point.x;
            float y = -imageY*(1f/scale)+(1f/scale)*point.y;
            if(BitmapUtils.distance(x, y, currPoint.x, currPoint.y) < 1){
                return null;
            }

            // The history shifts only after the distance check passes, so the three points are
            // always the last three accepted samples.
            prevPrevPoint = prevPoint;
            prevPoint = currPoint;

            currPoint = new Point(x, y, point.time);
            // Equal weighting of the new and previous speed: a new speed of 6 and a last speed of
            // 2 give 4, and with penSize 20 the width becomes 16. The segment's width then runs
            // from lastWidth to that value.
            float speed = currPoint.speedTo(prevPoint) * smoothing + (1 - smoothing) * lastSpeed;
            float width = remainingWidth(speed);
            drawSegment(this.canvas, strokePaint, lastWidth, width);
            lastSpeed = speed;
            lastWidth = width;

            // The drawing went into the cache view's bitmap, so that view is redrawn; no dirty
            // rectangle is returned.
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
        // The lift point becomes the last sample without the one-pixel check, and the closing
        // segment eases back to the full width of speed 0.
        prevPrevPoint = prevPoint;
        prevPoint = currPoint;
        float imageX = BoardGlobals.drawingView.getImageX();
        float imageY = BoardGlobals.drawingView.getImageY();
        float scale = BoardGlobals.drawingView.getScale();

        currPoint = new Point(-imageX*(1f/scale)+(1f/scale)*point.x, -imageY*(1f/scale)+(1f/scale)*point.y , point.time);
        float width = remainingWidth(0);
        drawSegment(this.canvas, strokePaint, lastWidth, width);
        return null;


    }

    // Pen size reduced by the speed, never below 1
    private float remainingWidth(float speed) {
        // penSize 20 and speed 25 give −5, which is raised to the minimum of 1.
        float width = penSize - speed;
        float minWidth = 1;
        return (width < minWidth) ? minWidth : width;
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

        return "MagicBrush";
    }

    @Override
    public Brush copy() {
        return withSettings(new MagicBrush2(BoardGlobals.drawingView));
    }

    private Point midpoint(Point p1, Point p2) {
        // Time is averaged with long division, so it truncates.
        return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time)/2);
    }

    private void drawSegment(Canvas canvas, Paint paint, float fromWidth, float toWidth) {
        // The curve runs from the midpoint of the two older samples, through prevPoint as control,
        // to the midpoint of the two newest. The history shifts by one sample between calls, so
        // each segment starts exactly where the last one ended and the pieces join smoothly.
        Point start = midpoint(prevPoint, prevPrevPoint);
        Point ctrl = prevPoint;
        Point end = midpoint(currPoint, prevPoint);
        drawCurve(canvas, start, ctrl, end, paint, fromWidth, toWidth);
    }

    // Stamps the textures along a quadratic curve from p0 to p2 with control point p1
    private void drawCurve(Canvas canvas, Point p0, Point p1, Point p2, final Paint paint, float fromWidth, float toWidth) {
        float widthDelta = toWidth - fromWidth;

        // i steps by 0.01 in float, so each segment gets about 100 samples. Each sample
        // interpolates both legs and then between them, giving a point on the quadratic curve.
        for (float i = 0; i < 1; i+=0.01) {
            float x1 = lerp(p0.x, p1.x, i);
            float y1 = lerp(p0.y, p1.y, i);
            float x2 = lerp(p1.x, p2.x, i);
            float y2 = lerp(p1.y, p2.y, i);
            float x3 = lerp(x1, x2, i);
            float y3 = lerp(y1, y2, i);
            paint.setStrokeWidth(fromWidth + widthDelta * i);

            // The main texture's width scales the main stamp; the grain width centres the grain
            // stamp.
            int size = magicTexture.getWidth();
            int grainSize = grainTexture.getWidth();

            // Scales the texture so its drawn width equals the current width: a 40 px texture at
            // width 20 gives 0.5.
            float dimension = (fromWidth + widthDelta * i) / magicTexture.getWidth();

            // i = 0 is skipped because it is the same point as the previous segment's end.
            if(i != 0) {
                matrix.reset();
                matrix.postScale(dimension, dimension);
                // Shifting by half the scaled size centres the stamp on the curve point.
                matrix.postTranslate(x3 - size * dimension / 2f, y3 - size * dimension / 2f);
                canvas.drawBitmap(magicTexture, matrix, paint);

                // Grain is added only when the sample is more than half a stamp width from the
                // last grain stamp, so grain spacing does not depend on how densely the curve is
                // sampled.
                if(BitmapUtils.distance(stampPoint.x, stampPoint.y, x3,y3) > (size * dimension /2)){
                    matrix.reset();
                    // Rotation turns about the unscaled texture centre and comes before scaling
                    // and centring.
                    matrix.postRotate((int)(Math.random() * 360), grainTexture.getWidth()/2, grainTexture.getHeight()/2);
                    matrix.postScale(dimension, dimension);
                    matrix.postTranslate(x3 - grainSize * dimension / 2f, y3 - grainSize * dimension / 2f);
                    canvas.drawBitmap(grainTexture, matrix, blackPaint);
                    stampPoint.x = x3;
                    stampPoint.y = y3;
                }
            }

        }
    }


    private float lerp(float v0, float v1, float t) {
        return v0 + t * (v1 - v0);
    }


    @Override
    public void setColor(int color){
        // Each texture is rebuilt only if its source image is already loaded; before the first
        // setSizeProgress only the stored color changes. Here the grain scale is taken from the
        // grain image's own width.
        super.setColor(color);
        if(magicBitmap != null) {
            int bigSize = magicBitmap.getWidth();
            if (magicTexture != null && !magicTexture.isRecycled()) magicTexture.recycle();
            Bitmap scaled = BitmapUtils.scaleBitmapRecycle(magicBitmap, (((sizeProgress / 100f) * (maxSize - minSize) + minSize) / bigSize), 255, false);
            magicTexture = tint(scaled, color);
            scaled.recycle();
        }

        if(grainBitmap != null) {
            int bigSize = grainBitmap.getWidth();
            if (grainTexture != null && !grainTexture.isRecycled()) grainTexture.recycle();
            Bitmap scaled2 = BitmapUtils.scaleBitmapRecycle(grainBitmap, (((sizeProgress / 100f) * (maxSize - minSize) + minSize) / bigSize), 255, false);
            grainTexture = tint(scaled2, color);
            scaled2.recycle();
        }
    }

    public Bitmap tint(Bitmap bmp, int color){

        // Returns a new ARGB_8888 bitmap. The color matrix multiplies each RGB channel by the
        // color's channel / 255 and keeps alpha, so white becomes the color and black stays black.
        // With color (255, 128, 0), grey (100, 100, 100) becomes (100, 50, 0). The color's own
        // alpha is ignored.
        Bitmap dest = Bitmap.createBitmap( bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        Paint paint = new Paint();

        float[] mat = new float[]
                {
                        red/255f,0,0,0,0,
                        0,green/255f,0,0,0,
                        0,0,blue/255f,0,0,
                        0,0,0,1,0,
                };

        ColorMatrix matrix = new ColorMatrix();
        matrix.set(mat);

        paint.setColorFilter(new ColorMatrixColorFilter(mat));
        canvas.drawBitmap(bmp, new Matrix() ,paint);

        return dest;
    }

}
