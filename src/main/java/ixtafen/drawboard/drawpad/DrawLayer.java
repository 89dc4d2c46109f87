/*
 * Represents one drawing layer: a board-sized bitmap with its own canvas, identified by a random
 * UUID and drawn through a matrix the owner can replace with setIVMatrix. When the view leaves the
 * window, the bitmap is recycled and the canvas dropped, so the layer cannot be drawn into
 * afterwards.
 */
package ixtafen.drawboard.drawpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import ixtafen.drawboard.Logger;
import ixtafen.drawboard.BoardGlobals;

import java.util.UUID;

public class DrawLayer extends View {

	private Bitmap bitmap = null;
	private Canvas canvas = null;

	public String uuid;
	/**
	 * Identity until setIVMatrix replaces it.
	 */
	Matrix matrix = new Matrix();

	public DrawLayer(Context context) {
		super(context);
		initLayer();
	}

	public DrawLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayer();
	}

	public DrawLayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayer();
	}

	void initLayer() {
		uuid = UUID.randomUUID().toString();
		bitmap = Bitmap.createBitmap(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		// eraseColor replaces every pixel, so the layer starts fully transparent whatever was
		// drawn just above.
		bitmap.eraseColor(Color.TRANSPARENT);
	}

	public void setIVMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Canvas getCanvas() {
        return canvas;
    }
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {

			canvas.drawBitmap(bitmap,matrix,null);
		}
		super.onDraw(canvas);
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		bitmap.recycle();
		canvas = null;
		Logger.error("DrawLayer recycle");

	}
}
