package com.k3d.engine.core;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.k3d.engine.ColorBuffers;
import com.k3d.engine.Engine;
import com.k3d.engine.host.EngineHost;
import com.k3d.engine.tween.NodePool;

import java.nio.Buffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view's renderer: sets the screen figures, tells the host once the engine is ready, and
 * runs each frame: clock, queued tasks, tweens, onLoad, drawing.
 */
public class RenderState implements GLSurfaceView.Renderer {

    /**
     * The usage hint for every upload through uploadBuffer.
     */
    public static int DEFAULT_MODE = GLES20.GL_STATIC_DRAW;

    private final Renderer renderer;
    private boolean ready = false;

    public RenderState(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Uploads the buffer into the GL buffer object. A node whose buffer object is not made yet (-1)
     * gets its data uploaded when first drawn.
     */
    public static void uploadBuffer(Buffer buffer, int bytesPerElement, int target, int bufferId) {
        if (bufferId == -1) {
            return;
        }
        buffer.position(0);
        GLES20.glBindBuffer(target, bufferId);
        // Uploads the capacity, not the limit: 100 floats at 4 bytes give 400 bytes, used or not.
        GLES20.glBufferData(target, buffer.capacity() * bytesPerElement, buffer, DEFAULT_MODE);
        GLES20.glBindBuffer(target, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Called again whenever the context is recreated, so the program is rebuilt each time.
        renderer.initGl();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        renderer.setSize(width, height);
        // ready limits onEngineReady and the init runnable to the first size change; later changes
        // only resize.
        if (!ready) {
            ready = true;
            EngineHost host = Engine.getHost();
            host.onEngineReady();
            // The init runnable runs on the host's worker thread, not on the GL thread.
            host.getWorkerHandler().post(host.getInitRunnable());
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clock comes first so tasks, tweens and onLoad share one time, and tweens step before
        // drawing so this frame shows them.
        ColorBuffers.tick(renderer);
        Engine.getTaskQueue().flush();
        NodePool.step(ColorBuffers.currentTime);
        renderer.update();
        renderer.draw();
        Engine.getFramebufferManager().flush();
        // Frames keep coming only while tweens run and the controller, if there is one, is not
        // stopped.
        if (NodePool.isRunning() && (renderer.controller == null || renderer.controller.isRunning())) {
            Engine.getSurfaceView().requestRender();
        }
    }
}
