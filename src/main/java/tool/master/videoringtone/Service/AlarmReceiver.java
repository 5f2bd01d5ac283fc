/*
 * Writes the incoming alarm's "first" extra to the log and does nothing else; without that extra
 * it logs "null".
 */
package tool.master.videoringtone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The receiver that DailyService names for its alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Dev-jordan : ", "Alarm Receiver " + intent.getStringExtra("first"));
    }
}
