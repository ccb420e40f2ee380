/*
 * Starts EncendidoService whenever a broadcast arrives, as a foreground service from Android 8.0
 * on, and writes any failure to the log file named by configData.
 */
package com.sms.trackinglite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sms.library.clsLog;

import tareas.EncendidoService;

public class InicioAutomatico extends BroadcastReceiver {
    clsLog Log = new clsLog();
    String nameFile = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            configData configuracion = new configData(context);
            nameFile = configuracion.getNameLog();

            android.util.Log.i(InicioAutomatico.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!");

            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground promptly.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                Intent serviceIntent = new Intent(context, EncendidoService.class);
                context.startForegroundService(serviceIntent);
            }else{
                context.startService(new Intent(context, EncendidoService.class));
            }
        }catch (Exception ex){
            // nameFile is still empty if the failure happened before getNameLog returned.
            Log.appendLog(ex.getMessage(), nameFile);
        }
    }
}
