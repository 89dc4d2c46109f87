package ixtafen.drawboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.GlHost;
import com.k3d.engine.scene.SceneNode;
import com.renroro.paper.Main;
import com.renroro.paper.MainStartTest;
import com.renroro.paper.editor.CoverSprite;
import com.renroro.paper.editor.GalleryScene;
import com.k3d.engine.core.Renderer;
import com.renroro.paper.editor.ScrollLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawBoardJobsTest {
    Main main;
    GLSurfaceView gl;

    static <T> T find(SceneNode node, Class<T> type) {
        if (type.isInstance(node) && !(node instanceof CoverSprite && ((CoverSprite) node).name2 == null)) return type.cast(node);
        for (SceneNode child : node.children) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    void tap(SceneNode node) {
        final float x = Renderer.width / 2 + ColorBuffers.computeOffsetX(node);
        final float y = Renderer.height / 2 + ColorBuffers.computeOffsetY(node);
        GlHost.onGl(gl, () -> Engine.getScene().onTouchDown(x, y));
        GlHost.frames(gl, 1);
        GlHost.onGl(gl, () -> Engine.getScene().onTouchUp(x, y));
        GlHost.settle(gl);
    }

    /** From the gallery: the Sample space's grid (built as CoverCard builds it), then a tap on its cell (-1: the new canvas). */
    DrawBoardActivity openBoard(int cell) {
        main = MainStartTest.start();
        gl = Engine.getSurfaceView();
        final CoverSprite cover = find(BoardGlobals.paper.homePanel, CoverSprite.class);
        GlHost.onGl(gl, () -> BoardGlobals.paper.homePanel.addChild(new GalleryScene(cover)));
        GlHost.settle(gl);
        SceneNode item = null;
        for (SceneNode n : find(BoardGlobals.paperModel, ScrollLayer.class).content.children) if (n.layer == cell) item = n;
        tap(item);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DrawBoardActivity.class, started).setup().get();
    }

    @Test
    public void drawAStroke() {
        openBoard(-1);
    }
}
