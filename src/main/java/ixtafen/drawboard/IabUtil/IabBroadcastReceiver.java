/*
 * Forwards every broadcast it receives to a single ReceiverListener without looking at the
 * Intent's contents. With a null listener the broadcast is dropped.
 */
package ixtafen.drawboard.IabUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收购买更新通知的广播接收器，收到广播时通知监听器。
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * 收到广播时的回调。
     */
    public interface ReceiverListener {
        void onBroadcastReceived();
    }

    private final ReceiverListener listener;

    public IabBroadcastReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
