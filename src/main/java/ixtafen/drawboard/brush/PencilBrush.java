/*
 * Pencil variant of DryinkBrush: it sets its size range from pencil dimensions, turns off pressure
 * sensitivity and supplies its own stamp image. It also replaces the interpolation so that, along
 * each quadratic curve, a randomly rotated copy of the stamp is drawn only after the curve has
 * moved a set step from the last stamp.
 */
package ixtafen.drawboard.brush;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

public class PencilBrush extends DryinkBrush {
    public PencilBrush(DrawingView drawingView) {
        super(drawingView);
        // Both inherited paints first get the watercolor dimension as their width; the pencil size
        // range is set just after.
        strokeWidth = (int) BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);
        paint.setStrokeWidth(strokeWidth);
        outlinePaint.setStrokeWidth(strokeWidth);
        pressureSensitive = false;
        scaleWithZoom = true;
        size = BoardGlobals.context.getResources().getDimension(R.dimen.pencil_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.pencil_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.pencil_pensize_max);
        setSize(size);
    }

    @Override
    public void loadBrushBitmap() {
        sourceBrushBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), R.drawable.brush_pencil);

    }

    @Override
    public void drawInterpolated(Canvas canvas, Point p0, Point p1, Point p2, Paint paint, float fromWidth, float toWidth) {
        float widthDelta = toWidth - fromWidth;
        // Minimum distance between two stamps
        float step = brushBitmap.getWidth()/8;
        // getWidth()/8 is integer division: a 20 px stamp gives 2, while a 7 px stamp gives 0,
        // which is raised to 0.5.
        if(step < 0.5f) step = 0.5f;

        // About 100 samples per segment along the quadratic curve. i = 0 is skipped because it is
        // the previous segment's end.
        for (float i=0;i < 1; i+=0.01) {
            float x1 = lerp(p0.x, p1.x, i);
            float y1 = lerp(p0.y, p1.y, i);
            float x2 = lerp(p1.x, p2.x, i);
            float y2 = lerp(p1.y, p2.y, i);

            float x3 = lerp(x1, x2, i);
            float y3 = lerp(y1, y2, i);
            paint.setStrokeWidth(fromWidth + widthDelta * i);

            int size = brushBitmap.getWidth();
            float dimension = (fromWidth + widthDelta * i) / brushBitmap.getWidth();

            if(i != 0) {
                matrix.reset();
                // The stamp turns about its centre and is then centred on the curve point at its
                // own size, without scaling.
                matrix.postRotate((int)(Math.random() * 360), brushBitmap.getWidth()/2, brushBitmap.getHeight()/2);
                matrix.postTranslate(x3 - size/2, y3 - size/2);
                // The anchor moves only when a stamp is drawn, so stamps stay more than step apart
                // along the curve.
                if(BitmapUtils.distance(anchorPoint.x,anchorPoint.y,x3,y3) > step){
                    canvas.drawBitmap(brushBitmap, matrix, paint);
                    anchorPoint.x = x3;
                    anchorPoint.y = y3;
                }
            }
        }
    }
}
