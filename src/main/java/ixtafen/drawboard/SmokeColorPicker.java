/*
 * Implements an eyedropper over the drawing. Each drawSmokeAt samples a colour above the touch
 * point and draws a marker, a sign and a swatch of that colour onto the cache view's overlay.
 * Construction makes the cache view ignore its matrix and turns on the drawing view's drawing
 * cache. release undoes both and recycles the marker bitmaps, so no drawSmokeAt may follow it.
 * BoardGlobals.cacheView and the context must be set before construction, because the field
 * initialisers read them.
 */
package ixtafen.drawboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class SmokeColorPicker {
	Matrix matrix = new Matrix();
	Paint paint = new Paint();
	Bitmap cacheBitmap = BoardGlobals.cacheView.getCacheBitmap();
	Canvas cacheCanvas = BoardGlobals.cacheView.getCacheCanvas();

	Bitmap pointBitmap = BitmapFactory.decodeResource(BoardGlobals
			.getContext().getResources(), R.drawable.smokecolor_point);
	Bitmap signBitmap = BitmapFactory.decodeResource(BoardGlobals.getContext()
			.getResources(), R.drawable.smokecolor_signboard);

	int pickedColor;

	public SmokeColorPicker() {
		BoardGlobals.cacheView.ignoreMatrix = true;
		BoardGlobals.drawingView.setDrawingCacheEnabled(true);
	}

	public void drawSmokeAt(float x, float y) {

		// The sample point sits twice the marker's height above the touch, which is where the
		// marker is centred.
		float drawHeight = pointBitmap.getHeight() * 2;
		Bitmap drawingCache = BoardGlobals.drawingView.getDrawingCache();
		float scale = BoardGlobals.drawingView.getScale();
		Logger.error("scale:" + scale + "  "
				+ BoardGlobals.drawingView.getImageX());
		int x1 = (int) x;
		x1 = x1 < 0 ? 0 : x1;
		x1 = x1 > drawingCache.getWidth() - 1 ? drawingCache.getWidth() - 1 : x1;

		int y1 = (int) (y - drawHeight);
		y1 = y1 < 0 ? 0 : y1;
		y1 = y1 > drawingCache.getHeight() - 1 ? drawingCache.getHeight() - 1
				: y1;
		pickedColor = BoardGlobals.drawingView.getDrawingCache().getPixel(x1,
				y1);
		// Transparent pixel on the drawing: take the colour from the background image instead
		if (Color.alpha(pickedColor) == 0) {
			if(BoardGlobals.drawingView.getIsHaveBg()==1){
			}
			// Maps view coordinates to background bitmap pixels by removing the image offset and
			// scale: x 300, image x 100 and scale 2 give 100.
			x1 = (int) ((x / scale) - (BoardGlobals.drawingView.getImageX()/scale));
			x1 = x1 < 0 ? 0 : x1;
			// Clamped against the background bitmap's own size.
			Bitmap bgBitmap = BoardGlobals.drawingView.getBgBitmap();
			x1 = x1 > bgBitmap.getWidth() - 1 ? bgBitmap.getWidth() - 1
					: x1;

			y1 = (int) ((y / scale) - (BoardGlobals.drawingView.getImageY()/scale) - (drawHeight/scale));
			y1 = y1 < 0 ? 0 : y1;
			y1 = y1 > bgBitmap.getHeight() - 1 ? bgBitmap.getHeight() - 1 : y1;
			
			pickedColor = bgBitmap.getPixel(x1,y1);
		}

		matrix.reset();
		matrix.postTranslate(x - pointBitmap.getWidth() / 2,
				y - drawHeight - pointBitmap.getHeight() / 2);

		cacheBitmap.eraseColor(Color.TRANSPARENT);
		cacheCanvas.drawBitmap(pointBitmap, matrix, null);
		matrix.reset();
		// Near the top edge there is no room for the sign above the marker, so it is rotated 180
		// degrees about its bottom centre and placed just below the marker instead.
		if (y < signBitmap.getHeight()) {
			matrix.postRotate(180, signBitmap.getWidth() / 2,
					signBitmap.getHeight());
			matrix.postTranslate(x - signBitmap.getWidth() / 2, y - drawHeight
					+ pointBitmap.getHeight() / 2 - signBitmap.getHeight());
		} else {
			matrix.postTranslate(x - signBitmap.getWidth() / 2, y - drawHeight
					- pointBitmap.getHeight() / 2 - signBitmap.getHeight());
		}
		cacheCanvas.drawBitmap(signBitmap, matrix, null);

		paint.setColor(pickedColor);

		float radius = BoardGlobals.context.getResources().getDimension(R.dimen.smokecolor_radius);

		// The swatch is offset by smokecolor_w from the marker on the sign's side, following the
		// same flip as the sign.
		if (y < signBitmap.getHeight()) {
			cacheCanvas.drawCircle(x, y - drawHeight + pointBitmap.getHeight()
					/ 2 + BoardGlobals.context.getResources().getDimension(R.dimen.smokecolor_w), radius, paint);

		} else {
			cacheCanvas.drawCircle(x, y - drawHeight - pointBitmap.getHeight()
					/ 2 - BoardGlobals.context.getResources().getDimension(R.dimen.smokecolor_w), radius, paint);
		}

		BoardGlobals.cacheView.invalidate();
	}

	public void release() {
		BoardGlobals.drawingView.setDrawingCacheEnabled(false);
		signBitmap.recycle();
		pointBitmap.recycle();
		cacheBitmap.eraseColor(Color.TRANSPARENT);
		BoardGlobals.cacheView.invalidate();
		BoardGlobals.cacheView.ignoreMatrix = false;
	}

	public int getPickedColor() {
		return pickedColor;
	}
}
