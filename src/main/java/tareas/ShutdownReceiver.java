/*
 * Forwards each received broadcast to ShutdownService under a wake lock, then sets RESULT_OK as
 * the result code.
 */
package tareas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sms.library.clsLog;
import com.sms.trackinglite.configData;

public class ShutdownReceiver extends WakefulBroadcastReceiver {

    clsLog Log=new clsLog();
    String nameFile = "sms_log.txt";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {


            configData data=new configData(context);
            nameFile=data.getNameLog();

            ComponentName comp = new ComponentName(context.getPackageName(),
                    ShutdownService.class.getName());
            // The incoming intent is retargeted at ShutdownService, which releases the wake lock
            // through completeWakefulIntent.
            startWakefulService(context, (intent.setComponent(comp)));
            // If anything above throws, this is skipped and only the exception message is logged.
            setResultCode(Activity.RESULT_OK);


        }catch (Exception e){
            Log.appendLog(String.valueOf(e.getMessage()),nameFile);
        }

    }
}
