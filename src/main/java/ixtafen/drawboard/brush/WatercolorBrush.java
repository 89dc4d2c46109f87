/*
 * A watercolor variant of DryinkBrush with a fixed width from resources, no pressure response and
 * no taper, scaled with zoom. It blends with DARKEN, so where stamps overlap each channel keeps
 * the darker value. It replaces the stamping step: along each quadratic curve, brushBitmap is
 * placed at samples spaced a twelfth of its width apart, each one rotated toward the direction of
 * travel from the previous stamp.
 */
package ixtafen.drawboard.brush;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

public class WatercolorBrush extends DryinkBrush {

  public WatercolorBrush(DrawingView view) {
    super(view);

    // The same resource value sets the initial width of both paints and the default size below.
    strokeWidth = (int) BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);
    paint.setStrokeWidth(strokeWidth);
    outlinePaint.setStrokeWidth(strokeWidth);

    pressureSensitive = false;
    scaleWithZoom = true;
    tapered = false;

    setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
    size = BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);
    minSize = BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize_min);
    maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize_max);
  }

  @Override
  public void loadBrushBitmap() {
    sourceBrushBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(),
        R.drawable.brush_watercolor2);
  }

  @Override
  public void drawInterpolated(Canvas canvas, Point p1, Point p2, Point p3, Paint paint,
                                  float size1, float size2) {
    float sizeDiff = size2 - size1;
    double interpolation = 0.01;

    // A twelfth of the stamp width, using integer division. Stamps narrower than 12 px give 0,
    // which falls back to 0.1; for example width 48 gives 4.
    float distanceThreshold = brushBitmap.getWidth() / 12;
    if (distanceThreshold < 0.5f) {
      distanceThreshold = 0.1f;
    }

    // Bezier interpolation
    for (float t = 0f; t < 1f; t += interpolation) {
        /*
         * p12 = interpolate(p1, p2, t);
         * p23 = interpolate(p2, p3, t);
         * p = interpolate(p12, p23, t);
         */
      float x1 = lerp(p1.x, p2.x, t);
      float y1 = lerp(p1.y, p2.y, t);
      float x2 = lerp(p2.x, p3.x, t);
      float y2 = lerp(p2.y, p3.y, t);
      float x = lerp(x1, x2, t);
      float y = lerp(y1, y2, t);
      float stroke_size = size1 + t * sizeDiff;
      paint.setStrokeWidth(stroke_size);

      int brush_size = brushBitmap.getWidth();

      float scale = stroke_size / brushBitmap.getWidth();

      // The t = 0 sample equals p1, the end of the previous curve, so it is skipped.
      if (t != 0) {
        matrix.reset();
        // Stamp only once the stroke has moved far enough from the last stamp
        if (BitmapUtils.distance(anchorPoint.x, anchorPoint.y, x, y) > distanceThreshold) {
          // Uses the direction from the last stamp to this sample, so each stamp turns with the
          // stroke.
          float angle = 180 - BitmapUtils.angleBetween(anchorPoint.x, anchorPoint.y, x, y);
          // Rotates about the point (half width, half width) in stamp space, before the
          // translation below moves the stamp onto the sample.
          matrix.postRotate(-angle, brushBitmap.getWidth() / 2, brushBitmap.getWidth() / 2);
          // Centers the stamp on the sample; brush_size / 2 is integer division.
          matrix.postTranslate(x - brush_size / 2, y - brush_size / 2);

          canvas.drawBitmap(brushBitmap, matrix, paint);

          // New base point for distance comparison
          anchorPoint.x = x;
          anchorPoint.y = y;
        }
      }
    }
  }

}
