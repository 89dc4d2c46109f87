package com.k3d.engine.tween;

/**
 * A tweened property and its end value, as Property.
 */
public class PropertyValue extends Property {
    /**
     * Behaves exactly as Property; only name and value are read.
     */
    public PropertyValue(String name, float value) {
        super(name, value);
    }
}
