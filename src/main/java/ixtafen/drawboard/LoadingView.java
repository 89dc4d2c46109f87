/*
 * Draws a spinner that advances its own state in every onDraw and calls invalidate to get the next
 * frame. The arc first grows to 120 degrees, then spins until setFinishing(true). After that it
 * grows, spins and fades out, and finally reports through the end listener.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {
    private float sweepAngle = 10;
    private float startAngle;
    private boolean isFinishing;

    private float alpha = 1;
    private RectF arcBounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnEndListener {
        public void onEnd();
    }

    private OnEndListener endListener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(255, 80, 80, 80));
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke is a twelfth of the width, and the arc box is a square of half-side 0.4 ×
        // width centred in the view. For a 120 px view, that gives stroke 10 and bounds 12 to 108
        // horizontally.
        if (getMeasuredWidth() > 0) {
            paint.setStrokeWidth(getMeasuredWidth() / 12);

            float l = getMeasuredWidth() * 0.4f;
            arcBounds.set(getMeasuredWidth() / 2 - l, getMeasuredHeight() / 2
                    - l, getMeasuredWidth() / 2 + l ,getMeasuredHeight() / 2 + l);
        }
    }

    public void setOnEndListener(OnEndListener l) {
        endListener = l;
    }

    public void setFinishing(boolean finishing) {
        isFinishing = finishing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A faint full ring at alpha 120 sits under the arc at 255, both scaled by the fade.
        paint.setAlpha((int)(120 * alpha));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                (arcBounds.width() / 2), paint);
        paint.setAlpha((int)(255 * alpha));
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);

        // Growing phase: starting from 10, the sweep reaches 120 after 11 frames.
        if (sweepAngle < 120) {
            sweepAngle += 10;
            startAngle += 1;
        } else if (isFinishing) {
            sweepAngle += 8;
            startAngle += 5;

            alpha -= 0.01f;
            // onEnd is called once alpha drops below zero (about 100 frames); until then this
            // branch keeps redrawing, even after the sweep passes 380°.
            if (alpha >= 0) {
                invalidate();
            } else if (endListener != null) {
                endListener.onEnd();
            }
        } else if (!isFinishing) {
            startAngle += 8;
        }
        // Outside the fade, this keeps the idle spin redrawing, because the sweep stays at 120.
        // Once the fade ends, the sweep is far above 380, so drawing stops after onEnd.
        if (sweepAngle < 380) {
            invalidate();
        }
    }
}
