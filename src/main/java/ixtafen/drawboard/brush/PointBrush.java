/*
 * Draws one round dot, 5 px wide, at each touch point directly onto the canvas it is given, and
 * returns the rectangle around it.
 */
package ixtafen.drawboard.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import ixtafen.drawboard.Point;

public class PointBrush extends Brush {
    /**
     * The paint used to draw.
     */
    private Paint paint;


    @Override
    public Object clone() {

        return copy();
    }

    public PointBrush(int color) {

        paint = new Paint(); //Filled Paint or bucket holding the color.
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(5F);

    }


    public Rect onTouchMove(Canvas canvas, Point point) {

        if (point == null) return null;
        // The color is read again on every move, so a setColor call takes effect mid-stroke.
        paint.setColor(getColor());
        canvas.drawPoint(point.x, point.y, paint);

        // Half of 5 truncates to 2, so the rectangle spans (x − 2, y − 2) to (x + 2, y + 2).
        int r = (int) (paint.getStrokeWidth() / 2F);
        return new Rect((int) point.x - r, (int) point.y - r, (int) point.x + r, (int) point.y + r);
    }


    public void recycle() {


    }


    @Override
    public void setAlpha(int alpha) {

    }

    public String getName() {
        return "Point";
    }

    public Brush copy()
    {
        // The copy is built from the color alone.
        PointBrush daBrush = new PointBrush(getColor());
        return daBrush;
    }

}
