/*
 * Shows a text box over the drawing board that the user can edit, drag to move, resize with a
 * corner handle, or delete. The text-and-config constructor inflates the child views, restores
 * text, alignment, colour, size, font and position from the first object of a JSON array when one
 * parses, and wires the touch listeners. Each gesture's ACTION_DOWN stores the finger's raw
 * position and a start position and size in shared fields. moveText and resizeText then read these
 * fields on every move and apply the finger's offset. layoutChildren keeps the delete icon centred
 * on the field's top-left corner and the handle on its bottom-right corner. The first global
 * layout measures the icons and places the box, which stays invisible until a posted runnable
 * shows it.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.k3d.engine.EngineConfig;
import ixtafen.drawboard.util.BitmapUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DragTextControl extends RelativeLayout {
    Boolean touching = false;
    /**
     * Raw screen position of the finger at ACTION_DOWN; both the move and the resize measure their
     * offsets from this point.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Start state stored at ACTION_DOWN. A text drag stores the field's left and top here, and a
     * handle drag stores the handle's. Width and height are always the field's.
     */
    private int textStartLeft;
    private int textStartTop;
    private int textWidth;
    private int textHeight;
    private float touchX;
    private float touchY;
    private int pointLeft;
    private int pointTop;
    private int pointRight;
    private int pointBottom;
    /**
     * Finger offset since ACTION_DOWN, truncated to whole pixels.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Handle and delete-icon sides, measured once in the first global layout. layoutChildren uses
     * each as a square size and subtracts half of it to centre the icon on a corner.
     */
    private int pointWidth;
    private int deleteWidth;

    RelativeLayout controlLayout;
    DragTextTextView textField;
    ImageView deleteIcon;
    ImageView dragPoint;
    /**
     * 28 scaled by the engine density. setTextSize with a single argument reads this value in
     * scaled pixels.
     */
    private int fontSize = (int)(28 * EngineConfig.density);
    /**
     * Horizontal gravity; setAlign and setShiftAlign OR it with the vertical baseGravity.
     */
    private int align = Gravity.LEFT;
    private int baseGravity = Gravity.TOP;
    private String fontType;

    /**
     * Set on each text ACTION_DOWN and cleared once the finger passes the drag threshold, so the
     * keyboard is hidden only once per gesture.
     */
    boolean dragReady = false;
    /**
     * Tells the text field's ACTION_UP whether the gesture became a drag or stayed a tap.
     */
    boolean hasMoved = false;
    JSONObject textConfig;
    /**
     * Guards the one-time sizing and positioning in the first global layout.
     */
    boolean layoutDone = false;
    /**
     * True only when configstring parsed into an object; it selects between restoring the saved
     * box and using contenttext with the default placement.
     */
    boolean hasConfig = false;

    public DragTextControl(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
    }
    public DragTextControl(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context,attributeSet,defStyleAttr);
    }
    /**
     * contenttext is used only when configstring is null or does not parse.
     */
    public DragTextControl(Context context, String contenttext, String configstring){
        super(context);
        initViews(contenttext, configstring);
    }
    private void initViews(String contenttext, String configstring){
        // inflate with a non-null root attaches the layout to this view and returns the root, so
        // controlLayout is this control. It stays hidden until its children have been placed.
        controlLayout = (RelativeLayout)
                LayoutInflater.from(getContext()).inflate(R.layout.dragcontroltextview, this);
        controlLayout.setVisibility(View.INVISIBLE);

        if(configstring != null) {
            try{
                // The config is a JSON array whose first element holds the saved text settings; if
                // parsing fails, textConfig stays null and the box starts from contenttext.
                textConfig = new JSONArray(configstring).getJSONObject(0);
            }catch (JSONException e){e.printStackTrace();}
            hasConfig = textConfig != null;
        }

        textField = (DragTextTextView) findViewById(R.id.dragcontrol_textfield);

        if(hasConfig){
            Logger.error("textObj:"+textConfig.toString());
            // Setters run in order, so a missing key stops the remaining ones and those settings
            // keep their defaults.
            try {
                textField.setText(textConfig.getString("text"));
                setAlign(textConfig.getInt("align"));
                setFontColor(textConfig.getInt("fontColor"));
                // No relayout is requested here; the global layout listener positions the box once
                // the icons have been measured.
                setFontSize(textConfig.getInt("fontSize"),false);
                setFont(textConfig.getString("fontType"));
            }catch (JSONException e){e.printStackTrace();}
        }else{
            textField.setText(contenttext);
        }


        // Applies either the default size or the size restored just above.
        textField.setTextSize(fontSize);
        // Multi-line input that wraps instead of scrolling sideways. Font padding is off, which
        // keeps the glyphs close to the line count × line height that the code gives the field.
        textField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textField.setSingleLine(false);
        textField.setHorizontallyScrolling(false);
        textField.setIncludeFontPadding(false);
        textField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.error("hasFocushasFocushasFocushasFocus:" + hasFocus);
            }
        });
        // Only the Done action hides the keyboard and is consumed; other actions return false so
        // default handling continues.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    handled = true;
                }
                return handled;
            }
        });
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit the field's height is reset to line count × line height at its
                // current left, top and width, and both icons follow its corners.
                layoutChildren(textField.getLeft(),textField.getTop(),textField.getWidth(),textField.getLineCount() * textField.getLineHeight());
            }
        });
        // Done key, and no full-screen extract editor when the keyboard shows.
        textField.setImeOptions( EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        textField.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    // A touch makes the field editable again, since a finished drag turned focus
                    // off. moveText with the down point as the current point gives a zero offset,
                    // which pins the layout params to where the views are now.
                    case MotionEvent.ACTION_DOWN:{
                        textField.setFocusableInTouchMode(true);
                        textField.setFocusable(true);
                        textField.requestFocus();

                        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
                            textField.setShowSoftInputOnFocus(true);
                        }

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        textStartLeft = textField.getLeft();
                        textStartTop = textField.getTop();
                        textWidth = textField.getWidth();
                        textHeight = textField.getHeight();
                        touching = true;
                        moveText(event.getRawX(),event.getRawY());

                        dragReady = true;
                        hasMoved = false;

                        break;
                    }
                    // Only a lift after a drag drops focus and hides the keyboard; a plain tap
                    // keeps focus so editing can continue.
                    case MotionEvent.ACTION_UP:{
                        if(hasMoved){
                            try{
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }catch (Exception e){}
                            textField.setFocusable(false);
                            textField.setFocusableInTouchMode(false);
                            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
                                textField.setShowSoftInputOnFocus(false);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        // The gesture becomes a drag once the finger is more than 20 × density
                        // pixels from the down point; at density 2 that is 40 px. dragReady keeps
                        // this block from running twice in one gesture.
                        if(BitmapUtils.distance(downRawX,downRawY,event.getRawX(),event.getRawY()) > 20 * EngineConfig.density && dragReady){
                            try{
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                            } catch (Exception e){}
                            textField.setFocusable(false);
                            textField.setFocusableInTouchMode(false);
                            dragReady = false;
                            hasMoved = true;
                        }
                        // The box follows the finger from the first pixel, even below the drag
                        // threshold.
                        moveText(event.getRawX(),event.getRawY());
                        break;
                    }
                }
                // Returning false lets the EditText still handle the events itself, for cursor
                // placement and selection.
                return false;
            }
        });

        deleteIcon = (ImageView) findViewById(R.id.dragtext_ic_delete);
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RelativeLayout)getParent()).removeView(DragTextControl.this);
                BoardGlobals.toolBar.onTextControlRemoved();

                try{
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // v has left the window with the box; the board is still in it.
                    imm.hideSoftInputFromWindow(BoardGlobals.drawingView.getWindowToken(),0);
                } catch (Exception e){}
            }
        });

        dragPoint = (ImageView) findViewById(R.id.dragtext_ic_dragpoint);
        dragPoint.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    // For a resize the stored start is the handle's own position, while width and
                    // height are the field's.
                    case MotionEvent.ACTION_DOWN:{
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        textStartLeft = dragPoint.getLeft();
                        textStartTop = dragPoint.getTop();
                        textWidth = textField.getWidth();
                        textHeight = textField.getHeight();
                        touching = true;
                        resizeText(event.getRawX(),event.getRawY());
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        // On release a field pushed above the top edge is clamped to top 0. Its
                        // height snaps back to line count × line height, and both icons are placed
                        // again.
                        if(textField.getTop() < 0) {
                            layoutChildren(textField.getLeft(), 0, textField.getWidth(), textField.getLineCount() * textField.getLineHeight());
                        }else{
                            layoutChildren(textField.getLeft(), textField.getTop(), textField.getWidth(), textField.getLineCount() * textField.getLineHeight());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        resizeText(event.getRawX(),event.getRawY());
                        break;
                    }
                }
                // The handle consumes all of its events, so none reach the views behind it.
                return true;
            }
        });

        // Runs its work once, on the first layout pass, when the icon sizes can be read.
        controlLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!layoutDone) {
                    pointWidth = dragPoint.getWidth();
                    deleteWidth = deleteIcon.getWidth();

                    focusAndShowKeyboard();

                    if(hasConfig){
                        try {
                            layoutChildren(textConfig.getInt("x"), textConfig.getInt("y"), textConfig.getInt("w"), textField.getLineCount() * textField.getLineHeight());
                        }catch (JSONException e){e.printStackTrace();}
                    }else{
                        // Without a config the box is 70% of the canvas width wide and 30% of that
                        // width tall, inset 15% from the left and centred vertically. For canvas
                        // 1000×1600 this gives left 150, top (1600−300)/2 = 650, width 700, height
                        // 300.
                        layoutChildren((int) (BoardGlobals.canvasWidth * 0.3f / 2f), (int) ((BoardGlobals.canvasHeight - BoardGlobals.canvasWidth * 0.3f) / 2f), (int) (BoardGlobals.canvasWidth * 0.7f), (int) (BoardGlobals.canvasWidth * 0.3f));
                    }

                    // Runs as a later main-thread message, which shows the control and lays it out
                    // again. The height is recomputed from line count × line height, read again at
                    // that point.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            controlLayout.setVisibility(View.VISIBLE);
                            if(hasConfig){
                                try{
                                    layoutChildren(textConfig.getInt("x"),textConfig.getInt("y"),textConfig.getInt("w"),textField.getLineCount() * textField.getLineHeight());
                                }catch (JSONException e){e.printStackTrace();}
                            }else{
                                layoutChildren(textField.getLeft(), textField.getTop(), textField.getWidth(), textField.getLineCount() * textField.getLineHeight());
                            }
                            BoardGlobals.drawingView.refreshTextView();
                        }
                    });
                    layoutDone = true;
                }
                // The listener removes itself after its first call, so later layouts never run it
                // again.
                controlLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Handles touches on this control's own area outside its children. If the field is
        // editable, a tap drops its focus and hides the keyboard; otherwise the toolbar is
        // notified. Returning true consumes the gesture.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        if(textField.isFocusable()){
                            try{
                                textField.setFocusable(false);
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                            } catch (Exception e){}
                        }else{
                            onBackgroundTap();
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    private void onBackgroundTap(){
        BoardGlobals.toolBar.onTextControlTouched();
    }

    /**
     * The right margin is set so that left margin + width + right margin equals canvasWidth.
     * Example with canvas 1000, left 150, width 700 and handle side 40: the text right margin is
     * 150, and the handle sits at left 830 with top at top + height − 20.
     */
    private void layoutChildren(int left,int top,int width,int height){
        RelativeLayout.LayoutParams deletIconParams = (RelativeLayout.LayoutParams) deleteIcon.getLayoutParams();
        deletIconParams.leftMargin = left - deleteWidth/2;
        deletIconParams.topMargin = top - deleteWidth/2;
        deletIconParams.width = deleteWidth;
        deletIconParams.height = deleteWidth;
        deleteIcon.setLayoutParams(deletIconParams);

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textField.getLayoutParams();
        textParams.leftMargin = left;
        textParams.topMargin = top;
        textParams.rightMargin = BoardGlobals.canvasWidth - textParams.leftMargin - width;
        textParams.bottomMargin = 0;
        textParams.width = width;
        textParams.height = height;
        textField.setLayoutParams(textParams);

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) dragPoint.getLayoutParams();
        pointParams.leftMargin = left + width - pointWidth/2;
        pointParams.topMargin = top + height - pointWidth/2;
        pointParams.rightMargin = BoardGlobals.canvasWidth - pointParams.leftMargin - pointWidth;
        pointParams.bottomMargin = 0;
        pointParams.width = pointWidth;
        pointParams.height = pointWidth;
        dragPoint.setLayoutParams(pointParams);
    }

    /**
     * Shifts all three views by the offset from ACTION_DOWN and keeps the field at its stored
     * size. With a stored left of 100 and deltaX 30, the field's left margin becomes 130 and the
     * handle's becomes 100 + width − pointWidth/2 + 30. The delete icon uses its current measured
     * size rather than deleteWidth.
     */
    private void moveText(float touchx,float touchy){
        this.touchX = touchx;
        this.touchY = touchy;

        pointLeft = dragPoint.getLeft();
        pointTop = dragPoint.getTop();
        pointRight = dragPoint.getRight();
        pointBottom = dragPoint.getBottom();

        deltaX = (int) (this.touchX - downRawX);

        deltaY = (int) (this.touchY - downRawY);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                dragPoint.getLayoutParams();

        layoutParams.leftMargin = textStartLeft + textWidth - pointWidth/2 + deltaX;
        layoutParams.topMargin = textStartTop + textHeight - pointWidth/2 + deltaY;
        layoutParams.rightMargin = BoardGlobals.canvasWidth - layoutParams.leftMargin - pointWidth;
        layoutParams.bottomMargin = 0;
        layoutParams.width = pointWidth;
        layoutParams.height = pointWidth;
        dragPoint.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)
                deleteIcon.getLayoutParams();
        layoutParams.leftMargin = textStartLeft - deleteIcon.getWidth()/2 + deltaX;
        layoutParams.topMargin = textStartTop - deleteIcon.getHeight()/2 + deltaY;
        layoutParams.width = deleteIcon.getWidth();
        layoutParams.height = deleteIcon.getHeight();
        deleteIcon.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)
                textField.getLayoutParams();
        layoutParams.leftMargin = textStartLeft + deltaX;
        layoutParams.topMargin = textStartTop +  deltaY;
        layoutParams.rightMargin = BoardGlobals.canvasWidth - layoutParams.leftMargin - textWidth;
        layoutParams.bottomMargin = 0;
        layoutParams.width = textWidth;
        layoutParams.height = textHeight;
        textField.setLayoutParams(layoutParams);
    }

    /**
     * The handle moves by the finger offset from its stored position. The field keeps its current
     * left and top and grows by the same offset, so textWidth 700 with deltaX 50 gives 750. The
     * delete icon stays on the field's top-left corner.
     */
    private void resizeText(float touchx,float touchy){
        this.touchX = touchx;
        this.touchY = touchy;

        pointLeft = dragPoint.getLeft();
        pointTop = dragPoint.getTop();
        pointRight = dragPoint.getRight();
        pointBottom = dragPoint.getBottom();

        deltaX = (int) (this.touchX - downRawX);
        deltaY = (int) (this.touchY - downRawY);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                dragPoint.getLayoutParams();
        layoutParams.leftMargin = textStartLeft + deltaX;
        layoutParams.topMargin = textStartTop + deltaY;
        layoutParams.rightMargin = BoardGlobals.canvasWidth - layoutParams.leftMargin - pointWidth;
        layoutParams.bottomMargin = 0;
        layoutParams.width = pointWidth;
        layoutParams.height = pointWidth;
        dragPoint.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)
                deleteIcon.getLayoutParams();
        layoutParams.leftMargin = textField.getLeft() - deleteIcon.getWidth()/2;
        layoutParams.topMargin = textField.getTop() - deleteIcon.getHeight()/2;
        layoutParams.width = deleteIcon.getWidth();
        layoutParams.height = deleteIcon.getHeight();
        deleteIcon.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)
                textField.getLayoutParams();
        layoutParams.leftMargin = textField.getLeft();
        layoutParams.topMargin = textField.getTop();
        layoutParams.rightMargin = BoardGlobals.canvasWidth - layoutParams.leftMargin - textWidth - deltaX;
        layoutParams.bottomMargin = 0;
        layoutParams.width = textWidth + deltaX;
        layoutParams.height = textHeight + deltaY;
        textField.setLayoutParams(layoutParams);
    }


    /**
     * Clears touching on a lift; returning false leaves the event unhandled here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                touching = false;
                break;
            }
        }
        return false;
    }
    /**
     * With layout true, the relayout is posted, so line count and the new height are read in a
     * later main-thread message rather than right away.
     */
    public void setFontSize(int size, Boolean layout){
        fontSize = size;
        textField.setTextSize(fontSize);
        if(layout){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    layoutChildren(textField.getLeft(), textField.getTop(), textField.getWidth(), textField.getLineCount() * textField.getLineHeight());
                }
            });
        }
    }

    public int getFontSize(){
        return fontSize;
    }

    /**
     * Sets the horizontal part and combines it with the stored vertical part.
     */
    public void setAlign(int align){
        this.align = align;
        textField.setGravity(baseGravity | align);
    }

    /**
     * Sets the vertical part and keeps the stored horizontal part.
     */
    public void setShiftAlign(int gravity){
        this.baseGravity = gravity;
        textField.setGravity(this.align | gravity);
    }

    /**
     * path is a file name inside /system/fonts; the same name is kept for getfontType.
     */
    public void setFont(String path){
        Typeface alter = Typeface.createFromFile("/system/fonts/" + path);
        this.fontType = path;
        textField.setTypeface(alter);
    }

    public void setFontColor(int color){
        textField.setTextColor(color);
    }

    /**
     * Selects all text, focuses the field and asks the input method to show the keyboard.
     */
    private void focusAndShowKeyboard() {
        /*
        * This to be sure the soft keyboard will be shown
        */
        textField.setSelection(0, textField.getText().length());
        textField.setSelectAllOnFocus(true);
        textField.requestFocus();
        InputMethodManager imm = (InputMethodManager) textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textField, 0);
    }
    public String getText(){
        return String.valueOf(textField.getText());
    }
    /**
     * The default colour of the field's colour list, which setFontColor sets.
     */
    public int getFontColor(){
        return textField.getTextColors().getDefaultColor();
    }
    /**
     * Left, top and width match the x, y and w keys that a config restores.
     */
    public int getTextLeft(){
        return textField.getLeft();
    }
    public int getTextTop(){
        return textField.getTop();
    }
    public EditText getTextView(){
        return textField;
    }
    public int getTextW(){
        return textField.getWidth();
    }
    public Typeface getTypeface(){
        return textField.getTypeface();
    }
    public int getAlign(){
        return align;
    }
    public String getfontType(){
        return fontType;
    }

    /**
     * The child references are dropped here, so no method that touches the children may be called
     * after detachment.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dragPoint = null;
        deleteIcon = null;
        textField = null;
        controlLayout = null;
    }
}
