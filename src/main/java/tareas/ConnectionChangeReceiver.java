/*
 * Starts ConnectionChangeService under a wake lock when a broadcast arrives and the device has no
 * active network, passing event code 32 in the "estadoDatos" extra. When a network is active,
 * nothing is done.
 */
package tareas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sms.library.clsLog;
import com.sms.trackinglite.configData;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ConnectionChangeReceiver extends WakefulBroadcastReceiver {

    static final int eventoDatosOff=32;
    static final int eventoDatosOn=33;

    clsLog Log=new clsLog();
    String nameFile = "sms_log.txt";
    StringWriter errors = new StringWriter();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Any active network counts as connected, even one that is not yet connected. Only a
            // null result from getActiveNetworkInfo leads to the off event.
            boolean isConnected = activeNetwork != null;

            configData data=new configData(context);
            nameFile=data.getNameLog();

            if (!isConnected) {
                intent.putExtra("estadoDatos", eventoDatosOff);
                ComponentName comp = new ComponentName(context.getPackageName(),
                        ConnectionChangeService.class.getName());
                // The incoming intent is retargeted and keeps its own extras. startWakefulService
                // holds a wake lock until the service calls completeWakefulIntent with this same
                // intent.
                startWakefulService(context, (intent.setComponent(comp)));
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), nameFile);
        }

    }
}
