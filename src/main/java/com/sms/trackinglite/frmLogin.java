/*
 * Runs the tracking app's start screen. On creation it loads saved settings from the
 * "datosUsuario" preferences and from configData, opens the local database, and, when a stored
 * user exists, starts the activation chain. That chain is three background calls in a fixed order:
 * a license check (AsyncCallWSKontrol), then a device configuration fetch (AsyncCallWS) that saves
 * the tracking settings and starts serviceTracking, then a token registration (TareaRegistroGCM).
 * Without a network it starts the service offline, but only if settings were saved before. The
 * screen also shows a logo, downloading it when missing, and keeps a repeating alarm for
 * MyReceiver scheduled.
 */
package com.sms.trackinglite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sms.library.Dialogo;
import com.sms.library.Encriptor;
import com.sms.library.Funciones;
import com.sms.library.WebService;
import com.sms.library.clsLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import tareas.DownLoadImage;
import tareas.ResultListener;

/**
 * Implements Dialogo.DialogoListener for the call-or-not dialog callbacks, and ResultListener so
 * the logo download can report back through onResultsSucceeded.
 */
public class frmLogin extends Activity implements Dialogo.DialogoListener,ResultListener {

    /**
     * Replaced in onCreate by the name configData returns; every error path below appends to this
     * file.
     */
    String nameFile = "SMSTracking_log.txt";
    private Context context;
    String strIMEI = "";
    AlertDialog alert;
    String strURL ="";
    /**
     * These are defaults for the tracking settings. onCreate replaces each one with its saved
     * preference when present, and AsyncCallWS sends them to the server and may overwrite them
     * with its reply.
     */
    String timeSeconds = " ";
    String distaceMeters = " ";
    String options = "4";
    private String regid;
    /**
     * Public and static, and set from configData on each onCreate. When true, onCreate writes an
     * entry to status_log.txt.
     */
    public static boolean ENABLE_STATUSLOG;
    String idWSLicencias,idWSConfiguracion;
    public String registration,registrationStatus;
    Time fechaHoy = new Time();
    private String idWSGCM,userKontrol="", Tocken,nameFolderSMS;
    String licencia = "", URLKontrol, URLlogo,idDevice;
    public static Button btnLed;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    StringWriter errors;
    /**
     * Opened in onCreate and closed in onDestroy. iniciarServicio reads the stored user rows
     * through it.
     */
    private OperacionesDB db;
    private Cursor cursor;
    String strError, strResultado="", strMensaje,strStatus ,logo="",passKontrol,Sversion;
    int requestCode ;
    private Button btnActive,btnCancel;
    Button btnConfiguracion;
    ImageView imageViewLogo,imageViewLogoDefecto;
    private static final int DIALOGO_LICENCIA = 3;
    public static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
    private static final String PROPERTY_USER = "user";
    public static final long EXPIRATION_TIME_MS = -1702967296L;
    clsLog Log;
    TextView version;
    ProgressBar webservicePG;
    Funciones funciones;
    /**
     * Holds the plain password from the stored user row. Only its SHA-1 digest, kept in
     * passKontrol, goes into the license request.
     */
    static String valoresPassword;
    Bitmap bmp;
    /**
     * Stays null until cargar_logo starts a download, and is never reset, so at most one download
     * starts per activity instance.
     */
    DownLoadImage descargaLogo;
    ClsLog_NoSize status_log = new ClsLog_NoSize();
    /**
     * plataforma is the saved value handed to configData. Plataforma is what configData reports
     * back, and it picks the bundled logo.
     */
    int plataforma = 0;
    int Plataforma;
    String uuid = "-1";
    /**
     * Sent in the registration request. It is read from "notificacioInService", and after a
     * successful registration that key is removed, so the next onCreate falls back to this default
     * of 2.
     */
    int InicioServiciodesdeNotificion =2;
    String leeMensaje ="0";
    String SENDER_ID = "YOUR_SENDER_ID";
    boolean estadoPermiso = false;

