/*
 * A RelativeLayout that logs and consumes every touch event reaching its own onTouchEvent, so
 * those events are not passed on to its parent.
 */
package ixtafen.drawboard.drawpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import ixtafen.drawboard.Logger;

public class DrawPadLayout extends RelativeLayout {

	public DrawPadLayout(Context context) {
		super(context);
	}
	
	public DrawPadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DrawPadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        Logger.error("onTouchEvent");
		return true;
	}

	
}
