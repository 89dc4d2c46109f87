package com.k3d.engine.core;

import com.k3d.engine.vos.TextureVo;

import java.util.ArrayList;

/**
 * The textures a node is drawn with, by key; the first one is used.
 */
public class MeshBuffer {
    private ArrayList<TextureVo> textures = new ArrayList<TextureVo>();

    /** Makes the key the node's only texture. */
    public void applyTexture(String textureKey) {
        // Clearing first makes this key the one drawn; textures added later come after it and are
        // not used.
        textures.clear();
        textures.add(new TextureVo(textureKey));
    }

    public void addTextureVo(TextureVo vo) {
        textures.add(vo);
    }

    /** Key of the texture to draw with, or null. */
    public String getTextureKey() {
        // Null when the list is empty; Renderer then falls back to the node's own textureId.
        return textures.isEmpty() ? null : textures.get(0).textureId;
    }

    public void release() {
        textures.clear();
    }
}
