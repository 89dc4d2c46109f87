/*
 * A TextView that follows the finger: on each move it shifts its own layout bounds by the distance
 * from the point first touched, and it consumes every touch event it gets.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class DragTextView extends TextView {
    private float touchDownX;
    private int viewRight;
    private int viewLeft;
    private int viewBottom;
    private int viewTop;
    private int deltaX;
    private int deltaY;
    private float touchX;
    private float touchY;
    private float touchDownY;

    public DragTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DragTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // These are view-local coordinates. Each move shifts the view by the delta, which
                // puts the finger back near this local point. For example, a view touched down at
                // x=10 whose finger reaches local x=15 moves 5 px right, leaving the finger at
                // local x=10 again.
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                viewLeft = getLeft();
                viewTop = getTop();
                viewRight = getRight();
                viewBottom = getBottom();
                deltaX = (int) (touchX - touchDownX);
                deltaY = (int) (touchY - touchDownY);
                if (deltaX != 0 || deltaY != 0) {
                    // layout() moves the view without touching its LayoutParams, so the parent's
                    // next layout pass can put it back.
                    layout(viewLeft + deltaX, viewTop + deltaY, viewRight + deltaX, viewBottom + deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Returning true, even for ACTION_DOWN, is what keeps the following move events coming to
        // this view.
        return true;
    }

}
