/*
 * A stamp brush that sprays a tinted ink bitmap with random opacity and jitter. setSizeProgress
 * rebuilds the stamp from the drawable at the new width and sets the spacing. onTouchMove works on
 * the cache bitmap under a lock: the first point only starts the path, and later points stamp one
 * spacing step away from the last stamp. Because lastPoint advances to the stamp rather than to
 * the touch, distance left over carries into the next move.
 */
package ixtafen.drawboard.brush;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

public class InkJetBrush extends StampBrush {

    public InkJetBrush(DrawingView dv) {
        // The superclass gets the waterluk size here; the lines below replace the sizes with the
        // inkjet dimensions.
        super(dv, R.drawable.brush_inkjet, BoardGlobals.context.getResources().getDimension(R.dimen.waterluk_pensize),
                255, true, true, null);


        setName("InkJetBrush");
        size = BoardGlobals.context.getResources().getDimension(R.dimen.inkjet_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.inkjet_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.inkjet_pensize_max);
        setSize(size);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

    @Override
    public void setSizeProgress(int progress) {
        super.setSizeProgress(progress);
        // Both old bitmaps are recycled before the rebuild, so both must already exist when this
        // runs.
        sourceBitmap.recycle();
        stampBitmap.recycle();

        sourceBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(), brushRes);
        float base = sourceBitmap.getWidth();
        float newW = (sizeProgress / 100f * (maxSize - minSize) + minSize);
        float scale = newW / base;
        // Scales the freshly decoded source to the target width and gives it an alpha of alpha /
        // 100 * 255; for example, alpha 50 gives 127.
        sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, scale, (int) (alpha / 100f * 255));
        stampBitmap = tintBitmap(sourceBitmap, getColor());
        if (!autoSpacing) {
            // Integer division of the stamp width; a 60 px stamp gives a spacing of 10, raised to
            // the brush_dis dimension if that is larger.
            spacing = stampBitmap.getWidth() / 6;
            if (spacing < BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis))
                spacing = BoardGlobals.getContext().getResources().getDimension(R.dimen.brush_dis);
        }
        // baseSpacing is set whether or not autoSpacing is on.
        baseSpacing = spacing;
    }

    @Override
    public Rect onTouchMove(Canvas canvas, Point p) {
        if (p == null) {
            return null;
        }

        // Holding the cache bitmap's lock means no other thread holding the same lock touches the
        // bitmap during a stamp.
        synchronized (cacheBitmap) {
            strokePaint.setColor(getColor());
            // (int) random is 0..234, so the stamp alpha falls in 20..254.
            double random = Math.random() * 235.0;
            gradientPaint.setAlpha((int) random + 20);
            if (lastPoint != null) {
                path.lineTo(p.x, p.y);
                float distance = BitmapUtils.distance(lastPoint.x, lastPoint.y, p.x, p.y);

                // lastPoint is left unchanged, so small moves build up until the gap reaches
                // spacing.
                if (distance < spacing) {
                    // Too close to the last stamp; nothing is drawn
                } else if (distance > spacing && distance < 2.0f * spacing) {
                    float x = lastPoint.x;
                    float y = lastPoint.y;


                    // find the difference in angle between the last 2 points
                    float angle = 180f - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, p.x, p.y);
                    // Offsets from the last stamp by exactly spacing along the angle that
                    // angleBetween gives.
                    float dx = (float) (-Math.sin((Math.PI * angle) / 180.0) * spacing);
                    float dy = (float) (-Math.cos((Math.PI * angle) / 180.0) * spacing);
                    x += dx;
                    y += dy;
                    matrix.reset();

                    if (randomRotate)
                        matrix.postRotate((int) (Math.random() * 360.0), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                    if (scaleWithZoom)
                        matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
                    matrix.postScale(scale, scale);
                    if (scaleWithZoom)
                        matrix.postTranslate((x) - (((stampBitmap.getWidth()) * BoardGlobals.drawingView.getScale()) / 2), (y) - ((stampBitmap.getHeight()) * BoardGlobals.drawingView.getScale()) / 2);
                    else matrix.postTranslate((x) - ((stampBitmap.getWidth()) / 2), (y) - ((stampBitmap.getHeight()) / 2));
                    // The next distance is measured from this stamp, not from p.
                    lastPoint = new Point(x, y);
                   cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
                } else {
                    // For large gaps, or a gap exactly equal to spacing, the superclass
                    // drawSegment runs, then one more stamp is placed a spacing step away.
                    drawSegment(lastPoint, p);
                    float x = lastPoint.x;
                    float y = lastPoint.y;


                    // find the difference in angle between the last 2 points
                    float angle = 180f - BitmapUtils.angleBetween(lastPoint.x, lastPoint.y, p.x, p.y);
                    float dx = (float) (-Math.sin((Math.PI * angle) / 180.0) * spacing);
                    float dy = (float) (-Math.cos((Math.PI * angle) / 180.0) * spacing);
                    x += dx;
                    y += dy;
                    matrix.reset();

                    if (randomRotate)
                        matrix.postRotate((int) (Math.random() * 360.0), stampBitmap.getWidth() / 2, stampBitmap.getHeight() / 2);
                    if (scaleWithZoom)
                        matrix.postScale(BoardGlobals.drawingView.getScale(), BoardGlobals.drawingView.getScale());
                    matrix.postScale(scale, scale);
                    // With zoom scaling, the stamp also moves by a random 0 to half its width in
                    // both x and y.
                    if (scaleWithZoom)
                        matrix.postTranslate((x) - (((stampBitmap.getWidth()) * BoardGlobals.drawingView.getScale()) / 2) + (int) (Math.random() * ((double) stampBitmap.getWidth() * 0.50)), (y) - ((stampBitmap.getHeight()) * BoardGlobals.drawingView.getScale()) / 2 + (int) (Math.random() * ((double) stampBitmap.getWidth() * 0.50)));
                    else
                        matrix.postTranslate((x) - ((stampBitmap.getWidth()) / 2), (y) - ((stampBitmap.getHeight()) / 2));
                    lastPoint = new Point(x, y);
                   cacheCanvas.drawBitmap(stampBitmap, matrix, gradientPaint);
                }
                BoardGlobals.cacheView.invalidate();
            } else {
                // First event of the stroke: it only starts the path and remembers p as the stamp
                // origin.
                path.moveTo(p.x, p.y);
                lastPoint = p;
            }
            // Dirty rect: a square of half the stroke width around p.
            int halfStroke = (int) (strokePaint.getStrokeWidth() / 2.0f);
            return new Rect((int) p.x - halfStroke, (int) p.y - halfStroke, (int) p.x + halfStroke, (int) p.y + halfStroke);
        }
    }


}
