// Stand-in for Umeng's online config SDK (com.umeng.onlineconfig), which is not served: the config
// server can't be had. Listener that receives the parameters when they arrive.
package com.umeng.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
