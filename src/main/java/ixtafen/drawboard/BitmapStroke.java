package ixtafen.drawboard;

import android.graphics.Bitmap;
import android.graphics.Xfermode;

import ixtafen.drawboard.drawpad.DrawLayer;

/**
 * One undo-history entry: a stroke bitmap that is drawn onto its layer, scaled by scale and moved
 * to x, y, with the brush's xfermode (null for a plain draw).
 */
public class BitmapStroke {
	public DrawLayer layer;
	public Bitmap bitmap;
	public float x;
	public float y;
	public float scale;
	/**
	 * Null draws the stroke with the default paint mode.
	 */
	public Xfermode xfermode;

	/**
	 * The bitmap is kept by reference.
	 */
	public BitmapStroke(DrawLayer layer, Bitmap bitmap, float x, float y, float scale, Xfermode xfermode) {
		this.layer = layer;
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.xfermode = xfermode;
	}
}
