package ixtafen.drawboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.ixtafen.greendao.PicaureEntity;
import com.k3d.engine.Engine;
import com.renroro.paper.PaperOneScene;
import com.renroro.paper.editor.GalleryScene;
import com.renroro.paper.editor.PageMenu;

import ixtafen.drawboard.drawpad.CatcheView;
import ixtafen.drawboard.drawpad.DrawingView;

/**
 * Static state shared across the drawing board; the fields stay null or 0 until something assigns
 * them.
 */
public class BoardGlobals {
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Context context;
    /**
     * Default pen colour: opaque, RGB 51, 50, 46.
     */
    public static int penColor = Color.argb(255, 51, 50, 46);
    public static DrawingView drawingView;
    public static CatcheView cacheView;
    public static String name;
    public static PicaureEntity dbHelper;
    public static GalleryScene paperModel;
    public static Handler handler;
    public static ToolBar toolBar;
    public static ColorChooser colorChooser;
    public static PaperOneScene paper;
    public static int density;
    /**
     * The page menu open over the gallery, or null.
     */
    public static PageMenu activeMenu;

    public static Context getContext()
    {
        return context;
    }

    /**
     * A page menu opens over the board: the home scene gets its pause call.
     */
    public static void pauseBoard() {
        if (paper != null) {
            paper.onPause();
        }
    }

    /**
     * The open menu goes on the navigation, so back closes it before the scene under it.
     */
    public static void setActiveMenu(PageMenu menu) {
        activeMenu = menu;
        Engine.getSceneManager().push(menu);
    }

    /**
     * The menu has closed: it leaves the navigation, which resumes the scene under it.
     */
    public static void resumeBoard() {
        Engine.getSceneManager().remove(activeMenu);
        activeMenu = null;
    }

}
