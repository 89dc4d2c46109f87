/*
 * Groups four no-argument callback interfaces for start, complete, ready and stop events.
 */
package com.k3d.engine.scene2;

public class Callbacks {
    public interface OnStart { public void run(); }
    public interface OnComplete { public void run(); }
    public interface OnReady { public void run(); }
    public interface OnStop { public void run(); }
}
