/*
 * A LinearLayout that stores a PenListener; the listener interface declares no methods, and the
 * panel only keeps the reference without calling it.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PenPanle extends LinearLayout {
	PenListener penListener;
	public interface PenListener {

	}

	public PenPanle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public PenPanle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPenListener(PenListener penListener) {
		this.penListener = penListener;
	}
}
