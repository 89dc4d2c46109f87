/*
 * Starts Main the way a new process would and checks what the first run leaves behind. start()
 * nulls every static field that holds an instance of its own class in the listed singleton
 * classes. It then grants storage write access, builds Main and drives its GL surface to a settled
 * frame, and it is also used by other test classes as their entry point. The test calls it twice
 * against the same database and checks three things: the first start imports exactly one "Sample"
 * space with six pictures and their files, the gallery shows that space's cover, and the second
 * start adds nothing while building a new scene.
 */
package com.renroro.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.opengl.GLSurfaceView;

import com.ixtafen.greendao.PaperSpace;
import com.ixtafen.greendao.PicaureEntity;
import com.k3d.engine.Engine;
import com.k3d.engine.GlHost;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.support.PrefsStore;
import com.renroro.paper.data.DatabaseProvider;
import com.renroro.paper.data.SpaceManager;
import com.renroro.paper.editor.CoverSprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import ixtafen.drawboard.BoardGlobals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStartTest {

    /** Starts Main as a fresh process would: the app's singletons from an earlier test are let go. */
    public static Main start() {
        // Only fields whose declared type is the class itself are cleared. Passing null as the
        // target object means these are written as static fields.
        for (Class<?> c : new Class<?>[]{PrefsStore.class, DatabaseProvider.class, SpaceManager.class, com.umeng.onlineconfig.OnlineConfigAgent.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    try {
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        // Turned into an AssertionError so a field that cannot be cleared fails
                        // the calling test instead of being skipped.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so Main already holds the permission when it is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        GLSurfaceView gl = Engine.getSurfaceView();
        // Without these GL calls the scene would not be built, and the gallery nodes checked below
        // would be missing.
        GlHost.start(gl);
        GlHost.settle(gl);
        return main;
    }

    /**
     * Depth-first search of the node and all its descendants for a cover of the given space. The
     * spaceid.equals order means a cover with a null spaceId simply does not match.
     */
    private static boolean holds(SceneNode node, String spaceid) {
        if (node instanceof CoverSprite && spaceid.equals(((CoverSprite) node).spaceId)) return true;
        for (SceneNode child : node.children) {
            if (holds(child, spaceid)) return true;
        }
        return false;
    }

    @Test
    public void firstRunImportsTheSamplesAndShowsTheGallery() {
        start();
        List<PaperSpace> spaces = DatabaseProvider.getInstance().getPaperSpaceDao().loadAll();
        assertEquals(1, spaces.size());
        PaperSpace sample = spaces.get(0);
        assertEquals("Sample", sample.getName());
        List<PicaureEntity> pictures = SpaceManager.getInstance().queryPictures(sample.getSpaceid());
        assertEquals(6, pictures.size());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Relies on the pictures coming back in import order, picture0 through picture5.
        for (int i = 0; i < 6; i++) {
            PicaureEntity picture = pictures.get(i);
            assertEquals("picture" + i, picture.getName());
            // File.length() is 0 for a missing file, so this also proves the full image and its
            // "small_" thumbnail exist under the files directory.
            assertTrue(new File(files, picture.getPath()).length() > 0);
            assertTrue(new File(files, "small_" + picture.getPath()).length() > 0);
        }
        PaperOneScene home = BoardGlobals.paper;
        assertNotNull(home.homePanel);
        // The panel must actually be attached to the scene, not just created.
        assertSame(home, home.homePanel.getParent());
        assertTrue(holds(home.homePanel, sample.getSpaceid()));

        // The singletons are reset but the database is not, so equal counts show the sample import
        // runs only once.
        start();
        assertEquals(6, DatabaseProvider.getInstance().getPictureDao().count());
        assertEquals(1, DatabaseProvider.getInstance().getPaperSpaceDao().count());
        // A different scene object proves the gallery was built again, and it must still show the
        // sample's cover.
        assertTrue(BoardGlobals.paper != home && holds(BoardGlobals.paper.homePanel, sample.getSpaceid()));
    }
}
