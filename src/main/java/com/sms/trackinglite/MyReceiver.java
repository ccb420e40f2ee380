/*
 * On any broadcast under Android 10 or later, checks whether serviceTracking appears among the
 * running services and starts it as a foreground service if it does not.
 */
package com.sms.trackinglite;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.sms.library.clsLog;

public class MyReceiver extends BroadcastReceiver {
    clsLog Log = new clsLog();
    @Override
    public void onReceive(Context context, Intent intent) {

        // Below API 29 the broadcast is ignored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            checkServiceRunning(context,"com.sms.trackinglite.serviceTracking");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public boolean checkServiceRunning(Context ctx,String serviceName)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        boolean encontrado=false;

        // From API 26 getRunningServices lists only the caller's own services, which is enough to
        // find this app's service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceName.equals(service.service.getClassName())){
                encontrado=true;
            }
        }

        // The check matches the full class name; the result is returned, but onReceive does not
        // use it.
        if(encontrado==false){
            Intent returnIntent = new Intent();
            returnIntent.setComponent(new ComponentName("com.sms.trackinglite", "com.sms.trackinglite.serviceTracking"));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                ctx.startForegroundService(returnIntent);
            }else{
                ctx.startService(returnIntent);
            }
        }
        return encontrado;
    }
}
