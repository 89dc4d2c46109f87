/*
 * Shows a full-screen dialog that lists every file found under /system/fonts and its subfolders,
 * with each row drawn in its own typeface, and reports the tapped file to a FontSelectedListener.
 * The constructor sizes the window to the default display and shows the dialog at once, so
 * creating the object displays it. The list is built when the window focus changes: collectFonts
 * walks the folder and a fresh adapter is installed over fontNames. A tap passes the path relative
 * to /system/fonts to the listener and then cancels the dialog.
 */
package ixtafen.drawboard.FontManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ixtafen.drawboard.BoardGlobals;
import ixtafen.drawboard.R;

import java.io.File;
import java.util.ArrayList;

public class FontManage extends Dialog {
    /**
     * Set through setFontSelectedListener. onItemClick calls it directly, so it has to be set
     * before the user can tap a row.
     */
    FontSelectedListener listener;
    /**
     * Holds the relative font paths in folder-walk order. The adapter and the click handler both
     * index into it by row position.
     */
    private ArrayList<String> fontNames;

    public FontManage(Context context, int theme) {
        super(context, theme);

        Window window = this.getWindow();
        window.setAttributes(window.getAttributes());
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.fontmanage);
        setFeatureDrawableAlpha(0, 0);
        // A ColorDrawable made with no colour is transparent, so only the layout's own content
        // shows.
        getWindow().setBackgroundDrawable(new ColorDrawable());

        // BoardGlobals.context has to be an Activity, or this cast throws ClassCastException. Its
        // display size in pixels becomes the dialog's width and height.
        Display display = ((Activity) BoardGlobals.context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = display.getHeight();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
        // show() runs from the constructor, so the window gains focus and onWindowFocusChanged
        // builds the list without further calls.
        show();

        initViews();
    }

    private void initViews() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Recurses into subfolders, skipping any path containing ".thumnail"; each file is added by
     * its path under /system/fonts, e.g. "sub/a.ttf". listFiles() returns null for a missing or
     * unreadable folder, which makes tmpf.length throw.
     */
    private void collectFonts(ArrayList<String> fn, String path) {
        File f = new File(path);
        File tmpf[] = f.listFiles();
        for (int i = 0; i < tmpf.length; i++) {
            File t = tmpf[i];
            if (t.isFile()) {
                fn.add(t.getAbsolutePath().substring("/system/fonts/".length()));
            } else {
                if (!t.getAbsolutePath().contains(".thumnail"))
                    collectFonts(fn, t.getAbsolutePath());
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every gain and loss of focus, so each time the folder is rescanned and a
        // new adapter replaces the previous list.
        super.onWindowFocusChanged(hasFocus);
        fontNames = new ArrayList<String>();
        collectFonts(fontNames, "/system/fonts");
        ListView lv = (ListView) findViewById(R.id.listView1);

        lv.setTextFilterEnabled(true);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);

        lv.setAdapter(new BaseAdapter() {


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call without reusing convertView, and the font
                // file is read again each time the row is shown.
                View ft = LayoutInflater.from(BoardGlobals.context).inflate(R.layout.fonttextviewitem, null);
                TextView tv = (TextView) ft.findViewById(R.id.textView1);
                // Row text is the relative path prefixed with 字体/.
                tv.setText("字体/" + fontNames.get(position));
                // Font files that fail to load are ignored and shown in the default face.
                try {
                    Typeface fontFace = Typeface.createFromFile("/system/fonts/" + fontNames.get(position));
                    tv.setTypeface(fontFace);
                } catch (Exception e) {
                }
                return ft;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                // Returns the row position, not the font name. The click handler reads fontNames
                // itself.
                return position;
            }

            @Override
            public int getCount() {
                return fontNames.size();

            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                listener.onFontSelected(fontNames.get(position));
                // cancel() notifies any cancel listener and then dismisses the dialog.
                FontManage.this.cancel();
            }
        });
    }

    public void setFontSelectedListener(FontSelectedListener listener) {
        this.listener = listener;
    }

    public interface FontSelectedListener {
        public void onFontSelected(String fontName);
    }



}
