package com.k3d.engine.tween;

/**
 * A tweened property and its end value, as Property.
 */
public class TweenProperty extends Property {
    /**
     * Behaves exactly as Property; only name and value are read.
     */
    public TweenProperty(String name, float value) {
        super(name, value);
    }
}
