package com.k3d.engine;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.k3d.engine.core.FramebufferManager;
import com.k3d.engine.core.RenderManager;
import com.k3d.engine.core.RenderState;
import com.k3d.engine.core.Renderer;
import com.k3d.engine.core.RunnableQueue;
import com.k3d.engine.core.SceneManager;
import com.k3d.engine.core.TextureManager;
import com.k3d.engine.host.EngineHost;
import com.k3d.engine.pool.NodePool;
import com.k3d.engine.scene.SceneNode;
import com.k3d.engine.support.FocusStack;
import com.k3d.engine.support.TouchDispatcher;

/**
 * The engine's parts, reachable from everywhere. init() makes the managers; the host sets the GL
 * view, renderer, touch dispatcher and focus stack as it builds them.
 */
public class Engine {

    /**
     * All static, so there is one engine per process; init replaces every manager, while the
     * fields set by the setters keep their values until set again.
     */
    private static Context context;
    private static EngineHost host;
    private static FrameLayout rootLayout;
    private static RenderState renderState;
    private static EngineSurfaceView surfaceView;
    private static Renderer renderer;
    private static TouchDispatcher touchDispatcher;
    private static FocusStack focusStack;
    private static Handler uiHandler;

    private static EngineConfig config;
    private static TextureManager textureManager;
    private static FramebufferManager framebufferManager;
    private static RunnableQueue taskQueue;
    private static RenderManager renderManager;
    private static SceneManager sceneManager;
    private static SceneManager.Navigator navigator;
    private static Scene scene;
    private static NodePool nodePool;
    private static SoundManager soundManager;
    private static TouchHelper touchHelper;
    private static Loader loader;

    /**
     * The context (an activity, also the host when it is one) and the managers.
     */
    public static void init(Context ctx) {
        context = ctx;
        // The host is null unless the context implements EngineHost.
        host = ctx instanceof EngineHost ? (EngineHost) ctx : null;
        // Density is set here so it is known before the first surface change; Renderer.setSize
        // sets it again.
        EngineConfig.density = ctx.getResources().getDisplayMetrics().density;
        // The config must exist before Renderer.setSize, which writes its aspect.
        config = new EngineConfig();
        textureManager = new TextureManager();
        framebufferManager = new FramebufferManager();
        taskQueue = new RunnableQueue();
        renderManager = new RenderManager();
        sceneManager = new SceneManager();
        // Navigator is an inner class of SceneManager, so it is built on this instance.
        navigator = sceneManager.new Navigator();
        scene = new Scene();
        nodePool = new NodePool();
        soundManager = new SoundManager();
        touchHelper = new TouchHelper();
        loader = new Loader();
    }

    public static void setRootLayout(FrameLayout layout) {
        rootLayout = layout;
    }

    public static void setRenderState(RenderState state) {
        renderState = state;
    }

    public static void setSurfaceView(EngineSurfaceView view) {
        surfaceView = view;
    }

    public static void setRenderer(Renderer r) {
        renderer = r;
    }

    public static void setTouchDispatcher(TouchDispatcher dispatcher) {
        touchDispatcher = dispatcher;
    }

    public static void setFocusStack(FocusStack stack) {
        focusStack = stack;
    }

    public static void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public static Context getContext() {
        return context;
    }

    public static EngineHost getHost() {
        return host;
    }

    /** The UI thread's handler that the app set. */
    public static Handler getHandler() {
        return uiHandler;
    }

    public static FrameLayout getContainer() {
        return rootLayout;
    }

    public static EngineSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public static RunnableQueue getTaskQueue() {
        return taskQueue;
    }

    public static Scene getScene() {
        return scene;
    }

    /**
     * The Renderer is the root of the node tree.
     */
    public static Renderer getRootNode() {
        return renderer;
    }

    public static SceneManager getSceneManager() {
        return sceneManager;
    }

    public static SceneManager.Navigator getNavigator() {
        return navigator;
    }

    public static FocusStack getFocusStack() {
        return focusStack;
    }

    public static TouchHelper getTouchHelper() {
        return touchHelper;
    }

    public static Loader getLoader() {
        return loader;
    }

    public static EngineConfig getConfig() {
        return config;
    }

    public static TextureManager getTextureManager() {
        return textureManager;
    }

    public static SoundManager getSoundManager() {
        return soundManager;
    }

    public static NodePool getNodePool() {
        return nodePool;
    }

    public static RenderManager getRenderManager() {
        return renderManager;
    }

    public static FramebufferManager getFramebufferManager() {
        return framebufferManager;
    }

    /** Touch goes to the dispatcher on the GL thread; nodes go to the stage or the back stack. */
    public static class Scene {
        public void onTouchDown(float x, float y) {
            // The clock is brought up to date first, so the dispatcher sees the time of this
            // touch.
            ColorBuffers.tick(renderer);
            touchDispatcher.onTouchDown(x, y);
        }

        public void onTouchMove(float x, float y) {
            ColorBuffers.tick(renderer);
            touchDispatcher.onTouchMove(x, y);
        }

        public void onTouchUp(float x, float y) {
            ColorBuffers.tick(renderer);
            touchDispatcher.onTouchUp(x, y);
        }

        /** The engine clock stands still while paused. */
        public void pause(Renderer r) {
            // A second pause keeps the first pause time, so the clock does not jump.
            r.getTimer().pause();
        }

        public void resume(Renderer r) {
            r.getTimer().resume();
            // requestRedraw also flushes the task queue, so tasks posted while paused run with the
            // next frame.
            surfaceView.requestRedraw();
        }

        /** Puts the node on the back stack. */
        public void addNode(SceneNode node) {
            sceneManager.push(node);
        }

        public void addChild(SceneNode node) {
            renderer.addChild(node);
        }

        public void removeChild(SceneNode node) {
            // Renderer.removeChild destroys the node and returns it to the pool; do not use it
            // afterwards.
            renderer.removeChild(node);
        }
    }

    /** The loading indicator is the host's dialog: hiding sends it message 1012. */
    public static class Loader {
        public void hide() {
            // The handler must be set with setUiHandler first, and the host's handler must know
            // message 1012.
            uiHandler.sendEmptyMessage(1012);
        }

    }

    /** The engine plays no sounds; a node's sound has nothing to stop. */
    public static class SoundManager {
        public void stop(String path) {
        }
    }

    /** Told of each finger down on the UI thread; the touch itself is queued to the GL thread. */
    public static class TouchHelper {
        public void onDown() {
        }
    }
}
