/*
 * Builds the drawing board's tool row and pen panel in init and wires each control to the
 * DrawingView, the PaperView, and the board's dialogs and activities. Edits that change the
 * picture set drawingView.dirty, which saveDesign clears after a save. The seek bars react only to
 * the user, so code can set them to match the brush or the photo without feeding the value back.
 * saveDesign writes the layer files and a thumbnail and stores their names, with the text and
 * background, in the picture's database row. It then finishes the board activity.
 */
package ixtafen.drawboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtafen.greendao.PicaureEntity;
import com.renroro.paper.data.DatabaseProvider;

import ixtafen.drawboard.brush.Brush;
import ixtafen.drawboard.brush.CrayonBrush;
import ixtafen.drawboard.brush.DryinkBrush;
import ixtafen.drawboard.brush.FountainBrush;
import ixtafen.drawboard.brush.GreasepaintBrush;
import ixtafen.drawboard.brush.InkJetBrush;
import ixtafen.drawboard.brush.LnkBrush;
import ixtafen.drawboard.brush.MagicBrush;
import ixtafen.drawboard.brush.MagicBrush2;
import ixtafen.drawboard.brush.OilBrush;
import ixtafen.drawboard.brush.PaintBrush;
import ixtafen.drawboard.brush.PencilBrush;
import ixtafen.drawboard.brush.RubberBrush;
import ixtafen.drawboard.brush.RulerBrush;
import ixtafen.drawboard.brush.SmoothBrush;
import ixtafen.drawboard.brush.WatercolorBrush;
import ixtafen.drawboard.changebg.ChangeBgDialog;
import ixtafen.drawboard.changebg.ChangeBgDialog2;
import ixtafen.drawboard.drawpad.DrawLayer;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.picker.ImagePickerActivity;
import ixtafen.drawboard.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawing board's tool strip: one scrollable row of buttons, plus the pen panel (pens, size,
 * opacity) that it builds into the PaperView's penPanle.
 */
public class ToolBar extends HorizontalScrollView {
	/**
	 * showNextPen switches penState between DEFAULT_PANEL, with the pen panel hidden, and
	 * SETTING_PANEL, with it shown.
	 */
	public static final int DEFAULT_PANEL = 0;
	public static final int ALT_PANEL = 1;
	public static final int SETTING_PANEL = 2;

	/** Request code of the image pick for the background photo. */
	static final int PICK_IMAGE = 1003;

	/**
	 * Labels for the pen panel; each label's index is the case that newPen turns into a brush, so
	 * both must keep the same order.
	 */
	static final String[] PENS = {"Crayon", "Pencil", "Dry ink", "Watercolor", "Fountain", "Greasepaint",
			"Ink jet", "Lnk", "Magic", "Magic 2", "Oil", "Smooth", "Paint"};

	int savedMode = DEFAULT_PANEL;
	int penState = DEFAULT_PANEL;
	/**
	 * Set when the photo picker starts and after a successful save; resetFlags clears both.
	 */
	boolean pickingImage = false;
	boolean saveFinished = false;

	PaperView paperView;
	DrawingView drawingView;
	RelativeLayout textLayout;
	LinearLayout penPanel;
	Button undoButton;
	Button redoButton;
	Button colorButton;
	CheckBox movePhoto;
	SeekBar photoAlpha;
	SeekBar sizeBar;
	SeekBar alphaBar;

