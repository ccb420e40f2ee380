package tareas;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;

import com.sms.library.clsLog;
import com.sms.trackinglite.OperacionesDB;
import com.sms.trackinglite.configData;
import com.sms.trackinglite.serviceTracking;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handles one data-off intent. If a user row exists, it binds to serviceTracking and reports
 * eventoDatosOff once the binding is ready. The wake lock taken by ConnectionChangeReceiver is
 * released in that callback, or right away when no user row exists.
 */
public class ConnectionChangeService extends IntentService {

    static final int eventoDatosOff=32;

    private OperacionesDB db;
    private Cursor cursor;

    boolean mIsBound;
    private serviceTracking mBoundService;
    Intent intentRecibido;
    CountDownLatch conexion = new CountDownLatch(1);
    int countEjecutar =0;
    StringWriter errors = new StringWriter();
    String nameFile = "sms_log.txt";
    clsLog Log=new clsLog();


    public ConnectionChangeService() {
        super("ConnectionChangeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Kept in a field because the wake lock is released from onServiceConnected, which
            // runs on the main thread while this method waits for it.
            intentRecibido=intent;
            db=new OperacionesDB(this);
            db.open();

            configData data=new configData(this);
            nameFile=data.getNameLog();


            try {


                cursor = db.obtenerUsuarioKontrol();
                if (cursor.moveToFirst()) {
                    bindService(new Intent(this, serviceTracking.class), mConnection, Context.BIND_AUTO_CREATE);
                    // The service stops once this method returns, so it waits for the connection.
                    conexion.await(10, TimeUnit.SECONDS);
                }else {
                    // No user row means no bind and no later callback, so the wake lock has to be
                    // released here.
                    ConnectionChangeReceiver.completeWakefulIntent(intentRecibido);
                }


            } finally {
                if (cursor != null)
                    cursor.close();
            }



        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(),nameFile);
        }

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
                // countEjecutar limits the event to the first connection of this instance. A
                // reconnection after onServiceDisconnected does not send it again.
                if (mIsBound && countEjecutar ==0 ){
                    mBoundService.sendEvent(eventoDatosOff,false);
                    countEjecutar +=1;
                }
                // Releases the wake lock from ConnectionChangeReceiver. This runs on every
                // connection, including when the event was skipped.
                ConnectionChangeReceiver.completeWakefulIntent(intentRecibido);
            }catch (Exception e){
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(),nameFile);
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
        // was actually made.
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
