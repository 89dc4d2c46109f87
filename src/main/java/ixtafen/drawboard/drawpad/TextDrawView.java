/*
 * Draws the text held by the first child of the layout passed to setTextLayout, which must be a
 * DragTextControl, as wrapped static text on this view. It uses that control's colour, size,
 * typeface, alignment, width and position. The optional view matrix is applied first so the text
 * lines up with the transformed board.
 */
package ixtafen.drawboard.drawpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import ixtafen.drawboard.DragTextControl;
import ixtafen.drawboard.Logger;

public class TextDrawView extends View {

	public TextDrawView(Context context) {
		super(context);
	}

	public TextDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if (_textLayout != null) {
            
            DragTextControl textControl = (DragTextControl) _textLayout.getChildAt(0);

            if (textControl != null) {
                textControl.getTextView();
                
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float density = dm.density;
                Logger.error("dm.densityDpi:"+dm.densityDpi +"  "+dm.density);
                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(textControl.getFontColor());
                // Font size is stored in sp and converted to pixels for this display. For example,
                // 16 sp becomes 32 px at density 2 with default font scaling.
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,textControl.getFontSize(), getResources().getDisplayMetrics()));
                textPaint.setTypeface(textControl.getTypeface());

                Alignment align = null;
                // Gravity LEFT, CENTER and RIGHT map to normal, centred and opposite alignment,
                // and any other value leaves align null.
                if (textControl.getAlign()== Gravity.LEFT) {
                    align = Alignment.ALIGN_NORMAL;

                }
                if (textControl.getAlign()== Gravity.CENTER) {
                    align = Alignment.ALIGN_CENTER;
                }
                if (textControl.getAlign()== Gravity.RIGHT) {
                    align = Alignment.ALIGN_OPPOSITE;
                }

            

                // Lines wrap at the control's text width, with normal line spacing and no extra
                // padding.
                StaticLayout staticLayout = new StaticLayout(textControl.getText(), textPaint,
                        textControl.getTextW(), align ,
                        1F, 0.0F, false);


                if (ivMatrix != null) {

                    // setMatrix replaces the canvas matrix rather than adding to it, and the
                    // translate below then places the text in board coordinates.
                    canvas.setMatrix(ivMatrix);
                }
                canvas.translate(textControl.getTextLeft(), textControl.getTextTop());
                staticLayout.draw(canvas);

            }
        }
    }

    private RelativeLayout _textLayout;

    public void setTextLayout(RelativeLayout textLayout) {
        _textLayout = textLayout;
    }

    Matrix ivMatrix;

    public void setIVMatrix(Matrix matrix) {
        ivMatrix = matrix;
    }
}
