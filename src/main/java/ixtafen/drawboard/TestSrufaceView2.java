/*
 * Handles touches for a SurfaceView and feeds a Brush. Down starts a stroke. Each move hands the
 * brush the point saved by the previous move, so points reach the brush one event late, and then
 * buffers that event's historical samples. Up clears the buffer and the saved point. drawer must
 * be assigned before the first touch.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ixtafen.drawboard.brush.Brush;
import ixtafen.drawboard.util.BitmapUtils;

import java.util.ArrayList;

public class TestSrufaceView2 extends SurfaceView  {
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	ArrayList<Point> historyPoints;
	Matrix matrix = new Matrix();
	public Brush drawer;
	/**
	 * Holds the latest move point until the next move sends it; up clears it without sending it.
	 */
	private Point pendingPoint = null;
	Point lastPoint;

	public TestSrufaceView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TestSrufaceView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isdraw = false;
		// Built for every event, with pressure and event time; only the move case uses it.
		Point point = new Point(event.getX(), event.getY(), event.getPressure(), event.getEventTime());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			lastPoint = new Point(event.getX(), event.getY());
			// The stroke starts with wall-clock time, not the event's timestamp.
			drawer.startStroke(event.getX(), event.getY(), System.currentTimeMillis());

			isdraw = true;
			break;
		case MotionEvent.ACTION_MOVE:

			// This walks the samples buffered by the previous move, leaving lastPoint at the last
			// of them.
			for (int i = 0; i < historyPoints.size(); i++) {

				float x = historyPoints.get(i).x;
				float y = historyPoints.get(i).y;
				float distance = BitmapUtils.distance(x, y, lastPoint.x, lastPoint.y);
				if (distance > 50) {

				}
				lastPoint = new Point(x, y);
			}

			if (pendingPoint != null) {
				// The brush receives a null first argument and the point saved by the previous
				// move.
				drawer.onTouchMove(null, pendingPoint);
			}
			pendingPoint = point;
			historyPoints.clear();
			// Historical samples are batched positions older than the event's current one; only x
			// and y are kept.
			final int hs = event.getHistorySize();
			float historicalX, historicalY;
			long eventTime;
			for (int i = 0; i < hs; i++) {

				historicalX = event.getHistoricalX(i);
				historicalY = event.getHistoricalY(i);
				event.getHistoricalPressure(i);
				eventTime = event.getHistoricalEventTime(i);
	

				historyPoints.add(new Point(historicalX, historicalY));
			}

			isdraw = true;

			break;

		case MotionEvent.ACTION_UP:

			historyPoints.clear();
			pendingPoint = null;
			isdraw = true;
			break;
		}

		// Returning true for down keeps the following moves and up coming to this view.
		return isdraw;
	}


}
