/*
 * Shows a colour picker made of a hue strip and a saturation-brightness square, and hands the
 * chosen colour to a ColorPickListener. On first window focus it builds the square's bitmap, wires
 * the touch handlers and buttons, and restores the last strip and square positions from
 * PrefsStore. Touching the strip sets the hue and repaints the square through redraw(true), while
 * touching the square only moves the marker. Every redraw ends in refreshPixel, which reads
 * pickedColor from the square and shows it in the new-colour swatch. setListener must be called
 * before the yes button is tapped.
 */
package ixtafen.drawboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.k3d.engine.support.PrefsStore;

public class ColorPickerDialog extends Dialog {

	private Canvas canvas;
	private Bitmap bitmap;
	ColormainView colorMainView;
	ColorPickListener listener;
	private int pixelX, pixelY;

	private Bitmap colorLineBitmap;
	private View nowColorView;
	private View oldColorView;
	private PickView pickView;
	private int colorLineX;
	private ColorLineView colorLineView;
	private int pickedColor;
	private int currentColor = Color.RED;
	private boolean drawn = false;

	/**
	 * The dialog shows itself from the constructor, full width, with wrap-content height and a
	 * transparent background.
	 */
	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		this.setContentView(R.layout.color_meters);
		this.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		this.getWindow().setBackgroundDrawable(new ColorDrawable());
		this.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The null check makes the set-up run only on the first focus change, once the layout's
		// views exist.
		if (bitmap == null) {
			createBitmap();

			colorMainView = (ColormainView) this
					.findViewById(R.id.color_main);
			colorMainView.setBitmap(bitmap);
			colorMainView.setLayoutParams(new RelativeLayout.LayoutParams(
					bitmap.getWidth(), bitmap.getHeight()));
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			colorMainView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// Clamping to the bitmap keeps getPixel in range when the finger slides
						// off the square.
						int x = (int) event.getX();
						x = x < 0 ? 0 : x;
						x = x < width ? x : width - 1;

						int y = (int) event.getY();
						y = y < 0 ? 0 : y;
						y = y < height ? y : height - 1;

						pixelX = x;
						pixelY = y;
						redraw(false);
						break;
					// Only the final position is saved, not every move.
					case MotionEvent.ACTION_UP:
						PrefsStore.getInstance().putInt("PixelX", pixelX);
						PrefsStore.getInstance().putInt("PixelY", pixelY);
						break;
					}
					return true;
				}
			});

			ImageView colorLine = (ImageView) this
					.findViewById(R.id.colorometers_colorline);
			colorLineBitmap = BitmapFactory.decodeResource(BoardGlobals.context.getResources(),
					R.drawable.colorometers_colorline);

			colorLine.setImageBitmap(colorLineBitmap);

			colorLine.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						synchronized (colorLineBitmap) {
							int x1 = (int) event.getX();
							x1 = x1 < 0 ? 0 : x1;
							x1 = x1 >= colorLineBitmap.getWidth() ? (colorLineBitmap
									.getWidth() - 1) : x1;
							// The hue is read from row 4 of the strip bitmap at the touched
							// column.
							currentColor = colorLineBitmap.getPixel(x1, 4);
							colorLineX = x1;
							redraw(true);
						}
						break;
					case MotionEvent.ACTION_UP:
						PrefsStore.getInstance().putInt("ColorlineX",
								colorLineX);
						redraw(true);
						break;
					}
					return true;
				}
			});

			// The default marker is the top-right pixel, where the square shows the full hue.
			pixelX = bitmap.getWidth() - 1;
			pixelY = 0;
			pickedColor = bitmap.getPixel(pixelX, pixelY);

			nowColorView = findViewById(R.id.nowcolor);
			oldColorView = findViewById(R.id.oldcolor);
			pickView = (PickView) findViewById(R.id.pickView);
			pickView.setLayoutParams(new RelativeLayout.LayoutParams(
					bitmap.getWidth(), bitmap.getHeight()));

			colorLineX = 0;
			colorLineView = (ColorLineView) findViewById(R.id.ColorLineView);
			colorLineView.setLayoutParams(new RelativeLayout.LayoutParams(
					colorLineBitmap.getWidth(), colorLineBitmap.getHeight()));
			Button yes = (Button) findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onColorPicked(pickedColor);
					// On confirm the -1 state becomes -2, so the next opening reuses the hue
					// recorded under lastPixelX rather than the colour chooser's colour.
					if (colorLineX == -1) {
						PrefsStore.getInstance().putInt("ColorlineX", -2);
					}
					ColorPickerDialog.this.cancel();
				}
			});

			Button cancle = (Button) findViewById(R.id.cancle);
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ColorPickerDialog.this.cancel();
				}
			});

			// Saved values override the defaults above, cut to the strip and the square, which may
			// be smaller than when they were saved.
			colorLineX = Math.min(PrefsStore.getInstance().getInt("ColorlineX", 0),
					colorLineBitmap.getWidth() - 1);
			pixelX = Math.min(PrefsStore.getInstance().getInt("PixelX", pixelX),
					bitmap.getWidth() - 1);
			pixelY = Math.min(PrefsStore.getInstance().getInt("PixelY", pixelY),
					bitmap.getHeight() - 1);
			// Math.min above caps only the upper end, so the negative strip values -1 and -2 reach
			// these branches unchanged. -1 resets the marker to the top-right, takes the hue from
			// the colour chooser and records it under lastPixelX. -2 reuses that recorded hue with
			// the saved marker.
			if (colorLineX == -1) {
				pixelX = bitmap.getWidth() - 1;
				pixelY = 0;
				currentColor = BoardGlobals.colorChooser.getSelectedColor();
				PrefsStore.getInstance().putInt("lastPixelX", currentColor);
				pickedColor = bitmap.getPixel(pixelX, pixelY);
			} else if (colorLineX == -2) {
				currentColor = PrefsStore.getInstance().getInt("lastPixelX", 0);
				pickedColor = bitmap.getPixel(pixelX, pixelY);
			} else {
				currentColor = colorLineBitmap.getPixel(colorLineX, 4);
			}
			// redraw repaints the square with the restored hue and refreshPixel recomputes
			// pickedColor, so both swatches start with the colour at the restored marker; the old
			// swatch keeps it for comparison.
			redraw(true);
			nowColorView.setBackgroundColor(pickedColor);
			oldColorView.setBackgroundColor(pickedColor);
		}
	}

	private void refreshPixel() {
		int x = pixelX;
		// Clamped again because restored positions were capped only from above.
		x = x < 0 ? 0 : x;
		x = x < bitmap.getWidth() ? x : bitmap.getWidth() - 1;

		int y = pixelY;
		y = y < 0 ? 0 : y;
		y = y < bitmap.getHeight() ? y : bitmap.getHeight() - 1;
		pickedColor = bitmap.getPixel(x, y);
		nowColorView.setBackgroundColor(pickedColor);
	}

	private void redraw(Boolean isNeedRedraw) {
		if (isNeedRedraw) {
			if (!drawn) {
				// The horizontal gradient runs from white at the left to the hue at the right, and
				// the vertical one from white at the top to black at the bottom. Multiplying them
				// gives, for a red hue, pure red at top-right, white at top-left and black along
				// the bottom.
				LinearGradient horGradient = new LinearGradient(
						bitmap.getWidth(), 0, 0, 0, currentColor, Color.WHITE,
						Shader.TileMode.CLAMP);
				LinearGradient verGradient = new LinearGradient(0,
						bitmap.getHeight(), 0, 0, 0xFF000000, 0xFFFFFFFF,
						Shader.TileMode.CLAMP);
				ComposeShader shader = new ComposeShader(horGradient,
						verGradient, PorterDuff.Mode.MULTIPLY);
				Paint paint = new Paint();

				paint.setShader(shader);
				canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap
						.getHeight()), paint);
			}
		}

		pickView.centerAt(pixelX, pixelY);
		pickView.invalidate();
		colorLineView.positionLine(colorLineX, 4);
		colorLineView.invalidate();
		refreshPixel();
	}

	private void createBitmap() {
		bitmap = Bitmap.createBitmap(
				(int) (BoardGlobals.context.getResources().getDimension(R.dimen.colormeters_w)),
				(int) (BoardGlobals.context.getResources().getDimension(R.dimen.colormeters_h)), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		bitmap.recycle();
	}

	public static interface ColorPickListener {
		public void onColorPicked(int selectedColor);
	}

	public void setListener(ColorPickListener listener) {
		this.listener = listener;
	}
}
