/*
 * Builds a background color picker from the asset tint_color.xml: a row of circle buttons for the
 * base colors listed under gradient_color, and a row of rectangle buttons for the shades of one
 * base color. setupColors parses the asset, inflates the layout and fills both rows. Tapping a
 * circle highlights it with a white stroke and reloads the shade row from the list for that
 * circle's position. Tapping a shade highlights that shade. Either tap sets selectedColor and
 * notifies the one listener, which reads the value through getSelectedColor. Drawables are kept in
 * maps keyed by color so that all strokes can be reset and one highlighted.
 */
package ixtafen.drawboard.changebg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

@SuppressLint("UseSparseArrays") @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class
        ChnageBg_ColorChooser extends LinearLayout {
    LinearLayout mainLayout;
    /**
     * Base colors in button order; indexOfColor turns a color into its circle position and so into
     * its shade list.
     */
    ArrayList<Integer> colorList = new ArrayList<Integer>();
    /**
     * Last color chosen from either row; it stays 0 until setupColors or a tap sets it.
     */
    int selectedColor;
    int[] colorValues;
    OnColorChangeListener colorListener;
    private ArrayList<String> colors;
    /**
     * Parsed array elements of the asset; loadGradient searches them by name, so setupColors must
     * have run first.
     */
    private JSONArray colorArr;
    /**
     * Shade strings of the current base color. They are null after a detach, which
     * onAttachedToWindow uses as its cue to rebuild.
     */
    private ArrayList<String> shadeColors;

    /**
     * Rebuilds everything and selects color. If color is not a base color, no circle is
     * highlighted and the shade row keeps the first list.
     */
    public void setBgColor(int color) {
        setupColors(color);
    }

    public interface OnColorChangeListener {
        public void onColorChanged(ChnageBg_ColorChooser picker);
    }

    private static final String[] PRESET_COLORS = {
            "#000000", "#B7B3AA",  "#FEFEFE", "#E9643E", "#DDAC39","#66B8A1", "#5AA0B4"
    };
    /**
     * setupColors reads this many shades from shadeColors, so each shade list needs at least 9 entries.
     */
    int gradientSize = 9;
    /**
     * Keyed by color, so a color listed twice keeps only the drawable of its last button, and only
     * that button can be highlighted.
     */
    HashMap<Integer, GradientDrawable> circleDrawables = new HashMap<Integer, GradientDrawable>();
    HashMap<Integer, GradientDrawable> rectDrawables = new HashMap<Integer, GradientDrawable>();
    /**
     * Read from BoardGlobals.context when the view is created, so that context must be set before
     * the chooser is inflated.
     */
    private int strokeW = (int) BoardGlobals.context.getResources().getDimension(R.dimen.strokeWidth);

    public ChnageBg_ColorChooser(Context context) {
        super(context);


    }

    public ChnageBg_ColorChooser(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * The stroke starts in the fill color, so it is invisible until updateCircleStrokes turns it
     * white.
     */
    ImageButton createCircleButton(final int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        gd.setStroke(strokeW, color);
        colorList.add(color);
        circleDrawables.put(color, gd);
        ImageButton imgb = new ImageButton(getContext());
        imgb.setBackgroundDrawable(gd);
        int p = (int) getResources().getDimension(R.dimen.color_w);
        imgb.setPadding(p, p, p, p);
        imgb.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSolidColor(color);
                // The button's position in its parent row picks which shade list
                // rebuildGradientRow loads.
                LinearLayout line = (LinearLayout) v.getParent();
                int indexOfBtn = line.indexOfChild(v);
                ChnageBg_ColorChooser.this.rebuildGradientRow(indexOfBtn);

            }
        });
        return imgb;
    }

    /**
     * Used only for the first shade row; rebuildGradientRow later replaces each button's drawable
     * and click listener.
     */
    ImageButton createRectButton(final int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setStroke(strokeW, color);
        rectDrawables.put(color, gd);
        ImageButton imgb = new ImageButton(getContext());
        imgb.setBackgroundDrawable(gd);
        int p = (int) getResources().getDimension(R.dimen.color_w);
        imgb.setPadding(p, p, p, p);
        imgb.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorPicked(color, true);

            }
        });
        return imgb;
    }

    /**
     * Parses the XML on each call and inflates the layout into this view again, in place of the
     * buttons of an earlier call.
     */
    void setupColors(final int initColor) {
        // New lists on each call, which also makes shadeColors non-null again after a detach.
        colors = new ArrayList<String>();
        shadeColors = new ArrayList<String>();
        try {
            // A JSONException at any step is only printed, and colors keeps whatever was added
            // before it.
            JSONObject sourceContent = XML.toJSONObject(readAsset(
                    "tint_color.xml", getContext()));
            colorArr = sourceContent.getJSONObject(
                    "resources").getJSONArray("array");
            for (int i = 0; i < colorArr.length(); i++) {
                JSONObject obj = colorArr.getJSONObject(i);
                String name = obj.getString("name");
                if (name.equals("gradient_color")) {
                    JSONArray arr = obj.getJSONArray("item");
                    for (int j = 0; j < arr.length(); j++) {
                        colors.add(arr.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int dis = (int) getResources().getDimension(R.dimen.color_dis);

        // Clearing the old views and colorList stops repeated calls from stacking buttons or index
        // entries.
        removeAllViews();
        colorList.clear();
        LayoutInflater.from(getContext()).inflate(R.layout.changebg_colorchooser, this);
        mainLayout = findViewById(R.id.color_main);


        colorValues = new int[colors.size()];

        for (int i = 0; i < colors.size(); i++) {
            // Color.parseColor takes strings such as #RRGGBB and throws IllegalArgumentException
            // on a malformed entry, which nothing here catches.
            colorValues[i] = Color.parseColor(colors.get(i));
        }

        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // All circles share this LayoutParams, each spaced by color_dis on its right.
        lp.rightMargin = dis;
        for (int theColor : colorValues) {
            ImageButton cbtn = createCircleButton(theColor);
            mainLayout.addView(cbtn, lp);


        }
        int gradientInitColorValue = colorValues[0];

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.weight = 1f;

        LinearLayout gradient = (LinearLayout) findViewById(R.id.gradientcolor);
        // The shade row is first filled from gradient_color1, the list of the first base color.
        loadGradient("gradient_color1");
        for (int i = 0; i < gradientSize; i++) {
            ImageButton cbtn = createRectButton(Color.parseColor(shadeColors.get(i)));
            gradient.addView(cbtn, lp);
        }

        // Highlights the matching circle, if there is one, and notifies the listener if one is
        // set.
        selectSolidColor(initColor);

        if (indexOfColor(initColor) != -1) {
            // For a base color at position 2, this loads the list gradient_color3.
            rebuildGradientRow(indexOfColor(initColor));
        }
    }

    private int indexOfColor(int c) {
        for (int i = 0; i < colorList.size(); i++) {
            // c is an int, so the Integer is unboxed and values are compared rather than
            // references; the first match wins.
            if (colorList.get(i) == c) return i;
        }
        return -1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    // each solid color button has its own gradient row, named "gradient_color" + (index + 1)
    private void rebuildGradientRow(int indexOfBtn) {
        loadGradient("gradient_color" + (indexOfBtn + 1));
        LinearLayout gradient = (LinearLayout) findViewById(R.id.gradientcolor);
        // The row keeps its buttons and their count; only each button's drawable and listener
        // change, so the new list needs at least count entries.
        int count = gradient.getChildCount();
        // Old shade drawables are dropped so that updateRectStrokes touches only the visible ones.
        rectDrawables.clear();
        for (int i = 0; i < count; i++) {
            View child = gradient.getChildAt(i);

            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Color.parseColor(shadeColors.get(i)));
            gd.setStroke(strokeW, Color.parseColor(shadeColors.get(i)));
            rectDrawables.put(Color.parseColor(shadeColors.get(i)), gd);

            // The listener reads shadeColors when clicked rather than when set, using this
            // captured position.
            final int position = i;
            child.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorPicked(Color.parseColor(shadeColors.get(position)), true);

                }
            });
            child.setBackgroundDrawable(gd);

        }


    }

    private void loadGradient(String label) {
        // An unknown label leaves shadeColors empty.
        shadeColors.clear();

        try {
            for (int i = 0; i < colorArr.length(); i++) {
                JSONObject obj = colorArr.getJSONObject(i);
                String name = obj.getString("name");
                // Each element with a matching name is appended, so a name used twice gives both
                // lists joined.
                if (name.equals(label)) {
                    JSONArray arr = obj.getJSONArray("item");
                    for (int j = 0; j < arr.length(); j++) {
                        shadeColors.add(arr.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // returns null when the asset cannot be read
    public static String readAsset(String fileName, Context context) {
        BufferedReader reader = null;
        try {
            final StringBuilder builder = new StringBuilder();
            InputStream in = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            // Lines are joined with a newline between them, and readLine strips line endings, so a
            // file "a\nb\n" gives "a\nb".
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the reader also closes the wrapped asset stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Changes only the circle strokes. It returns the highlighted circle drawable, or null when
     * color has no circle.
     */
    private GradientDrawable selectSolidColor(final int color) {
        GradientDrawable gd = this.updateCircleStrokes(color);
        selectedColor = color;


        if (colorListener != null)
            colorListener.onColorChanged(this);

        return gd;
    }

    /**
     * Changes only the shade strokes, so the highlighted base circle stays highlighted.
     */
    public void onColorPicked(final int color, boolean fromRect) {
        this.updateRectStrokes(color);
        selectedColor = color;

        if (colorListener != null)
            colorListener.onColorChanged(this);
    }

    /**
     * Resets each stroke to its own fill color, which hides it, then whitens the checked color; a
     * color not in the map leaves no shade highlighted.
     */
    private void updateRectStrokes(int checkedColor) {
        for (int color : rectDrawables.keySet()) {
            GradientDrawable gd = rectDrawables.get(color);
            gd.setStroke(strokeW, color);

        }
        if (rectDrawables.get(checkedColor) != null) {
            rectDrawables.get(checkedColor).setStroke(strokeW, Color.parseColor("#ffffff"));
        }
    }

    /**
     * Same reset-then-highlight pass as updateRectStrokes, over the circle drawables.
     */
    private GradientDrawable updateCircleStrokes(int checkedColor) {
        for (int color : circleDrawables.keySet()) {
            GradientDrawable gd = circleDrawables.get(color);
            gd.setStroke(strokeW, color);
        }
        if (circleDrawables.get(checkedColor) != null) {
            circleDrawables.get(checkedColor).setStroke(strokeW, Color.parseColor("#ffffff"));
        }
        return circleDrawables.get(checkedColor);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColorListener(OnColorChangeListener listener) {
        this.colorListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A chooser that was set up and then detached, which released its data, is set up again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mainLayout stays set after a detach, so it marks a chooser that was built before.
        if (mainLayout != null && shadeColors == null) setupColors(selectedColor);
    }

    /**
     * Releases the parsed data; onAttachedToWindow sets it up again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        colorList.clear();
        colorValues = null;
        colorArr = null;
        colors = null;
        shadeColors = null;
        circleDrawables.clear();
        rectDrawables.clear();
    }

}
