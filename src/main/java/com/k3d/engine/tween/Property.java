package com.k3d.engine.tween;

/**
 * A tweened property and its end value: x, y (px), scaleX, scaleY, rotationY, rotationZ
 * (degrees), alpha; or a setting: Ease (easing code), delay (s), progress (only time).
 */
public class Property {
    /**
     * Only the names listed above have an effect; anything else moves nothing.
     */
    public String name;
    public float value;

    public Property(String name, float value) {
        this.name = name;
        this.value = value;
    }
}
