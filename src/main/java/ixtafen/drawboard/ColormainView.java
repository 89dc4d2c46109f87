/*
 * Paints a caller-supplied bitmap at the view's top-left corner, and paints nothing while none is
 * set.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

class ColormainView extends View {

    public ColormainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColormainView(Context context) {
        super(context);
    }


    private Bitmap bitmap;

    /**
     * Stores the reference only and requests no redraw; onDetachedFromWindow never recycles it, so
     * the caller keeps ownership.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
