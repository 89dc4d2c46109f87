/*
 * Shows a full-screen dialog in which the user changes the drawing view's background color through
 * the chooser in its layout. The constructor configures the window, sizes it to the display of
 * BoardGlobals.context and shows the dialog at once. The chooser and the two icon buttons are
 * wired on the first focus gain, after the content views exist. Each color change is written
 * straight to BoardGlobals.drawingView, so nothing is handed back to the caller.
 */
package ixtafen.drawboard.changebg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;

public class ChangeBgDialog extends Dialog {
	/**
	 * Keeps onWindowFocusChanged from re-seeding the chooser and re-adding listeners each time the
	 * dialog regains focus.
	 */
	private boolean initialized = false;

	public ChangeBgDialog(Context context, int theme) {
		super(context, theme);


		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setAttributes(wl);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT ,
				WindowManager.LayoutParams.WRAP_CONTENT);

		setContentView(R.layout.change_bg_color);
		setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setBackgroundDrawable(new ColorDrawable());

		// BoardGlobals.context must hold an Activity here, or the cast throws ClassCastException.
		Display display = ((Activity) (BoardGlobals.context)).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = display.getHeight();
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);

		// The dialog shows itself from the constructor, so creating it is enough to display it.
		this.show();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !initialized) {
			ChnageBg_ColorChooser picker = (ChnageBg_ColorChooser) findViewById(R.id.ChnageBg_ColorChooser);
			int curBgColor = BoardGlobals.drawingView.getBgColor();
			// This runs before setColorListener, so seeding the current color rebuilds and
			// highlights the chooser without writing the color back to the drawing view.
			picker.setBgColor(curBgColor);
			picker.setColorListener(new ChnageBg_ColorChooser.OnColorChangeListener() {

				@Override
				public void onColorChanged(ChnageBg_ColorChooser picker) {
					BoardGlobals.drawingView.setBgColor(picker.getSelectedColor());
				}
			});
			ImageView resetColor= (ImageView) this.findViewById(R.id.changebg_ic_resetcolor);
			resetColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets a fixed opaque color directly; the chooser's highlighted button is left
					// as it was.
					BoardGlobals.drawingView.setBgColor(Color.argb(255, 244, 243, 239));

				}
			});
			ImageView close = (ImageView) findViewById(R.id.changebg_ic_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});
			initialized = true;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
