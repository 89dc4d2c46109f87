/*
 * Draws a plain smooth stroke by growing one Path from the touch points and redrawing it whole
 * onto the shared cache bitmap after every move. startStroke clears the path and applies the color
 * and alpha. The first onTouchMove only places the path start; each later move adds a line and
 * repaints the whole path.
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
import android.graphics.Path;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

public class PaintBrush extends Brush {

    private Paint paint;
    private Point lastPoint;

    private Path path;
    Bitmap cacheBitmap;
    Canvas canvas;

    @Override
    public Object clone() {

        return copy();
    }

    public PaintBrush(DrawingView drawingView){
        paint = new Paint(); //Filled Paint or bucket holding the color.
        paint.setAntiAlias(true);

        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(BoardGlobals.context.getResources().getDimension(R.dimen.rubber_pensize));
        // A corner radius of 100 rounds the joints between the straight line pieces into curves.
        paint.setPathEffect(new CornerPathEffect(100));
        setColor(BoardGlobals.penColor);
        path = new Path();

        cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
        canvas = new Canvas(cacheBitmap);

        ready = true;

    }

    @Override
    public void startStroke(float x, float y, long time) {
        lastPoint = null;
        path.reset();
        paint.setColor(getColor());
        // Maps alpha 0..100 onto 2..255: 0 gives 2, 50 gives 128 and 100 gives 255.
        paint.setAlpha((int)(alpha/100f * 253 + 2));
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public Rect onTouchMove(Canvas ignore, Point point) {
        if (point == null) {
            return null;
        }

        int r = (int) (paint.getStrokeWidth()/2f );
        if( lastPoint != null ) {
            // Redraw the whole path on a cleared cache
            path.lineTo(point.x, point.y);
            // Erasing first and drawing the path once means a translucent color is not layered
            // where the stroke crosses itself or where earlier moves were already painted.
            cacheBitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawPath(path, paint);

        } else {
            // The first point only starts the path, so nothing is drawn until a second point
            // arrives.
            path.moveTo(point.x, point.y);
        }

        BoardGlobals.cacheView.invalidate();

        lastPoint = point;
        // The rectangle is half the stroke width around the raw point: width 20 at (50, 50) gives
        // (40, 40, 60, 60).
        return new Rect((int)point.x-r,(int)point.y-r,(int)point.x+r,(int)point.y+r);
    }


    @Override
    public float getWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public void recycle() {


    }

    @Override
    public String getName() {

        return "PaintbrusheBrush";
    }

    @Override
    public Brush copy() {
        return withSettings(new PaintBrush(BoardGlobals.drawingView));
    }
}
