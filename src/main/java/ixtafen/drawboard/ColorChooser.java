/*
 * Builds a color picker from colors in the tint_color.xml asset: a row of round main buttons from
 * the gradient_color group, and a row of square sub buttons showing the gradient group tied to the
 * chosen main button. Tapping a main button calls selectColor and rebuilds the sub row from the
 * group named gradient_color plus its one-based position. Tapping a sub button calls setColor.
 * Both paths outline the tapped drawable in white, tint the nowcolor image, store the color under
 * nowPixelColor and notify the ColorListener.
 */
package ixtafen.drawboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.k3d.engine.support.PrefsStore;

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

@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ColorChooser extends LinearLayout {

    /**
     * 色を決定した時、もしくは変更した時に呼ばれる
     */
    public interface ColorListener {
        /**
         * Fired by the yes image; it receives this chooser so the handler can read
         * getSelectedColor.
         */
        public void onColorConfirmed(ColorChooser v);

        /**
         * Fired after every selectColor or setColor call once a listener is set, which covers main
         * and sub taps and picks from the color dialog.
         */
        public void onColorChanged(ColorChooser v);
    }

    private final static String[] defaultColors = {
            "#000000", "#B7B3AA", "#FEFEFE", "#E9643E",
            "#DDAC39", "#66B8A1", "#5AA0B4"
    };

    /**
     * Null until setColorListener is called; since both constructors run initialize first, the
     * startup selectColor notifies no one.
     */
    ColorListener listener;

    LinearLayout mainLayout;
    /**
     * Number of sub buttons built in initialize; every gradient group loaded later must hold at
     * least this many items, because the sub row reads indexes 0 through this count minus one.
     */
    private int gradientCount = 9;

    /**
     * Last color passed to selectColor or setColor, returned by getSelectedColor.
     */
    int selectedColor;

    /**
     * The resources.array list parsed from tint_color.xml, kept so loadGradientColors can search
     * it again on each main-button tap.
     */
    private JSONArray colorJson;

    /**
     * Parsed ints of mainColors in the same order, one per main button.
     */
    int[] paletteColors;



    private ArrayList<String> mainColors;
    /**
     * Hex strings of the group shown in the sub row; sub click handlers read this list at tap
     * time, so they always use the currently loaded group.
     */
    private ArrayList<String> subColors;

    /**
     * Field initializers run before the constructor body, so this width is ready when initialize
     * builds buttons; it is read through BoardGlobals.context, not this view's context.
     */
    private int strokeWidth = (int) BoardGlobals.context.getResources().
            getDimension(R.dimen.strokeWidth); //縁取りの幅
    /**
     * Keyed by color so the highlight methods can find a drawable by value; two buttons of the
     * same color share one key, and only the later-built drawable stays reachable.
     */
    HashMap<Integer, GradientDrawable> mainDrawables = new HashMap<Integer, GradientDrawable>();
    HashMap<Integer, GradientDrawable> subDrawables = new HashMap<Integer, GradientDrawable>();

    /**
     * The outline starts in the button's own fill color, so no border shows until highlightMain
     * turns it white.
     */
    ImageButton createMainButton(final int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        gd.setStroke(strokeWidth, color);
        mainDrawables.put(color, gd);

        final ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(gd);
        int padding = (int) getResources().getDimension(R.dimen.color_w);
        button.setPadding(padding, padding, padding, padding);

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectColor(color);
                // The button's index in its parent picks the gradient group: the third button
                // (index 2) loads gradient_color3.
                ViewGroup parent = (ViewGroup) button.getParent();
                int position = parent.indexOfChild(button);
                updateGradientButtons(position);

            }
        });
        return button;
    }

    /**
     * The square button keeps passing the color captured here until updateGradientButtons replaces
     * its click listener.
     */
    ImageButton createSubButton(final int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color);
        gd.setStroke(strokeWidth, color);
        subDrawables.put(color, gd);

        final ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(gd);
        int padding = (int) getResources().getDimension(R.dimen.color_w);
        button.setPadding(padding, padding, padding, padding);

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // reset is true, so ColorlineX is set to -1.
                setColor(color, true);
            }
        });
        return button;
    }

    /**
     * Called from both constructors. A JSONException during parsing is printed, and mainColors
     * keeps whatever items were added before it.
     */
    void initialize() {
        mainColors = new ArrayList<String>();
        subColors = new ArrayList<String>();

        try {
            // The asset XML becomes JSON whose resources.array list holds one object per named
            // group, each with an item list of color strings.
            colorJson = XML.toJSONObject(readAssetText("tint_color.xml", getContext())).
                    getJSONObject("resources").getJSONArray("array");
            int amount = colorJson.length();
            for (int i = 0; i < amount; i++) {
                JSONObject jsonGroup = colorJson.getJSONObject(i);
                if (jsonGroup.getString("name").equals("gradient_color")) {
                    JSONArray ar = jsonGroup.getJSONArray("item");
                    for (int j = 0; j < ar.length(); j++) {
                        mainColors.add(ar.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int dis = (int) getResources().getDimension(R.dimen.color_dis);

        // Inflating into this view adds the layout's children here, so the findViewById calls
        // below search this chooser's own subtree.
        LayoutInflater.from(getContext()).inflate(R.layout.colorchooser, this);
        mainLayout = (LinearLayout) findViewById(R.id.color_main);

        paletteColors = new int[mainColors.size()];

        for (int i = 0; i < mainColors.size(); i++) {
            paletteColors[i] = Color.parseColor(mainColors.get(i));
        }

        LinearLayout.LayoutParams lLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // One shared LayoutParams gives every main button the same right margin.
        lLayout.rightMargin = dis;

        for (int i = 0; i < paletteColors.length; i++) {
            final int color = paletteColors[i];

            ImageButton im = createMainButton(color);
            mainLayout.addView(im, lLayout);
        }

        // Restores the color saved by an earlier selection, defaulting to the first palette entry;
        // it gets a white outline only if it equals a main button's color.
        selectColor(PrefsStore.getInstance().getInt("nowPixelColor", paletteColors[0]));

        LinearLayout.LayoutParams subLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 on each sub button splits the row width equally.
        subLayoutParams.weight = 1;

        final LinearLayout layout = (LinearLayout) findViewById(R.id.gradientcolor);

        // The sub row starts with the group for the first main button, matching the one-based
        // naming in updateGradientButtons.
        loadGradientColors("gradient_color1");


        for (int i = 0; i < gradientCount; i++) {
            final int color = Color.parseColor(subColors.get(i));
            ImageButton im = createSubButton(color);
            layout.addView(im, subLayoutParams);
        }

        ImageView im = (ImageView) findViewById(R.id.yes);
        im.setClickable(true);
        im.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (listener != null) {
                    listener.onColorConfirmed(ColorChooser.this);
                }
            }
        });
        ImageView im2 = (ImageView) findViewById(R.id.colorMeters);
        im2.setClickable(true);
        im2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Either unlock flag opens the full picker; with neither flag set, a BuyDialog is
                // shown instead.
                if (PrefsStore.getInstance().getBoolean("unlock_all", false) ||
                        PrefsStore.getInstance().getBoolean("unlock_colormeters", false)) {
                    new ColorPickerDialog(BoardGlobals.context, R.style.dialog).setListener(new
                            ColorPickerDialog.ColorPickListener() {

                        @Override
                        public void onColorPicked(int color) {
                            // reset is false, so ColorlineX keeps its stored value; a sub outline
                            // appears only if the color is in the current sub row.
                            setColor(color, false);
                        }
                    });
                } else {
                    BuyDialog dialog = new BuyDialog();
                    // BoardGlobals.context must be an Activity for this cast to succeed.
                    dialog.show(((Activity) BoardGlobals.context).getFragmentManager(),
                            "BuyDialog");
                }

            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView nowcolor = (ImageView) findViewById(R.id.nowcolor);
        // When the view is inflated from XML, this tints the current-color image from the stored
        // color, using 0xffffff if nothing is stored.
        nowcolor.setColorFilter(PrefsStore.getInstance().getInt("nowPixelColor", 0xffffff));
    }

    /**
     * Repoints the existing sub buttons at a new group without adding or removing views, so the
     * row keeps gradientCount children and the new group needs at least that many items.
     */
    private void updateGradientButtons(int position) {

        loadGradientColors("gradient_color" + (position + 1));

        LinearLayout layout = (LinearLayout) findViewById(R.id.gradientcolor);
        int len = layout.getChildCount();
        // Clearing first limits highlightSub to the colors now on screen.
        subDrawables.clear();
        for (int i = 0; i < len; i++) {
            final View v = layout.getChildAt(i);
            final int position_f = i;
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Color.parseColor(subColors.get(i)));
            gd.setStroke(strokeWidth, Color.parseColor(subColors.get(i)));
            subDrawables.put(Color.parseColor(subColors.get(i)), gd);
            // The listener captures the index, not the color, and looks up subColors only when
            // tapped.
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int col = Color.parseColor(subColors.get(position_f));
                    setColor(col, true);
                }
            });
            v.setBackgroundDrawable(gd);
        }

    }

    /**
     * Empties subColors, then appends the items of every group whose name equals gradientName.
     * With no match the list stays empty; two matching groups would be concatenated.
     */
    private void loadGradientColors(String gradientName) {
        subColors.clear();
        int amount;
        try {
            amount = colorJson.length();
            for (int i = 0; i < amount; i++) {
                JSONObject jsonGroup;

                jsonGroup = colorJson.getJSONObject(i);
                if (jsonGroup.getString("name").equals(gradientName)) {
                    JSONArray ar = jsonGroup.getJSONArray("item");
                    for (int j = 0; j < ar.length(); j++) {
                        subColors.add(ar.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are rejoined with '\n' and no trailing newline, so lines a and b become "a\nb". Any
     * IOException returns null, even after a partial read, and the reader is closed in finally
     * either way.
     */
    public static String readAssetText(String filePath, Context context) {
        BufferedReader reader = null;
        String result = null;
        boolean lineFeed = true;
        try {
            StringBuilder builder = new StringBuilder();
            InputStream is = context.getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                // lineFeed is true only before the first line, so separators go between lines and
                // never in front.
                if (lineFeed) {
                    lineFeed = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            result = builder.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }



    /**
     * Both constructors build the whole chooser at once, before any listener can be attached.
     */
    public ColorChooser(Context context) {
        super(context);
        initialize();
    }

    public ColorChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Used for main-button taps and the startup restore. It outlines only the main row and always
     * writes -1 to ColorlineX before storing and showing the color.
     */
    private void selectColor(int color) {
        highlightMain(color);
        selectedColor = color;
        PrefsStore.getInstance().putInt("ColorlineX", -1);
        ((ImageView) findViewById(R.id.nowcolor)).setColorFilter(color);
        PrefsStore.getInstance().putInt("nowPixelColor", color);

        if (listener != null) {
            listener.onColorChanged(this);
        }
    }

    /**
     * Used for sub buttons and the picker dialog. It outlines only the sub row and writes -1 to
     * ColorlineX only when reset is true.
     */
    public void setColor(int color, boolean reset) {
        highlightSub(color);
        selectedColor = color;
        if (reset){
            PrefsStore.getInstance().putInt("ColorlineX", -1);
        }
        ((ImageView) findViewById(R.id.nowcolor)).setColorFilter(color);
        PrefsStore.getInstance().putInt("nowPixelColor", color);

        if (listener != null) {
            listener.onColorChanged(this);
        }
    }

    /**
     * Sets every sub outline back to its own key color, then whitens the one keyed by color; a
     * color not in the map leaves all outlines plain.
     */
    private void highlightSub(int color) {
        for (int i : subDrawables.keySet()) {
            subDrawables.get(i).setStroke(strokeWidth, i);
        }
        if (subDrawables.get(color) != null) {
            subDrawables.get(color).setStroke(strokeWidth, Color.parseColor("#ffffff"));
        }
    }

    /**
     * Same scheme for the main row. Sub outlines are left untouched, so each row can keep its own
     * white outline at the same time.
     */
    private void highlightMain(int color) {
        for (int i : mainDrawables.keySet()) {
            mainDrawables.get(i).setStroke(strokeWidth, i);
        }
        if (mainDrawables.get(color) != null) {
            mainDrawables.get(color).setStroke(strokeWidth, Color.parseColor("#ffffff"));
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColorListener(ColorListener listener) {
        this.listener = listener;
    }

    /**
     * Delegates unchanged to LinearLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
