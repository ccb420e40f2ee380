/*
 * Handles each intent on a worker thread. If the "datosUsuario" preferences hold a logo, it starts
 * serviceTracking with the action "start", sets the flag that marks the phone as switched on, and
 * raises the saved data-usage value. Otherwise it only logs a message asking for first-time setup.
 * Preference errors are caught and logged by the inner try, and errors from reading the log name
 * by the outer one. isRunning reports whether serviceTracking appears among the running services.
 */
package tareas;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sms.library.clsLog;
import com.sms.trackinglite.configData;
import com.sms.trackinglite.serviceTracking;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EncendidoService extends IntentService {

    public static final int eventoEncendido=64;

    boolean mIsBound;
    private serviceTracking mBoundService;
    int countEjecutar =0;

    StringWriter errors = new StringWriter();
    String nameFile = "sms_log.txt";
    clsLog Log=new clsLog();


    public EncendidoService() {
        super("EncendidoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            configData data=new configData(this);
            nameFile=data.getNameLog();

            try {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                String logo=settings.getString("logo",null);
                // A stored logo is the only check for a configured user, and without one tracking
                // is not started.
                if (logo!=null) {
                    Intent svc = new Intent(getApplicationContext(), serviceTracking.class);
                    svc.setAction("start");
                    startService(svc);
                    Long dataUsage=settings.getLong("dataUsage",0);
                    Long dataUsageSaved=settings.getLong("dataUsageSaved",0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("flagEncendidoTelefono", true);
                    // dataUsageSaved only grows. With dataUsage 500 and dataUsageSaved 300 it
                    // becomes 500, while dataUsage 200 leaves 300 in place.
                    if (dataUsageSaved<dataUsage){
                        editor.putLong("dataUsageSaved", dataUsage);
                    }
                    // commit writes synchronously, so the values are stored before this worker
                    // returns.
                    editor.commit();

                }else{
                    Log.appendLog("InicioAutomatico: Para utilizar por primera vez la aplicaci\u00f3n es necesario configurarar la aplicaci\u00f3n", nameFile);
                }

            }catch (Exception e){
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(),nameFile);
            }






        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(),nameFile);
        }

    }

    public boolean isRunning(Class<serviceTracking> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service, and the match is on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
