// Stand-in for Umeng's online config SDK (com.umeng.onlineconfig), which is not served: the config
// server can't be had. Its log, written while debug mode is on.
package com.umeng.onlineconfig;

import android.util.Log;

public class OnlineConfigLog {
    static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
