/*
 * Runs the app from its manifest launch entry and follows each activity it starts until none is
 * left, writing what each screen shows to the screens directory. Each pass builds the named
 * activity, grants any permission it asked for, and idles the main looper. If the window holds a
 * GL surface, the surface is started and settled through GlHost and the engine's scene tree is
 * dumped. Otherwise, or whenever a dialog is showing, the window is drawn to a PNG. A showing
 * AlertDialog is then answered with the chosen button, and the next started intent that names a
 * component becomes the next launch. One counter numbers every file written, in the order it was
 * written.
 */
package com.renroro.paper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.k3d.engine.Engine;
import com.k3d.engine.GlHost;
import com.k3d.engine.scene.SceneNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's start: launches the app as Android does, from the manifest's LAUNCHER activity, and follows
 * each activity the app starts. It does the host's part and no more (the permission answers a person gives,
 * nativeLibraryDir, the GL surface's callbacks and frames) and taps the agreement's answer given by -Danswer=agree|decline.
 * Each Android screen is written as a PNG to target/screens/, each GL screen as its scene tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    /**
     * Set by -Dscreens=...; target/screens when unset.
     */
    private final File screens = new File(System.getProperty("screens", "target/screens"));
    /**
     * Shared by save and dumpScene and incremented before use, so the first file is numbered 1,
     * e.g. "1-Main.png", and a GL screen's scene file and its PNG get consecutive numbers.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // The directory must exist before the FileOutputStreams below can create files in it.
        screens.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
        // Null when the manifest has no launcher activity; the loop then never runs and nothing is
        // written.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Any value other than "decline" taps the positive button.
        String answer = System.getProperty("answer", "agree");
        while (launch != null) {
            String name = launch.getComponent().getClassName();
            Class<?> cls;
            try {
                // A component that cannot be loaded ends the run quietly rather than failing the
                // test.
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("started " + name + " (not in the build yet)");
                return;
            }
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls, launch).setup().get();
            System.out.println("showing " + name);
            // The permission answer has to come before the looper is idled, so that work the
            // callback posts runs in the idle below.
            grantAsked(activity);
            ShadowLooper.idleMainLooper();
            // Searches the whole decor view, so a GL surface nested at any depth is found.
            GLSurfaceView gl = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
            if (gl != null) {
                GlHost.start(gl);
                GlHost.settle(gl);
                dumpScene(activity);
            }
            // This is the latest dialog created in the process and may belong to an earlier
            // activity, which is why isShowing is checked each time it is used.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Android screens are always saved, while GL screens are saved only when a dialog
            // shows over them, since their own content went to the scene dump.
            if (gl == null || dialog != null && dialog.isShowing()) {
                save(activity, dialog != null && dialog.isShowing() ? dialog : null);
            }
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                int which = "decline".equals(answer) ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE;
                System.out.println("answered " + answer);
                ((android.app.AlertDialog) dialog).getButton(which).performClick();
                ShadowLooper.idleMainLooper();
            }
            launch = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, which the loop could not turn into a class, are skipped
            // until one names an activity or none remain.
            while (launch != null && launch.getComponent() == null) {
                launch = shadowOf(activity).getNextStartedActivity();
            }
            // The run ends once no named activity was started; this only reports whether the last
            // activity had also finished.
            if (launch == null && activity.isFinishing()) System.out.println(name + " finished");
        }
    }

    /** A person answers the app's permission request with yes. */
    private void grantAsked(Activity activity) {
        // Only the most recent request is answered; a null result means nothing was asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        // Grants the permissions app-wide first, so later permission checks agree with the
        // callback below.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // One result per requested permission, all PERMISSION_GRANTED, in the same order as the
        // names.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** The first view of the type under view, itself included. */
    static <T> T find(View view, Class<T> type) {
        // A depth-first, pre-order search: the view is tested before its children, and the first
        // match in child order wins; null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The GL screens have no pixels here: their scene tree is what shows. */
    private void dumpScene(Activity activity) throws Exception {
        StringBuilder tree = new StringBuilder();
        // The root node itself is not printed, only its subtrees, and each top-level child starts
        // with no indent.
        for (SceneNode node : Engine.getRootNode().getChildren()) {
            dump(node, "", tree);
        }
        File file = new File(screens, (++shot) + "-" + activity.getClass().getSimpleName() + "-scene.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tree.toString().getBytes("UTF-8"));
        }
        System.out.print(tree);
        System.out.println("wrote " + file);
    }

    private static void dump(SceneNode node, String indent, StringBuilder out) {
        // One line per node, e.g. `SceneNode "title" at (10, 20) size 64x64 texture tex hidden`:
        // the name is quoted only when non-null, the texture is shown only when the node has a
        // mesh with a key, and the values print pivotX and pivotY after "size", rounded to whole
        // numbers.
        out.append(indent).append(node.getClass().getSimpleName())
                .append(node.getName() != null ? " \"" + node.getName() + "\"" : "")
                .append(String.format(" at (%.0f, %.0f) size %.0fx%.0f", node.getX(), node.getY(), node.pivotX, node.pivotY))
                .append(node.getMesh() != null && node.getMesh().getTextureKey() != null ? " texture " + node.getMesh().getTextureKey() : "")
                .append(node.isVisible2() ? "" : " hidden").append('\n');
        // Each level adds two spaces of indent.
        for (SceneNode child : node.children) {
            dump(child, indent + "  ", out);
        }
    }

    private void save(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Both sides are kept at least 1, because Bitmap.createBitmap rejects a zero size, as with
        // a window that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog over the window: with a 1080x1920 window and an 800x400 dialog,
            // the canvas shifts by (140, 760) before the dialog's decor view is drawn.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(screens, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
