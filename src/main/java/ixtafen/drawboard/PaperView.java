/*
 * Hosts the drawing screen. initViews inflates the layout into this view and sizes the background,
 * cache, text and drawing layers to the global canvas size. It then wires them to the drawing
 * view, toolbar, layer manager and color chooser, and publishes the cache view and color chooser
 * through BoardGlobals. A ViewSwitcher flips between pages with slide animations, and showNextPage
 * and showPreviousPage also set the toolbar's savedMode. initViews must run once after
 * construction, because the constructors only call the superclass and every field stays null until
 * then.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.nineoldandroids.view.ViewHelper;

import ixtafen.drawboard.drawpad.CatcheView;
import ixtafen.drawboard.drawpad.DrawingBgView;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.drawpad.TextDrawView;

public class PaperView extends RelativeLayout {

	ToolBar toolBar;
	LinearLayout penPanel;
	ViewSwitcher viewSwitcher;
	Animation slideInAnimation;
	Animation slideOutAnimation;
	Boolean visibleFlag = false;
	ColorChooser colorChooser;

	public PaperView(Context context) {
		super(context);
	}

	public PaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaperView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void initViews() {

		// Inflating with this view as the root attaches the layout's children directly here, so
		// the findViewById calls below resolve against them.
		RelativeLayout v = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.paperview, this);
		// One LayoutParams instance is shared by the background, cache, text and drawing layers,
		// so all four cover the same canvas-sized area.
		RelativeLayout.LayoutParams drawingParams = new RelativeLayout.LayoutParams(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight);
		DrawingBgView drawingBgView = (DrawingBgView) findViewById(R.id.drawingBg);
		drawingBgView.setLayoutParams(drawingParams);
		CatcheView catchView = (CatcheView) findViewById(R.id.catcheView);
		catchView.setLayoutParams(drawingParams);
		// The cache view is published globally before initCache runs on it.
		BoardGlobals.cacheView = catchView;
		catchView.initCache();

		TextDrawView textDrawView = (TextDrawView) findViewById(R.id.textDrawView);
		textDrawView.setLayoutParams(drawingParams);
		DrawingView drawingView = (DrawingView) findViewById(R.id.drawingView);
		drawingView.setLayoutParams(drawingParams);
		// The drawing view gets the background and text layers here, then the reduction image and
		// the toolbar further down.
		drawingView.bindViews(drawingBgView, textDrawView);

		ImageView reduction = (ImageView) findViewById(R.id.reduction);
		reduction.setVisibility(GONE);
		drawingView.setReduction(reduction);

		RelativeLayout layerManagerLayout = (RelativeLayout) findViewById(R.id.layerManager);
		// The layer manager gets its own LayoutParams, with the same canvas size.
		RelativeLayout.LayoutParams layerManagerParams = new RelativeLayout.LayoutParams(BoardGlobals.canvasWidth, BoardGlobals.canvasHeight);
		layerManagerLayout.setLayoutParams(layerManagerParams);

		RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.textLayout);
		// loadText runs before the text layout is passed to the text view, so the view receives
		// the layout already holding any saved text control.
		loadText();
		textDrawView.setTextLayout(textLayout);

		toolBar = (ToolBar) findViewById(R.id.toolbarLayout);
		// The toolbar receives this view, the drawing view and the text layout; toolBar must be
		// assigned before the color listener below can use it.
		toolBar.init(this, drawingView, textLayout);
		drawingView.setToolBar(toolBar);
		// This is the same view as layerManagerLayout above, cast to its own class; it starts
		// invisible and the layer icon shows it.
		final LayerManagerLayout layerManager = (LayerManagerLayout) findViewById(R.id.layerManager);
		layerManager.setVisibility(INVISIBLE);
		layerManager.setBoardView(drawingView);
		colorChooser = (ColorChooser) findViewById(R.id.ColorChooser);
		colorChooser.setVisibility(INVISIBLE);
		BoardGlobals.colorChooser = colorChooser;
		// Each color change updates the toolbar, the drawing view and the global pen color;
		// confirming a color flips the switcher to its next page.
		colorChooser.setColorListener(new ColorChooser.ColorListener() {
			@Override
			public void onColorChanged(ColorChooser colorChooser) {
				toolBar.setChooserColor(colorChooser);
				drawingView.setChooserColor(colorChooser);
				BoardGlobals.penColor = (colorChooser.getSelectedColor());
			}

			@Override
			public void onColorConfirmed(ColorChooser colorChooser) {
				showNextPage();

			}
		});
		penPanel = (LinearLayout) findViewById(R.id.penPanle);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
		slideInAnimation = AnimationUtils.loadAnimation(BoardGlobals.context, R.anim.slide_in_up);
		slideOutAnimation = AnimationUtils.loadAnimation(BoardGlobals.context, R.anim.slide_out_down);
		// Every flip, forward or back, uses the same pair of in and out animations.
		viewSwitcher.setInAnimation(slideInAnimation);
		viewSwitcher.setOutAnimation(slideOutAnimation);
		// The toolbar's entry animation starts tool_h pixels below its laid-out position and
		// slides up to it.
		slideVertical(toolBar, getResources().getDimension(R.dimen.tool_h), 0);

		ImageView iconLayer = (ImageView) findViewById(R.id.icon_layer);
		iconLayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only opens the layer manager; a click while it is already visible does
				// nothing.
				if (layerManager.getVisibility() != VISIBLE) {
					layerManager.setVisibility(VISIBLE);
					// The layer manager slides in from layermanager_w pixels to the right of its
					// final position.
					slideHorizontal(layerManager, getResources().getDimension(R.dimen.layermanager_w), 0, false);
				}
			}
		});

		// The icon's width and height are zero until the first layout, so positioning waits for
		// the global layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// 图层按钮放到画布右下角
				ImageView iconView = (ImageView) findViewById(R.id.icon_layer);
				// This keeps a margin of 0.2 of the icon's size from the canvas edge; for a
				// 100-pixel icon on a 1080-wide canvas, x = 1080 - 120 = 960, leaving 20 pixels
				// free.
				ViewHelper.setX(iconView, BoardGlobals.canvasWidth - iconView.getWidth() * 1.2f);
				ViewHelper.setY(iconView, BoardGlobals.canvasHeight - iconView.getHeight() * 1.2f);
				// Removed after the first call, so later layout passes don't move the icon again.
				PaperView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The open picture's text box, hidden until the toolbar's Text shows it, in place of any other.
	 */
	public void loadText() {
		RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.textLayout);
		// Clearing first makes repeated calls replace the text control instead of stacking
		// another; with no saved text the layout stays empty and its visibility is left unchanged.
		textLayout.removeAllViews();
		// No control is added if there is no database helper or if the saved text is null or
		// empty.
		if (BoardGlobals.dbHelper != null&& BoardGlobals.dbHelper.getText() != null && !BoardGlobals.dbHelper.getText().equals("") ) {
			DragTextControl dragControl = new DragTextControl(BoardGlobals.context, "Input Text", BoardGlobals.dbHelper.getText());
			textLayout.addView(dragControl);
			textLayout.setVisibility(INVISIBLE);
		}
	}

	/**
	 * layerManager横向滑动动画
	 * @param view
	 * @param dist
	 * @param dest 滑动到的目的位置
	 */
	public void slideHorizontal(final View view, float dist, float dest, final boolean hideAtEnd) {

		// dist and dest are x offsets from the view's laid-out position; for example, dist 300 and
		// dest 0 enter from 300 pixels to the right.
		final TranslateAnimation animationHor = new TranslateAnimation(dist, dest, 0, 0);
		animationHor.setInterpolator(new DecelerateInterpolator(2.0f));
		animationHor.setDuration(550);
		// The slide runs 550 ms after a 100 ms delay; the translation only moves the view
		// visually, not its layout position.
		animationHor.setStartOffset(100);
		animationHor.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// With hideAtEnd set, the view turns invisible once the slide ends, so a slide-out
				// stays hidden.
				if (hideAtEnd) {
					view.setVisibility(INVISIBLE);
				}
			}
		});
		view.startAnimation(animationHor);
	}

	public void slideVertical(final View view, float from, float to) {

		// from and to are y offsets from the laid-out position; the slide runs 750 ms after a 200
		// ms delay.
		final TranslateAnimation animation = new TranslateAnimation(0, 0, from, to);
		animation.setInterpolator(new DecelerateInterpolator(2.0f));
		animation.setDuration(750);
		animation.setStartOffset(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}

	public void showPreviousPage() {
		viewSwitcher.showPrevious();
		// Going back sets savedMode to ALT_PANEL; showNextPage sets DEFAULT_PANEL.
		toolBar.savedMode = ToolBar.ALT_PANEL;
	};

	public void showNextPage() {
		viewSwitcher.showNext();
		toolBar.savedMode = ToolBar.DEFAULT_PANEL;
	};

	public ToolBar getToolBar() {
		return toolBar;
	}
}
