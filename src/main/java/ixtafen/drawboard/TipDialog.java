/*
 * Shows the dialog_tip_layer layout as a full-width dialog with a transparent background. It
 * displays itself from its constructor, so creating one is enough to put it on screen. The focus
 * and attach overrides only call through to Dialog.
 */
package ixtafen.drawboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class TipDialog extends Dialog {
	private boolean tipShown = false;

	public TipDialog(Context context, int theme) {
		super(context, theme);
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		this.setContentView(R.layout.dialog_tip_layer);
		this.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		this.getWindow().setBackgroundDrawable(new ColorDrawable());
		this.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

	}
    
}
