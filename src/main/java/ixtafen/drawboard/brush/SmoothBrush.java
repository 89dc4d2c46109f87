/*
 * Draws a stroke by stamping a tinted brush bitmap along quadratic curves. Each touch is converted
 * to canvas coordinates and shifts a window of three points: older, previous and current.
 * drawSpline uses the midpoints of the two spans as the curve's ends and the previous point as its
 * control, so consecutive segments join at midpoints. drawSegment samples each curve in steps of
 * 0.01 and stamps tintedBrush onto the cache bitmap only when the sample lies more than an eighth
 * of the stamp width from the last stamp, which keeps spacing even across segments. drawSegment
 * reads tintedBrush, so setSizeProgress must have run before the first move. setColor rebuilds the
 * stamp only once the source image has loaded.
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

public class SmoothBrush extends Brush {

	/**
	 * Moving average of pointer speed, weighting each new sample by smoothFactor (0.5) against the
	 * previous average; reset to 0 at each startStroke.
	 */
	private float smoothedSpeed;

	/**
	 * Width at the end of the last segment, used as the start width of the next so width changes
	 * stay continuous.
	 */
	private float lastWidth;

	Bitmap tintedBrush;

	Bitmap brushImage;

	private Paint strokePaint = new Paint();
	private Paint outlinePaint;
	private Point startPoint;
	private Point olderPoint;
	private Point previousPoint;
	private Point currentPoint;

	private ArrayList<Point> strokePoints = new ArrayList<Point>();

	float lineScale = 2;
	float minSpacing = 10;

	private int brushSize = 5;
	private float smoothFactor = 0.5f;

	Matrix matrix = new Matrix();

	/**
	 * Canvas position of the last stamp; the spacing check measures from it across segment
	 * boundaries. startStroke sets it to the touch-down point.
	 */
	protected Point lastDrawn = new Point(0, 0);

	private Path path = new Path();

	Bitmap cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();

	Canvas cacheCanvas = new Canvas(cacheBitmap);

	@Override
	public Object clone() {
		return copy();
	}

	private ArrayList<Point> history = new ArrayList<Point>();

	public SmoothBrush(DrawingView view) {
		// Replaced in startStroke by the width derived from sizeProgress.
		brushSize = (int) BoardGlobals.context.getResources().getDimension(R.dimen.watercolor_pensize);;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setStrokeWidth(brushSize);
		strokePaint.setColor(BoardGlobals.penColor);

		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeJoin(Join.ROUND);
		outlinePaint.setStrokeCap(Cap.ROUND);
		outlinePaint.setStrokeWidth(brushSize);
		outlinePaint.setColor(Color.BLACK);

		setColor(BoardGlobals.penColor);

		scaleWithZoom = true;

		size = BoardGlobals.context.getResources().getDimension(R.dimen.brush_pensize);
		minSize = BoardGlobals.context.getResources().getDimension(R.dimen.brush_pensize_min);
		maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.brush_pensize_max);
		setSize(size);
	}

	private void loadBrushImage() {
		brushImage = BitmapFactory.decodeResource(BoardGlobals.getContext().getResources(),
				R.drawable.brush_brush);
	}

	@Override
	public void startStroke(float x, float y, long time) {
		strokePaint.setColor(getColor());

		// Alpha 0..100 maps to 2..102 here, not to the full byte range; for example 50 gives 52.
		strokePaint.setAlpha((int) (alpha/100f * 100f + 2));
		strokePaint.setStrokeWidth(sizeProgress/100f*(maxSize-minSize)+minSize);

		brushSize = (int) (sizeProgress/100f*(maxSize-minSize)+minSize);

		startPoint = null;
		history.clear();
		strokePoints.clear();
		path.reset();

		float imageX = BoardGlobals.drawingView.getImageX();
		float imageY = BoardGlobals.drawingView.getImageY();
		float zoom = BoardGlobals.drawingView.getScale();
		float onCanvasX = -imageX * (1f / zoom) + (1f / zoom) * x;
		float onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * y;

		// All three window points start at the touch-down point, so on the first move p12 equals
		// it and the first curve runs from there to halfway toward the new point.
		currentPoint = new Point(onCanvasX, onCanvasY, time);
		previousPoint = currentPoint;
		olderPoint = previousPoint;

		smoothedSpeed = 0;

		// With pressure 0 this is brushSize, raised to 1 if smaller.
		lastWidth = getWidthAt(0);
		lastDrawn.x = currentPoint.x;
		lastDrawn.y = currentPoint.y;
	}

	@Override
	public Rect onTouchDown(Canvas canvas, Point point) {

		return null;
	}

	@Override
	public void setSizeProgress(int progress) {
		super.setSizeProgress(progress);

		if (brushImage == null) {
			loadBrushImage();
		}

		int bw = brushImage.getWidth();

		if(tintedBrush != null && !tintedBrush.isRecycled()){
			tintedBrush.recycle();
		}

		// The scale factor is target width over source width; for example a 128 px source and
		// width 32 give 0.25.
		Bitmap bitmap = BitmapUtils.scaleBitmapRecycle(brushImage, (sizeProgress/100f*(maxSize-minSize)+minSize)/bw, 255, false);
		// The old stamp was recycled just above; the intermediate scaled bitmap is recycled once
		// its tinted copy exists.
		tintedBrush = tintBitmap(bitmap, getColor());
		bitmap.recycle();
	}


	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public Rect onTouchMove(Canvas canvas, Point point) {

		if (point != null) {
			olderPoint = previousPoint;
			previousPoint = currentPoint;

			float imageX = BoardGlobals.drawingView.getImageX();
			float imageY = BoardGlobals.drawingView.getImageY();
			float zoom = BoardGlobals.drawingView.getScale();
			float onCanvasX = -imageX * (1f / zoom) + point.x * (1f / zoom);
			float onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * point.y;

			currentPoint = new Point(onCanvasX, onCanvasY, point.time);

			// For example, a new speed of 4 over an average of 2 gives 4 * 0.5 + 0.5 * 2 = 3.
			smoothedSpeed = currentPoint.speedTo(previousPoint) * smoothFactor
					+ (1f - smoothFactor) * smoothedSpeed;

			float width = getWidthAt(0);

			drawSpline(cacheCanvas, strokePaint, lastWidth, width);

			lastWidth = width;

			BoardGlobals.cacheView.invalidate();
		}

		return null;
	}

	@Override
	public Rect onTouchUp(Canvas canvas, Point point) {

		// Shifts the window one last time so the closing curve ends halfway to the release point.
		olderPoint = previousPoint;
		previousPoint = currentPoint;

		float imageX = BoardGlobals.drawingView.getImageX();
		float imageY = BoardGlobals.drawingView.getImageY();
		float zoom = BoardGlobals.drawingView.getScale();
		float onCanvasX = -imageX * (1f / zoom) + point.x * (1f / zoom);
		float onCanvasY = -imageY * (1f / zoom) + (1f / zoom) * point.y;

		currentPoint = new Point(onCanvasX, onCanvasY, point.time);

		float width = getWidthAt(0);
		drawSpline(cacheCanvas, strokePaint, lastWidth, width);

		return null;
	}

	private float getWidthAt(float pressure) {
		// Subtracts pressure from brushSize, with a floor of 1 pixel.
		float absoluteWidth = brushSize - pressure;
		if (absoluteWidth < 1) {
			absoluteWidth = 1;
		}

		return absoluteWidth;
	}

	@Override
	public float getWidth() {
		return brushSize;
	}

	@Override
	public void recycle() {
		brushImage.recycle();
		tintedBrush.recycle();
	}

	@Override
	public String getName() {
		return "test";
	}

	private Point midpoint(Point p1, Point p2) {
		// Time is averaged with integer division on the long values.
		return new Point((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, (p1.time + p2.time) / 2);
	}

	private void drawSpline(Canvas canvas, Paint paint, float size1, float size2) {
		// Calculate control points
		Point p12 = midpoint(previousPoint, olderPoint);
		Point p23 = midpoint(currentPoint, previousPoint);

		drawSegment(canvas, p12, previousPoint, p23, paint, size1, size2);
	}

	private void drawSegment(Canvas canvas, Point p1, Point p2, Point p3, Paint paint, float size1,
			float size2) {
		float sizeDiff = size2 - size1;
		// A step of 0.01 gives about 100 samples per curve.
		double interpolation = 0.01;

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
			// Width goes linearly from size1 at t = 0 to size2 at the end of the curve.
			float stroke_size = size1 + t * sizeDiff;
			paint.setStrokeWidth(stroke_size);

			int brush_size = tintedBrush.getWidth();

			float scale = stroke_size / tintedBrush.getWidth();

			// The t = 0 sample equals p1, where the previous curve ended, so it is skipped.
			if (t != 0) {
				matrix.reset();
				// Centers the stamp on the sample; brush_size / 2 is integer division.
				matrix.postTranslate(x - brush_size / 2, y - brush_size / 2);

				// For example, a 40 px stamp gives a threshold of 40 / 8 = 5, so stamps land more
				// than 5 px apart.
				if (BitmapUtils.distance(lastDrawn.x, lastDrawn.y, x, y) > tintedBrush
						.getWidth() / 8) {
					canvas.drawBitmap(tintedBrush, matrix, paint);
					lastDrawn.x = x;
					lastDrawn.y = y;
				}
			}
		}
	}

	private float lerp(float a, float b, float c) {
		return a + (b - a) * c;
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);

		if(brushImage != null){
			int bw = brushImage.getWidth();

			if(tintedBrush != null && !tintedBrush.isRecycled()){
				tintedBrush.recycle();
			}

			Bitmap bitmap = BitmapUtils.scaleBitmapRecycle(brushImage, (sizeProgress/100f*(maxSize-minSize)+minSize)/bw, 255, false);
			tintedBrush = tintBitmap(bitmap, color);
			bitmap.recycle();
		}
	}

	@Override
	public Brush copy() {
		return withSettings(new SmoothBrush(BoardGlobals.drawingView));
	}

	/**
	 * Returns a new ARGB_8888 bitmap; the input is only read, and the caller recycles it.
	 */
	public Bitmap tintBitmap(Bitmap inputBitmap, int tintColor) {

		Bitmap outBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBitmap);

		int r = Color.red(tintColor);
		int g = Color.green(tintColor);
		int b = Color.blue(tintColor);

		Paint paint = new Paint();
		// Multiplies each color channel by the tint's channel / 255 and keeps alpha. For example,
		// a white pixel tinted with (255, 128, 0) becomes (255, 128, 0).
		float src[] = new float[] {
				r / 255.0f, 0f, 0f, 0f, 0f,
				0f, g / 255.0f, 0f, 0f, 0f,
				0f, 0f, b / 255.0f, 0f, 0f,
				0f, 0f, 0f, 1.0f, 0f
		};
		ColorMatrix srcColorMatrix = new ColorMatrix();
		srcColorMatrix.set(src);

		paint.setColorFilter(new ColorMatrixColorFilter(src));
		canvas.drawBitmap(inputBitmap, new Matrix(), paint);
		return outBitmap;
	}

}
