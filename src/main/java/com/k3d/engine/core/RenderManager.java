package com.k3d.engine.core;

import android.opengl.GLES20;

import com.k3d.engine.Engine;
import com.k3d.engine.scene.SceneNode;

/**
 * Render-to-texture: a texture, then a framebuffer on it, registered in the FramebufferManager
 * under a key; a node's subtree is then drawn into it at once. Runs on the GL thread.
 */
public class RenderManager {

    /** An empty w x h texture; returns its id. */
    public int allocate(int w, int h) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // With null data, GL makes w x h RGBA storage of undefined content, to be filled by
        // drawing.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        // No mipmaps are made, so the min filter must not be a mipmap mode or the texture stays
        // incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to the edge is what GLES 2 requires for sizes that are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * A framebuffer drawing into the texture, with a depth renderbuffer: {framebuffer,
     * renderbuffer, 0}, the ids FramebufferManager deletes.
     */
    public int[] createFramebuffer(int w, int h, int texture) {
        int[] fb = new int[1];
        int[] rb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glGenRenderbuffers(1, rb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[0]);
        // 16-bit depth at the colour texture's size; the two attachments must be the same size.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, rb[0]);
        // Unbound again so the drawing that follows goes to the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // GL ignores id 0 on delete, so the third entry is harmless.
        return new int[]{fb[0], rb[0], 0};
    }

    /** Draws the node's subtree into the framebuffer under the key now. */
    public void drawToFramebuffer(SceneNode node, String key, float scale) {
        Engine.getRootNode().drawToFramebuffer(node, Engine.getFramebufferManager().getFramebuffer(key), scale);
    }

    /** Draws the scene again for a resumed surface, with what was posted meanwhile. */
    public void restore() {
        Engine.getSurfaceView().requestRedraw();
    }
}