    /**
     * All setup runs inside one try block, so an exception at any step skips the steps after it
     * (listeners, alarm, version text) and is only logged to nameFile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmlogin_kontrol);
        try{
            // initialize classes
            funciones = new Funciones();
            Log = new clsLog();
            errors = new StringWriter();
            alert = null;

            // Each getter passes the field's current value as its default, so a missing key keeps
            // the initializer value. Example: with no "options" key, options stays "4".
            SharedPreferences preferences = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            plataforma = preferences.getInt("plataforma", plataforma);
            logo = preferences.getString("logo", logo);
            timeSeconds = preferences.getString("time_seconds", timeSeconds);
            distaceMeters = preferences.getString("distance_meters", distaceMeters);
            options = preferences.getString("options", options);
            Tocken = preferences.getString("fcmToken", Tocken);
            InicioServiciodesdeNotificion = preferences.getInt("notificacioInService",InicioServiciodesdeNotificion);
            idDevice = preferences.getString("IMEI", idDevice);
            estadoPermiso = preferences.getBoolean("estadoPermiso",estadoPermiso);


            // Built after the preferences are read so that the saved platform selects the log
            // name, service ids, URLs and folder.
            configData cnfg = new configData(frmLogin.this,plataforma);

            //deficion de valores en configData

            nameFile = cnfg.getNameLog();
            idWSLicencias = cnfg.getIdWSLicencias();
            idWSConfiguracion = cnfg.getIdWSConfiguracion();
            strURL = cnfg.getUrlWS();
            idWSGCM = cnfg.getIdWSGCM();

            ENABLE_STATUSLOG = cnfg.is_enable_statuslog();
            URLlogo = cnfg.getUrlLogo();
            nameFolderSMS = cnfg.getNameFolderSMS();

            Plataforma = cnfg.getPlataforma();

            // Opened before the stored-user check below, which needs it.
            db = new OperacionesDB(this);
            db.open();

            // inicializar campos en pantalla
            btnActive = findViewById(R.id.btnActive);

            if(ENABLE_STATUSLOG)
                status_log.appendLog("frmLogin-onCreate()", "status_log.txt");


            imageViewLogo = findViewById(R.id.imageViewLogo);
            imageViewLogoDefecto =findViewById(R.id.imageViewLogoDefecto);
            btnConfiguracion = findViewById(R.id.btnConfigurar);
            btnCancel = findViewById(R.id.btnCancel);
            btnLed =findViewById(R.id.btnledV);
            webservicePG = findViewById(R.id.progressBar1);
            version = findViewById(R.id.txtVersion);

            // Without a stored user the screen finishes with result 5, the same code the
            // configuration button returns. finish() does not end this method, so the setup below
            // still runs.
            if (!db.consultarUsuarioKontrol()) {
                setResult(5, new Intent());
                this.finish();
            }else{
                iniciarServicio();
            }

            //si el GPS está desactivado se mostrará un mensaje
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Checks only the GPS provider, so network-only location still triggers the prompt.
            if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
                AlertNoGps();

            //region OnClick btnActive
            btnActive.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Each tap runs the whole chain again, starting with a fresh license check.
                    iniciarServicio();
                }
            });
            //endregion

            //region OnClick btnCancel
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the tracking service, then finishes with result 3, the same code the
                    // back key returns.
                    stopService(new Intent(frmLogin.this, serviceTracking.class));
                    Toast.makeText(getApplicationContext(), "Servicio detenido con \u00e9xito", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(3, intent);
                    frmLogin.this.finish();
                }
            });
            //endregion

            //region OnClick btnConfiguracion
            btnConfiguracion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(5, intent);
                    frmLogin.this.finish();
                }
            });
            //endregion

            EliminarAlerta();
            ProgramarAlerta(2);

            // Taken from the version label's text and sent as the app version in TareaRegistroGCM.
            Sversion = version.getText().toString();
        }
        catch (Exception ex) {
            // Each failure gets a fresh StringWriter, so only this stack trace is appended to the
            // log.
            ex.printStackTrace(new PrintWriter(errors = new StringWriter()));
            Log.appendLog(errors.toString(), nameFile);
        }
    }

    /**
     * Consumes the back key and reports result 3, as the cancel button does. Other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(3, new Intent());
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The positive choice in a Dialogo opens the dialer with the fixed support number.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        String number = "15555550100";
        dialPhoneNumber(number);
    }

    /**
     * ACTION_DIAL only pre-fills the dialer and places no call. The resolveActivity check avoids
     * ActivityNotFoundException on a device with no dialer app.
     */
    public void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Compares the given class name with each running service's class name and stops at the first
     * match.
     */
    public boolean isRunning(Class<serviceTracking> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. "Activar" opens the system location
     * settings without waiting for the user to return; "Cancelar" just closes it.
     */
    private void AlertNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Activaci\u00f3n de GPS");
        builder.setMessage("Para mejorar la precisi\u00f3n de su ubicaci\u00f3n favor active el GPS seleccionando Activar, sino seleccione Cancelar")
                .setCancelable(false).setIcon(R.drawable.gps)
                .setPositiveButton("Activar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Uses the same title and text as AlertNoGps, but "Activar" only sets leeMensaje to "1" and
     * opens no settings screen.
     */
    private void AlertPermisos() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Activaci\u00f3n de GPS");
        builder.setMessage("Para mejorar la precisi\u00f3n de su ubicaci\u00f3n favor active el GPS seleccionando Activar, sino seleccione Cancelar")
                .setCancelable(false).setIcon(R.drawable.gps)
                .setPositiveButton("Activar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        leeMensaje = "1";
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Reuses the shared fechaHoy object, setting it to the current time before formatting it.
     */
    public String getFecha() {
        fechaHoy.setToNow();
        return fechaHoy.toString();
    }

    /**
     * Closes the database opened in onCreate and any cursor still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (db != null)
            db.close();
        if (cursor != null)
            cursor.close();
    }

    /**
     * Only DIALOGO_LICENCIA (3) produces a dialog. The activity keeps a created dialog for its id
     * and shows it again on later showDialog calls, so its message keeps the idDevice from the
     * first time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOGO_LICENCIA:
                return crearDialogoLiciencia();
        }
        return null;
    }

    private Dialog crearDialogoLiciencia() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("AVISO");
        // Puts idDevice into the message so the user can quote the device code to the provider.
        builder.setMessage("La licencia para el uso de este software ha expirado o el dispositivo no est\u00e1 activado. Favor ponerse en contacto con su proveedor al PBX (555) 555-0100 y brindar el siguiente c\u00f3digo: " + idDevice + " \u00bfDesea ponerse en contacto en este momento?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String number = "15555550100";
                dialPhoneNumber(number);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        return  builder.create();

    }

    /**
     * The logo is reloaded on every return to the screen, so a file that appeared in the meantime
     * is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        cargar_logo();

    }

    /**
     * Ignores the bitmap it is given and calls cargar_logo again, which now finds the downloaded
     * file on disk.
     */
    @Override
    public void onResultsSucceeded(Bitmap bmp) {
        cargar_logo();
    }

    /**
     * Shows the default image when no logo name is set. Otherwise it loads the saved file, or
     * shows a bundled logo and starts a download. Example: "0" or a name without a dot such as
     * "logo" counts as no logo, while "abc.png" is looked up in the app's folder.
     */
    public void cargar_logo() {
        try {
            if (logo == null || logo.equals("null") || logo.equals("NULL") || logo.equals("0") || logo == "" || logo == " " || logo.indexOf(".") == -1) {
                imageViewLogo.setVisibility(View.GONE);
                imageViewLogoDefecto.setVisibility(View.VISIBLE);
            } else {
                // The folder name is concatenated directly between the storage path and the file
                // name, so nameFolderSMS must supply any separators.
                File logo1 = new File(Environment.getExternalStorageDirectory().getPath() + nameFolderSMS + logo);
                if (logo1.exists()) {
                    bmp = BitmapFactory.decodeFile(logo1.getAbsolutePath());
                    imageViewLogo.setImageBitmap(bmp);
                    imageViewLogo.setVisibility(View.VISIBLE);
                    imageViewLogoDefecto.setVisibility(View.INVISIBLE);
                } else {
                    // A bundled logo chosen by Plataforma fills the view while the file is
                    // missing. Platform 0 gets one image and any other value gets the other.
                    if(Plataforma == 0)
                        imageViewLogo.setImageResource(R.drawable.logo_fenyx);
                    else
                        imageViewLogo.setImageResource(R.drawable.logokontrol23);
                    // The download receives the full URL (URLlogo plus the name) and the name of
                    // the file to save.
                    if (descargaLogo == null) {
                        descargaLogo = new DownLoadImage(this);
                        descargaLogo.setOnResultsListener(this);
                        descargaLogo.execute(URLlogo + logo, logo);
                    }
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace(new PrintWriter(errors = new StringWriter()));
            Log.appendLog(errors.toString(), nameFile);
        }
    }


    /**
     * Works out the device id, then either runs the online license check for each stored user or
     * starts the service offline.
     */
    public void iniciarServicio(){
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the method returns silently; nothing here requests the
        // permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // From API 29 the device id is ANDROID_ID; below that it is the telephony device id. The
        // same value is sent to every web service and shown in the license dialog.
        if (android.os.Build.VERSION.SDK_INT >= 29){
            idDevice = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        }else{
            strIMEI = TelephonyMgr.getDeviceId();
            idDevice = strIMEI;
        }

        // Online, one license check is started for each stored user row. Each check reads the
        // shared userKontrol and passKontrol fields when it runs, not when it is created.
        if(isConnectedToInternet(getApplicationContext()) ) {
            try{
                cursor = db.obtenerUsuarioKontrol();
                if (cursor.moveToFirst()) {

                    do {
                        userKontrol = cursor.getString(0);
                        valoresPassword = cursor.getString(1);
                        URLKontrol = cursor.getString(2);
                        // The SHA-1 digest is uppercased when the request is built.
                        passKontrol = Encriptor.getStringMessageDigest(valoresPassword, Encriptor.SHA1);
                        new AsyncCallWSKontrol().execute();
                    } while (cursor.moveToNext());
                } else {
                    Toast.makeText(getApplicationContext(), "Para utilizar la aplicaci\u00f3n primero debe de ir a Configuraci\u00f3n", Toast.LENGTH_LONG).show();
                }
            }
            finally {
                // The cursor is closed in finally even when no row exists. The tasks started above
                // do not use it.
                if (cursor != null)
                    cursor.close();
            }

        }else{

            // A saved "options" key exists only after an earlier successful configuration. It
            // alone decides whether offline start is allowed.
            SharedPreferences preferences = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            String opciones = preferences.getString("options", null);
            if (opciones != null){
                startForegroundService(getApplicationContext(), new Intent(this, serviceTracking.class));
                btnActive.setText("Iniciado");
                Toast.makeText(getApplicationContext(), "Servicio iniciado en modo Offline.", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Para utilizar por primera vez la aplicaci\u00f3n es necesario tener acceso a Internet", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same scan as isRunning, but for any class, and each outcome is written to logcat under the
     * tag "isMyServiceRunning?".
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                android.util.Log.i("isMyServiceRunning?", true+"");
                return true;
            }
        }
        android.util.Log.i("isMyServiceRunning?", false+"");
        return false;
    }

    /**
     * On API 26 and above a started background service must go through startForegroundService;
     * older versions use startService.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * True only when the active network is connected and is mobile, ethernet or Wi-Fi. Example:
     * Wi-Fi connected matches on the third type, while a connected network of any other type
     * returns false. Any exception, such as a null service, gives false.
     */
    public static boolean isConnectedToInternet(Context context) {
        int[] networkTypes = {
                ConnectivityManager.TYPE_MOBILE,ConnectivityManager.TYPE_ETHERNET,ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType : networkTypes) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() &&
                        networkInfo.getType() == networkType)
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Checks the license on a worker thread, then decides in onPostExecute whether to fetch the
     * configuration, show the license dialog or report an error.
     */
    private class AsyncCallWSKontrol extends AsyncTask<String, Void, Void> {
        /**
         * Shadows the activity field of the same name, so only this task's copy is set.
         */
        String strResultado;
        Boolean errorDoInBg = false;

        @Override
        protected Void doInBackground(String... params) {

            try {
                // The request is idWSLicencias, then ¤, then the user, the uppercased digest and
                // the device id separated by ¥, with a timeout of 60 * 1000.
                strResultado = WebService.invocarWS(idWSLicencias + "\u00a4" + userKontrol + "\u00a5" + passKontrol.toUpperCase() + "\u00a5" + idDevice, strError, URLKontrol, 60 * 1000);

                // A reply without ¥ counts as an error. Example: "x¥5¤a" splits into "x" and
                // "5¤a"; the loop skips the first part and licencia becomes "5".
                if (strResultado.contains("\u00a5")) {
                    String strParts[] = strResultado.split("\u00a5");

                    for (int i = 1; i < strParts.length; i++) {
                        String strPart[] = strParts[i].split("\u00a4");
                        // With several segments the last one wins. licencia is an activity field,
                        // so it keeps its value between checks.
                        licencia = strPart[0];
                    }
                } else {
                    errorDoInBg = true;
                    Log.appendLog("Error en frmLogin-AsyncCallWSKontrol-doInBackground: " + strResultado, nameFile);
                }
            } catch (Exception ex) {
                errorDoInBg = true;
                String sError = ex.getMessage();
                Log.appendLog(String.valueOf(sError), nameFile);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            webservicePG.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Void result) {

            try {
                webservicePG.setVisibility(View.INVISIBLE);

                // Null means the call threw before assigning a reply.
                if (strResultado == null) {
                    Toast.makeText(getApplicationContext(), "Error de conexi\u00f3n. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                } else {


                    if (!errorDoInBg) {
                        // An empty licencia shows the raw reply. -1 or 0 opens the license dialog.
                        // -2 asks the user to check credentials and URL. Any other value counts as
                        // a valid license and triggers the configuration fetch.
                        if (licencia.equals("")) {
                            Toast.makeText(getApplicationContext(), strResultado, Toast.LENGTH_LONG).show();
                        } else if (licencia.equals("-1") || licencia.equals("0")) {
                            // 3 is DIALOGO_LICENCIA, handled by onCreateDialog.
                            showDialog(3);
                        } else if  (licencia.equals("-2")) {
                            Toast.makeText(getApplicationContext(), "Favor verif\u00edque el usuario, la contrase\u00f1a y la URL en Configuraci\u00f3n", Toast.LENGTH_LONG).show();

                        } else {
                            new AsyncCallWS().execute();
                            strResultado = "";
                        }

                    } else {
                        // "-400" is the only reply code given its own connection message; every
                        // other failure points to the log file.
                        if (strResultado.equals("-400")) {
                            Toast.makeText(getApplicationContext(), "Error de conexi\u00f3n. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para m\u00e1s detalle verificar el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();

                        }
                    }

                }

            } catch (Exception ex) {
                String error = ex.toString();
                Log.appendLog(error.toString(), nameFile);
                Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para m\u00e1s detalle sobre el error verif\u00edque el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


    /**
     * Fetches the tracking settings on a worker thread. On success onPostExecute saves them,
     * starts the service and launches the token registration.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        String strResultado;
        Boolean errorDoInBg = false;

        @Override
        protected Void doInBackground(String... params) {

            try {

                // Sends the device id, uuid, user and the current time, distance and options,
                // joined by ¥ after the service id and ¤.
                strResultado = WebService.invocarWS(idWSConfiguracion + "\u00a4" + idDevice + "\u00a5" + uuid + "\u00a5" +  userKontrol + "\u00a5" + timeSeconds + "\u00a5" + distaceMeters + "\u00a5" + options, strError, strURL, Utilerias.TiemposTimeout.TIMEOUT_1_MINUTOS);


                if (strResultado.contains("\u00a5")) {
                    String strParts[] = strResultado.split("\u00a5");

                    // Example: "x¥1¤30¤100¤4" gives status "1", timeSeconds "30", distaceMeters
                    // "100" and options "4".
                    for (int i = 1; i < strParts.length; i++) {
                        String strPart[] = strParts[i].split("\u00a4");
                        strStatus = strPart[0];
                        // Only statuses other than -1 and 0 carry settings. A reply with fewer
                        // than four fields throws here, and the catch marks the run as failed.
                        if(!(strStatus.equals("-1") || strStatus.equals("0")) ){
                            timeSeconds = strPart[1];
                            distaceMeters = strPart[2];
                            options = strPart[3];

                        }
                    }
                } else {
                    errorDoInBg = true;
                    Log.appendLog("Error en frmLogin-AsyncCallWS: " + strResultado, nameFile);

                }

            } catch (Exception ex) {
                errorDoInBg = true;
                ex.printStackTrace(new PrintWriter(errors = new StringWriter()));
                Log.appendLog(errors.toString(), nameFile);
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            webservicePG.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Void result) {
            try {
                webservicePG.setVisibility(View.INVISIBLE);


                if (strResultado == null) {
                    Toast.makeText(getApplicationContext(), "Error de conexi\u00f3n. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();

                } else {
                    if (errorDoInBg == false) {
                        // Null, empty or -1 is an error. 0 leaves everything unchanged and does
                        // not start the service. Any other status saves the settings and starts
                        // tracking.
                        if (strStatus == null || strStatus.equals("") || strStatus.equals("-1") ) {

                            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado al obtener la configuraci\u00f3n del equipo.", Toast.LENGTH_LONG).show();

                        } else if (strStatus.equals("0")){
                            // sin cambios para el estado 0
                        } else{
                            SharedPreferences preferences = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // These keys are read back on the next onCreate, and "options" also
                            // enables offline start in iniciarServicio.
                            editor.putString("IMEI", new String(idDevice));
                            editor.putString("time_seconds", timeSeconds);
                            editor.putString("distance_meters", distaceMeters);
                            editor.putString("options", options);
                            editor.putString("URL", strURL);
                            editor.commit();

                            // The one-argument call is the activity's own startForegroundService,
                            // used from API 29, not the two-argument static helper.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                startForegroundService(new Intent(frmLogin.this,serviceTracking.class));
                            }
                            else{
                                frmLogin.this.startService(new Intent(frmLogin.this, serviceTracking.class));
                            }
                            btnActive.setText("Iniciado");
                            Toast.makeText(getApplicationContext(), "Servicio iniciado con \u00e9xito ",  Toast.LENGTH_LONG).show();

                            // Token registration runs only after a successful configuration and
                            // service start.
                            new TareaRegistroGCM().execute();

                        }
                    } else {
                        if (strResultado.equals("-400")) {
                            Toast.makeText(getApplicationContext(), "Error de conexi\u00f3n. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para m\u00e1s detalle verificar el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();

                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace(new PrintWriter(errors = new StringWriter()));
                Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al establecer comunicaci\u00f3n con el Web Service. Para m\u00e1s detalle sobre el error verif\u00edque el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(), nameFile);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Registers the saved token with the device id, the platform text "Android", the notification
     * start flag and the app version.
     */
    private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            String result = "";
            // Registrar el código GCM en el servidor

            // incluye la versión de la app como parámetro
            String sParametros = "Tracking002¤"+idDevice+"¥"+Tocken+"¥Android¥"+InicioServiciodesdeNotificion+"¥"+Sversion;

            // The reply is parsed like the others: the first field of the last ¥ segment goes into
            // registration.
            registrationStatus = WebService.invocarWS(sParametros,strError, "http://ws.tracking.example/TrackingWS/Service.asmx", Utilerias.TiemposTimeout.TIMEOUT_1_MINUTOS);
            if (registrationStatus.contains("¥")) {
                String strParts[] = registrationStatus.split("¥");
                for (int i = 1; i < strParts.length; i++) {
                    String strPart[] = strParts[i].split("¤");
                    registration = strPart[0];


                }
            }

            // Verificar la respuesta del WebService
            if (registration != null && registration.contains("1")) {
                SharedPreferences preferences = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Removing the key makes the next onCreate fall back to the default of 2.
                editor.remove("notificacioInService");
                editor.commit();


                System.out.print("Se guardo");
            } else {

                result = "Lo sentimos no se pudo registrar el ID en el servidor";

            }

            return result;
        }
    }

    /**
     * Schedules a repeating wake-up broadcast to MyReceiver. Example: 2 gives a first trigger
     * about 2000 ms from now, then one every 10000 ms.
     */
    private void ProgramarAlerta(int Xsegundos) {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(this,MyReceiver.class);
        // Request code 0 and the same intent as EliminarAlerta give an equal PendingIntent, so
        // EliminarAlerta can cancel this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,alarmIntent,0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Xsegundos*1000, 10000 ,pendingIntent);
    }

    /**
     * Rebuilds the same PendingIntent as ProgramarAlerta so the cancel matches the scheduled
     * alarm. The null check covers a missing alarm service.
     */
    private void EliminarAlerta() {
        AlarmManager alarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MyReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
        if (alarm != null) {
            alarm.cancel(pending);
        }
    }

}