	public ToolBar(Context context) {
		super(context);
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before any other method, because it sets the fields and creates the buttons and
	 * bars the rest of the class uses; updateUndoRedo is called only after both its buttons exist,
	 * and buildPenPanel runs last.
	 */
	public void init(PaperView paperView, final DrawingView drawingView, RelativeLayout textLayout) {
		this.paperView = paperView;
		this.drawingView = drawingView;
		this.textLayout = textLayout;
		BoardGlobals.toolBar = this;

		LinearLayout row = new LinearLayout(getContext());
		row.setBackgroundColor(0xFFF4F3EF);
		addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addButton(row, "Pen", new OnClickListener() {
			public void onClick(View v) {
				showNextPen();
			}
		});
		addButton(row, "Eraser", new OnClickListener() {
			public void onClick(View v) {
				selectBrush(new RubberBrush(drawingView));
			}
		});
		addButton(row, "Ruler", new OnClickListener() {
			public void onClick(View v) {
				selectBrush(new RulerBrush(drawingView));
			}
		});
		undoButton = addButton(row, "Undo", new OnClickListener() {
			public void onClick(View v) {
				drawingView.undo();
			}
		});
		redoButton = addButton(row, "Redo", new OnClickListener() {
			public void onClick(View v) {
				drawingView.redo();
			}
		});
		updateUndoRedo(0, 0);
		colorButton = addButton(row, "Color", new OnClickListener() {
			public void onClick(View v) {
				ToolBar.this.paperView.showPreviousPage();
			}
		});
		// Starts tinted with the pen colour; setChooserColor keeps it in step with the colour
		// chooser.
		colorButton.setTextColor(BoardGlobals.penColor);
		addButton(row, "Text", new OnClickListener() {
			public void onClick(View v) {
				editText();
			}
		});
		addButton(row, "Background", new OnClickListener() {
			public void onClick(View v) {
				showBackgroundOptions();
			}
		});

		movePhoto = new CheckBox(getContext());
		movePhoto.setText("Move photo");
		// Usable only while the board has a background photo; handleActivityResult and Remove
		// photo change this.
		movePhoto.setEnabled(drawingView.hasBgImage());
		movePhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Locked, the board stops drawing and the photo under it takes the touches.
				drawingView.setLocked(checked);
			}
		});
		row.addView(movePhoto);
		photoAlpha = addSeekBar(row, "Photo opacity", new UserProgress() {
			void onUserProgress(int progress) {
				drawingView.setBgPhotoAlpha(progress);
				drawingView.dirty = true;
			}
		});
		// A setProgress from code does not count as a user change, so this only fills the bar and
		// leaves the photo as it is.
		photoAlpha.setProgress(100);
		addButton(row, "Remove photo", new OnClickListener() {
			public void onClick(View v) {
				// Does nothing without a photo; with one, the box is unchecked first so the board
				// is unlocked before the background goes.
				if (drawingView.hasBgImage()) {
					movePhoto.setChecked(false);
					movePhoto.setEnabled(false);
					drawingView.clearBackground();
					drawingView.dirty = true;
				}
			}
		});
		addButton(row, "Pick color", new OnClickListener() {
			public void onClick(View v) {
				// Unchecking unlocks the board before the transform starts.
				movePhoto.setChecked(false);
				drawingView.startTransform();
			}
		});
		addButton(row, "Replay", new OnClickListener() {
			public void onClick(View v) {
				// The replay animates this session's strokes, so it needs at least one.
				if (!drawingView.strokes.isEmpty()) {
					BoardGlobals.context.startActivity(new Intent(BoardGlobals.context, ReplayActivity.class));
				}
			}
		});
		addButton(row, "Save", new OnClickListener() {
			public void onClick(View v) {
				saveDesign();
			}
		});
		buildPenPanel();
	}

	/**
	 * Adds a button sized to its text and the row's height and returns it, so init can keep the
	 * undo, redo and colour buttons.
	 */
	private Button addButton(LinearLayout row, String label, OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setAllCaps(false);
		button.setTextSize(12);
		button.setOnClickListener(listener);
		row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return button;
	}

	private SeekBar addSeekBar(LinearLayout parent, String label, UserProgress listener) {
		TextView text = new TextView(getContext());
		text.setText(label);
		parent.addView(text);
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(listener);
		// The width is 120 dp in pixels: at density 2 that is 240.
		parent.addView(seekBar, new LinearLayout.LayoutParams((int) (120 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
		return seekBar;
	}

	/** A seek bar listener that acts on the user's own changes only. */
	private abstract static class UserProgress implements SeekBar.OnSeekBarChangeListener {
		abstract void onUserProgress(int progress);

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from code pass false here, so syncing a bar to the brush never
			// changes the brush.
			if (fromUser) {
				onUserProgress(progress);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private void buildPenPanel() {
		// penPanle must exist in the PaperView's layout; the panel stays hidden until the Pen
		// button opens it.
		penPanel = (LinearLayout) paperView.findViewById(R.id.penPanle);
		penPanel.setOrientation(LinearLayout.VERTICAL);
		penPanel.setBackgroundColor(0xFFF4F3EF);
		penPanel.setVisibility(GONE);
		HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		LinearLayout pens = new LinearLayout(getContext());
		scroll.addView(pens);
		penPanel.addView(scroll);
		for (int i = 0; i < PENS.length; i++) {
			// Copied to a final variable so each listener keeps its own index; every click builds
			// a fresh brush.
			final int pen = i;
			addButton(pens, PENS[i], new OnClickListener() {
				public void onClick(View v) {
					selectBrush(newPen(pen));
				}
			});
		}
		LinearLayout settings = new LinearLayout(getContext());
		penPanel.addView(settings);
		sizeBar = addSeekBar(settings, "Size", new UserProgress() {
			void onUserProgress(int progress) {
				// Both bars act on whichever brush is current when the change happens, not the one
				// present at build time.
				drawingView.getBrush().setSizeProgress(progress);
			}
		});
		alphaBar = addSeekBar(settings, "Opacity", new UserProgress() {
			void onUserProgress(int progress) {
				drawingView.getBrush().setAlpha(progress);
			}
		});
	}

	Brush newPen(int index) {
		// Index 12, and any value outside 0 to 11, gives a PaintBrush.
		switch (index) {
			case 0: return new CrayonBrush(drawingView);
			case 1: return new PencilBrush(drawingView);
			case 2: return new DryinkBrush(drawingView);
			case 3: return new WatercolorBrush(drawingView);
			case 4: return new FountainBrush(drawingView);
			case 5: return new GreasepaintBrush(drawingView);
			case 6: return new InkJetBrush(drawingView);
			case 7: return new LnkBrush(drawingView);
			case 8: return new MagicBrush(drawingView);
			case 9: return new MagicBrush2(drawingView);
			case 10: return new OilBrush(drawingView);
			case 11: return new SmoothBrush(drawingView);
			default: return new PaintBrush(drawingView);
		}
	}

	void selectBrush(Brush brush) {
		// If the box was checked, unchecking fires its listener and unlocks the board, so the new
		// pen can draw.
		movePhoto.setChecked(false);
		// The Size bar ignores setProgress, so the chosen pen gets its size (and its stamp) here.
		brush.setSizeProgress(brush.sizeProgress);
		drawingView.setBrush(brush);
		// Runs after setBrush, because it reads the new brush back from drawingView.
		syncPenSettings();
	}

	private void syncPenSettings() {
		sizeBar.setProgress(drawingView.getBrush().sizeProgress);
		alphaBar.setProgress(drawingView.getBrush().alpha);
	}

	/**
	 * Opens the pen panel, or closes it when it is open.
	 */
	public void showNextPen() {
		// Opening the panel first copies the current brush's size and opacity into the bars.
		if (penState == SETTING_PANEL) {
			penPanel.setVisibility(GONE);
			penState = DEFAULT_PANEL;
		} else {
			syncPenSettings();
			penPanel.setVisibility(VISIBLE);
			penState = SETTING_PANEL;
		}
	}

	public void updateUndoRedo(int historySize, int undoCount) {
		// Example: historySize 1 and undoCount -1 add up to 0, so undo is off while redo is on;
		// any undoCount below zero enables redo.
		undoButton.setEnabled(historySize + undoCount > 0);
		redoButton.setEnabled(undoCount < 0);
	}

	public void setChooserColor(ColorChooser colorChooser) {
		colorButton.setTextColor(colorChooser.getSelectedColor());
	}

	/**
	 * bgAlpha is the saved photo opacity in percent.
	 */
	public void setSeekberValue(Float bgAlpha) {
		// A null value leaves the bar unchanged; intValue drops the fraction, so 75.6 shows as 75.
		if (bgAlpha != null) {
			photoAlpha.setProgress(bgAlpha.intValue());
		}
	}

	public void resetFlags() {
		pickingImage = false;
		saveFinished = false;
	}

	void showBackgroundOptions() {
		// The background colour option builds a ChangeBgDialog, and the camera option starts the
		// image picker.
		ChangeBgDialog2 dialog = new ChangeBgDialog2(BoardGlobals.context, R.style.dialog);
		dialog.setOptionListener(new ChangeBgDialog2.OptionListener() {
			public void onBgColorClick() {
				new ChangeBgDialog(BoardGlobals.context, R.style.dialog);
			}

			public void onCameraClick() {
				// Set before the picker starts; handleActivityResult then recognises the reply by
				// PICK_IMAGE.
				pickingImage = true;
				((Activity) BoardGlobals.context).startActivityForResult(
						new Intent(BoardGlobals.context, ImagePickerActivity.class), PICK_IMAGE);
			}
		});
	}

	/**
	 * The picked photo becomes the background, centred on the canvas, and is left ready to move.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, a cancelled pick and an empty selection leave the board as it is;
		// only the first selected path is used.
		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> selected = data.getStringArrayListExtra("select_result");
			if (selected.size() > 0) {
				drawingView.setBackgroundImage(false, selected.get(0), 0, 0, 1f, 100f);
				// The bar is set to full to match the 100 passed for the new photo.
				photoAlpha.setProgress(100);
				movePhoto.setEnabled(drawingView.hasBgImage());
				// Checking the box fires its listener and locks the board, so the new photo takes
				// the touches at once.
				movePhoto.setChecked(drawingView.hasBgImage());
			}
		}
	}

	/**
	 * Shows the text box for editing, with its style bar; the board's text view is hidden
	 * meanwhile.
	 */
	void editText() {
		// Child 0 is always the DragTextControl added on the first call; getTextJson and the style
		// bar rely on that position.
		if (textLayout.getChildCount() == 0) {
			textLayout.addView(new DragTextControl(getContext(), "Input Text", null),
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			drawingView.dirty = true;
		}
		// The style bar is added only while the control is the sole child, so later calls do not
		// stack a second one.
		if (textLayout.getChildCount() == 1) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textLayout.addView(new DragTextToolBar(getContext(), paperView, (DragTextControl) textLayout.getChildAt(0)), params);
		}
		textLayout.setVisibility(VISIBLE);
		drawingView.hideTextView();
	}

	/**
	 * A tap beside the text ends the editing: the board draws the text again.
	 */
	public void onTextControlTouched() {
		// The box is hidden, not removed, so it keeps its content for the next editText.
		textLayout.setVisibility(INVISIBLE);
		drawingView.showTextView();
		drawingView.dirty = true;
	}

	public void onTextControlRemoved() {
		// With no children left, getTextJson returns "" and the next editText starts a new text
		// box.
		textLayout.removeAllViews();
		textLayout.setVisibility(INVISIBLE);
		drawingView.showTextView();
		drawingView.dirty = true;
	}

	/**
	 * The text box as the saved text JSON: [{"text","fontColor","fontSize","fontType","align","x",
	 * "y","w"}], or "" when there is none.
	 */
	String getTextJson() throws JSONException {
		if (textLayout.getChildCount() == 0) {
			return "";
		}
		DragTextControl text = (DragTextControl) textLayout.getChildAt(0);
		JSONObject item = new JSONObject().put("text", text.getText()).put("fontColor", text.getFontColor())
				.put("fontSize", text.getFontSize()).put("fontType", text.getfontType()).put("align", text.getAlign())
				.put("x", text.getTextLeft()).put("y", text.getTextTop()).put("w", text.getTextW());
		return new JSONArray().put(item).toString();
	}

	/**
	 * Saves the picture and closes the board: one PNG per layer in display order and a quarter-size
	 * thumbnail in the files dir, the path JSON {"small":..,"big":[{"path","display"}]} (display 0
	 * = visible), the text and the background in the PICAURE_ENTITY row (new, or the open one,
	 * whose old files are then deleted); the gallery gets the picture, and the board closes.
	 */
	public void saveDesign() {
		// Unlocking takes the frame off the photo before the picture is composed.
		movePhoto.setChecked(false);
		// setChecked fires its listener only when the state changes, so the board is also unlocked
		// directly.
		drawingView.setLocked(false);
		File dir = getContext().getFilesDir();
		try {
			String text = getTextJson();
			JSONArray big = new JSONArray();
			for (DrawLayer layer : drawingView.getNewOrderLayerData()) {
				// Random names keep the new files apart from the old ones, which deleteFiles
				// removes later.
				String name = UUID.randomUUID() + ".png";
				writePng(layer.getBitmap(), new File(dir, name));
				// Layers are written in getNewOrderLayerData order; a layer that is not VISIBLE is
				// stored with display 1.
				big.put(new JSONObject().put("path", name).put("display", layer.getVisibility() == VISIBLE ? 0 : 1));
			}
			Bitmap composed = drawingView.getComposedBitmap(text);
			String small = "small_" + UUID.randomUUID() + ".png";
			// Integer quarter size: a 1080 by 1920 picture gives a 270 by 480 thumbnail.
			writePng(Bitmap.createScaledBitmap(composed, composed.getWidth() / 4, composed.getHeight() / 4, true), new File(dir, small));
			String title = new JSONObject().put("small", small).put("big", big).toString();

			// Holds the row being edited; null means a new picture.
			PicaureEntity picture = BoardGlobals.dbHelper;
			String bgColor = String.valueOf(drawingView.getBgColor());
			if (picture == null) {
				picture = new PicaureEntity(null, BoardGlobals.name, "picture", title, drawingView.getIsHaveBg(), text,
						drawingView.getBgPath(), drawingView.getBgX(), drawingView.getBgY(), drawingView.getBgScale(),
						drawingView.getBgAlpha(), bgColor);
				// The insert runs before getId is read, so addPicture gets the row's key.
				DatabaseProvider.getInstance().getPictureDao().insert(picture);
				if (BoardGlobals.paperModel != null) {
					BoardGlobals.paperModel.addPicture(title, picture.getId());
				}
			} else {
				String oldPath = picture.getPath();
				picture.setPath(title);
				picture.setIshavebg(drawingView.getIsHaveBg());
				picture.setText(text);
				picture.setBgUrl(drawingView.getBgPath());
				picture.setBgX(drawingView.getBgX());
				picture.setBgY(drawingView.getBgY());
				picture.setBgScale(drawingView.getBgScale());
				picture.setBgAlpha(drawingView.getBgAlpha());
				picture.setBgColor(bgColor);
				DatabaseProvider.getInstance().getPictureDao().update(picture);
				// The old files are deleted only after the row points at the new ones.
				deleteFiles(dir, oldPath);
				if (BoardGlobals.paperModel != null) {
					BoardGlobals.paperModel.refreshPicture(title);
				}
			}
		} catch (Exception e) {
			// Any failure logs and returns early: saveFinished stays false, dirty keeps its value,
			// and the board stays open.
			Logger.error("save failed:" + e.toString());
			return;
		}
		saveFinished = true;
		drawingView.dirty = false;
		// The gallery already closes its editor for the saved picture: no "Back Data" result, which
		// would close it a second time.
		Activity activity = (Activity) BoardGlobals.context;
		activity.finish();
		// Called right after finish so the board closes with no transition animation.
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * The stream is closed in finally even when compress throws; the PNG format ignores the
	 * quality value.
	 */
	private static void writePng(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			StreamUtils.closeQuietly(out);
		}
	}

	/**
	 * Deletes a picture's files: those its path JSON names, or a legacy single file and its
	 * "small_" thumbnail.
	 */
	private static void deleteFiles(File dir, String path) {
		try {
			// A path that is not JSON throws here and falls through to the legacy case: "a.png"
			// deletes a.png and small_a.png.
			JSONObject json = new JSONObject(path);
			new File(dir, json.getString("small")).delete();
			JSONArray big = json.getJSONArray("big");
			for (int i = 0; i < big.length(); i++) {
				new File(dir, big.getJSONObject(i).getString("path")).delete();
			}
		} catch (JSONException e) {
			new File(dir, path).delete();
			new File(dir, "small_" + path).delete();
		}
	}
}
