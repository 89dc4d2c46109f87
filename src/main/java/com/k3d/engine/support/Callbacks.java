/*
 * Holds two process-wide Runnable slots for other code to set and run.
 */
package com.k3d.engine.support;

public class Callbacks {
    public static Runnable uiTask;
    public static Runnable onSecond;
}
