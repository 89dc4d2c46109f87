/*
 * Keeps framebuffer records by key, along with a list of pending draw calls. flush sends each
 * queued call, in order, to the render manager's drawToFramebuffer and then empties the list.
 * deleteFramebuffer and reset delete the GL texture and buffer objects of one record or of every
 * record, then drop them from the map. Records are created only through addFramebuffer, which
 * wraps ids that were generated elsewhere.
 */
package com.k3d.engine.core;

import android.opengl.GLES20;
import android.util.Log;

import com.k3d.engine.Engine;
import com.k3d.engine.scene.SceneNode;

import java.util.ArrayList;
import java.util.HashMap;

public class FramebufferManager {
    private HashMap<String, Framebuffer> framebuffers = new HashMap<String, Framebuffer>();
    private ArrayList<DrawCall> drawCalls = new ArrayList<DrawCall>();

    public FramebufferManager() {

    }

    /**
     * One pending draw: the scene node, the framebuffer key and a scale, all passed unchanged to
     * drawToFramebuffer. It is an inner non-static class, so each instance needs an enclosing
     * manager.
     */
    public class DrawCall{
        public SceneNode target;
        public String key;
        public float scale;
    }

    public void flush() {
        if (drawCalls.size() > 0){
            int len = drawCalls.size();
            for (int i = 0; i < len; i++) {
                DrawCall dc = drawCalls.get(i);
                Engine.getRenderManager().drawToFramebuffer(dc.target, dc.key, dc.scale);
            }
        }

        // The list is cleared after the loop, so each queued call is drawn by only one flush.
        drawCalls.clear();
    }

    public void addFramebuffer(String key, int width, int height, int textureIDs, int[] ids) {
        // On a duplicate key the first record stays; the new ids are only logged and are not
        // stored here.
        if (framebuffers.containsKey(key)){
            Log.e("K3dEngine", "addFramebufferID error: "+key);
        } else {
            framebuffers.put(key, new Framebuffer(width, height, textureIDs, ids, key));
        }
    }

    public Framebuffer getFramebuffer(String key) {
        return framebuffers.get(key);
    }


    public void deleteFramebuffer(String key) {
        Framebuffer frameBuffer = framebuffers.get(key);

        // Each delete has its own try, so a failure still lets the later deletes and the map
        // removal run. For an unknown key frameBuffer is null, so every step logs and remove does
        // nothing. If buffers holds fewer than three ids, the out-of-range steps log instead of
        // deleting.
        try {
            GLES20.glDeleteTextures(1, new int[]{frameBuffer.textureId}, 0);
        } catch(Exception e){
            Log.e("K3dEngine", "glDeleteTextures:" + e.getMessage());
        }

        try {
            // Each of the first three ids is passed both as a framebuffer name and as a
            // renderbuffer name. GL keeps these two name spaces apart and ignores names it does
            // not hold.
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer.buffers[0]}, 0);
        } catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        try {
            GLES20.glDeleteRenderbuffers(1, new int[] { frameBuffer.buffers[0] }, 0);
        }catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        try {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer.buffers[1]}, 0);
        } catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        try {
            GLES20.glDeleteRenderbuffers(1, new int[] { frameBuffer.buffers[1] }, 0);
        }catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        try {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer.buffers[2]}, 0);
        } catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        try {
            GLES20.glDeleteRenderbuffers(1, new int[] { frameBuffer.buffers[2] }, 0);
        }catch(Exception e){
            Log.e("K3dEngine", "glDeleteFramebuffers:" + e.getMessage());
        }

        framebuffers.remove(key);
    }

    public void reset() {
        // The keys are copied to an array before the loop, and the map is replaced only after
        // every entry has been processed.
        Object[] keys = framebuffers.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Framebuffer frameBuffer = this.framebuffers.get(keys[i]);
            int[] fbuffers = frameBuffer.buffers;
            GLES20.glDeleteTextures(1, new int[] { frameBuffer.textureId }, 0);
            // Binds the default framebuffer, then deletes every id in buffers, once as framebuffer
            // names and once as renderbuffer names. Only the renderbuffer delete is guarded.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(fbuffers.length, fbuffers, 0);

            try {
                GLES20.glDeleteRenderbuffers(fbuffers.length, fbuffers, 0);
            } catch(Exception e){
                Log.e("K3dEngine", "glDeleteRenderbuffers:" + e.getMessage());
            }

            Log.e("K3dEngine", "FrameBufferManager reset");
        }

        // The map is replaced rather than cleared; every buffer id and the texture of each entry
        // are deleted.
        this.framebuffers = new HashMap<String, Framebuffer>();
    }

    /**
     * Counts registered records only; pending draw calls are not included.
     */
    public int size() {
        return framebuffers.size();
    }
}
