// Stand-in for Umeng's online config SDK (com.umeng.onlineconfig), which is not served: the config
// server can't be had. The parameters are read as a JSON object from the file that the system
// property "umeng.onlineconfig.file" names, in place of the server's reply; no property, no
// parameters.
package com.umeng.onlineconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class OnlineConfigAgent {
    private static final String FILE_PROPERTY = "umeng.onlineconfig.file";

    private static OnlineConfigAgent instance;

    private JSONObject params = new JSONObject();
    private UmengOnlineConfigureListener listener;

    public static synchronized OnlineConfigAgent getInstance() {
        if (instance == null) {
            instance = new OnlineConfigAgent();
        }
        return instance;
    }

    /** Fetches the parameters, keeps them, and hands them to the listener on the main thread. */
    public void updateOnlineConfig(Context context) {
        // Reads the file on the calling thread and ignores the context, unlike the SDK, which
        // fetches from its server in the background.
        final JSONObject data = fetch();
        if (data == null) {
            return;
        }
        params = data;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDataReceived(data);
                }
            }
        });
    }

    private JSONObject fetch() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int n = 0;
                while (n < bytes.length) {
                    int r = in.read(bytes, n, bytes.length - n);
                    if (r < 0) break;
                    n += r;
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            Log.w("OnlineConfigAgent", "no online config from " + path + ": " + e);
            return null;
        }
    }

    public void setDebugMode(boolean debug) {
        OnlineConfigLog.debug = debug;
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
        this.listener = listener;
    }

    /** The parameter's value, or "" when it is absent. */
    public String getConfigParams(Context context, String key) {
        return params.optString(key, "");
    }
}
