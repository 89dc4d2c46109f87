/*
 * EditText subclass used as DragTextControl's text field; it only forwards the three standard
 * constructors, including the one layout inflation calls.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DragTextTextView extends EditText {
    public DragTextTextView(Context context) {
        super(context);
    }

    public DragTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragTextTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
