/*
 * SetAlarm and CancelAlarm build equal broadcast PendingIntents (request code 0, the same target
 * class, flags 0), so cancelling finds the alarm that was set. The context from the last broadcast
 * is kept for isRunning.
 */
package tareas;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sms.library.clsLog;
import com.sms.trackinglite.configData;
import com.sms.trackinglite.serviceTracking;

/**
 * Receiver for the repeating alarm set in SetAlarm. It starts serviceLocationLost with the incoming
 * intent.
 */
public class LocationAux extends WakefulBroadcastReceiver {

    clsLog Log = new clsLog();
    String nameFile = "sms_log.txt";
    Context cntx;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            configData data = new configData(context);
            nameFile=data.getNameLog();

            cntx=context;
            // The alarm's own intent is retargeted, so any extras it carries reach
            // serviceLocationLost.
            intent.setClass(context, serviceLocationLost.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                   context.startForegroundService(intent);
            }else{
                   context.startService(intent);
            }


        } catch (Exception e) {
            // Only the message is logged, and String.valueOf turns a null message into the text
            // "null".
            Log.appendLog(String.valueOf(e.getMessage()), nameFile);
        }
    }

    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationAux.class), 0);
         // Fires immediately, then every 1000 * 60 = 60000 ms, waking the device each time.
         am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, pendingIntent);
      }

    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, LocationAux.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public boolean isRunning(Class<serviceTracking> serviceClass) {
        // cntx is set only in onReceive, so this fails on an instance that has not yet received a
        // broadcast.
        ActivityManager manager = (ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
