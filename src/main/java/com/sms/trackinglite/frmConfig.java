/*
 * Activity where the user enters account credentials, a service address and a reporting mode (by
 * time, by distance, or both) with its interval, then checks them against a remote license
 * service. onCreate restores earlier choices from the "datosUsuario" preferences and any stored
 * user from OperacionesDB, and offers the permission request when no user is stored yet. The
 * accept button validates the fields, saves the interval settings, hashes the password and runs
 * AsyncCallWS, which calls the web service off the main thread and parses the reply in
 * onPostExecute. A successful reply stores the user in the database and the platform and logo in
 * preferences, then salir finishes with result code 4. Leaving through the exit dialog returns 3
 * or 4, depending on whether a user is stored.
 */
package com.sms.trackinglite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sms.library.Encriptor;
import com.sms.library.Funciones;
import com.sms.library.WebService;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tareas.ResultListener;

public class frmConfig extends Activity implements ResultListener {

    String URLlogo;
    /**
     * Cursor over the stored user, kept as a field so onDestroy can also close it.
     */
    private Cursor cursor;

    Utilerias dialogo = new Utilerias();

    Time fechaHoy = new Time();

    String strError = "";

    EditText edtTiempo;
    static String TAG = "frmConfiguracion";

    Button btnAceptar;

    Spinner spnOpcion;

    EditText txtURL;

    String strURL;
    TextView espacion;

    /**
     * Ids passed to showDialog and resolved in onCreateDialog; onPostExecute shows the license
     * dialog with the literal 3, which equals DIALOGO_LICENCIA.
     */
    private static final int DIALOGO_SALIR = 2;
    private static final int DIALOGO_LICENCIA = 3;

    String strResultado = "";

    private OperacionesDB db;

    Button btnConfiguracion;

    String nameFile = "";

    /**
     * This is a clsLog instance, not android.util.Log; the error paths pass nameFile to its
     * appendLog.
     */
    clsLog Log = new clsLog();

    StringWriter errors = new StringWriter();

    public LinearLayout linea1;
    public LinearLayout linea2;

    String idWSLicencias;

    /**
     * Spinner labels. The selection listener maps indexes 0, 1 and 2 to option codes "1", "2" and
     * "4", and that index is what gets saved as "positionn".
     */
    String[] valores = {"Por tiempo", "Por distancia", "Distancia y Tiempo"};

    /**
     * Run counter: it starts at 1, is replaced by the saved "contador" value, and salir increments
     * and saves it. A value of 1 therefore means no configuration has completed yet, and onCreate
     * shows defaults instead of restored values.
     */
    int contador = 0;

    int Plataforma;

    configData configData;
    EditText userNameET, passWordET;

    /**
     * Device code sent to the license service and shown in the license dialog; set in onCreate or
     * in onRequestPermissionsResult.
     */
    String idDevice;

    String iduser = "";

    String timeSecond, timeSeconds = " ";

    boolean usuario = false;

    String distanceMeters, distaceMeters = " ";
    EditText txtDistancia;
    /**
     * opcion holds the option code chosen in the spinner listener; options is only read back from
     * preferences.
     */
    String opcion, options = " ";
    /**
     * positionn is the current spinner index, saved on accept; positions is the index restored
     * from preferences.
     */
    int positionn, positions = 0;
    int tiempo, distancia;
    int seg, minutos;

    String logo;
    String valoresUsuario, valoresPassword, valoresURL;
    static String valoresMovil, msgError = "";
    String passwd = "";
    String editTextUsername;
    String editTextPassword;

    ProgressBar webservicePG;

    String minuto = "";

    Funciones funciones;

    /**
     * Set true whenever the spinner reports a selection, and false when saved values are restored.
     */
    Boolean FlagUsarCmb = false;

