/*
 * A row in the layer list. It inflates the small layer layout and draws, as a thumbnail, the
 * bitmap of the layer entry whose view is this row. An eye icon toggles visibility and reports
 * hide and show through LayerToggleListener. While the tipLayer_first preference is true, a hide
 * click shows a tip dialog and clears the flag instead of hiding; later clicks hide.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.k3d.engine.support.PrefsStore;

import java.util.ArrayList;

import ixtafen.drawboard.util.BitmapUtils;

/**
 * 图层缩略图
 */
class SmallLayer extends RelativeLayout {

	/**
	 * This is the list of layer entries; onDraw scans it for the entries whose view is this row.
	 */
	ArrayList<LayerManagerLayout.LayerEntry> layers;
	/**
	 * Tracks the eye icon's state; setEyeVisible changes it without notifying the listener.
	 */
	public boolean visible = true;
	LayerToggleListener toggleListener;

	public SmallLayer(Context context) {
		super(context);
		initView();
	}

	public SmallLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SmallLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		RelativeLayout layerEntryRow = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.small_layer_layout, this);
		final ImageView layerVisible = (ImageView) findViewById(R.id.layermanager_eye);
		layerVisible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (visible) {
					// The flag defaults to true, so the first hide attempt after install only
					// shows the tip and leaves the layer visible.
					Boolean i = PrefsStore.getInstance().getBoolean("tipLayer_first", true);
					if (i) {
						new TipDialog(getContext(), R.style.dialog);
						PrefsStore.getInstance().putBoolean("tipLayer_first", false);

					} else {
						visible = false;
						layerVisible.setImageResource(R.drawable.layermanager_uneye);
						// The listener is called without a null check, so setToggleListener must
						// run before the eye can be clicked.
						toggleListener.onHide();
					}

				} else {
					visible = true;
					layerVisible.setImageResource(R.drawable.layermanager_eye);
					toggleListener.onShow();
				}
			}
		});

	}


	public void setLayers(ArrayList<LayerManagerLayout.LayerEntry> layers) {
		this.layers = layers;
	}

	/**
	 *
	 * @param b false 隐藏图层  图层不可见; true 显示图层 图层可见
	 */
	public void setEyeVisible(boolean b) {
		ImageView iv = (ImageView) findViewById(R.id.layermanager_eye);
		if (b) {
			visible = true;
			iv.setImageResource(R.drawable.layermanager_eye);
		} else {
			visible = false;
			iv.setImageResource(R.drawable.layermanager_uneye);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Logger.error("SmallLayer onDraw");
		if (layers != null) {
			for (int i = 0; i < layers.size(); i++) {
				// Every matching entry draws its bitmap, each scaled into the row's size.
				if (layers.get(i).view.equals(this)) {
					Bitmap bitmap = layers.get(i).layer.getBitmap();
					Matrix matrix = new Matrix();
					// The bitmap is scaled by fitScale and centered horizontally; if fitScale
					// gives 0.1 for a 1080-wide bitmap in a 120-wide row, the scaled width is 108
					// and x = -(108 - 120)/2 = 6, a 6-pixel gap on each side, top-aligned.
					float scale = BitmapUtils.fitScale(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
					matrix.postScale(scale, scale);
					float x = -(bitmap.getWidth() * scale - getWidth())/2;
					matrix.postTranslate(x, 0);
					canvas.drawBitmap(bitmap, matrix, null);
				}
			}
		}
	}

	public void setToggleListener(LayerToggleListener l) {
		this.toggleListener = l;
	}

	public interface LayerToggleListener {
		void onShow();

		void onHide();
	}
}
