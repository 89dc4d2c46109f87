/*
 * Erases with a live preview. Each stroke is built as a rounded path from the touch points and
 * redrawn in full onto the cache view's bitmap, which is cleared first so only the current stroke
 * shows. startStroke must run before a stroke's moves: it resets the path and last point and sets
 * alpha and width from the base brush's progress values. The first move after it only starts the
 * path. Later moves extend the path and redraw it. Each move returns a box around the touch point,
 * reaching half the stroke width on each side.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

public class RubberBrush extends Brush {

	/**
	 * Paint for the preview stroke; the width set in the constructor is replaced at every
	 * startStroke.
	 */
	private Paint paint = new Paint();

	private Point lastPoint;

	private Path path;

	Bitmap bitmap;

	Canvas canvas;

	public RubberBrush(DrawingView view) {
		
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeWidth(BoardGlobals.context.getResources().getDimension(R.dimen.rubber_pensize));

		setColor(Color.WHITE);
		
		path = new Path();

		// The preview is drawn into the bitmap obtained from the cache view, through a canvas
		// owned by this brush.
		bitmap = BoardGlobals.cacheView.getCacheBitmap();
		canvas = new Canvas(bitmap);

		setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		size = BoardGlobals.context.getResources().getDimension(R.dimen.rubber_pensize);
		minSize = BoardGlobals.context.getResources().getDimension(R.dimen.rubber_pensize_min);
		maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.rubber_pensize_max);
		setSize(size);
		ready = true;
	}

	@Override
	public void startStroke(float x, float y, long time) {
		lastPoint = null;
		path.reset();
		paint.setColor(Color.WHITE);
		// Maps alpha 0..100 onto 2..255; for example 50 gives (int)(0.5 * 253 + 2) = 128.
		paint.setAlpha((int) (alpha / 100f * 253f + 2));
		// Linear between minSize and maxSize: progress 0 gives minSize, 100 gives maxSize, 50 the
		// midpoint.
		paint.setStrokeWidth(sizeProgress/100f*(maxSize-minSize)+minSize);
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

    @Override
	public Rect onTouchMove(Canvas canvas, Point point) {
		
		if(point == null){
			return null;
		}
		
		int left, top, right, bottom = 0;
		float stroke_size = paint.getStrokeWidth();
		int hw = (int) (stroke_size/2f);
		left = (int) point.x - hw;
		top = (int) point.y - hw;
		right = (int) point.x + hw;
		// For example, width 20 at (50, 50) gives hw 10 and the box (40, 40)-(60, 60).
		bottom = hw + (int) point.y;

		paint.setPathEffect(new CornerPathEffect(100));

		if(lastPoint != null){
			path.lineTo(point.x, point.y);
			
			// The whole path is redrawn on every move, so the bitmap is cleared first; otherwise
			// earlier, shorter copies of the stroke would pile up.
			bitmap.eraseColor(0x00000000);

			this.canvas.drawPath(path, paint);
		}else{
			path.moveTo(point.x, point.y);
		}

		BoardGlobals.cacheView.invalidate();

		lastPoint = point;
		
		return new Rect(left, top, right, bottom);
	}

    @Override
	public void recycle() {}

    @Override
	public float getWidth() {
		return paint.getStrokeWidth();
	}

    @Override
	public String getName() {
		return "RubberBrush";
	}

    @Override
    public Brush copy() {
        return withSettings(new RubberBrush(BoardGlobals.drawingView));
    }

    @Override
    public Object clone() {
        return copy();
    }
}
