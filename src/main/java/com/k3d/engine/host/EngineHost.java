package com.k3d.engine.host;

import android.os.Handler;

/**
 * What the engine needs from the activity that hosts it.
 */
public interface EngineHost {
    Handler getWorkerHandler();

    Handler getRenderHandler();

    /**
     * Run and release hooks are only declared here; their order is the host's to keep.
     */
    Runnable getInitRunnable();

    Runnable getReleaseRunnable();

    /** Called on the GL thread once the surface exists and has its size. */
    void onEngineReady();

    /**
     * Counterpart of onEngineReady.
     */
    void onEngineStopped();
}
