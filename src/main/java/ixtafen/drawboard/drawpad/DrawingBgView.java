/*
 * Renders the board background as a solid colour plus an optional photo that the user can drag
 * with one finger or pinch-zoom with two. Gestures update bgX, bgY and scale, and redrawBg then
 * repaints everything into the bitmap supplied by setBitmap. onDraw paints that bitmap over dark
 * grey through the shared view matrix. setBitmap must come before addPhoto, redrawBg or clearBg,
 * because they draw into its canvas.
 */
package ixtafen.drawboard.drawpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.k3d.engine.image.BitmapUtil;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;
import ixtafen.drawboard.Logger;
import ixtafen.drawboard.Point;
import ixtafen.drawboard.util.BitmapLoader;
import ixtafen.drawboard.util.BitmapUtils;

public class DrawingBgView extends View {

    Bitmap photoBitmap = null;

    /**
     * These bounds apply only to pinch zooming, since addPhoto takes whatever scale it is given.
     */
    float minScale = 0.2f;
    float maxScale = 10.0f;
    float scale = 1.0f;

    float bgX = 0;
    float bgY = 0;

    /**
     * Size of the fitted photo at scale 1, set in addPhoto and used by the bounds and focus
     * calculations.
     */
    int photoWidth;
    int photoHeight;

    /**
     * Read from BoardGlobals when the view is constructed.
     */
    int viewWidth = BoardGlobals.canvasWidth;
    int viewHeight = BoardGlobals.canvasHeight;

    public DrawingBgView(Context context) {
        super(context);
        initPaints();
    }

    public DrawingBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DrawingBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    Canvas canvas;
    Bitmap bitmap;

    private void initPaints() {
        strokePaint.setColor(Color.argb(0xFF, 0x00, 0x9a, 0xd7));
        strokePaint.setAlpha(180);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeCap(Cap.ROUND);
        float pixelSize = BoardGlobals.context.getResources().getDimension(R.dimen.pencil_pensize);
        strokePaint.setStrokeWidth(pixelSize);

        fillPaint.setColor(Color.argb(0xFF, 0x00, 0x9a, 0xd7));
        fillPaint.setAlpha(20);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(this.bitmap);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setPhotoBitmap(Bitmap bitmap) {
        photoBitmap = bitmap;
    }

    Matrix ivMatrix;

    public void setIVMatrix(Matrix matrix) {
        ivMatrix = matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.argb(255, 38, 38, 38));
        Logger.error(" DrawingBgView bgColor:" + bgColor);

        if (bitmap != null && ivMatrix != null && !bitmap.isRecycled()) {
            Paint bitmapPaint = new Paint();
            canvas.drawBitmap(bitmap, ivMatrix, bitmapPaint);
        }

        Logger.error("DrawingBgView onDraw");

    }


    private void applyScale(float newScaleDelta) {
        // The scale is always relative to the value captured at ACTION_DOWN, so successive moves
        // do not compound.
        scale = baseScale + newScaleDelta;
    }

    private void setBgPosition(float x, float y) {
        bgX = x;
        bgY = y;
    }

    private int pointerCount = 0;

    Paint strokePaint = new Paint();
    Paint fillPaint = new Paint();


    private Matrix drawMatrix = new Matrix();

    float pinchStartDistance;
    float scaleDelta;
    /**
     * Photo opacity as a percentage from 0 to 100.
     */
    float bgAlpha = 100;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Logger.error("onTouchEvent:DrawingBgView");
        Point p = new Point(event.getX(), event.getY(), event.getPressure(),
                event.getEventTime());

        BoardGlobals.drawingView.dirty = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:


                // Each gesture starts with a fresh pinch baseline and the current scale as its
                // base. clampToView and dragging are cleared, so either a drag or a pinch can
                // claim the gesture.
                pinchStartDistance = 0;
                scaleDelta = 0;
                baseScale = scale;
                pointerCount = 1;
                downPoint = new Point(event.getX(), event.getY());
                clampToView = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:

