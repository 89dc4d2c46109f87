/*
 * Builds the text-editing toolbar for a DragTextControl by inflating its layout into itself and,
 * on the first global layout pass, wiring each control to that DragTextControl. The color chooser
 * and the main controls share a ViewSwitcher. The color icon flips it forward and the confirm icon
 * flips it back. The current font size is kept in the size label's text: the plus and minus
 * buttons parse it, change it by two, and write the result to both the control and the label. Only
 * the three-argument constructor stores a control and inflates anything, and detaching drops the
 * references again.
 */
package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ixtafen.drawboard.FontManager.FontManage;
import ixtafen.drawboard.changebg.ChnageBg_ColorChooser;

public class DragTextToolBar extends RelativeLayout {
    /**
     * Text element being edited; every listener set up in setupControls reads or writes it, so it
     * has to stay non-null until detach.
     */
    DragTextControl textControl;
    PaperView paperView;
    ViewSwitcher textSwitcher;
    ImageView colorMainIcon;
    /**
     * Becomes true once setupControls has run, so the layout callback wires the controls at most
     * once.
     */
    boolean initialized = false;

    public DragTextToolBar(Context context, PaperView paperView, DragTextControl control) {
        super(context);
        textControl = control;
        this.paperView = paperView;
        // Child views are not looked up here; wiring waits for the first layout pass registered in
        // inflateLayout.
        inflateLayout();
    }

    /**
     * Unlike the three-argument constructor, this one neither stores a control nor inflates the
     * layout, so setupControls never runs for an instance built this way.
     */
    public DragTextToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragTextToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void inflateLayout() {
        // Because a non-null root is passed, the inflated views are attached to this toolbar and
        // the call returns the toolbar itself, so layout is this view.
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.textcontrol_layout, this);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (initialized) {
                } else {
                    setupControls();
                    initialized = true;
                }
                // Removing the listener after the first callback, on top of the initialized flag,
                // keeps later layout passes from re-wiring the controls.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void setupControls() {
        final TextView sizeText = (TextView) this.findViewById(R.id.textcontrol_textsize);

        // The label starts from the control's size and from then on acts as the stored current
        // size for the plus and minus buttons.
        sizeText.setText(String.valueOf(textControl.getFontSize()));
        initialized = true;
        textSwitcher = (ViewSwitcher) findViewById(R.id.textControlViewSwitcher);
        Animation inAnim = AnimationUtils.loadAnimation(BoardGlobals.context, R.anim.slide_in_up);
        Animation outAnim = AnimationUtils.loadAnimation(BoardGlobals.context, R.anim.slide_out_down);
        textSwitcher.setInAnimation(inAnim);
        textSwitcher.setOutAnimation(outAnim);

        // consume touches so they don't reach the views below
        textSwitcher.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ChnageBg_ColorChooser cc = (ChnageBg_ColorChooser) this.findViewById(R.id.textControl_ColorChooser);
        cc.setBgColor(Color.BLACK);
        cc.setColorListener(new ChnageBg_ColorChooser.OnColorChangeListener() {
            @Override
            public void onColorChanged(ChnageBg_ColorChooser cc) {
                // colorMainIcon is assigned further down in this method, which runs synchronously
                // inside the layout callback, so it is already set before any user color change
                // can reach this listener.
                textControl.setFontColor(cc.getSelectedColor());
                colorMainIcon.setColorFilter(cc.getSelectedColor());
            }
        });

        ImageView ic = (ImageView) this.findViewById(R.id.dragtext_ic_colorchange);
        ic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides from the main controls to the color chooser, using the slide-up and
                // slide-down animations set above.
                textSwitcher.showNext();
            }
        });

        colorMainIcon = (ImageView) this.findViewById(R.id.dragtext_ic_colorchange_colormain);
        // Tints the icon with the control's current font color, so it matches the text before the
        // user changes anything.
        colorMainIcon.setColorFilter(textControl.getFontColor());
        ImageView icYes = (ImageView) this.findViewById(R.id.dragtext_ic_coloryes);
        icYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textSwitcher.showPrevious();
            }
        });

        final TextView fontLabel = (TextView) this.findViewById(R.id.dragtext_ic_fontchange);
        if (textControl.getfontType() == null) {
            // A control with no font type is shown as "sans".
            fontLabel.setText("sans");
        } else {
            fontLabel.setText(textControl.getfontType());
        }
        fontLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection callback updates both the control and the label, so the label
                // keeps showing the chosen font name.
                new FontManage(BoardGlobals.context, R.style.dialog).setFontSelectedListener(new FontManage.FontSelectedListener() {
                    @Override
                    public void onFontSelected(String fontName) {
                        textControl.setFont(fontName);
                        fontLabel.setText(fontName);
                    }
                });
            }
        });


        ImageView sizebtnadd = (ImageView) this.findViewById(R.id.dragtext_ic_sizebtn_add);
        sizebtnadd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the size back from the label. For example, a label of 16 gives 18, which
                // goes to the control and back into the label. No upper bound is applied.
                // Integer.valueOf throws NumberFormatException on non-numeric text, and only
                // integers are ever written to this label.
                int size = Integer.valueOf(sizeText.getText().toString()) + 2;
                textControl.setFontSize(size, true);
                sizeText.setText(String.valueOf(size));
            }
        });
        ImageView sizebtnreduce = (ImageView) this.findViewById(R.id.dragtext_ic_sizebtn_reduce);
        sizebtnreduce.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = Integer.valueOf(sizeText.getText().toString()) - 2;
                // Clamps at 12. A label of 13 gives 11, which is raised to 12; a label of 20 gives
                // 18.
                size = size >= 12 ? size : 12;
                textControl.setFontSize(size, true);
                sizeText.setText(String.valueOf(size));
            }
        });

        ImageView align_l = (ImageView) this.findViewById(R.id.dragtext_ic_align_l);
        align_l.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each alignment button passes its Gravity constant straight to the control.
                textControl.setAlign(Gravity.LEFT);
            }
        });
        ImageView align_c = (ImageView) this.findViewById(R.id.dragtext_ic_align_c);
        align_c.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textControl.setAlign(Gravity.CENTER);
            }
        });
        ImageView align_r = (ImageView) this.findViewById(R.id.dragtext_ic_align_r);
        align_r.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textControl.setAlign(Gravity.RIGHT);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the control, paper view and child view references once detached; the click
        // listeners dereference textControl, so they rely on not running after this point.
        textControl = null;
        paperView = null;
        textSwitcher = null;
        colorMainIcon = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (initialized) {
        } else {

        }
    }

}
