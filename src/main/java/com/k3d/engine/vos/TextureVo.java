package com.k3d.engine.vos;

/**
 * A texture known by its key; id is the GL texture name once loaded.
 */
public class TextureVo {
    /**
     * Holds the string key; the GL texture name is in id.
     */
    public String textureId;
    public int id;
    public int width;
    public int height;

    public TextureVo(String textureId) {
        this.textureId = textureId;
    }
}
