/*
 * Runs a side panel of layer thumbnails for a DrawingView. Each LayerEntry in layerList pairs a
 * DrawLayer with the SmallLayer view for it, and list order is the stacking order that
 * updateLayerOrder pushes to the drawing view. setBoardView must be called first, because the add
 * button and every touch handler use drawingView. layoutButtons stacks the thumbnails upward from
 * the bottom, with the add and delete buttons above them. Tapping a thumbnail selects its layer,
 * and holding it for 500 ms lifts it so it can be dragged to swap places or dropped on the delete
 * button.
 */
package ixtafen.drawboard;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.k3d.engine.Engine;
import com.k3d.engine.EngineConfig;
import com.k3d.engine.support.Haptics;
import com.k3d.engine.support.PrefsStore;
import com.nineoldandroids.view.ViewHelper;

import ixtafen.drawboard.drawpad.DrawLayer;
import ixtafen.drawboard.drawpad.DrawingView;
import ixtafen.drawboard.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LayerManagerLayout extends RelativeLayout {
    ArrayList<LayerEntry> layerList;
    DrawingView drawingView;
    /**
     * Thumbnail that the current or last touch went down on: the one that is dragged, scaled and
     * offered for deletion.
     */
    private SmallLayer activeLayer;
    /**
     * Thumbnail that shows the layer_top marker, which is the layer last selected. Tapping another
     * thumbnail moves the marker from this one to it.
     */
    private SmallLayer topLayer;
    /**
     * Panel column width from the layermanager_w dimension. layoutButtons centres every button and
     * thumbnail in a column this wide at the right edge of the canvas.
     */
    private int layerWidth;
    private int bottomOffset = BoardGlobals.canvasHeight;
    /**
     * Set on a Timer thread when a hold reaches 500 ms and read by the touch handlers on the UI
     * thread. While it is true, moves drag the held thumbnail, and a release deletes or drops it
     * instead of selecting it.
     */
    private boolean isLongPressed = false;
    /**
     * Raw screen coordinates of the last down and move events. The drag offset is move minus down.
     */
    private float downX, downY, moveX, moveY;
    private int deltaX, deltaY;
    /**
     * Layout position of the thumbnail at ACTION_DOWN; the drag offset is added to it.
     */
    private float layerStartX, layerStartY;
    private ImageView deleteButton;
    /**
     * Cap on the number of layers the add button will create.
     */
    int maxLayers = 4;

    Timer longPressTimer = new Timer();
    TimerTask longPressTask = new TimerTask() {
        @Override
        public void run() {
            isLongPressed = true;
            longPressTimer.cancel();
            longPressTask.cancel();
        }
    };

    public LayerManagerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LayerManagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LayerManagerLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        layerList = new ArrayList<LayerEntry>();
        layerWidth = (int) getResources().getDimension(R.dimen.layermanager_w);

        // The child buttons are looked up and placed only after the first layout pass, because
        // layoutButtons reads their measured width and height, which are zero before layout. The
        // listener removes itself, so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                ImageView addImage = (ImageView) findViewById(R.id.layermanager_add);

                addImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding layers depends on the unlock_all preference. Without it, the
                        // purchase dialog is shown instead.
                        if (!PrefsStore.getInstance().getBoolean("unlock_all", false)) {
                            BuyDialog dialog = new BuyDialog();
                            dialog.show(((Activity)BoardGlobals.context).getFragmentManager(), "BuyDialog");
                        } else if (layerList.size() < maxLayers) {
                            // Clear the selection marker from every thumbnail so that only the new
                            // layer carries it.
                            for (int i = 0; i < layerList.size(); i++) {
                                layerList.get(i).view.findViewById(R.id.layer_top).setVisibility(View.INVISIBLE);
                            }
                            activeLayer.findViewById(R.id.layer_top).setVisibility(View.INVISIBLE);
                            // A null layer makes addLayer create a fresh DrawLayer in the drawing
                            // view. The new thumbnail becomes both active and selected, and the
                            // new order is pushed to the drawing view.
                            activeLayer = addLayer(null, true);
                            topLayer = activeLayer;
                            activeLayer.findViewById(R.id.layer_top).setVisibility(View.VISIBLE);
                            updateLayerOrder();
                        } else {
                            Toast.makeText(Engine.getContext().getApplicationContext(), R.string.memory_limited, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                deleteButton = (ImageView) findViewById(R.id.layermanager_delete);
                deleteButton.setVisibility(View.INVISIBLE);

                layoutButtons();

                // Be sure to remove the listener to ensure this isn't
                // executed again.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // A down on the panel itself, outside any thumbnail (thumbnails consume their own
        // touches), slides the panel right by its width and hides it. isAnimating stops a second
        // down from restarting the slide.
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isAnimating && getVisibility() == VISIBLE) {
                            isAnimating = true;
                            slideOutView(LayerManagerLayout.this, 0, getResources().getDimension(R.dimen.layermanager_w), true);
                        }
                        downX = e.getRawX();
                        downY = e.getRawY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = e.getRawX();
                        moveY = e.getRawY();

                        break;
                }
                return false;
            }
        });
    }

    /**
     * Builds, for each panel position x, the index in drawingView.getLayerData() of that entry's
     * DrawLayer, then hands the array to the drawing view. For example, with layer data [A, B] and
     * panel list [B, A], the result is [1, 0]. An entry whose layer is not found keeps index 0.
     */
    private void updateLayerOrder() {
        int[] layerOrder = new int[layerList.size()];
        for (int x = 0; x < layerList.size(); x++) {
            for (int y = 0; y < drawingView.getLayerData().size(); y++) {
                if (drawingView.getLayerData().get(y).equals(layerList.get(x).layer)) {
                    layerOrder[x] = y;
                }
            }
        }
        drawingView.setLayerOrder(layerOrder);
    }

    /**
     * Creates a thumbnail for layer, or for a newly created DrawLayer when layer is null, appends
     * the pair to layerList, adds the view to this panel and wires up its eye toggle and touch
     * handling. If topLayer is null, the new thumbnail gets the selection marker. addMode re-lays
     * out the panel at once; setBoardView passes false while adding in bulk.
     */
    private SmallLayer addLayer(final DrawLayer layer, final boolean addMode) {

        final SmallLayer smallLayer = new SmallLayer(getContext());
        smallLayer.setLayers(layerList);
        smallLayer.setToggleListener(new SmallLayer.LayerToggleListener() {
            @Override
            public void onHide() {
                for (int x = 0; x < layerList.size(); x++) {
                    if (layerList.get(x).view.equals(smallLayer)) {
                        layerList.get(x).layer.setVisibility(View.INVISIBLE);
                    }
                }
                drawingView.postInvalidate();
                drawingView.dirty = true;
            }

            @Override
            public void onShow() {
                drawingView.dirty = true;
                for (int x = 0; x < layerList.size(); x++) {
                    if (layerList.get(x).view.equals(smallLayer)) {
                        layerList.get(x).layer.setVisibility(View.VISIBLE);
                    }
                }
                drawingView.postInvalidate();
            }
        });

        smallLayer.setBackgroundResource(R.drawable.layermanager_layer);
        if (layer != null) {
            layerList.add(new LayerEntry(layer, smallLayer));
        } else {
            layerList.add(new LayerEntry(drawingView.addLayer(), smallLayer));
        }
        if (topLayer == null) {
            topLayer = smallLayer;
            topLayer.findViewById(R.id.layer_top).setVisibility(View.VISIBLE);
        }

        LayerManagerLayout.this.addView(smallLayer);

        smallLayer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remember where the thumbnail sat so that later moves can offset it from
                        // there.
                        layerStartX = smallLayer.getLeft();
                        layerStartY = smallLayer.getTop();
                        activeLayer = smallLayer;
                        downX = e.getRawX();
                        downY = e.getRawY();
                        Logger.error("LayerManagerLayout ACTION_DOWN layer");
                        // A cancelled Timer cannot take new tasks, so each press gets a fresh one.
                        // After 500 ms the task marks the long press and posts the lift effect
                        // (larger, translucent, vibration, delete button shown) to the main
                        // looper, because views may only be changed on the UI thread.
                        longPressTimer = new Timer();
                        longPressTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isLongPressed = true;
                                longPressTimer.cancel();
                                longPressTask.cancel();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewHelper.setScaleX(activeLayer, 1.2f);
                                        ViewHelper.setScaleY(activeLayer, 1.2f);
                                        ViewHelper.setAlpha(activeLayer, .7f);
                                        Haptics.vibrate();
                                        deleteButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }, 500);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A short press selects the touched layer: the drawing view switches to
                        // its DrawLayer, and the marker moves from the old selected thumbnail to
                        // this one.
                        if (!isLongPressed) {
                            for (int x = 0; x < layerList.size(); x++) {
                                if (layerList.get(x).view.equals(activeLayer)) {
                                    drawingView.selectLayer(layerList.get(x).layer);
                                    topLayer.findViewById(R.id.layer_top).setVisibility(View.INVISIBLE);
                                    activeLayer.findViewById(R.id.layer_top).setVisibility(View.VISIBLE);
                                    topLayer = activeLayer;
                                }
                            }
                        } else {
                            // The release lies within half a button height of the delete button's
                            // vertical centre. With more than one layer, every marker is cleared
                            // and a confirmation is set up for the held thumbnail; a lone layer is
                            // never removed.
                            if (Math.abs(e.getRawY() - (deleteButton.getTop() + deleteButton.getHeight() / 2)) < deleteButton.getHeight() / 2) {
                                Logger.error("layerList.size():"+layerList.size());
                                if (layerList.size() > 1) {
                                    for (int x = layerList.size() - 1; x >= 0; x--) {
                                        layerList.get(x).view.findViewById(R.id.layer_top).setVisibility(View.INVISIBLE);
                                    }
                                    for (int x = layerList.size() - 1; x >= 0; x--) {
                                        if (layerList.get(x).view.equals(activeLayer)) {
                                            // The index is captured now because the listener runs
                                            // later.
                                            final int lowNum = x;
                                            ConfirmDialog d = new ConfirmDialog(BoardGlobals.context, getResources()
                                                    .getString(R.string.remove_layer), true);
                                            d.setListener(new ConfirmDialog.ConfirmListener() {
                                                @Override
                                                public void onPositive() {
                                                    // On confirm, the layer leaves the drawing view, the
                                                    // list and the panel. The first remaining entry then
                                                    // becomes active, selected and the drawing view's
                                                    // current layer.
                                                    drawingView.removeLayer(layerList.get(lowNum).layer);
                                                    layerList.remove(lowNum);
                                                    removeView(activeLayer);
                                                    activeLayer = layerList.get(0).view;
                                                    topLayer = activeLayer;
                                                    activeLayer.findViewById(R.id.layer_top).setVisibility(View.VISIBLE);
                                                    drawingView.setNowLayer(layerList.get(0).layer);
                                                    drawingView.dirty = true;
                                                    layoutButtons();
                                                    updateLayerOrder();
                                                    System.gc();
                                                }

                                                @Override
                                                public void onNegative() {
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                                activeLayer.findViewById(R.id.layermanager_delete_area).setVisibility(View.INVISIBLE);
                                layoutButtons();
                            }
                        }
                        // Every release ends the gesture: the order is synced, the long-press flag
                        // and timer are reset and the thumbnail returns to normal scale and alpha.
                        // layoutButtons, now running with isLongPressed false, snaps the dropped
                        // thumbnail into its slot.
                        updateLayerOrder();
                        isLongPressed = false;
                        longPressTimer.cancel();
                        ViewHelper.setScaleX(activeLayer, 1);
                        ViewHelper.setScaleY(activeLayer, 1);
                        ViewHelper.setAlpha(activeLayer, 1);
                        layoutButtons();
                        deleteButton.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = e.getRawX();
                        moveY = e.getRawY();

                        deltaX = (int) (moveX - downX);
                        deltaY = (int) (moveY - downY);

                        // Moving more than 20 dp before the timer fires cancels the long press, so
                        // an early drag never lifts a thumbnail.
                        if (BitmapUtils.distance(downX, downY, moveX, moveY) > 20 * EngineConfig.density) {
                            longPressTimer.cancel();
                        }
                        if (isLongPressed) {

                            // The held thumbnail follows the finger vertically from its starting
                            // top.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activeLayer.getLayoutParams();
                            lp.topMargin = (int) (layerStartY + deltaY);
                            activeLayer.setLayoutParams(lp);

                            // Search from the top of the stack down for another thumbnail whose
                            // vertical centre is within half its height of the finger. The held
                            // thumbnail swaps list places with it, and layoutButtons moves every
                            // other thumbnail to its new slot.
                            int moveTo = -1;
                            for (int x = layerList.size() - 1; x >= 0; x--) {
                                SmallLayer layer = layerList.get(x).view;
                                if (!layer.equals(activeLayer) && Math.abs(e.getRawY() - (layer.getTop() + layer.getHeight() / 2)) < layer.getHeight() / 2) {
                                    moveTo = x;
                                    break;
                                }
                            }
                            if (isLongPressed && moveTo != -1) {
                                drawingView.dirty = true;
                                for (int x = 0; x < layerList.size(); x++) {
                                    if (layerList.get(x).view.equals(activeLayer)) {
                                        Collections.swap(layerList, x, moveTo);
                                        break;
                                    }
                                }

                                layoutButtons();
                            }
                            // Over the delete button, the held thumbnail shows its delete area and
                            // vibrates only when the area first appears. Moving away hides the
                            // area again.
                            if (Math.abs(e.getRawY() - (deleteButton.getTop() + deleteButton.getHeight() / 2)) < deleteButton.getHeight() / 2) {
                                if (activeLayer.findViewById(R.id.layermanager_delete_area).getVisibility() == INVISIBLE) {
                                    activeLayer.findViewById(R.id.layermanager_delete_area).setVisibility(View.VISIBLE);
                                    Haptics.vibrate();
                                }
                            } else {
                                activeLayer.findViewById(R.id.layermanager_delete_area).setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                }

                // Returning true keeps the later moves and the release of this gesture coming to
                // this thumbnail.
                return true;
            }
        });
        if (addMode) {
            layoutButtons();
        }

        return smallLayer;
    }

    private boolean isAnimating = false;

    /**
     * Slides view horizontally from offset x1 to x2 with deceleration, over 550 ms after a 100 ms
     * delay. At the end the view is hidden and isAnimating is cleared, so the panel can slide
     * again.
     */
    public void slideOutView(final View view, float x1, float x2, final boolean cancel) {
        TranslateAnimation slideOut = new TranslateAnimation(x1, x2, 0, 0);
        slideOut.setInterpolator(new DecelerateInterpolator(2.0f));

        slideOut.setDuration(550);
        slideOut.setStartOffset(100);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.INVISIBLE);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        view.startAnimation(slideOut);

    }

    /**
     * Places everything in slots counted upward from the bottom, where slot k has top canvasHeight
     * - (buttonHeight + buttonMargin) * k. Entry x uses slot x + 1, add takes the next slot and
     * delete the one above it. For example, with canvasHeight 1000, button height 80, margin 10
     * and two layers, the tops are 910 and 820 for the layers, 730 for add and 640 for delete.
     */
    private void layoutButtons() {
        ImageView addImage = (ImageView) findViewById(R.id.layermanager_add);
        int buttonHeight = addImage.getHeight();
        int buttonMargin = (layerWidth - addImage.getWidth()) / 2;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) addImage.getLayoutParams();
        lp.leftMargin = BoardGlobals.canvasWidth - layerWidth + buttonMargin;
        int buttonV = BoardGlobals.canvasHeight - (buttonHeight + buttonMargin) * (layerList.size() + 1);

        lp.topMargin = buttonV;
        addImage.setLayoutParams(lp);


        ImageView deleteImage = (ImageView) findViewById(R.id.layermanager_delete);
        lp = (RelativeLayout.LayoutParams) deleteImage.getLayoutParams();
        lp.leftMargin = BoardGlobals.canvasWidth - layerWidth + buttonMargin;
        buttonV = BoardGlobals.canvasHeight - (buttonHeight + buttonMargin) * (layerList.size() + 2);

        lp.topMargin = buttonV;
        deleteImage.setLayoutParams(lp);

        for (int x = 0; x < layerList.size(); x++) {
            lp = (RelativeLayout.LayoutParams) layerList.get(x).view.getLayoutParams();
            lp.leftMargin = BoardGlobals.canvasWidth - layerWidth + buttonMargin;
            buttonV = BoardGlobals.canvasHeight - (buttonHeight + buttonMargin) * (x + 1);

            lp.topMargin = buttonV;
            // While a thumbnail is held, its own margins are left alone so it stays under the
            // finger.
            if (isLongPressed) {
                if (!activeLayer.equals(layerList.get(x).view)) {
                    layerList.get(x).view.setLayoutParams(lp);
                }
            } else {
                layerList.get(x).view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Returns an opaque ARGB colour. The low 24 bits come from nextInt(16777215), which gives 0 to
     * 0xFFFFFE, and the alpha byte is forced to 0xFF.
     */
    public static int getRandColorCode() {
        Random rand = new Random();

        return rand.nextInt(16777215) | 0xFF000000;
    }

    /**
     * Binds the panel to a drawing view and rebuilds one thumbnail per DrawLayer, in getLayerData
     * order. The first entry becomes the drawing view's current layer and carries the marker,
     * because topLayer is cleared before the rebuild; activeLayer ends on the last one added. At
     * least one layer is needed, since layerList.get(0) is read.
     */
    public void setBoardView(DrawingView drawingView) {
        this.drawingView = drawingView;
        // A board that loads another picture gets thumbnails of its new layers only.
        for (LayerEntry entry : layerList) removeView(entry.view);
        layerList.clear();
        topLayer = null;
        for (int z = 0; z < this.drawingView.getLayerData().size(); z++) {
            activeLayer = addLayer(this.drawingView.getLayerData().get(z), false);
        }
        drawingView.setNowLayer(layerList.get(0).layer);

        // Match each thumbnail's eye icon to its layer's current visibility.
        for (int x = 0; x < layerList.size(); x++) {
            if (layerList.get(x).layer.getVisibility() == View.VISIBLE) {
                layerList.get(x).view.setEyeVisible(true);
            } else {
                layerList.get(x).view.setEyeVisible(false);
            }
        }
    }

    /**
     * Pairs a drawing layer with its thumbnail. layerList holds one entry per layer, and the
     * handlers find entries by comparing the view field.
     */
    public class LayerEntry {
        public DrawLayer layer;
        public SmallLayer view;

        public LayerEntry(DrawLayer layer, SmallLayer view) {
            this.layer = layer;
            this.view = view;
        }
    }
}
