/*
 * Draws one marker bitmap, shifted horizontally so its center sits at the x given to positionLine.
 * The bitmap is decoded lazily by positionLine or onDraw, whichever runs first. It is recycled on
 * detach, and the next call decodes it again.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

class ColorLineView extends View {

    private Bitmap bitmap;
    private Matrix matrix;

    public ColorLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
    }

    public ColorLineView(Context context) {
        super(context);
        matrix = new Matrix();
    }

    public void positionLine(int x, int y) {
        if (bitmap == null) {
            bitmap = BitmapFactory
                    .decodeResource(BoardGlobals.context.getResources(),
                            R.drawable.colorometers_colorline_line);
        }
        matrix.reset();
        // Only x is used: a 20-pixel-wide bitmap at x 100 moves to 90 and stays at the top, and
        // integer division rounds odd widths down. No redraw is requested here.
        matrix.postTranslate(x - bitmap.getWidth() / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            bitmap = BitmapFactory
                    .decodeResource(BoardGlobals.context.getResources(),
                            R.drawable.colorometers_colorline_line);
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap != null) {
            bitmap.recycle();
            // Nulling after recycle lets positionLine or onDraw decode a fresh bitmap if the view
            // is attached again.
            bitmap = null;
        }
    }

}
