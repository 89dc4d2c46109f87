package com.k3d.engine.vos;

/**
 * A cached x/y/z triple.
 */
public class Coords {
    /**
     * Plain public fields with no methods; every value starts at zero.
     */
    public float x;
    public float y;
    public float z;
}
