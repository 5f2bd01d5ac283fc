/*
 * Sticky service whose creation calls registerAlarmReceiver and whose destruction calls
 * unregisterAlarmReceiver. registerAlarmReceiver builds an intent addressed to AlarmReceiver
 * carrying the extra "first", and unregisterAlarmReceiver has an empty body.
 */
package tool.master.videoringtone.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DailyService extends Service {
    AlarmReceiver ar;
    Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerAlarmReceiver();
        Log.i("Dev-jordan : ", "Daily Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterAlarmReceiver();
    }

    public void registerAlarmReceiver() {
        Intent alarmIntent = new Intent(getBaseContext(), AlarmReceiver.class).putExtra("first", "first");
    }

    public void unregisterAlarmReceiver() {
    }

}
