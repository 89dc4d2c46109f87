/*
 * Draws a smoothed finger path on a SurfaceView. Touch events collect points, and each move runs a
 * Catmull-Rom interpolation that appends to a shared Path. A background thread draws that Path
 * onto the surface about every 17 ms. surfaceCreated starts the thread, and surfaceDestroyed stops
 * it and waits for it to finish before the surface goes away.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class TestSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private float lastX = 0;
	private float lastY = 0;
	private boolean touched = false;
	private Paint paint = new Paint();

	private Path path = new Path();

	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	private Thread drawThread;
	/**
	 * volatile, so the draw thread sees the stop flag set by surfaceDestroyed on another thread.
	 */
	volatile boolean running = true;

	boolean drawing = false;

	private ArrayList<Point> points = new ArrayList<Point>();
	private ArrayList<Point> smoothedPoints = new ArrayList<Point>();

	public TestSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public TestSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawing = true;
			path.moveTo(event.getX(), event.getY());
			// A new stroke clears both point lists; moves keep appending to them.
			points.clear();
			smoothedPoints.clear();
			points.add(new Point(x, y));
			// Resetting after moveTo discards that moveTo, so the curve's start comes from
			// interpolate instead.
			path.reset();

			break;
		case MotionEvent.ACTION_MOVE:

			points.add(new Point(x, y));
			// Each move runs interpolate over every point gathered so far, adding its output onto
			// the same Path and list.
			interpolate(points, 10,
					smoothedPoints, path);
			break;
		case MotionEvent.ACTION_UP:


			drawing = false;
			break;
		default:
			break;

		}

		lastX = x;
		lastY = y;
		touched = true;
		// Consuming every event keeps the moves and up arriving after down.
		return true;
	}

	@Override
	public void run() {
		Logger.error("fffff");



			// The thread draws the path from the surface's creation until its destruction.
			while (running) {

				long time1 = System.currentTimeMillis();

				// The holder is locked while sleeping and drawing; a 17 ms sleep gives roughly 60
				// frames a second.
				synchronized (surfaceHolder) {
					try {
						Thread.sleep(17);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Canvas canvas = surfaceHolder.lockCanvas();

					canvas.drawPath(path, paint);
					surfaceHolder.unlockCanvasAndPost(canvas);
					long time2 = System.currentTimeMillis();
				}

			}
		

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Logger.error("surfaceCreated");
		surfaceHolder = holder;
		// Stroke style makes drawPath outline the curve rather than fill it.
		paint.setStyle(Paint.Style.STROKE);
		// Set back to true so a recreated surface restarts drawing after an earlier
		// surfaceDestroyed.
		running = true;
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The thread must be done with the surface before it goes.
		running = false;
		try {
			// join waits until the loop sees running false and finishes its current frame, about
			// one 17 ms sleep at most.
			drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Catmull-Rom 样条插值
	public void interpolate(ArrayList<Point> inPoints, int intervalsBetween, ArrayList<Point> outPoints, Path path) {
		if (inPoints.size() < 4)
			return; // need at least 4 input samples to interpolate

		// Only the stretch from the second point to the second-to-last is curved, since those
		// points have a neighbour on each side.
		path.moveTo(inPoints.get(0).x, inPoints.get(0).y);
		outPoints.add(inPoints.get(0)); // add starting point

		// Each segment p1 to p2 uses p0 and p3 for its tangents; with 5 points, i runs 1 and 2,
		// giving segments 1-2 and 2-3.
		for (int i = 1; i < inPoints.size() - 2; i++) {
			Point p0 = inPoints.get(i - 1);
			Point p1 = inPoints.get(i);
			Point p2 = inPoints.get(i + 1);
			Point p3 = inPoints.get(i + 2);

			for (int step = 1; step <= intervalsBetween; step++) {

				// With 10 intervals, t runs 0.1, 0.2, up to 1.0, so each segment adds 10 points
				// and ends exactly at p2.
				float t = step * (1f / intervalsBetween);
				float t2 = t * t;
				float t3 = t2 * t;

				Point p4 = new Point(0, 0);

				// Uniform Catmull-Rom: 0.5 * (2p1 + (p2-p0)t + (2p0-5p1+4p2-p3)t² +
				// (3p1-p0-3p2+p3)t³); at t = 1 every term but 2p2 cancels, giving p2.
				p4.x = (float) (0.5 * (2.0f * p1.x + (p2.x - p0.x) * t
						+ (2.0f * p0.x - 5.0f * p1.x + 4.0f * p2.x - p3.x) * t2
						+ (3.0f * p1.x - p0.x - 3.0f * p2.x + p3.x) * t3));

				// The same formula for y, with the factor of one half applied last.
				p4.y = (float) ((t * (p2.y - p0.y) + 2.0f * p1.y
						+ t2 * (2.0f * p0.y - 5.0f * p1.y + 4.0f * p2.y - p3.y)
						+ (3.0f * p1.y - p0.y - 3.0f * p2.y + p3.y) * t3) * 0.5);
				path.lineTo(p4.x, p4.y);
				outPoints.add(p4);
			}
		}
		// The last input point is added to the list but not drawn to the Path.
		outPoints.add(inPoints.get(inPoints.size() - 1)); // add ending point
	}

}
