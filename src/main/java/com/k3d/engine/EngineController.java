package com.k3d.engine;

import com.k3d.engine.core.Renderer;

/**
 * Keeps frames coming while the engine has animations running; once stopped the renderer no
 * longer asks for frames by itself.
 */
public class EngineController {
    private final Renderer renderer;
    /**
     * Running from the start, so frames keep coming until stop().
     */
    private boolean running = true;

    public EngineController(Renderer renderer) {
        this.renderer = renderer;
        // Registering on the renderer is what lets stop() end the frames it asks for.
        renderer.controller = this;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }
}
