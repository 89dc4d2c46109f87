package com.k3d.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view. Tasks handed to it run on its GL thread before the next frame, which they request.
 */
public class EngineSurfaceView extends GLSurfaceView {

    public EngineSurfaceView(Context context) {
        super(context);
    }

    /** RGBA and depth sizes; the last argument is the GLES version, the stencil size is 0. */
    public void setEglConfig(int r, int g, int b, int a, int depth, int version) {
        // GLSurfaceView requires this before setRenderer.
        setEGLConfigChooser(r, g, b, a, depth, 0);
    }

    /** Frames are drawn on request again, whatever a touch left behind. */
    public void prepare() {
        // Frames come only from requestRender calls, including the ones RenderState makes while
        // tweens run.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void queueTask(Runnable task) {
        queueEvent(task);
        // Wakes the GL thread so the queued task runs even with no frame pending.
        requestRender();
    }

    /** Hands the posted tasks to the GL thread and asks for a frame. */
    public void requestRedraw() {
        Engine.getTaskQueue().flush();
        requestRender();
    }

    /** Hands the back task just posted to the GL thread. */
    public void handleBack() {
        // No frame is asked for here, unlike requestRedraw.
        Engine.getTaskQueue().flush();
    }
}
