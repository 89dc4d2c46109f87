package com.k3d.engine.scene.anim;

import com.k3d.engine.scene2.Callbacks;

/**
 * Animation callbacks; OnStart is the same hook as scene2.Callbacks.OnStart.
 */
public class Animation {
    /**
     * Declares nothing new; these pass wherever Callbacks.OnStart is expected.
     */
    public interface OnStart extends Callbacks.OnStart {
    }
}
