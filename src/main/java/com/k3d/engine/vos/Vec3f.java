package com.k3d.engine.vos;

/**
 * Three floats: a position, a rotation in degrees or a scale.
 */
public class Vec3f {
    public float x;
    public float y;
    public float z;

    /**
     * No normalisation or range checks; the values are stored as given.
     */
    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
