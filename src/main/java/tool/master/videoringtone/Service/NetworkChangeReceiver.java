/*
 * Broadcast receiver that calls the single static listener whenever a broadcast arrives while
 * Constant.isOnline reports the context online. It ignores broadcasts while mListener is null, so
 * other code must assign the listener.
 */
package tool.master.videoringtone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tool.master.videoringtone.Utils.Constant;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static OnNetworkReadyListener mListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Constant.isOnline(context) && mListener != null) {
            mListener.onNetworkDataReady();
        }
    }

    public interface OnNetworkReadyListener {
        void onNetworkDataReady();
    }
}
