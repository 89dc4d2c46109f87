package com.k3d.engine.tween;

/**
 * A tweened property and its end value, as Property.
 */
public class TweenValue extends Property {
    /**
     * Behaves exactly as Property; only name and value are read.
     */
    public TweenValue(String name, float value) {
        super(name, value);
    }
}
