package tareas;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sms.library.clsLog;
import com.sms.trackinglite.ClsLog_NoSize;
import com.sms.trackinglite.configData;
import com.sms.trackinglite.serviceTracking;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Started for the alarm in LocationAux. It binds to serviceTracking, runs tareasConfigurables once
 * per instance, and then releases the LocationAux wake lock.
 */
public class serviceLocationLost extends IntentService {

    boolean mIsBound;
    private serviceTracking mBoundService;
    int countEjecutar =0;
    CountDownLatch conexion = new CountDownLatch(1);

    Intent intentRecibido;
    StringWriter errors = new StringWriter();
    String nameFile = "sms_log.txt";
    clsLog Log=new clsLog();
    ClsLog_NoSize status_log= new ClsLog_NoSize();


    public serviceLocationLost() {
        super("serviceLocationLost");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            configData data=new configData(this);
            nameFile=data.getNameLog();
            // Stored because the wake lock is released from onServiceConnected, which runs on the
            // main thread while this method waits for it.
            intentRecibido=intent;

            // Without BIND_AUTO_CREATE this bind does not create serviceTracking. The connection
            // arrives only while that service exists.
            bindService(new Intent(this, serviceTracking.class), mConnection, Context.BIND_ALLOW_OOM_MANAGEMENT);
            // The service stops once this method returns, so it waits for the connection.
            conexion.await(10, TimeUnit.SECONDS);

        } catch (Exception e) {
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
                // countEjecutar keeps tareasConfigurables to one call, even if the connection
                // drops and comes back.
                if (mIsBound && countEjecutar ==0 ){

                    mBoundService.tareasConfigurables();
                    countEjecutar +=1;
                }
                // Releases the wake lock tied to this intent, and only once a connection has been
                // made.
                LocationAux.completeWakefulIntent(intentRecibido);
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
            // countEjecutar stays at 1, so a later reconnection does not rerun the tasks.
            mIsBound=false;
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unbinds without checking mIsBound. The bindService call in onHandleIntent has already
        // registered mConnection, even if no connection arrived.
        unbindService(mConnection);
    }

}
