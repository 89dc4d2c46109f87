package ixtafen.drawboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLayout extends LinearLayout {
    private SoftKeyboardListener softKeyboardListener;

    public MyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The check runs before super.onMeasure, so getMeasuredHeight still holds the previous
        // pass's height. If the parent now offers less height than that, the keyboard is taken as
        // shown. Any shrink counts, not only the keyboard.
        if (softKeyboardListener != null) {
            int realHeight = View.MeasureSpec.getSize(heightMeasureSpec); // height offered by the parent
            int virtualHeight = getMeasuredHeight(); // height from the previous measure pass

            if (virtualHeight > realHeight) {
                softKeyboardListener.onKeyboardShown();
            } else {
                softKeyboardListener.onKeyboardHidden();
            }
        }

        // This must come after the comparison; otherwise the measured height would already equal
        // the new spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set the listener for the soft keyboard
     * 
     * @param softKeyboardListener the listener for the soft keyboard
     */
    public final void setOnSoftKeyboardListener(final SoftKeyboardListener softKeyboardListener) {
        this.softKeyboardListener = softKeyboardListener;
    }

    /**
     * SoftKeyboard listener
     */
    public interface SoftKeyboardListener {
        /**
         * SoftKeyboard displayed
         */
        void onKeyboardShown();

        /**
         * SoftKeyboard closed
         */
        void onKeyboardHidden();
    }
}
