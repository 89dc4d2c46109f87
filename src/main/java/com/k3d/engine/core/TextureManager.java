/*
 * Keeps GL textures in a map by key, with framebuffers as a fallback for every lookup. addTexture
 * creates a GL texture with linear filtering (trilinear when mipmapped) and edge clamping, uploads
 * the bitmap if there is one, and records the id and size. getTexture, contains and unloadTexture
 * check the map first and then the FramebufferManager under the same key. Every method except
 * contains issues GL calls, so these need the GL thread's context.
 */
package com.k3d.engine.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.k3d.engine.Engine;
import com.k3d.engine.vos.TextureVo;

import java.util.HashMap;

/**
 * GL textures by key. Keys of render-to-texture framebuffers resolve to their texture as well.
 * Runs on the GL thread.
 */
public class TextureManager {
    private HashMap<String, TextureVo> textures = new HashMap<String, TextureVo>();

    /** Uploads the bitmap (none: an empty texture) under the key, replacing what it held. */
    public void addTexture(Bitmap bitmap, String key, boolean mipmap) {
        // Deletes the old GL texture first; otherwise put would overwrite the entry and leave the
        // old texture allocated with no key to free it.
        if (textures.containsKey(key)) {
            unloadTexture(key);
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        TextureVo vo = new TextureVo(key);
        vo.id = ids[0];
        // With a null bitmap nothing is uploaded, so the texture has no storage and width and
        // height stay 0.
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Mipmaps can only be generated after the level-0 upload, and the mipmapped min filter
            // set above needs them.
            if (mipmap) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
            vo.width = bitmap.getWidth();
            vo.height = bitmap.getHeight();
        }
        textures.put(key, vo);
    }

    public boolean contains(String key) {
        return textures.containsKey(key) || Engine.getFramebufferManager().getFramebuffer(key) != null;
    }

    /** The texture under the key, or null. */
    public TextureVo getTexture(String key) {
        TextureVo vo = textures.get(key);
        if (vo == null) {
            // The framebuffer's texture is wrapped in a new TextureVo on each call and never
            // stored in the map, so the framebuffer stays its only owner.
            Framebuffer fb = Engine.getFramebufferManager().getFramebuffer(key);
            if (fb != null) {
                vo = new TextureVo(key);
                vo.id = fb.textureId;
                vo.width = fb.width;
                vo.height = fb.height;
            }
        }
        return vo;
    }

    /** Frees the texture, or the framebuffer, under the key. */
    public void unloadTexture(String key) {
        // Map entries win: if a key names both a texture and a framebuffer, only the texture is
        // freed.
        TextureVo vo = textures.remove(key);
        if (vo != null) {
            GLES20.glDeleteTextures(1, new int[]{vo.id}, 0);
        } else if (Engine.getFramebufferManager().getFramebuffer(key) != null) {
            Engine.getFramebufferManager().deleteFramebuffer(key);
        }
    }

}
