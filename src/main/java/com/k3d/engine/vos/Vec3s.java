package com.k3d.engine.vos;

/**
 * A colour in 0..255 components. x/y/z are the tint that setColorRgb writes and the renderer reads;
 * red/green/blue hold the same colour as given to the constructor. A new Vec3s is opaque white.
 */
public class Vec3s {
    public short x;
    public short y;
    public short z;

    public short red;
    public short green;
    public short blue;
    public short alpha;

    public Vec3s() {
        this(255, 255, 255, 255);
    }

    /**
     * Cast to short without clamping, so values outside 0..255 are kept; 300 stays 300.
     */
    public Vec3s(int r, int g, int b, int a) {
        x = red = (short) r;
        y = green = (short) g;
        z = blue = (short) b;
        alpha = (short) a;
    }
}
