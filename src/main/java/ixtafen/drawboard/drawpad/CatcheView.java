/*
 * Holds an off-screen bitmap the size of the board canvas, which other code draws into through
 * getCacheCanvas, and paints that bitmap onto the view. initCache must run first and setIVMatrix
 * must supply a matrix, or onDraw draws nothing.
 */
package ixtafen.drawboard.drawpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import ixtafen.drawboard.BoardGlobals;

public class CatcheView extends View {

	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	Matrix ivMatrix;
	public Boolean ignoreMatrix=false;
	Paint paint = new Paint();
	
	public CatcheView(Context context) {
		super(context);
	}
	
	public CatcheView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CatcheView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setIVMatrix(Matrix matrix){
		ivMatrix = matrix;
	}
	
	public void initCache(){
		
		cacheBitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);
		// Forces anti-aliasing and bitmap filtering on for every paint used on the cache canvas,
		// without clearing any flags.
		cacheCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

	}
	
	public Canvas getCacheCanvas(){
		return cacheCanvas;
	}
	
	public Bitmap getCacheBitmap(){
		return cacheBitmap;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (cacheBitmap != null && ivMatrix != null && !cacheBitmap.isRecycled()) {
			// While the brush reports ready, or ignoreMatrix is set, the cache is drawn
			// untransformed at the origin. Otherwise it follows the shared view matrix.
			if (BoardGlobals.drawingView.getBrush().ready || ignoreMatrix) {
				canvas.drawBitmap(cacheBitmap,0,0,null);
			}
			else {
				canvas.drawBitmap(cacheBitmap, ivMatrix, null);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		cacheBitmap.recycle();

	}
}
