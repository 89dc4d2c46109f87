/*
 * Sets up a stamp brush with a crayon paper texture, reads its default, minimum and maximum pen
 * size from dimension resources, and then reapplies the default size.
 */
package ixtafen.drawboard.brush;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

/**
 * A brush that imitates a crayon
 */
public class CrayonBrush extends StampBrush {
    public CrayonBrush(DrawingView drawingView) {
        super(drawingView, R.drawable.paper_crayon1, BoardGlobals.context.getResources().getDimension(R.dimen.crayon_pensize), 255, true,true, null);
        setName("CrayonBrush");
        this.size = BoardGlobals.context.getResources().getDimension(R.dimen.crayon_pensize);
        this.minSize = BoardGlobals.context.getResources().getDimension(R.dimen.crayon_pensize_min);
        this.maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.crayon_pensize_max);
        // This runs only after size, minSize and maxSize are all assigned, so the call sees the
        // crayon values of all three.
        setSize(size);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }
}
