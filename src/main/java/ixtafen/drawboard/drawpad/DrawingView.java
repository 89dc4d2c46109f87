/*
 * A zoomable drawing board with several layers. Touches become brush strokes, two-finger moves
 * become zoom and pan, and finished strokes become bitmap pieces that can be undone. bindViews
 * must run first. It creates the lists and the brush, loads saved layers from
 * BoardGlobals.dbHelper, and on the first layout builds ivMatrix, which applyMatrix pushes to the
 * background, cache, layer and text views. A stroke passes from onTouchEvent through addMovePoints
 * to endStroke. endStroke copies the cache bitmap onto the current layer on the main thread and
 * hands a cropped copy to cacheStrokeBitmap. strokeBitmaps together with undoCount form the undo
 * history, and compressStrokeCache merges its oldest entries per layer once memory use or entry
 * count grows.
 */
package ixtafen.drawboard.drawpad;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.k3d.engine.Engine;
import com.nineoldandroids.view.ViewHelper;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.BitmapStroke;
import ixtafen.drawboard.ColorChooser;
import ixtafen.drawboard.LayerManagerLayout;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.PaperView;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.R;
import ixtafen.drawboard.SmokeColorPicker;
import ixtafen.drawboard.Stroke;
import ixtafen.drawboard.ToolBar;
import ixtafen.drawboard.brush.Brush;
import ixtafen.drawboard.brush.CrayonBrush;
import ixtafen.drawboard.brush.RulerBrush;
import ixtafen.drawboard.util.BitmapUtils;
import ixtafen.drawboard.util.ShapeRecognizer;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingView extends RelativeLayout {
	/**
	 * Stroke being drawn: created on ACTION_DOWN with the brush width and BoardGlobals.penColor,
	 * then appended to strokes by endStroke.
	 */
	private Stroke stroke;
	private Brush brush;

	private Canvas strokeCanvas = null;
	/**
	 * Zero or negative: minus the number of undone entries at the end of strokeBitmaps. With 5
	 * entries and -2, entries 3 and 4 are hidden, and the next stored stroke discards them in
	 * cacheStrokeBitmap.
	 */
	int undoCount = 0;
	public boolean dirty = false;

	private ArrayList<String> historyKeys;
	/**
	 * Historical samples of the latest move event. addMovePoints draws them on the following move,
	 * so drawing runs one event behind the finger.
	 */
	ArrayList<Point> points;
	/**
	 * Where the current touch went down. startPoint gates the move_dis dead zone, and touchPoint
	 * is used for the move_clear_dis erase test when a pinch begins.
	 */
	Point startPoint;
	Point touchPoint;
	public ArrayList<Stroke> strokes;
	DrawingBgView bgView;
	TextDrawView textView;
	public ToolBar toolBar;

	int viewWidth;
	int viewHeight;
	float imageX;
	float imageY;
	/**
	 * Finger span at the first pinch event of a gesture; 0 means not yet recorded, and ACTION_DOWN
	 * resets it.
	 */
	float startSpan;
	/**
	 * Scale change relative to baseScale. It keeps its last value while the span stays inside the
	 * 10 px dead zone, so the pan math still uses it.
	 */
	float scaleDelta;
	/**
	 * Maps layer coordinates to the screen as screen = layer * scale + (imageX, imageY). It is
	 * created on the first layout pass.
	 */
	Matrix ivMatrix;
	/**
	 * Undo history in drawing order. Each entry holds a bitmap piece, its layer, its offset and
	 * scale in layer coordinates, and its blend mode, so undo can rebuild every layer by replaying
	 * the entries.
	 */
	ArrayList<BitmapStroke> strokeBitmaps;

	ImageView reductionView;

	int screenWidth = BoardGlobals.canvasWidth;
	int screenHeight = BoardGlobals.canvasHeight;

	/**
	 * Bounds that the pinch code clamps scale to.
	 */
	float minScale = 0.2f;
	float maxScale = 10.0f;
	float scale = 1.0f;
	/**
	 * Scale when the gesture began; pinch deltas are measured against it.
	 */
	float baseScale = 1.0f;

	/**
	 * Image offset and finger centre captured at the first pinch event and held fixed for the rest
	 * of that pinch; -1 until then.
	 */
	float pivotImageX = -1;
	float pivotImageY = -1;
	float pivotX = -1;
	float pivotY = -1;
	/**
	 * Fingers down, counted from down and up actions; the MOVE branch needs at least one.
	 */
	private int pointerCount = 0;

	/**
	 * Heap bytes still obtainable when bindViews ran; compressStrokeCache merges entries once they
	 * pass 30% of it.
	 */
	long availableMemory = 0;
	int maxCacheCount = 8;

	/**
	 * Set once a stroke has begun drawing. A pinch that starts afterwards either erases the cache
	 * or commits the stroke, then clears this flag.
	 */
	Boolean clearPending = false;

	/**
	 * Set when two fingers move in a gesture. Until the next ACTION_DOWN it stops single-finger
	 * drawing and the commit on ACTION_UP.
	 */
	Boolean multiTouch = false;

	/**
	 * Points inside the move_dis radius, collected before the stroke starts. They are replayed to
	 * the brush when one finger first leaves the radius.
	 */
	private ArrayList<Point> pendingPoints = new ArrayList<>();

	Boolean drawEnabled = true;

	/**
	 * False until the finger leaves the move_dis radius or a pinch starts; until then nearby moves
	 * are buffered, not drawn.
	 */
	private Boolean moveStarted = false;

	/**
	 * Canvas-sized background bitmap, given to bgView and returned by getComposedBitmap.
	 */
	private Bitmap bmBack;
	private Canvas mCanvasBack = null;
	private int bg_color = Color.argb(255, 244, 243, 239);

	/**
	 * One DrawLayer view per layer.
	 */
	private ArrayList<DrawLayer> layers = new ArrayList<>();
	private DrawLayer nowLayer;

	/**
	 * The move point held back from the last event. addMovePoints draws it when the next move
	 * arrives; null at the start of each stroke.
	 */
	private Point previousPoint = null;

	SmokeColorPicker transformer;
	/**
	 * While true, touches steer transformer to pick a colour instead of drawing; set by
	 * startTransform.
	 */
	Boolean transformMode = false;
  /**
   * Maps drawing position to index in layers. resetLayerOrder makes it the identity whenever
   * layers are added or removed, and setLayerOrder replaces it.
   */
  private int[] layerOrder = {};

  public DrawingView(Context context) {
		super(context);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any touch or layer call. It creates the lists and brush, sizes the stroke
	 * cache, applies the saved or default background colour, loads saved layers and the background
	 * photo, and defers matrix setup to the first layout. loadPicture calls it again after
	 * emptying the layers.
	 */
	public void bindViews(final DrawingBgView bgView, TextDrawView textView) {
		this.textView = textView;
		this.bgView = bgView;
		dirty = false;
		BoardGlobals.drawingView = this;
		points = new ArrayList<Point>();
		strokes = new ArrayList<Stroke>();
		historyKeys = new ArrayList<String>();
		brush = new CrayonBrush(this);

		strokeBitmaps = new ArrayList<>();

		getMemoryMaxCache();

		//设置画布背景，如果数据库里有保存的背景值，则读取，否则使用默认颜色
		if(BoardGlobals.dbHelper != null){
			if(BoardGlobals.dbHelper.getBgColor() != null){
				bg_color = Integer.valueOf(BoardGlobals.dbHelper.getBgColor());
				bgView.setBgColor(bg_color);
			}else{
				bgView.setBgColor(bg_color);
			}
		}else{
			bgView.setBgColor(bg_color);
		}

		// Needs bgView and strokeBitmaps set above; it adds the layers and seeds strokeBitmaps
		// with each saved layer bitmap.
		loadDocument();
		//load背景图片，如果有，进行设置
		if(BoardGlobals.dbHelper != null){
			if(BoardGlobals.dbHelper.getIshavebg() == 1){
				setBackgroundImage(true ,BoardGlobals.dbHelper.getBgUrl() ,BoardGlobals.dbHelper.getBgX() , BoardGlobals.dbHelper.getBgY(), BoardGlobals.dbHelper.getBgScale(), BoardGlobals.dbHelper.getBgAlpha());
			}
		}


		// View sizes are known only after layout, so the initial offset and matrix wait for it.
		getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        viewWidth = getWidth();
                        viewHeight = getHeight();
                        // Only the first call builds the matrix. A later bindViews from
                        // loadPicture keeps the current zoom and offset and just reapplies them.
                        if (ivMatrix == null) {
                            ivMatrix = new Matrix();
                            // Centres the view over the canvas. With a canvas 2000 px wide and a
                            // view 1000 px wide, imageX starts at 1000 - 500 = 500.
                            imageX = screenWidth / 2 - (viewWidth / 2);
                            imageY = screenHeight / 2 - (viewHeight / 2);
                            setImageOffset(imageX, imageY);
                        }
                        applyMatrix();
                        // Turns on getChildDrawingOrder, so layerOrder controls which layer draws
                        // on top.
                        setChildrenDrawingOrderEnabled(true);
                        // Removed so this setup runs once per bindViews.
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );
	}

	public void getMemoryMaxCache() {

		// Heap figures in MB, used only for the log line below.
		int max = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
		int total = (int) Runtime.getRuntime().totalMemory() / 1024 / 1024;
		int free = (int) Runtime.getRuntime().freeMemory() / 1024 / 1024;
		Logger.error("---> maxMemory=" + max + "M,totalMemory=" + total + "M,freeMemory=" + free + "M");

		ActivityManager manager = (ActivityManager) this.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		//程序当前分配的堆内存
		long totalMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

		//程序最大可分配的堆内存
		int maxMemory = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			maxMemory = manager.getLargeMemoryClass() ;
		} else {
			maxMemory = manager.getMemoryClass() ;
		}

		// Heap still obtainable: the VM limit minus the heap now in use.
		long maxAvailableMemory =(long) (Runtime.getRuntime().maxMemory()) - totalMemory;
		// Number of full-canvas ARGB_8888 bitmaps that fit in 40% of it. With 200 MB free and a
		// 1000 x 1000 canvas: 83,886,080 / 4,000,000 gives 20.
		maxCacheCount = (int) (0.4f * maxAvailableMemory / (BoardGlobals.canvasWidth * BoardGlobals.canvasHeight * 4));
		availableMemory = maxAvailableMemory;
		Logger.error("MaxCache:" + maxCacheCount);
		Logger.error("maxAvailableMemory:" + maxAvailableMemory);
	}

	/**
	 * Also sets the toolbar's seek bar to the saved background alpha when a database helper
	 * exists.
	 */
	public void setToolBar(ToolBar toolBar) {
		this.toolBar = toolBar;
		if(BoardGlobals.dbHelper != null){
			toolBar.setSeekberValue(BoardGlobals.dbHelper.getBgAlpha());
		}

	}

	// Set's the current brush
	// ======================================================

	public void setBrush(Brush b) {
		// The old brush is recycled before the swap, so nothing should keep drawing with it.
		brush.recycle();
		brush = b;
	}

	public Brush getBrush() {
		return brush;
	}

	// ======================================================
	// Touch handling
	// ======================================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked, the event is not consumed, so it can pass to views below.
		if (!drawEnabled) {
			return false;
		}

		Point point = new Point(event.getX(), event.getY(),
				System.currentTimeMillis());
		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_UP:
			pointerCount = 0;
			if(transformMode){
				transformMode = false;
				// Lifting the finger ends colour picking: the picked colour goes to the shared
				// chooser and the picker is released.
				BoardGlobals.colorChooser.setColor(transformer.getPickedColor(), true);
				transformer.release();
			}
			else if (!multiTouch) {
				// A gesture that turned into a pinch is never committed here.
				endStroke(point, event);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerCount++;
			break;
		// A fresh touch resets all per-gesture state. baseScale takes the current zoom so a later
		// pinch scales from it.
		case MotionEvent.ACTION_DOWN:
			// During colour picking the touch only steers the picker, so no stroke is started.
			if(transformMode){
				break;
			}
			previousPoint = null;
			clearPending = false;
			multiTouch = false;
			points.clear();
			pointerCount = 1;
			startSpan = 0;
			scaleDelta = 0;
			baseScale = scale;
			pointerCount = 1;
			startPoint = new Point(event.getX(), event.getY());
			touchPoint = new Point(event.getX(), event.getY());
			brush.startStroke(event.getX(),
					event.getY(),
					System.currentTimeMillis());
			stroke = new Stroke((int) brush.getWidth(), BoardGlobals.penColor);
			stroke.addPoint(touchPoint);
			moveStarted = false;
			pendingPoints.clear();
			// The down point is the first buffered point and is replayed with the rest once the
			// finger leaves the radius.
			pendingPoints.add(startPoint);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pointerCount--;
			break;
		case MotionEvent.ACTION_MOVE:
			if(transformMode){
				transformer.drawSmokeAt(event.getX(), event.getY());
			}
			else if (BitmapUtils.distance(point.x, point.y, startPoint.x, startPoint.y) < getResources().getDimension(R.dimen.move_dis)) {
				if (!moveStarted) {
					pendingPoints.add(point);
				}
			}

			else  {
				if (pointerCount >= 1) { // at least one finger down
					// Two fingers mean zoom and pan, whatever was drawn before.
					if (event.getPointerCount() == 2) {
						moveStarted = true;
						// When a pinch starts after a stroke has already begun, the stroke is
						// either erased if the finger has barely moved, or committed up to the
						// finger, whose posted commit then clears the cache.
						if (clearPending) {
							if (BitmapUtils.distance(point.x, point.y, touchPoint.x, touchPoint.y) < getResources().getDimension(R.dimen.move_clear_dis)) { //距离小于move_clear_dis时清除缓存中的笔画
								BoardGlobals.cacheView.getCacheBitmap().eraseColor(Color.TRANSPARENT);
								BoardGlobals.cacheView.invalidate();
							}else{
								endStroke(point, event);
							}
							// Cleared so the erase-or-commit happens once per pinch.
							clearPending = false;
						}

						multiTouch = true;
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						// Span of the 2 fingers
						float span = (float) Math.sqrt(x * x + y * y);
						// Focus point of the 2 fingers
						float centerX = (event.getX(0) + event.getX(1)) / 2.0f;
						float centerY = (event.getY(0) + event.getY(1)) / 2.0f;
						// This is the very first scale event we have
						if (startSpan == 0) {
							startSpan = span;
							pivotImageX = imageX;
							pivotImageY = imageY;
							pivotX = centerX;
							pivotY = centerY;
						} else if (span - startSpan >= 10.0f || span - startSpan <= -10.0f) {
							scaleDelta = ((span - startSpan) / startSpan) * baseScale;
							// Clamped so scale stays within minScale..maxScale. From baseScale 9.5
							// the same pinch would give 14.25, so scaleDelta becomes 0.5 and scale
							// 10.
							if (baseScale + scaleDelta > maxScale)
								scaleDelta = maxScale - baseScale;
							if (baseScale + scaleDelta < minScale)
								scaleDelta = minScale - baseScale;
							applyScaleDelta(scaleDelta);
						}

						// How far the first focus lies from the image centre, as a fraction of
						// half the scaled size: 1 at the image's left edge, 0 at its centre.
						// Example: imageX 0, baseScale 1, viewWidth 1000 and focus at 500 give 0.
						float pivotXP = (pivotImageX + ((baseScale * viewWidth) / 2) - pivotX)
								/ ((baseScale * viewWidth) / 2);
						float pivotYP = (pivotImageY + ((baseScale * viewHeight) / 2) - pivotY)
								/ ((baseScale * viewHeight) / 2);

						// Pans by the focus movement and shifts by the zoom so the focus stays
						// put. Continuing the example with scaleDelta 0.5 and no pan: offset = 0 -
						// 0 - 1 * 500 * 0.5 = -250, so image x 500 maps to 500 * 1.5 - 250 = 500,
						// where it was.
						setImageOffset(
								(pivotImageX) - (pivotX - centerX) - (1.0f - pivotXP) * (viewWidth / 2) * scaleDelta,
								(pivotImageY) - (pivotY - centerY) - (1.0f - pivotYP) * (viewHeight / 2) * scaleDelta);
						applyMatrix();
						// The reset-zoom button appears near the lower right of the canvas once a
						// pinch has moved the view.
						reductionView.setVisibility(VISIBLE);
						ViewHelper.setX(reductionView,BoardGlobals.canvasWidth - reductionView.getWidth() * 1.2f);
						ViewHelper.setY(reductionView,BoardGlobals.canvasHeight - reductionView.getHeight() * 2.2f);


					} else if (event.getPointerCount() == 1 && !multiTouch) {
						if (!moveStarted) {
							for (int i = 0; i < pendingPoints.size(); i++) {
								brush.onTouchMove(strokeCanvas, pendingPoints.get(i));
							}
						}
						moveStarted = true;
						addMovePoints(point, event);
					}


				}
			}
			break;
		default:
			// Other actions, such as cancel, are not consumed.
			return false;
		}
		return true;
	}

	/**
	 * Finishes the stroke in the brush and the strokes list right away, then posts the layer
	 * commit to the main thread. The posted work finds the stroke's padded bounds, draws the cache
	 * bitmap into nowLayer through the inverse of the view matrix, stores a cropped copy for undo,
	 * erases the cache and compacts the history.
	 */
	private void endStroke(Point point, final MotionEvent event) {
		points.clear();
		strokes.add(stroke);
		brush.onTouchUp(strokeCanvas, point);
		stroke.addPoint(point);
		// Captured now and locked in the posted work while it is copied and erased.
		final Bitmap cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (cacheBitmap) {

					Logger.error("addPointMouseUp");

					float minx = BoardGlobals.canvasWidth;
					float miny = BoardGlobals.canvasHeight;
					float maxx = 0;
					float maxy = 0;
					// Padding around the stroke bounds. While the brush isn't ready it is scaled
					// by the zoom, since stroke points are in screen pixels.
					float bmp_width = brush.getWidth();

					if (!getBrush().ready) {
						bmp_width *= scale;
					}

					// Bounding box of all stroke points, starting from the opposite canvas corners
					// so any point tightens it.
					for (int i = 0; i < stroke.points.size(); i++) {
						minx = stroke.points.get(i).x < minx ? stroke.points.get(i).x : minx;
						maxx = stroke.points.get(i).x > maxx ? stroke.points.get(i).x : maxx;
						miny = stroke.points.get(i).y < miny ? stroke.points.get(i).y : miny;
						maxy = stroke.points.get(i).y > maxy ? stroke.points.get(i).y : maxy;
					}

					// Pads by the brush width on every side. Example: points spanning x 100..300
					// with width 10 give x 90 and width 220.
					int x = (int) (minx - bmp_width);
					int y = (int) (miny - bmp_width);
					int width = (int) ((maxx - minx) + bmp_width * 2);
					int height = (int) ((maxy - miny) + bmp_width * 2);


					// A recognised ruler shape replaces the bounds. Its box is mapped to the
					// screen as bound * scale + offset, then padded by brush width times scale.
					// Example: scale 2, imageX 100, left 50 and width 5 give x = 100 + 100 - 10 =
					// 190.
					if (brush.getName().equals("RulerBrush")) {
						ShapeRecognizer.ShapeResult result = ((RulerBrush)brush).getResult();

						if (result != null) {
							x = (int) ((result.bounds.left + imageX * (1f / scale)) / (1f / scale) - (brush.getWidth() * scale));
							y = (int) ((result.bounds.top + imageY * (1f / scale)) / (1f / scale) - (brush.getWidth() * scale));
							width = (int) ((result.bounds.right + imageX * (1f / scale)) / (1f / scale) - x + (brush.getWidth() * scale * 2));
							height = (int) ((result.bounds.bottom + imageY * (1f / scale)) / (1f / scale) - y + (brush.getWidth() * scale * 2));
						}
					}

					// Clamps the box to the canvas so the crop in cacheStrokeBitmap starts inside
					// it.
					if (x < 0) x = 0;
					if (y < 0) y = 0;
					if ((x + width) > BoardGlobals.canvasWidth)
						width = BoardGlobals.canvasWidth - x;
					if ((y + height) > BoardGlobals.canvasHeight)
						height = BoardGlobals.canvasHeight - y;

					Paint bmPaint = new Paint();
					Matrix scaleMatrix = new Matrix();

					// Inverse of ivMatrix: layer = (screen - offset) / scale. Example: with scale
					// 2 and imageX 100, screen x 300 maps to 150 - 50 = 100, and 100 * 2 + 100 =
					// 300. A brush that scales with zoom and isn't ready keeps the identity, so
					// its pixels are copied as they are.
					if (!getBrush().isScaleWithZoom()) {
						scaleMatrix.postScale(1 / scale, 1 / scale);
						scaleMatrix.postTranslate(-imageX * (1f / scale), -imageY * (1f / scale));
					}

					// A ready brush always gets the inverse mapping, whatever isScaleWithZoom
					// says.
					if (getBrush().ready) {
						scaleMatrix.reset();
						scaleMatrix.postScale(1 / scale, 1 / scale);
						scaleMatrix.postTranslate(-imageX * (1f / scale), -imageY * (1f / scale));
					}

					// Carries the brush's blend mode onto the layer and into the undo entry.
					if(brush.getXfermode()!=null){
						bmPaint.setXfermode(brush.getXfermode());
					}
					// A hidden layer gets no pixels and no undo entry; the stroke is dropped when
					// the cache is erased below.
					if(nowLayer.getVisibility() == VISIBLE) {
						nowLayer.getCanvas().save();
						nowLayer.getCanvas().drawBitmap(cacheBitmap, scaleMatrix, bmPaint);
						nowLayer.getCanvas().restore();

						BoardGlobals.cacheView.invalidate();


						// Identity-mapped strokes are cut at the box converted to layer
						// coordinates and stored unscaled. Other strokes are cut at screen
						// coordinates and stored with the inverse offset and scale.
						if (getBrush().isScaleWithZoom() && !getBrush().ready) {
							cacheStrokeBitmap(cacheBitmap, (int) ((x - imageX) / scale),
									(int) ((y - imageY) / scale), (int) (width / scale),
									(int) (height / scale), brush.getXfermode(), true);
						} else {
							cacheStrokeBitmap(cacheBitmap, x, y, width, height, brush.getXfermode(), false);
						}

						Logger.error("cutBitMap Rect:" + (int) minx + " " + (int) miny + " " + (int) (maxx - minx) + " " + (int) (maxy - miny));
					}else{
						BoardGlobals.cacheView.invalidate();
					}

					// Cleared for the next stroke on both paths.
					cacheBitmap.eraseColor(Color.TRANSPARENT);


					nowLayer.invalidate();
					// Runs after each commit so the history stays within the memory and count
					// limits.
					compressStrokeCache();

				}
			}
		});

		// Reset right away, before the posted commit runs, so the next touch starts a fresh
		// stroke.
		previousPoint = null;
		dirty = true;
	}

	/**
	 * Makes two passes. Each flattens the oldest history entries into one full-canvas bitmap per
	 * layer and puts those merged entries at the front, so undo can no longer step back through
	 * the merged strokes one by one. The first pass runs when estimated bytes pass 30% of
	 * availableMemory, the second when more than 40 entries remain.
	 */
	private void compressStrokeCache() {
		Logger.error("StrokeBmpCache size:" + strokeBitmaps.size());
		long totalMem = 0; //估算的图片占用内存
		for (int i = 0; i < strokeBitmaps.size(); i++) {
			Bitmap bm = strokeBitmaps.get(i).bitmap;
			// Four bytes per pixel, as for ARGB_8888.
			int bytes = bm.getWidth() * bm.getHeight() * 4;
			totalMem += bytes;
		}
		Logger.error("StrokeBmpCache Occupied:" + totalMem);
		if (totalMem > availableMemory * 0.3f) {

			// Merges as many of the oldest entries as there are full canvases' worth of bytes.
			// Example: 48 MB held with a 4 MB canvas gives 12.
			int maxCount = (int) (totalMem / (BoardGlobals.canvasWidth * BoardGlobals.canvasHeight * 4));
			Paint bmpPaint = new Paint();
			Bitmap b = null;
			Canvas c = null;

			int offset = 0;

			ArrayList<BitmapStroke> layersCompactBitmaps = new ArrayList<>();

			DrawLayer layer;
			// For each layer, draws that layer's share of the oldest entries in their original
			// order with their own offset, scale and blend mode, the same way undo replays them.
			for (int k = 0; k < layers.size(); k++) {
				int offLayerIndex = 0;
				for (int i = 0; i < maxCount; i++) {
					layer = layers.get(k);
					if (layer.equals(strokeBitmaps.get(i).layer)) {
						if (offLayerIndex == 0) {
							// A layer gets a merged bitmap only if it owns one of the oldest
							// entries.
							b = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
							c = new Canvas(b);
						}
						offLayerIndex++;

						Matrix matrix = new Matrix();
						matrix.postScale(strokeBitmaps.get(i).scale, strokeBitmaps.get(i).scale);
						matrix.postTranslate(strokeBitmaps.get(i).x, strokeBitmaps.get(i).y);
						if(strokeBitmaps.get(i).xfermode != null){
							bmpPaint.setXfermode(strokeBitmaps.get(i).xfermode);
						}else{
							bmpPaint.setXfermode(null);
						}
						c.drawBitmap(strokeBitmaps.get(i).bitmap, matrix, bmpPaint);
					}
				}

				if (offLayerIndex > 0) {
					// The merged entry sits at 0, 0 with scale 1 and no blend mode, since its
					// pixels are already blended.
					layersCompactBitmaps.add(new BitmapStroke(layers.get(k), b, 0, 0, 1f, null));
					offset++;
				}

			}
			// Inserted from the back so the merged entries keep layer order at the front.
			for (int m = layersCompactBitmaps.size() - 1; m >= 0; m--) {
				strokeBitmaps.add(0, layersCompactBitmaps.get(m));
			}

			layersCompactBitmaps.clear();

			// The originals have shifted right by offset; indices offset..offset+maxCount-1 are
			// recycled and removed.
			int undoMax = maxCount - 1 + offset;
			for (int i = undoMax; i >= offset; i--) {
				strokeBitmaps.get(i).bitmap.recycle();
				strokeBitmaps.remove(i);
			}

			Logger.error("StrokeBmpCache new1:" + maxCount + " " + strokeBitmaps.size());
			System.gc();

		}

		// Second pass, by entry count: with over 40 entries, the oldest 17 are merged the same
		// way.
		if (strokeBitmaps.size() > 40) {

			int maxCount = 17;
			Paint bmpPaint = new Paint();
			Bitmap b = null;
			Canvas c = null;

			int offset = 0;

			ArrayList<BitmapStroke> layersCompactBitmaps = new ArrayList<>();

			DrawLayer layer;
			for (int k = 0; k < layers.size(); k++) {
				int offLayerIndex = 0;
				for (int i = 0; i < maxCount; i++) {
					layer = layers.get(k);
					if (layer.equals(strokeBitmaps.get(i).layer)) {
						if (offLayerIndex == 0) {
							b = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
							c = new Canvas(b);
						}
						offLayerIndex++;

						Matrix matrix = new Matrix();
						matrix.postScale(strokeBitmaps.get(i).scale, strokeBitmaps.get(i).scale);
						matrix.postTranslate(strokeBitmaps.get(i).x, strokeBitmaps.get(i).y);
						if(strokeBitmaps.get(i).xfermode != null){
							bmpPaint.setXfermode(strokeBitmaps.get(i).xfermode);
						} else {
							bmpPaint.setXfermode(null);
						}

						c.drawBitmap(strokeBitmaps.get(i).bitmap, matrix, bmpPaint);
					}
				}

				if (offLayerIndex > 0) {
					layersCompactBitmaps.add(new BitmapStroke(layers.get(k), b, 0, 0, 1f, null));
					offset++;
				}

			}
			for (int m = layersCompactBitmaps.size() - 1; m >= 0; m--) {
				strokeBitmaps.add(0, layersCompactBitmaps.get(m));
			}

			layersCompactBitmaps.clear();

			// Example: 41 entries, with both of 2 layers present among the first 17. Two merged
			// entries go in front, indices 2..18 are recycled and removed, and 26 entries remain.
			int undoMax = maxCount - 1 + offset;
			for (int i = undoMax; i >= offset; i--) {
				strokeBitmaps.get(i).bitmap.recycle();
				strokeBitmaps.remove(i);
			}
			System.gc();

			Logger.error("StrokeBmpCache new2:" + maxCount + " " + strokeBitmaps.size());

		}
	}

	/**
	 * Stores a cropped, mutable copy of the committed stroke as a new undo entry on nowLayer. With
	 * isFixed, x and y are already layer coordinates and the entry is stored at scale 1. Otherwise
	 * they are screen coordinates, stored at (x - imageX) / scale with scale 1 / scale so replay
	 * lands where the stroke was drawn.
	 */
	private void cacheStrokeBitmap(Bitmap bitmap, int x, int y, int w, int h, Xfermode xf, boolean isFixed) {
		String s = String.valueOf(new Date().getTime());

		Logger.error("undoCount1:" + this.undoCount + ":" + historyKeys.size() + "StrokeBmpCache:" + strokeBitmaps.size());

		int max = strokeBitmaps.size() - 1;

		// Drawing after an undo discards the undone tail, so redo can no longer bring it back.
		// Example: 5 entries and undoCount -2 remove indices 4 and 3.
		if(undoCount < 0){
			for(int i = max; i > max + undoCount ; i--){
				strokeBitmaps.get(i).bitmap.recycle();
				strokeBitmaps.remove(i);
			}
			undoCount = 0;
			Logger.error("undoCount:" + undoCount);
		}


		// Posts an empty background task whose completion invalidates this view on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return runInBackground(params);
					}

					@Override
					protected void onPostExecute(Void result) {
						invalidateView(result);
					}

					protected Void runInBackground(Void... data) {
						return null;
					}

					protected void invalidateView(Void result) {
						invalidate();
					}
				}.execute();
			}
		});
		// The crop box is clamped to the source bitmap. A box with no width or height makes
		// createBitmap throw, and the catch below logs it without adding an entry.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;

		Bitmap bb = null;

		try {
			if (x + w > bitmap.getWidth())
				w = (bitmap.getWidth() - x);
			if (y + h > bitmap.getHeight())
				h = bitmap.getHeight() - y;
			Bitmap b = Bitmap.createBitmap(bitmap, x, y, w, h);

			// A mutable copy with its own pixels, so the entry keeps its content after the source
			// is erased below.
			bb = b.copy(Bitmap.Config.ARGB_8888,true);

			Logger.error(" x:" + x + " y:" + y + " width:" + w + " height:" + h);
			if (isFixed) {
				strokeBitmaps.add(new BitmapStroke(nowLayer, bb, x, y, 1f, xf));
			} else {
				// Example: scale 2, imageX 100 and x 300 store the piece at (300 - 100) / 2 = 100
				// with scale 0.5.
				strokeBitmaps.add(new BitmapStroke(nowLayer, bb, -(imageX - x) * (1f / scale), -(imageY - y) * (1f / scale), 1f / scale, xf));
			}
			bitmap.eraseColor(Color.TRANSPARENT);
		} catch (Exception e) {
			Logger.error("StrokeBmpCache error:" + e.toString());
		}
				// The undo and redo buttons are refreshed from the entry count and undoCount.
				if(toolBar != null){
					toolBar.updateUndoRedo(strokeBitmaps.size(), undoCount);
				}

	}


	/**
	 * Add's the MotionEvent history to the Stroke and draw the line.
	 *
	 * @param point
	 * @param event
	 */
	private void addMovePoints(Point point, MotionEvent event) {

		// The held point and the previous event's samples are drawn only now, once another move
		// shows the stroke continues. clearPending then marks the stroke as begun for the pinch
		// check.
		if(previousPoint!=null) {
			clearPending = true;
			for (int i = 0; i < points.size(); i++) {

				float x = points.get(i).x;
				float y = points.get(i).y;

				int dis = 50;

				if (BitmapUtils.distance(x, y, startPoint.x, startPoint.y) > dis) {
				}

				// Each buffered sample goes to onTouchDown, then the overlay is drawn and the held
				// point goes to onTouchMove. Only the held point is added to stroke, not the
				// samples.
				brush.onTouchDown(strokeCanvas, new Point(x, y, points.get(i).time));
			}
			brush.drawOverlay(strokeCanvas, points, previousPoint);

			brush.onTouchMove(strokeCanvas, previousPoint);
			stroke.addPoint(previousPoint);
		}

		// Holds the current point and replaces points with this event's history for the next call.
		previousPoint = point;
		points.clear();
		final int historySize = event.getHistorySize();
		float histX, histY, histPressure;
		for (int i = 0; i < historySize; i++) {
			histX = event.getHistoricalX(i);
			histY = event.getHistoricalY(i);
			histPressure = event.getHistoricalPressure(i);
			long t = event.getHistoricalEventTime(i);

			Point p = new Point(histX, histY);
			points.add(p);
		}
	}

	/**
	 * Sets the scale for the view based on a delta, this will be stored in scale.
	 *
	 * @param scaleDelta
	 */
	private void applyScaleDelta(float scaleDelta) {
		// No clamping here; the pinch code clamps before calling.
		scale = baseScale + scaleDelta;
	}

	/**
	 * Set's the offset for the zoom of the image.
	 *
	 * @param x
	 * @param y
	 */
	private void setImageOffset(float x, float y) {
		// Only stored; applyMatrix pushes the offset to the views.
		imageX = x;
		imageY = y;
	}

	/**
	 * Applies the current scale and offset to the background, cache, layer and text views.
	 */
	protected void applyMatrix() {

		// Scales first, then translates, giving screen = layer * scale + offset for every view
		// that shares the matrix.
		ivMatrix.reset();
		ivMatrix.postScale(scale, scale);
		ivMatrix.postTranslate(imageX, imageY);
		bgView.setIVMatrix(ivMatrix);
		BoardGlobals.cacheView.setIVMatrix(ivMatrix);
		bgView.invalidate();
		//背景设置完后重新设置画笔图层
		for(int i = 0; i < layers.size(); i++){
			layers.get(i).setIVMatrix(ivMatrix);
			layers.get(i).invalidate();
		}
		textView.setIVMatrix(ivMatrix);
		textView.invalidate();
	}

	// ======================================================
	// Action implementations
	// ======================================================

	public void undo() {
		// Nothing is left to undo once every entry is hidden.
		if (strokeBitmaps.size() + undoCount == 0)
			return;

			// The layers are wiped and every still-visible entry is replayed in order onto its own
			// layer. Example: 5 entries with undoCount going from -1 to -2 replay entries 0..2.
			undoCount--;
			Logger.error("undo:" + strokeBitmaps.size() + " " + (strokeBitmaps.size() - 1 + undoCount));
			for (int i = 0; i < layers.size(); i++) {
				layers.get(i).getBitmap().eraseColor(Color.TRANSPARENT);
			}
			Paint bmpPaint = new Paint();
			for (int i = 0; i < strokeBitmaps.size() + undoCount; i++) {
				bmpPaint.reset();
				Matrix matrix = new Matrix();
				matrix.postScale(strokeBitmaps.get(i).scale, strokeBitmaps.get(i).scale);
				matrix.postTranslate(strokeBitmaps.get(i).x, strokeBitmaps.get(i).y);
				if(strokeBitmaps.get(i).xfermode!=null){
					bmpPaint.setXfermode(strokeBitmaps.get(i).xfermode);
				} else {
					bmpPaint.setXfermode(null);
				}
				strokeBitmaps.get(i).layer.getCanvas().drawBitmap(strokeBitmaps.get(i).bitmap, matrix, bmpPaint);
			}

		toolBar.updateUndoRedo(strokeBitmaps.size(), undoCount);
		invalidate();

	}

	/**
	 * Reveals one hidden entry by drawing it over its layer, which already shows every entry
	 * before it. Example: 5 entries with undoCount -2 become -1 and entry 3 is drawn. Does nothing
	 * when no entry is hidden.
	 */
	public void redo() {
		if (undoCount == 0)
			return;

			undoCount++;
			int undoSize = historyKeys.size() - 1 + undoCount;
			Logger.error("redo:" + historyKeys.size() + ":" + undoSize + ":" + undoCount);

			BitmapStroke bs = strokeBitmaps.get(strokeBitmaps.size() - 1 + undoCount);
			Bitmap bitmap = bs.bitmap;
			Matrix matrix = new Matrix();
			matrix.postScale(bs.scale, bs.scale);
			matrix.postTranslate(bs.x, bs.y);

			Paint paint = new Paint();
			if(bs.xfermode!=null){
				paint.setXfermode(bs.xfermode);
			}
			bs.layer.getCanvas().drawBitmap(bitmap, matrix, paint);

			invalidate();

		toolBar.updateUndoRedo(strokeBitmaps.size(), undoCount);
	}

	public int getUndoCount() {
		return undoCount;
	}

	// ======================================================
	// Loading and creating document
	// ======================================================

	public void loadDocument() {

		// A fresh background bitmap filled with bg_color; bgView's canvas is kept for
		// getComposedBitmap.
		bmBack = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight,
				Bitmap.Config.ARGB_8888);

		bgView.setBitmap(bmBack);
		mCanvasBack = bgView.getCanvas();
		mCanvasBack.drawColor(bg_color);

		// getPath holds either a JSON object whose big array lists layer records or, as the catch
		// below handles, a single file name.
		if (BoardGlobals.dbHelper != null) {
			try {
				JSONObject json = new JSONObject(BoardGlobals.dbHelper.getPath());
				JSONArray array = json.getJSONArray("big");
				//根据记录到的画笔图层多少生成画笔图层对象
				for(int i = 0;i < array.length(); i++){
					// All layers are created first so layer m matches record m; the last one added
					// becomes nowLayer.
					addLayer();
				}
				for(int m = 0; m < array.length(); m++){
					DrawLayer layer = layers.get(m);
					try {
						JSONObject item = new JSONObject(array.get(m).toString());

						// Each record's path is relative to the app files directory. A failed
						// decode is logged and leaves that layer empty.
						Bitmap b = BitmapFactory.decodeFile(Engine.getContext().getFilesDir() + "/" + item.getString("path"));

						Bitmap bb = b.copy(Bitmap.Config.ARGB_8888,true);
						layer.getCanvas().drawBitmap(bb, 0, 0, null);
						// The saved image becomes the first undo entry of its layer, at 0, 0 and
						// scale 1.
						strokeBitmaps.add(new BitmapStroke(layers.get(m), bb, 0, 0, 1f, null));
						// display 0 means shown; any other value hides the layer.
						if(new JSONObject(array.get(m).toString()).getInt("display") == 0){
							layers.get(m).setVisibility(VISIBLE);
						} else {
							layers.get(m).setVisibility(INVISIBLE);
						}
					} catch (Exception e) {
						Logger.error("Exception:" + e.toString());
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Not JSON: one layer, with getPath used as a single image file name.
				addLayer();
				DrawLayer layer = layers.get(0);

				try {
					Bitmap b = BitmapFactory.decodeFile(Engine.getContext().getFilesDir() + "/" + BoardGlobals.dbHelper.getPath());
					Bitmap bb = b.copy(Bitmap.Config.ARGB_8888,true);
					layer.getCanvas().drawBitmap(bb, 0, 0, null);
					strokeBitmaps.add(new BitmapStroke(layers.get(0), bb, 0, 0, 1f, null));
				} catch (Exception ex) {
					Logger.error("Exception:" + e.toString());
				}

			}

		}else {
			// No database: a single empty layer.
			addLayer();
		}

		bgView.setIVMatrix(ivMatrix);
		invalidate();
	}

	/**
	 * Draws the visible layers in display order and the optional text onto the background bitmap.
	 */
	public Bitmap getComposedBitmap(String textData) {
		// An align value other than left, center or right leaves the alignment null.
		Layout.Alignment alignment = null;
		// Drawn in layerOrder so the result stacks like the screen; hidden layers are skipped.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(layerOrder[i]).getVisibility() == VISIBLE) {
				mCanvasBack.drawBitmap(layers.get(layerOrder[i]).getBitmap(), 0, 0, null);
			}
		}
		// textData is a JSON array, and only its first object is drawn, using its colour, size in
		// sp, font file, alignment, layout width w and position x, y.
		if (textData != null && !textData.equals("")) {
			try {
				JSONObject item = (JSONObject) new JSONArray(textData).get(0);
				float density = getResources().getDisplayMetrics().density;
				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(item.getInt("fontColor"));
				textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, item.getInt("fontSize"),
						getResources().getDisplayMetrics()));
				try {
					// A missing or unreadable font file keeps the default typeface.
					textPaint.setTypeface(Typeface.createFromFile("/system/fonts/" + item.getString("fontType")));
				} catch (Exception e) {
				}
				String text = item.getString("text");
				Layout.Alignment align = item.getInt("align") == Gravity.LEFT ? Layout.Alignment.ALIGN_NORMAL : alignment;
				align = item.getInt("align") == Gravity.CENTER ? Layout.Alignment.ALIGN_CENTER : align;
				align = item.getInt("align") == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : align;
				StaticLayout textLayout = new StaticLayout(text, textPaint, item.getInt("w"), align, 1.0f, 0.0f, false);
				EditText editText = new EditText(BoardGlobals.context);
				editText.setDrawingCacheEnabled(true);
				editText.setText(text);
				mCanvasBack.save();
				mCanvasBack.translate(item.getInt("x"), item.getInt("y"));
				textLayout.draw(mCanvasBack);
				mCanvasBack.restore();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bmBack;
	}

	public Bitmap getBitmap() {

		// Only the first layer's bitmap, not the composed image.
		return layers.get(0).getBitmap();
	}

	public int getIsHaveBg() {

		return bgView.getIsHaveBg();
	}

	public void setChooserColor(ColorChooser selectedColor) {

		brush.setColor(selectedColor.getSelectedColor());
	}


	/**
	 * Empties the undo history and resets undoCount and the toolbar; the layer bitmaps themselves
	 * are untouched.
	 */
	public void clearStrokeCache() {

		for (int i = strokeBitmaps.size() - 1; i > 0; i--) {
			strokeBitmaps.get(i).bitmap.recycle();
			Logger.error("StrokeBmpCache:" + i + " recycle");
		}
		strokeBitmaps.clear();
		undoCount = 0;
		toolBar.updateUndoRedo(strokeBitmaps.size(), 0);

	}

	/**
	 * Removes every undo entry on nowLayer and erases its bitmap, keeping undoCount aligned with
	 * the surviving entries.
	 */
	public void removeNowLayerStrokes(){
		int max = strokeBitmaps.size() - 1;
		// Counts how many hidden entries (the last -undoCount of the list) belong to nowLayer,
		// then shrinks undoCount by that many. Example: 6 entries, undoCount -3, and two of
		// indices 3..5 on nowLayer give undoCount -1.
		int remove = -undoCount - 1;
		int offUndoCount = 0;

		for(int i = remove; i >= 0;i--){
			if(strokeBitmaps.get(max - i).layer.equals(nowLayer)){
				offUndoCount++;
			}
		}
		undoCount = undoCount + offUndoCount;

		// Walks backwards so removals don't shift the indices still to be visited.
		for(int i = strokeBitmaps.size() - 1; i >= 0;i--){
			if(strokeBitmaps.get(i).layer.equals(nowLayer)){
				strokeBitmaps.get(i).bitmap.recycle();
				strokeBitmaps.get(i).layer = null;
				Logger.error("StrokeBmpCache:" + i + " recycle");
				strokeBitmaps.remove(i);
				nowLayer.getBitmap().eraseColor(Color.TRANSPARENT);
			}
		}
		bgView.setIVMatrix(ivMatrix);
		BoardGlobals.cacheView.setIVMatrix(ivMatrix);
		bgView.invalidate();
		for(int k = 0;k < layers.size(); k++){
			layers.get(k).invalidate();
		}

		toolBar.updateUndoRedo(strokeBitmaps.size(), undoCount);

		System.gc();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Frees the background bitmap and drops the canvas and layer references when the view
		// leaves the window.
		bmBack.recycle();

		mCanvasBack = null;

		layers.clear();

		strokeCanvas = null;

		for (int i = strokeBitmaps.size() - 1; i > 0; i--) {
			strokeBitmaps.get(i).bitmap.recycle();
			Logger.error("StrokeBmpCache:" + i + " recycle");
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	public void setReduction(ImageView reduction) {
		reductionView = reduction;
		reductionView.setClickable(true);
		reductionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetZoom(); //恢复初始状态
			}
		});
	}

	/**
	 * Returns to scale 1 at offset 0, 0, which differs from the centred offset set at first layout
	 * unless the view matches the canvas size. Also hides the reset button again.
	 */
	public void resetZoom(){ //恢复初始状态
		scaleDelta = 0;
		scale = 1.0f;
		setImageOffset(0, 0);
		applyMatrix();
		reductionView.setVisibility(GONE);
	}

	public void setBackgroundImage(Boolean isHaveBg ,String path ,float x, float y ,float scale, float alpha) {
		// Only a call with isHaveBg false marks the board changed; bindViews passes true when
		// restoring the saved photo.
		if(!isHaveBg){
			dirty = true;
		}
		bgView.addPhoto(isHaveBg, path, x ,y ,scale ,alpha);
	}

	public boolean hasBgImage() {
		return bgView.hasPhoto();
	}

	/**
	 * Locking stops drawing and shows bgView's background; unlocking does the reverse.
	 */
	public void setLocked(boolean checked) {
		if(checked){
			drawEnabled = false;
			bgView.showBg();
		}else{
			drawEnabled = true;
			bgView.hideBg();
		}
	}

	public void hideTextView(){
		this.textView.setVisibility(INVISIBLE);
	}

	public void showTextView(){
		this.textView.setVisibility(VISIBLE);
		this.textView.invalidate();
	}

	public void refreshTextView(){
		this.textView.invalidate();
	}

	public Matrix getIVMatrix(){
		return ivMatrix;
	}

	public void setBgPhotoAlpha(int alpha){
		bgView.setPhotoAlpha(alpha);
	}

	public String getBgPath(){
		return bgView.getBgPath();
	}

	public float getBgX(){
		return bgView.getBgX();
	}

	public float getBgY(){
		return bgView.getBgY();
	}

	public float getScale(){
		return scale;
	}

	public float getBgScale(){
		return bgView.getBgScale();
	}

	public void clearBackground(){
		bgView.clearBg();
	}

	public float getBgAlpha(){
		return bgView.getBgAlpha();
	}

	/**
	 * Loads BoardGlobals.dbHelper into the board again, in place of what it holds, with its layer
	 * panel and text.
	 */
	public void loadPicture() {
		// The layer views and the undo history are dropped before bindViews reloads from the
		// database.
		for (DrawLayer layer : layers) {
			removeView(layer);
		}
		layers.clear();
		clearStrokeCache();
		bindViews(bgView, textView);
		((LayerManagerLayout) getRootView().findViewById(R.id.layerManager)).setBoardView(this);
		((PaperView) getRootView().findViewById(R.id.PaperView)).loadText();
	}

	/**
	 * Lets go of the brush and the strokes kept for replay when the board closes.
	 */
	public void release() {
		brush.recycle();
		strokes.clear();
	}

	public void resetToolBar(){
		toolBar.saveDesign();
	}

	/**
	 * Draws the saved image file onto strokeCanvas through a temporary mutable copy, which is
	 * recycled afterwards. Any failure is logged, and the view is still invalidated.
	 */
	public void drawSavedImage(){

		try {
			Bitmap b = BitmapFactory.decodeFile(Engine.getContext().getFilesDir() + "/" + BoardGlobals.dbHelper.getPath());
			Bitmap bb = b.copy(Bitmap.Config.ARGB_8888,true);
			strokeCanvas.drawBitmap(bb, 0, 0, null);
			bb.recycle();
		} catch (Exception e) {
			Logger.error("Exception:" + e.toString());
		}
		invalidate();
	}

	public float getImageX(){
		return imageX;
	}

	public float getImageY(){
		return imageY;
	}

	/**
	 * Enters colour picking once. The picker starts at the canvas centre, and onTouchEvent moves
	 * it until the finger lifts.
	 */
	public void startTransform(){
		if(!transformMode){
			transformMode = true;
			transformer = new SmokeColorPicker();
			transformer.drawSmokeAt(BoardGlobals.canvasWidth/2, BoardGlobals.canvasHeight/2);
		}
	}

	public Bitmap getBgBitmap() {
		return bmBack;
	}

	public int getBgColor(){
		return bg_color;
	}

	/**
	 * Applies the colour to bgView at once and marks the board changed.
	 */
	public void setBgColor(int color){
		bg_color= color;
		bgView.setBgColor(bg_color);
		bgView.invalidate();
		dirty = true;
	}

	/**
	 * Adds a layer view on top and makes it current. It gets the shared matrix, and layerOrder is
	 * reset to the identity, dropping any custom order.
	 */
	public DrawLayer addLayer(){
		DrawLayer drawLayer = new DrawLayer(this.getContext());
		nowLayer = drawLayer;
		addView(drawLayer);
		layers.add(drawLayer);
		nowLayer.setIVMatrix(ivMatrix);
		resetLayerOrder();
		return drawLayer;
	}
	public void setNowLayer(DrawLayer _nowLayer){
		nowLayer = _nowLayer;
	}
	/**
	 * Removes the layer's undo entries through removeNowLayerStrokes, which needs the layer as
	 * nowLayer, then removes its view and resets layerOrder.
	 */
	public void removeLayer(DrawLayer layer){
		nowLayer = layer;
		removeNowLayerStrokes();
		removeView(layer);
		layers.remove(layer);
		resetLayerOrder();
	}

	/**
	 * The layers listed in layerOrder sequence.
	 */
	public ArrayList<DrawLayer> getNewOrderLayerData(){
		//获取按照画笔图层显示顺序排列的数组
		ArrayList<DrawLayer> reOrderlayers = new ArrayList<DrawLayer>();
		for(int i = 0; i < layers.size(); i++){
			reOrderlayers.add(layers.get(layerOrder[i]));
		}
		return reOrderlayers;
	}
	public ArrayList<DrawLayer> getLayerData(){
		return layers;
	}
	/**
	 * order must hold one valid layer index per layer, since getComposedBitmap,
	 * getNewOrderLayerData and getChildDrawingOrder read order[i] for each position.
	 */
	public void setLayerOrder(int[] order){
		layerOrder = order;
		this.postInvalidate();
	}

	public void selectLayer(DrawLayer layer){
		this.nowLayer = layer;
	}

	private void resetLayerOrder(){
		layerOrder = new int[layers.size()];
		for(int i = 0; i < layers.size(); i++){

			layerOrder[i] = i;
		}
	}

	/**
	 * The child drawn at position i is the one at index layerOrder[i].
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return layerOrder[i];
	}
}
