/*
 * Draws the picker marker bitmap centered on the point given to centerAt. The bitmap is decoded
 * from resources on first use and recycled when the view detaches.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

class PickView extends View {
	private Bitmap pickBitmap;
	private Matrix bitmapMatrix = new Matrix();

	public PickView(Context context) {
		super(context);
	}

	public PickView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * This only updates the matrix and requests no redraw, so the marker moves on the next draw.
	 */
	public void centerAt(int x, int y) {
		if (pickBitmap == null) {
			pickBitmap = BitmapFactory.decodeResource(BoardGlobals.context.getResources(), R.drawable.colorometers_pick);
		}
		bitmapMatrix.reset();
		// The half sizes use integer division: a 41-pixel bitmap centered at (100, 100) gets its
		// top-left at (80, 80).
		bitmapMatrix.postTranslate(x - pickBitmap.getWidth()/2, y - pickBitmap.getHeight()/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pickBitmap == null) {
			pickBitmap = BitmapFactory.decodeResource(BoardGlobals.context.getResources(), R.drawable.colorometers_pick);
		}
		// The matrix holds the translation from the last centerAt call, or the identity if none
		// was made.
		canvas.drawBitmap(pickBitmap, bitmapMatrix, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The bitmap is recycled on detach and decoded again if the view is drawn after being
		// reattached.
		pickBitmap.recycle();
		pickBitmap = null;
	}
}