                float currentPointerToDownDistance = BitmapUtils.distance(p.x, p.y,
                        downPoint.x, downPoint.y);
                // Moves shorter than the move_dis dimension from the down point are swallowed as
                // jitter.
                if (currentPointerToDownDistance < getResources().getDimension(R.dimen.move_dis)) {
                    return true;
                }

                if (pointerCount < 1)
                    return true;


                // A pinch is taken only if no drag has started in this gesture. Once it has,
                // clampToView stays true and the one-finger branch is skipped until the next
                // ACTION_DOWN.
                if (event.getPointerCount() == 2 && !dragging) {
                    clampToView = true;
                    dragging = false;
                    float xDistance = event.getX(0) - event.getX(1);
                    float yDistance = event.getY(0) - event.getY(1);
                    float focusX = (event.getX(0) + event.getX(1)) / 2;
                    float focusY = (event.getY(0) + event.getY(1)) / 2;
                    float newDistance = (float) Math.sqrt(xDistance * xDistance
                            + yDistance * yDistance);

                    // The first two-finger move records the baseline distance, photo position and
                    // midpoint, and later moves are measured against them.
                    if (pinchStartDistance == 0) {
                        pinchStartDistance = newDistance;
                        pinchBgX = bgX;
                        pinchBgY = bgY;
                        pinchFocusX = focusX;
                        pinchFocusY = focusY;
                    } else {
                        // Changes under 10 pixels either way leave the scale alone. For example, a
                        // start distance of 200 and a new one of 300 at baseScale 1 give
                        // scaleDelta 0.5 and scale 1.5. At baseScale 9 the same spread would give
                        // 13.5, so the delta is capped to 1 and scale stops at 10.
                        if ((newDistance - pinchStartDistance) >= 10
                                || (newDistance - pinchStartDistance) <= -10) {

                            scaleDelta = ((newDistance - pinchStartDistance) / pinchStartDistance)
                                    * baseScale;

                            if (baseScale + scaleDelta > maxScale) {
                                scaleDelta = maxScale - baseScale;
                            }
                            if (baseScale + scaleDelta < minScale) {
                                scaleDelta = minScale - baseScale;
                            }


                            applyScale(scaleDelta);
                        }
                    }

                    // Distance from the pinch midpoint to the photo's centre, measured in half
                    // photo widths: 0 when the pinch starts on the centre and 1 when it starts on
                    // the left edge.
                    float focusCenterPercentX = (pinchBgX + baseScale * photoWidth / 2 - pinchFocusX)
                            / (baseScale * photoWidth / 2);
                    float focusCenterPercentY = (pinchBgY + baseScale * photoHeight / 2 - pinchFocusY)
                            / (baseScale * photoHeight / 2);

                    // Moves the photo with the midpoint and shifts it so the spot under the
                    // fingers stays put as it grows. Pinching the centre of a 1000-pixel-wide
                    // photo at baseScale 1 with scaleDelta 0.5 moves it 250 pixels left. Its
                    // centre, now 750 pixels from the left edge, stays where it was.
                    setBgPosition(pinchBgX
                                    - (pinchFocusX - focusX)
                                    - (1 - focusCenterPercentX) * (photoWidth / 2)
                                    * scaleDelta,
                            pinchBgY - (pinchFocusY - focusY)
                                    - (1 - focusCenterPercentY) * (photoHeight / 2)
                                    * scaleDelta);


                    // false means no snapping to the view edges while the fingers are still
                    // moving.
                    redrawBg(false);

                } else if (event.getPointerCount() == 1 && !clampToView) {
                    dragging = true;

                    // A drag snapshots the photo position once per gesture, and setting the
                    // baseline to 1 stops later moves from retaking it.
                    if (pinchStartDistance == 0) {
                        pinchStartDistance = 1;
                        pinchBgX = bgX;
                        pinchBgY = bgY;
                    }

                    float focusCenterPercentX = (pinchBgX + baseScale * photoWidth / 2 - pinchFocusX)
                            / (baseScale * photoWidth / 2);
                    float focusCenterPercentY = (pinchBgY + baseScale * photoHeight / 2 - pinchFocusY)
                            / (baseScale * photoHeight / 2);

                    // scaleDelta stays zero here, because only a pinch sets it and a pinch blocks
                    // dragging. The photo therefore just follows the finger's offset from the down
                    // point.
                    setBgPosition(pinchBgX
                                    - (downPoint.x - p.x)
                                    - (1 - focusCenterPercentX) * (photoWidth / 2)
                                    * scaleDelta,
                            pinchBgY - (downPoint.y - p.y)
                                    - (1 - focusCenterPercentY) * (photoHeight / 2)
                                    * scaleDelta);


                    redrawBg(false);
                }


                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                break;
            default:
                // Actions with no case, such as cancel, are reported as unhandled.
                return false;
        }
        return true;
    }

    float baseScale = 1;

    /**
     * Captured at the start of a pinch or drag and reused by every move of that gesture.
     */
    float pinchBgX = -1;
    float pinchBgY = -1;

    float pinchFocusX = -1;
    float pinchFocusY = -1;

    Point downPoint;

    public boolean hasPhoto() {
        return photoBitmap != null;
    }

    private String bgPath;

    /**
     * Restores a photo background from a file path with a saved position, scale and opacity. A
     * clamp of true turns edge snapping off and false turns it on, until the next touch down
     * clears it. The photo is resized to fit the board before its size is recorded.
     */
    public void addPhoto(Boolean clamp, String path, float bbgX, float bbgY,
                         float bscale, float balpha) {

        scale = bscale;
        bgX = bbgX;
        bgY = bbgY;
        bgAlpha = balpha;
        if (clamp) {
            clampToView = false;
        } else {
            clampToView = true;
        }
        Logger.error("addPhotoToBg:" + bgX + "-" + bgY);
        bgPath = path;
        try {
            // A load that fails leaves no photo, which shows the tip toast below.
            photoBitmap = BitmapLoader.loadBitmap(path);
        } catch (Exception e) {
            photoBitmap = null;
        }

        if (photoBitmap == null) {
            Toast.makeText(BoardGlobals.context,
                    getResources().getText(R.string.tip_photo_lose),
                    Toast.LENGTH_SHORT).show();
        } else {

            float fitscale = computeFitScale(photoBitmap.getWidth(),
                    photoBitmap.getHeight(), BoardGlobals.canvasWidth,
                    BoardGlobals.canvasHeight);


            photoBitmap = BitmapUtil.scaleBitmap(photoBitmap, fitscale);

            Matrix matrix = new Matrix();
            matrix.postTranslate(BoardGlobals.screenWidth / 2
                    - photoBitmap.getWidth() / 2, BoardGlobals.screenHeight
                    / 2 - photoBitmap.getHeight() / 2);
            canvas.drawBitmap(photoBitmap, matrix, null);


            photoWidth = photoBitmap.getWidth();
            photoHeight = photoBitmap.getHeight();

            bgVisible = true;
            // true lets the photo snap into view once it is loaded, when clampToView is on.
            redrawBg(true);
            invalidate();
        }
    }

    /**
     * Rebuilds the background in the setBitmap bitmap in this order: scale then translate, a
     * bgColor fill, the photo at bgAlpha opacity and, while bgVisible, a translucent blue box and
     * outline around the photo. The final position is written back to bgX and bgY.
     */
    protected void redrawBg(Boolean fix) {


        drawMatrix.reset();
        drawMatrix.postScale(scale, scale);

        float targetBgX = bgX;
        float targetBgY = bgY;

        // Snapping needs both clampToView and fix. A scaled photo narrower than the view is
        // centred, so 800 wide in a 1080 view lands at 140. A wider photo that leaves a gap is
        // moved so its left edge sits at 0 or its right edge at viewWidth. The same holds
        // vertically.
        if (clampToView && fix) {

            if (photoWidth * scale < viewWidth) {
                targetBgX = viewWidth / 2 - photoWidth * scale / 2;
            } else {
                if (bgX > 0) {
                    targetBgX = viewWidth / 2 - photoWidth * scale / 2
                            - (viewWidth - photoWidth * scale) / 2;
                }
                if (bgX + photoWidth * scale < viewWidth) {
                    targetBgX = viewWidth / 2 - photoWidth * scale / 2
                            + (viewWidth - photoWidth * scale) / 2;
                }
            }

            if (photoHeight * scale < viewHeight) {
                targetBgY = viewHeight / 2 - photoHeight * scale / 2;
            } else {
                if (bgY > 0) {
                    targetBgY = viewHeight / 2 - photoHeight * scale / 2
                            - (viewHeight - photoHeight * scale) / 2;
                }
                if (bgY + photoHeight * scale < viewHeight) {
                    targetBgY = viewHeight / 2 - photoHeight * scale / 2
                            + (viewHeight - photoHeight * scale) / 2;
                }
            }
        }

        bgX = targetBgX;
        bgY = targetBgY;
        drawMatrix.postTranslate(bgX, bgY);


        alphaPaint.reset();
        // For example, a bgAlpha of 50 gives 50 / 100 × 255 = 127.5, truncated to 127.
        alphaPaint.setAlpha((int) ((bgAlpha / 100) * 255));

        if (canvas != null) {
            canvas.drawColor(bgColor);
        }

        if (photoBitmap != null) {

            canvas.drawBitmap(photoBitmap, drawMatrix, alphaPaint);

        }
        if (bgVisible) {
            canvas.drawRect(new RectF(targetBgX, targetBgY, photoWidth * scale
                    + targetBgX, photoHeight * scale + targetBgY), fillPaint);
            canvas.drawRect(new RectF(targetBgX, targetBgY, photoWidth * scale
                    + targetBgX, photoHeight * scale + targetBgY), strokePaint);
        }

        invalidate();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }



    /**
     * Returns the smaller of bw/iw and bh/ih, which is the largest scale that fits the image
     * inside the box. A 2000 × 1000 photo on a 1080 × 1920 board gives 0.54, whose 540 height
     * fits. A 1000 × 3000 photo gives 0.64, whose 640 width fits.
     */
    public float computeFitScale(float iw, float ih, float bw, float bh) {
        float fitscale;

        if (iw >= ih) {
            fitscale = bw / iw;

            float scaleHeight = fitscale * ih;

            if (scaleHeight > bh) {
                fitscale = bh / ih;
            }

        } else {
            fitscale = bh / ih;
            float scaleWidth = fitscale * iw;

            if (scaleWidth > bw) {
                fitscale = bw / iw;
            }
        }
        return fitscale;
    }










    public float getBgX() {
        return bgX;
    }

    public float getBgY() {
        return bgY;
    }

    public float getBgScale() {
        return scale;
    }







    /**
     * Expects a loaded photo, because photoBitmap is recycled without a check. Leaves bgPath,
     * position and scale unchanged.
     */
    public void clearBg() {
        canvas.drawColor(bgColor);
        photoBitmap.recycle();
        photoBitmap = null;
        bgVisible = false;
        invalidate();
    }


    public float getBgAlpha() {
        return bgAlpha;
    }

    private boolean clampToView = false;
    private boolean dragging = false;

    private Paint alphaPaint = new Paint();

    /**
     * redrawBg recomputes the paint alpha from bgAlpha, so both paths end up with the same value.
     */
    public void setPhotoAlpha(int progress) {
        bgAlpha = progress;
        alphaPaint.setAlpha((int) (((float) progress / 100) * 255));
        redrawBg(false);
    }

    public int getIsHaveBg() {
        if (photoBitmap != null) {
            return 1;
        }
        return 0;

    }

    public String getBgPath() {
        return bgPath;
    }


    private int bgColor;
    private boolean bgVisible = false;

    /**
     * Repaints even without a photo, so the new colour shows at once.
     */
    public void setBgColor(int color) {

        bgColor = color;
        redrawBg(false);
    }

    public void showBg() {
        bgVisible = true;
        if (photoBitmap != null) {
            redrawBg(false);
        }
    }

    public void hideBg() {
        bgVisible = false;
        if (photoBitmap != null) {
            redrawBg(false);
        }
    }

}
