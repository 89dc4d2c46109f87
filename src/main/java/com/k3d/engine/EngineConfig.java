package com.k3d.engine;

/**
 * Screen figures: density (DisplayMetrics.density), scale (view width / 1080, the
 * design width) and the viewport's aspect (w / h).
 */
public class EngineConfig {
    public static float density = 1f;
    /**
     * Stays 1 until the first setSize; a 540 px wide view gives 0.5.
     */
    public static float scale = 1f;

    public float aspect = 1f;
}
