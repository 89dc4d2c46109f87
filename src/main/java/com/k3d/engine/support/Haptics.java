package com.k3d.engine.support;

import android.content.Context;
import android.os.Vibrator;

import com.k3d.engine.Engine;

public class Haptics {

    /**
     * Turns off every call to vibrate in the process while it is false.
     */
    public static boolean enabled = true;

    // Vibration
    public static void vibrate() {
        if (!enabled) {
            return;
        }
        Vibrator myVib = (Vibrator) Engine.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {0, 30} means no delay, then 30 ms on; repeat index -1 plays it only once.
        myVib.vibrate(new long[]{0, 30}, -1);
    }
}
