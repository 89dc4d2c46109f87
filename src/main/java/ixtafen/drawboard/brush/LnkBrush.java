/*
 * An XOR-blended stamp brush that uses a watercolour paper texture as its stamp, with sizes from
 * the waterluk dimensions; all drawing comes from the superclass.
 */
package ixtafen.drawboard.brush;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;
import ixtafen.drawboard.drawpad.DrawingView;

public class LnkBrush extends StampBrush {

    public LnkBrush(DrawingView dv) {
        // XOR mode shows where a stamp overlaps pixels already drawn.
        super(dv, R.drawable.paper_watercolour4, BoardGlobals.context.getResources().getDimension(R.dimen.waterluk_pensize),
                255, true, true, new PorterDuffXfermode(PorterDuff.Mode.XOR));

        setName("LnkBrush");
        size = BoardGlobals.context.getResources().getDimension(R.dimen.waterluk_pensize);
        minSize = BoardGlobals.context.getResources().getDimension(R.dimen.waterluk_pensize_min);
        maxSize = BoardGlobals.context.getResources().getDimension(R.dimen.waterluk_pensize_max);
        setSize(size);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

}
