/*
 * Replays the drawing view's strokes as an animation, advancing one point per frame with a pen
 * icon following the line. On each frame onDraw paints the finished strokes from drawnBitmap,
 * requests another frame and calls drawStep. drawStep extends the current path, redraws it with
 * the pen into animBitmap and hands that bitmap to the separate cache view. At a stroke's last
 * point the path is committed to drawnBitmap and the next stroke's colour is loaded, until the
 * last stroke that is not undone is done. setCacheView must be called before the first frame.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

import java.util.ArrayList;

public class PenAnimationView extends ImageView {

	private Bitmap drawnBitmap = null;
	private Canvas drawnCanvas = null;
	private Bitmap animBitmap = null;
	private Canvas animCanvas = null;
	private Bitmap penIcon;
	private ImageView cacheView;

	Paint paint = new Paint();
	Path path = new Path();
	Boolean finished = false;

	public PenAnimationView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		penIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.show_pen);

		// Both layers match the board's canvas size, so the canvas width and height in
		// BoardGlobals must be set before construction.
		drawnBitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth,
				BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
		this.drawnCanvas = new Canvas(drawnBitmap);
		animBitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth,
				BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
		this.animCanvas = new Canvas(animBitmap);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(12);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		paint.setColor(0xff000000);
		paint.setPathEffect(new CornerPathEffect(100f));
		ArrayList<Stroke> strokes = BoardGlobals.drawingView.strokes;
		// strokeIndex is already 0 here, because field initialisers run before the constructor
		// body, so the first stroke's colour is used.
		paint.setColor(strokes.get(strokeIndex).color);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(drawnBitmap, 0, 0, null);
		if (!finished) {
			// Requesting the next frame before drawing keeps the animation advancing one point per
			// frame until finished is set.
			invalidate();
			drawStep(canvas);
		}

	}

	private int strokeIndex = 0;
	private int pointIndex = 0;

	private void drawStep(Canvas canvas) {
		ArrayList<Stroke> strokes = BoardGlobals.drawingView.strokes;
		// The undo count is zero or negative, so the end count leaves out the undone strokes at the
		// end of the list.
		int length = strokes.size() + BoardGlobals.drawingView.getUndoCount();
		// With 5 strokes and an undo count of -2, length is 3, so only strokes 0 to 2 are played.
		if (length == 0)
			return;

		Stroke stroke = strokes.get(strokeIndex);

		// A stroke with no points is skipped in one frame without drawing.
		if (stroke.points.size() == 0) {
			strokeIndex++;
			if (strokeIndex > length - 1) {
				finished = true;
			} else {
				paint.setColor(strokes.get(strokeIndex).color);
			}
			return;
		}

		if (pointIndex == 0) {
			path.moveTo(stroke.points.get(pointIndex).x,
					stroke.points.get(pointIndex).y);
		} else {
			path.lineTo(stroke.points.get(pointIndex).x,
					stroke.points.get(pointIndex).y);
		}
		animBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
		animCanvas.drawPath(path, paint);
		Matrix matrix = new Matrix();

		// Offsetting by the icon height puts the icon's bottom-left corner on the current point.
		matrix.setTranslate(stroke.points.get(pointIndex).x,
				stroke.points.get(pointIndex).y - penIcon.getHeight());

		animCanvas.drawBitmap(penIcon, matrix, null);
		cacheView.setImageBitmap(animBitmap);
		pointIndex++;

		if (pointIndex > stroke.points.size() - 1) {

			strokeIndex++;
			pointIndex = 0;

			drawnCanvas.drawPath(path, paint);
			path.reset();

			if (strokeIndex > length - 1) {
				finished = true;
			} else {
				paint.setColor(strokes.get(strokeIndex).color);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		drawnBitmap.recycle();
		this.drawnCanvas = null;
	}

	public void setCacheView(ImageView showAnimationView) {
		this.cacheView = showAnimationView;
	}
}
