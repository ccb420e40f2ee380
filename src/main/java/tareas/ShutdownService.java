package tareas;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import com.sms.library.clsLog;
import com.sms.trackinglite.ClsLog_NoSize;
import com.sms.trackinglite.OperacionesDB;
import com.sms.trackinglite.configData;
import com.sms.trackinglite.serviceTracking;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * On shutdown it binds to serviceTracking when a user row exists. It then adds the mobile-data
 * count to the stored total and sends eventoApagado once.
 */
public class ShutdownService extends IntentService {

    static final int eventoApagado=63;

    private OperacionesDB db;
    private Cursor cursor;

    boolean mIsBound;
    private serviceTracking mBoundService;
    int countEjecutar =0;
    CountDownLatch conexion = new CountDownLatch(1);
    StringWriter errors = new StringWriter();
    String nameFile = "sms_log.txt";
    clsLog Log=new clsLog();
    ClsLog_NoSize status_log= new ClsLog_NoSize();


    public ShutdownService() {
        super("ShutdownService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            db=new OperacionesDB(this);
            db.open();

            configData data=new configData(this);
            nameFile=data.getNameLog();

            cursor=db.obtenerUsuarioKontrol();
            if (cursor.moveToFirst()){
                bindService(new Intent(this, serviceTracking.class), mConnection, Context.BIND_AUTO_CREATE);
                // The service stops once this method returns, so it waits for the connection.
                conexion.await(10, TimeUnit.SECONDS);

            }

        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(),nameFile);
        }finally {
            if (cursor != null) {
                // With no user row there is no bind, and only the wake lock release below takes
                // effect.
                cursor.close();

            }

        }

        // Sits outside the try, so the wake lock is released even after an exception. It is
        // released after onServiceConnected has run, or after the wait for it ends.
        ShutdownReceiver.completeWakefulIntent(intent);
    }

    public boolean isRunning(Class<serviceTracking> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            try {
                mBoundService = ((serviceTracking.LocalBinder)service).getService();
                mIsBound = true;
                SharedPreferences settings =ShutdownService.this.getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Only above API 7 is the data-usage total updated.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1){
                    Long dataUsage=mBoundService.getDatosMobiles();
                    Long dataUsageAcumulativo=settings.getLong("dataUsageSaved",0);
                    // Accumulates the totals: a stored 500 plus 120 reported gives 620. An
                    // exception here also skips eventoApagado below, since both share one try.
                    editor.putLong("dataUsageSaved", dataUsageAcumulativo+dataUsage);
                    editor.commit();
                }

                // countEjecutar keeps eventoApagado to a single send per service instance, even if
                // the binding reconnects.
                if (mIsBound && countEjecutar ==0 ){
                    mBoundService.sendEvent(eventoApagado,false);
                    countEjecutar +=1;
                }
            }catch (Exception e){
                Log.appendLog(String.valueOf(e.getMessage()),nameFile);
            }
            conexion.countDown();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // mIsBound is set only in onServiceConnected, so unbinding happens only after a connection
        // was made.
        if(mIsBound)
        {
            unbindService(mConnection);
            mIsBound=false;
        }

        if(db != null)
            db.close();
        if (cursor != null) {
            cursor.close();

        }

    }
}
