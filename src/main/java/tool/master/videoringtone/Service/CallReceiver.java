package tool.master.videoringtone.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import tool.master.videoringtone.Utils.Preference;

/**
 * Phone-state receiver: while a call rings it keeps the caller's number and shows the video
 * ringtone screen when one applies; when the phone stops ringing it takes the overlay away.
 */
public class CallReceiver extends BroadcastReceiver {
    public static String incomingNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // The number's own entry in "VideoSave", or a video set for all contacts.
            boolean hasVideo = new Preference(context).getBoolean("checkAllConService")
                    || (incomingNumber != null && context.getSharedPreferences("VideoSave", Context.MODE_PRIVATE).contains(incomingNumber));
            if (!hasVideo) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                context.startService(new Intent(context, CallerService.class));
            } else {
                context.startActivity(new Intent(context, CallerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            context.stopService(new Intent(context, CallerService.class));
        }
    }
}