    int requestCode;

    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Order matters: AlertPermisos checks entries 0 to 8 one by one, and validatePermissions reads
     * grantResults by the same index as this array.
     */
    @SuppressLint("InlinedApi")
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION


    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes get only the default handling here.
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmconfiguracion);
        // The database must be open before consultarUsuarioKontrol is called below; onDestroy
        // closes it.
        db = new OperacionesDB(this);
        db.open();

        // Default for getInt below, so a device that has never saved "contador" takes the
        // first-run branch.
        contador = 1;

        // These keys are written by the accept button and by salir; the single-space field values
        // are the defaults when a key is missing.
        SharedPreferences prefs = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);

        timeSeconds = prefs.getString("time_seconds", timeSeconds);
        distaceMeters = prefs.getString("distance_meters", distaceMeters);
        options = prefs.getString("options", options);
        positions = prefs.getInt("positionn", positions);
        contador = prefs.getInt("contador", contador);
        minuto = prefs.getString("minutos", minuto);


        configData configData = new configData(this, 0);
        Plataforma = configData.getPlataforma();

        linea1 = findViewById(R.id.linea1);
        linea2 = findViewById(R.id.linea2);
        espacion = findViewById(R.id.espacion);
        edtTiempo = findViewById(R.id.edtTiempo);
        txtDistancia = findViewById(R.id.txtDistancia);
        spnOpcion = findViewById(R.id.spnOpcion);



        //-- revisar si esta registrado por este lado el usuario
        if (!db.consultarUsuarioKontrol()){
           // The permission rationale is shown only while no user is stored in the database.
           AlertPermisos();

        }

        // The listener also runs for the selection made below during setup, so the field values it
        // writes for the chosen mode replace the ones restored there.
        spnOpcion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Time-only mode: distance is hidden and forced to 100, the lowest value accepted
                // on submit, so the hidden field still passes the 100 to 500 check.
                if (position == 0) {
                    opcion = "1";
                    positionn = 0;
                    txtDistancia.setEnabled(false);
                    txtDistancia.setText("100");
                    edtTiempo.setEnabled(true);
                    linea1.setVisibility(View.VISIBLE);
                    linea2.setVisibility(View.GONE);
                    espacion.setVisibility(View.GONE);
                }

                // Distance-only mode: time is hidden and forced to 1 minute, the lowest accepted
                // value, for the same reason.
                if (position == 1) {
                    opcion = "2";
                    positionn = 1;
                    txtDistancia.setEnabled(true);
                    edtTiempo.setEnabled(false);
                    edtTiempo.setText("1");
                    linea1.setVisibility(View.GONE);
                    linea2.setVisibility(View.VISIBLE);
                    espacion.setVisibility(View.GONE);

                }

                // Both modes use code "4"; both fields stay editable and neither is overwritten.
                if (position == 2) {
                    positionn = 2;
                    opcion = "4";
                    txtDistancia.setEnabled(true);
                    edtTiempo.setEnabled(true);
                    linea1.setVisibility(View.VISIBLE);
                    linea2.setVisibility(View.VISIBLE);
                    espacion.setVisibility(View.VISIBLE);
                }

                FlagUsarCmb = true;

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        configData configs = new configData(this);
        nameFile = configs.getNameLog();
        idWSLicencias = configs.getIdWSLicencias();
        URLlogo = configs.getUrlLogo();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnOpcion.setAdapter(adapter);

        // First run: the second setSelection overrides the first, so the spinner ends on
        // "Distancia y Tiempo" (index 2), with defaults of 1 minute and 100 meters.
        if (contador == 1) {
            spnOpcion.setSelection(positions);
            linea1.setVisibility(View.VISIBLE);
            linea2.setVisibility(View.VISIBLE);
            espacion.setVisibility(View.VISIBLE);
            edtTiempo.setText("1");
            txtDistancia.setText("100");
            spnOpcion.setSelection(adapter.getPosition("Distancia y Tiempo"));

        } else {
            // Restores the saved minutes, not "time_seconds", because edtTiempo is entered in
            // minutes. For example, a saved "3" is shown instead of "180".
            edtTiempo.setText(minuto);
            txtDistancia.setText(distaceMeters);
            FlagUsarCmb = false;
            spnOpcion.setSelection(positions);
        }

        try {
            userNameET = findViewById(R.id.txtUsuarioK);

            txtURL = findViewById(R.id.txtURL);

            new configData.constantes();

            // Pre-filled address; the user may edit it, and it must still match Patterns.WEB_URL
            // on submit.
            txtURL.setText("http://tracking.example/WS/Service.asmx");


            passWordET = findViewById(R.id.txtContraseniaK);

            TelephonyManager mngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // From Android 10 on, ANDROID_ID is used. Earlier versions use getDeviceId, but only
            // when READ_PHONE_STATE is already granted; otherwise idDevice stays null until
            // onRequestPermissionsResult sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                idDevice = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                idDevice = mngr.getDeviceId();

            }

            if (db != null) {
                if (db.consultarUsuarioKontrol()) {
                    try {

                        cursor = db.obtenerUsuarioKontrol();
                        // Every row overwrites the two fields, so the last row's user and password
                        // are the ones shown.
                        if (cursor.moveToFirst()) {
                            do {

                                userNameET.setText(cursor.getString(0));
                                passWordET.setText(cursor.getString(1));
                            } while (cursor.moveToNext());
                        }

                    } finally {
                        // Runs even if reading a row throws, so the cursor is not left open.
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }

            btnAceptar = findViewById(R.id.btnAceptar);

            webservicePG = findViewById(R.id.progressBar1);

            // Submit handler: it validates in order, stops at the first failure with a toast, and
            // saves nothing until every check has passed.
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                public void onClick(View v) {

                    try {

                        if (userNameET.getText().length() == 0 || userNameET.getText().toString() == "") {
                            Toast.makeText(getApplicationContext(), "Favor digite el usuario ", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (passWordET.getText().length() == 0 || passWordET.getText().toString() == "") {
                            Toast.makeText(getApplicationContext(), "Favor digite la contraseña", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (txtURL.getText().length() == 0 || txtURL.getText().toString() == "") {
                            Toast.makeText(getApplicationContext(), "Favor digite la URL", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Pattern pattern;
                        Matcher matcher;

                        // The URL must match the platform's WEB_URL pattern as a whole, not just
                        // contain one.
                        pattern = Patterns.WEB_URL;
                        matcher = pattern.matcher(txtURL.getText().toString());

                        if (matcher.matches()) {

                        } else {
                            Toast.makeText(getApplicationContext(), "Favor digite una URL válida", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (edtTiempo.getText().length() == 0 || edtTiempo.getText().toString() == "") {
                            Toast.makeText(getApplicationContext(), "Complete el campo por favor", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (txtDistancia.getText().length() == 0 || txtDistancia.getText().toString() == "") {
                            Toast.makeText(getApplicationContext(), "Complete el campo por favor", Toast.LENGTH_LONG).show();
                            return;
                        }


                        // Text that is not a whole number makes parseInt throw
                        // NumberFormatException. The catch below handles it with a toast and a log
                        // entry.
                        tiempo = Integer.parseInt(edtTiempo.getText().toString());
                        distancia = Integer.parseInt(txtDistancia.getText().toString());

                        // Worked example: tiempo 3 gives seg 180, saved as "time_seconds", and
                        // minutos 3, saved as "minutos", which is restored into edtTiempo next
                        // time.
                        seg = tiempo * 60;
                        minutos = seg / 60;

                        // Range checks run before anything is stored, so an out-of-range value
                        // leaves preferences unchanged.
                        if (tiempo < 1 || tiempo > 5) {
                            Toast.makeText(getApplicationContext(), "El tiempo debe de estar entre 1 y 5 minutos", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (distancia < 100 || distancia > 500) {
                            Toast.makeText(getApplicationContext(), "La distancia debe de estar entre 100 y 500 metros", Toast.LENGTH_LONG).show();
                            return;

                        }

                        // The interval settings are committed before the web call, so they persist
                        // even if the license check later fails or the device is offline.
                        SharedPreferences datos = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor;

                        editor = datos.edit();

                        editor.putString("time_seconds", String.valueOf(seg));
                        editor.putString("distance_meters", String.valueOf(distancia));
                        editor.putString("options", opcion);
                        editor.putInt("positionn", positionn);
                        editor.putString("minutos", String.valueOf(minutos));
                        editor.commit();

                        editTextUsername = userNameET.getText().toString();
                        editTextPassword = passWordET.getText().toString();
                        strURL = txtURL.getText().toString();

                        // Only this digest, uppercased, goes into the request. The database later
                        // receives the password as typed.
                        passwd = Encriptor.getStringMessageDigest(editTextPassword, Encriptor.SHA1);

                        // The task starts only when isConnectedToInternet finds an active mobile,
                        // ethernet or wifi connection.
                        if (isConnectedToInternet(getApplicationContext())) {
                            new AsyncCallWS().execute();

                        } else {
                            Toast.makeText(getApplicationContext(), "Favor verifíque su conexión a Internet e intente más tarde", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception err) {
                        // Any exception in the handler, including a failed parse, ends here with a
                        // toast naming the log file.
                        Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado.Para más detalle sobre el error verifíque el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
                        String err1 = err.getMessage();
                        Log.appendLog(err1.toString(), nameFile);

                    }


                }


            });

        } catch (Exception err) {
            String err1 = err.getMessage();
            // Setup errors are reported here; the views bound after the failing step stay without
            // listeners.
            Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al establecer la configuración. Para más detalle sobre el error verifíque el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
            Log.appendLog(err1.toString(), nameFile);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home button asks for confirmation just like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                showDialog(DIALOGO_SALIR);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed, and the exit dialog decides the result code instead of the default
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOGO_SALIR);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Managed dialogs: the Activity calls this once per id and reuses the dialog afterwards, so
     * the license message keeps the idDevice value from its first display. Unknown ids return
     * null.
     */
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case (DIALOGO_SALIR):
                dialog = crearDialogoSalir();
                break;

            case (DIALOGO_LICENCIA):
                dialog = crearDialogoLiciencia();
                break;

        }

        return dialog;

    }

    private Dialog crearDialogoLiciencia() {

        // The Yes button opens the dialer through dialPhoneNumber; No only closes the dialog.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("AVISO");
        dlg.setMessage(
                "La licencia para el uso de este software ha expirado o el dispositivo no está activado. Favor ponerse en contacto con su proveedor al PBX (503) 5555-0100 " +
                        "y brindar el siguiente código: " + idDevice + " ¿Desea ponerse en contacto en este momento?");
        dlg.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialPhoneNumber("50355550100");

                    }
                });
        dlg.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });

        return dlg.create();

    }

    AlertDialog alert;
    /**
     * Non-cancelable rationale dialog. Its positive button requests the whole permissions array,
     * and the answer arrives in onRequestPermissionsResult. Cancelar requests nothing, so idDevice
     * may stay unset on older devices.
     */
    private void AlertPermisos() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Es necesario dar acceso a ubicación segundo plano (location)(background).");

        builder.setMessage("-Ubicación(location) en segundo plano(background), la app aunque esté cerrada, \n" +
                "siempre obtendrá su posición\n" +
                " esto con el fin de obtener el kilometraje recorrido \n" +
                "durante el día, para que usted pueda recibir una remuneración \n" +
                " del combustible acordado entre usted y la empresa para la cual labora." +
                "\n" +
                "-Al tener la ubicación(location) GPS en segundo plano(background), evita que haya \n" +
                "cortes en su kilometraje y por ende en su remuneración. \n" +
                "-Administración de llamadas telefónicas. \n" +
                "-Acceder a los archivos de este dispositivo, esto \n" +
                " para almacenar errores que se generen de la app. \n")
                .setCancelable(false)
                .setIcon(R.drawable.permisos)
                .setPositiveButton("De acuerdo", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Missing even one of the nine permissions triggers a request for all of
                        // them; the system only prompts for the ones not yet granted.
                        if (ActivityCompat.checkSelfPermission(frmConfig.this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[1]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[2]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[3]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[4]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[5]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[6]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[7]) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(frmConfig.this, permissions[8]) != PackageManager.PERMISSION_GRANTED) {

                            // This request code is what onRequestPermissionsResult filters on.
                            ActivityCompat.requestPermissions(frmConfig.this, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);

                        }

                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alert = builder.create();
        alert.show();
    }

    private Dialog crearDialogoSalir() {

        // Exit without saving; the result code tells the caller whether a user is already stored.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("SALIR");
        dlg.setMessage("¿Desea salir de configuración sin guardar cambios?");
        dlg.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Code 3 means no user is stored yet. Code 4 means one exists, the same
                        // code salir sets after a successful configuration.
                        if (db.consultarUsuarioKontrol() == false) {
                            final Intent i = new Intent();
                            setResult(3, i);
                            finish();
                        } else {
                            final Intent i = new Intent();
                            setResult(4, i);
                            finish();
                        }

                    }
                });
        dlg.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });

        return dlg.create();

    }

    /**
     * Runs the license call on a background thread. It reads outer fields the accept handler sets
     * before execute (user name, digest, URL, idDevice), so those must be assigned first.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {

        /**
         * Separate from the outer strResultado; only this task's copy is written and parsed.
         */
        String strResultado;
        Boolean errorDoInBg = false;

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Payload layout: idWSLicencias, "¤", user, "¥", uppercased digest, "¥", idDevice.
                // For user ana, it reads idWSLicencias¤ana¥DIGEST¥deviceId.
                strResultado = WebService.invocarWS(idWSLicencias + "¤" + editTextUsername + "¥" + passwd.toUpperCase() + "¥" + idDevice, strError, strURL, 60000);
            } catch (Exception e) {
                // When the call throws, strResultado stays null, so onPostExecute takes its null
                // branch first. The full stack trace goes to the log file.
                errorDoInBg = true;
                e.printStackTrace(new PrintWriter(errors = new StringWriter()));
                Log.appendLog(errors.toString(), nameFile);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // Hidden first, so the progress bar disappears on every outcome, errors included.
                webservicePG.setVisibility(View.INVISIBLE);

                // Covers both a failed call and a service that returned null.
                if (strResultado == null) {
                    Toast.makeText(getApplicationContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (errorDoInBg == false) {
                    // Replies containing "¥" carry result segments; text before the first "¥" is
                    // skipped because the loop starts at index 1.
                    if (strResultado.contains("¥")) {

                        String[] arrError = strResultado.split("¥");
                        // Example: "X¥5¤P¤L" splits into ["X", "5¤P¤L"], giving code "5", platform
                        // "P" and logo "L". A reply ending in a bare "¥" splits to one element, so
                        // the loop does not run and nothing is shown. A segment with fewer than
                        // three "¤" fields throws and lands in the catch below.
                        for (int error = 1; error < arrError.length; error++) {
                            String[] valores = arrError[error].split("¤");
                            String strRespuesta = valores[0];
                            String plataforma = valores[1];
                            logo = valores[2];

                            // An empty code shows the whole raw reply to the user.
                            if (strRespuesta.equals("")) {
                                Toast.makeText(getApplicationContext(), strResultado, Toast.LENGTH_LONG).show();
                            } else if (strRespuesta.equals("-1") || strRespuesta.equals("0")) {
                                showDialog(3);

                            } else if (strRespuesta.equals("-2")) {
                                Toast.makeText(getApplicationContext(), "Usuario o contraseña de licencia no válidos, favor verifíque los datos e intente nuevamente", Toast.LENGTH_LONG).show();
                            } else {

                                // Updates the row when the user name already exists, so repeated
                                // configuration leaves one row per name.
                                if (!db.consultarByidUsuarioKontrol(editTextUsername)) {
                                    db.insertarUsuarioKontrol(editTextUsername, editTextPassword, strURL);
                                } else {
                                    db.actualizarUsuarioKontrol(editTextUsername, editTextPassword, strURL);
                                }
                                SharedPreferences datos = frmConfig.this.getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor;

                                editor = datos.edit();
                                // The first matching marker wins: one platform marker maps to 0, a
                                // second to 2, and anything else to 1.
                                if (plataforma.contains("bluefenyx")) {
                                    editor.putInt("plataforma", 0);
                                } else if (plataforma.contains("americansecurity")) {
                                    editor.putInt("plataforma", 2);
                                } else {
                                    editor.putInt("plataforma", 1);
                                }
                                editor.putString("logo", logo);
                                editor.commit();


                                // salir sets result 4 and finishes; the loop still processes any
                                // remaining segments.
                                salir();

                            }
                        }

                    } else if (strResultado.equals("-400")) {
                        Toast.makeText(getApplicationContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para más detalle verificar el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
                        Log.appendLog("Error en frmConfig-AsyncCallWS: strResultado:" + strResultado, nameFile);
                    }

                } else {
                    if (strResultado.equals("-400")) {
                        Toast.makeText(getApplicationContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para más detalle verificar el fichero sdcard/" + nameFile, Toast.LENGTH_LONG).show();
                    }
                }

            } catch (Exception err) {
                String err1 = err.getMessage();
                Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error inesperado. Para más detalles revisar el archivo sdcard/" + nameFile, Toast.LENGTH_LONG).show();
                Log.appendLog(err1.toString(), nameFile);

            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground.
            webservicePG.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Returns true when the active network is connected and its type is mobile, ethernet or wifi.
     * Any other active type, such as Bluetooth, gives false, and so does any exception.
     */
    public static boolean isConnectedToInternet(Context context) {
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network is fetched on each pass; the loop only compares its type against
            // the three allowed ones.
            for (int networkType : networkTypes) {
                NetworkInfo activeNetwork = connectivityManager
                        .getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()
                        && activeNetwork.getType() == networkType)
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the current time formatted by android.text.format.Time's toString, reusing the
     * fechaHoy field.
     */
    public String getFecha() {
        fechaHoy.setToNow();
        return fechaHoy.toString();
    }

    public void dialPhoneNumber(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        // Starting the activity only when one resolves avoids ActivityNotFoundException on devices
        // without a dialer.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * The success path: result 4, then the counter is incremented and saved, so the next onCreate
     * restores the saved values instead of the first-run defaults.
     */
    public void salir() {
        Toast.makeText(getApplicationContext(), "Configuracion realizada con éxito", Toast.LENGTH_LONG).show();
        Intent i = new Intent();
        setResult(4, i);
        contador++;
        SharedPreferences datos = this.getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = datos.edit();
        editor.putInt("contador", contador);
        editor.commit();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate, plus the user cursor if it is still held.
        if (db != null)
            db.close();

        if (cursor != null)
            cursor.close();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MULTIPLE_PERMISSIONS_REQUEST_CODE) {
            if (validatePermissions(grantResults)) {

                TelephonyManager mngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

                // Checked again before getDeviceId, which needs READ_PHONE_STATE.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    idDevice = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

                } else {

                    idDevice = mngr.getDeviceId();

                }

                SharedPreferences datos = frmConfig.this.getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor;

                editor = datos.edit();

                // The device code is saved under "IMEI" even when it is ANDROID_ID;
                // "estadoPermiso" records that the permissions were granted.
                editor.putString("IMEI", new String(idDevice));
                editor.putBoolean("estadoPermiso", true);
                editor.commit();

            } else {

                // Any denied permission only shows a toast; nothing is stored and the request is
                // not repeated.
                permissionRejected();
            }
        }

    }

    /**
     * Reads grantResults by each entry's position in the permissions field. The positions line up
     * because AlertPermisos requested that same array in that order.
     */
    private boolean validatePermissions(int[] grantResults) {
        boolean validate = false;

        // every requested permission but background location must have a granted result; a missing
        // result counts as denied. Background location is granted apart (Android 11+) or does not
        // exist (before Android 10), so it is denied in this request.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                continue;
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return validate;
            }
        }

        validate = true;
        return validate;

    }

    private void permissionRejected() {
        // Short toast with the rejection text from the string resources.
        Toast.makeText(this, getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback required by ResultListener; any bitmap delivered here is ignored.
     */
    @Override
    public void onResultsSucceeded(Bitmap bmp) {
    }

}
