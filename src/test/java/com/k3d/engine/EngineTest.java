package com.k3d.engine;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.k3d.engine.core.ColorBuffer;
import com.k3d.engine.core.RenderState;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.core.RendererActivity;
import com.k3d.engine.input.TouchHandler;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.sprite.BitmapMesh;
import com.k3d.engine.stage.BaseScene;
import com.k3d.engine.support.FocusStack;
import com.k3d.engine.support.TouchDispatcher;
import com.k3d.engine.tween.NodePool;
import com.k3d.engine.tween.Property;
import com.mimihy.nyeprs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** Wires the engine as Main does. */
    public static class Host extends RendererActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            renderer = new Renderer(this);
            RenderState state = new RenderState(renderer);
            Engine.setRenderState(state);
            glView = new EngineSurfaceView(this);
            glView.setEGLContextClientVersion(2);
            setupGlConfig();
            glView.setRenderer(state);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            Engine.setSurfaceView(glView);
            setupLayout();
        }

        @Override
        public void onEngineReady() {
            Engine.setRenderer(renderer);
            Engine.setTouchDispatcher(new TouchDispatcher(renderer));
            Engine.setFocusStack(new FocusStack());
            new EngineController(renderer);
        }
    }

    GLSurfaceView view;
    int clicks;

    @Before
    public void setUp() {
        Robolectric.buildActivity(Host.class).setup();
        view = Engine.getSurfaceView();
        GlHost.start(view);
    }

    /** A touchable w x h node at (x, y) whose click counts in clicks. */
    BitmapMesh node(final float x, final float y, final float w, final float h, final int[] clicked) {
        final BitmapMesh[] n = new BitmapMesh[1];
        GlHost.onGl(view, () -> {
            n[0] = new BitmapMesh(w, h, 1, 1);
            n[0].setXY(x, y);
            n[0].touchEnabled = true;
            n[0].setDelegate(n[0].new TouchDelegate() {
                @Override
                public void cancel() {
                    clicked[0]++;
                }
            });
            Engine.getRootNode().addChild(n[0]);
        });
        return n[0];
    }

    void tap(final float x, final float y) {
        GlHost.onGl(view, () -> Engine.getScene().onTouchDown(x, y));
        GlHost.frames(view, 2);
        GlHost.onGl(view, () -> Engine.getScene().onTouchUp(x + 3, y + 4));
    }

    @Test
    public void tweenMovesXAndAlphaOverFramesAndCompletesOnce() {
        final int[] done = new int[1];
        final BitmapMesh n = node(0, 0, 50, 50, new int[1]);
        GlHost.onGl(view, () -> NodePool.animate(n, 0.5f, new Property("x", 200), new Property("alpha", 0))
                .setOnStart(() -> done[0]++));
        GlHost.frames(view, 10);
        assertTrue(n.getX() > 0 && n.getX() < 200);
        assertTrue(n.opacity > 0 && n.opacity < 1);
        assertEquals(0, done[0]);
        assertTrue(GlHost.untilStill(view, 100) > 0);
        assertEquals(200, n.getX(), 0.01f);
        assertEquals(0, n.opacity, 0.001f);
        assertEquals(1, done[0]);
        GlHost.frames(view, 3);
        assertEquals(1, done[0]);
    }

    @Test
    public void tapOnNodeClicksAndTapOutsideDoesNot() {
        int[] clicked = new int[1];
        node(60, -40, 100, 80, clicked);
        float cx = Renderer.width / 2 + 60, cy = Renderer.height / 2 - 40;
        tap(cx + 45, cy - 35);
        assertEquals(1, clicked[0]);
        tap(cx + 55, cy);
        tap(cx, cy + 45);
        assertEquals(1, clicked[0]);
    }

    @Test
    public void nodeAddedLastWinsWhereTwoOverlap() {
        int[] first = new int[1], last = new int[1];
        node(0, 0, 100, 100, first);
        node(40, 0, 100, 100, last);
        tap(Renderer.width / 2 + 20, Renderer.height / 2);
        assertEquals(0, first[0]);
        assertEquals(1, last[0]);
        tap(Renderer.width / 2 - 30, Renderer.height / 2);
        assertEquals(1, first[0]);
    }

    @Test
    public void taskPostedToTheQueueRunsOnTheNextFrame() {
        final boolean[] ran = new boolean[1];
        Engine.getTaskQueue().post(() -> ran[0] = true);
        GlHost.onGl(view, () -> { });
        assertFalse(ran[0]);
        GlHost.frames(view, 1);
        assertTrue(ran[0]);
    }

    @Test
    public void goBackPopsEachNodeTopFirstWithOnPopThenReachesTheBaseScene() {
        final int[] pops = new int[3];
        GlHost.onGl(view, () -> {
            BaseScene base = new BaseScene(0, 0, 1, 1) {
                @Override
                public void onBackPressed() {
                    pops[0]++;
                }
            };
            Engine.getSceneManager().register(base);
            Engine.getSceneManager().push(popCounter(pops, 1));
            Engine.getScene().addNode(popCounter(pops, 2));
        });
        GlHost.onGl(view, () -> Engine.getNavigator().goBack());
        assertEquals(0, pops[0]);
        assertEquals(0, pops[1]);
        assertEquals(1, pops[2]);
        GlHost.onGl(view, () -> Engine.getNavigator().goBack());
        assertEquals(0, pops[0]);
        assertEquals(1, pops[1]);
        GlHost.onGl(view, () -> Engine.getNavigator().goBack());
        assertEquals(1, pops[0]);
    }

    @Test
    public void popOnTheEnginesFocusStackKeepsTheEntriesBelow() {
        final int[] pops = new int[3];
        GlHost.onGl(view, () -> {
            FocusStack stack = Engine.getFocusStack();
            for (int i = 0; i < 3; i++) {
                stack.push(popCounter(pops, i));
            }
            stack.pop();
            stack.pop();
        });
        assertEquals(1, Engine.getFocusStack().size());
        assertEquals(0, pops[0]);
        assertEquals(1, pops[1]);
    }

    @Test
    public void copyAndTransformOfNodesKeepEachNodeWhole() {
        final SceneNode[] n = new SceneNode[4];
        GlHost.onGl(view, () -> {
            BitmapMesh parent = new BitmapMesh(40, 40, 1, 1);
            n[1] = new BitmapMesh(20, 20, 1, 1);
            parent.addChild(n[1]);
            n[0] = parent;
            n[2] = parent.copy();
            n[3] = new SceneNode(0, 0, false, false, false);
            n[3].transformDirty = false;
            n[3].setRotationZ(30);
        });
        assertSame(n[0], n[1].getParent());
        assertEquals(1, n[0].children.size());
        assertNotSame(n[1], n[2].children.get(0));
        assertSame(n[2], n[2].children.get(0).getParent());
        assertTrue(n[2].id > 0 && n[2].id != n[0].id);
        assertArrayEquals(n[0].projectionMatrix, n[2].projectionMatrix, 0f);
        assertArrayEquals(n[0].viewMatrix, n[2].viewMatrix, 0f);
        assertEquals(30, n[3].getRotationZ(), 0f);
    }

    @Test
    public void layerBufferIdsAndColorCountFollowTheirCalls() {
        final BitmapMesh n = node(0, 0, 50, 50, new int[1]);
        GlHost.frames(view, 2);
        assertTrue(n.vertexBufferId != -1);
        GlHost.onGl(view, () -> {
            n.setLayer(3);
            Engine.getRootNode().removeChild(n);
        });
        assertEquals(3, n.layer);
        assertEquals(-1, n.vertexBufferId);
        ColorBuffer colors = new ColorBuffer(2);
        colors.addColor((short) 1, (short) 2, (short) 3, (short) 4);
        colors.reset();
        colors.addColor((short) 1, (short) 2, (short) 3, (short) 4);
        assertEquals(1, colors.getCount());
    }

    static SceneNode popCounter(final int[] pops, final int i) {
        return new BitmapMesh() {
            @Override
            public void onPop() {
                pops[i]++;
            }
        };
    }
}
