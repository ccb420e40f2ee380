/*
 * Drives the frmConfig screen under Robolectric with the device ANDROID_ID fixed to CODIGO,
 * filling its five fields and pressing accept through llenar. The tests check that the mode
 * spinner toggles linea1 and linea2. They check that a valid form stores its settings in the
 * datosUsuario preferences and sends one license request to the inherited servidor stub, and that
 * each invalid field or a missing network stops with its own toast before any request. They also
 * check that the permission dialog stores the IMEI on Android 9, and that back asks before
 * finishing with a result code.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.sms.library.Encriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class frmConfigTest extends ConServicios {

    /**
     * Written as ANDROID_ID before each screen is built; the rejection dialog and the last field
     * of the license request are both expected to carry it.
     */
    static final String CODIGO = "a1b2c3d4e5f60718";
    frmConfig pantalla;


    @Before
    public void abrir() {
        // Set before buildActivity so the value is already in place when frmConfig is created and
        // reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, CODIGO);
        pantalla = Robolectric.buildActivity(frmConfig.class).setup().get();
    }

    /**
     * Each call replaces all five fields and clicks accept on the same pantalla, so repeated calls
     * submit one form in sequence and the latest toast belongs to the last call.
     */
    void llenar(String usuario, String clave, String url, String tiempo, String distancia) {
        ((EditText) pantalla.findViewById(R.id.txtUsuarioK)).setText(usuario);
        ((EditText) pantalla.findViewById(R.id.txtContraseniaK)).setText(clave);
        ((EditText) pantalla.findViewById(R.id.txtURL)).setText(url);
        ((EditText) pantalla.findViewById(R.id.edtTiempo)).setText(tiempo);
        ((EditText) pantalla.findViewById(R.id.txtDistancia)).setText(distancia);
        pantalla.findViewById(R.id.btnAceptar).performClick();
    }

    @Test
    public void elModoMuestraSusFilas() throws Exception {
        Spinner modo = pantalla.findViewById(R.id.spnOpcion);
        // Row n holds the expected visibility of linea1 and linea2 for spinner position n: 0 shows
        // only the first row, 1 only the second, 2 both.
        int[][] visibles = {{View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE}};
        for (int posicion : new int[] {0, 1, 2}) {
            modo.setSelection(posicion);
            // Spinner delivers its selection callback after setSelection returns, so visibility is
            // read only after a Pruebas.esperar round whose condition is already true.
            Pruebas.esperar(() -> true);
            assertEquals(visibles[posicion][0], pantalla.linea1.getVisibility());
            assertEquals(visibles[posicion][1], pantalla.linea2.getVisibility());
        }
    }

    @Test
    public void aceptarGuardaLosAjustesYMuestraLaLicenciaRechazada() throws Exception {
        llenar("usuario", "clave", "http://tracking.example/WS/Service.asmx", "2", "300");
        // The license answer arrives on its own schedule, so the test waits for a showing
        // AlertDialog whose message contains the device code before reading what the stub
        // received.
        Pruebas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(CODIGO));
        // Expected request: the user, the upper-case SHA-1 of the password and the device code,
        // joined by the separator characters in this literal.
        assertEquals("SOAP YOUR_LICENSE_WS_ID¤usuario¥" + Encriptor.getStringMessageDigest("clave", Encriptor.SHA1).toUpperCase() + "¥" + CODIGO,
                servidor.recibidos.get(0));
        SharedPreferences datos = pantalla.getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        // The form takes minutes and the stored value is in seconds: "2" becomes "120", while the
        // raw "2" is also kept under minutos.
        assertEquals("120", datos.getString("time_seconds", null));
        assertEquals("300", datos.getString("distance_meters", null));
        // No spinner choice was made, so these are the values saved for the initial selection,
        // position 2 with options "4".
        assertEquals("4", datos.getString("options", null));
        assertEquals(2, datos.getInt("positionn", -1));
        assertEquals("2", datos.getString("minutos", null));
        // After the rejection, the local user check answers false.
        assertFalse(new OperacionesDB(pantalla).open().consultarUsuarioKontrol());
    }

    @Test
    public void cadaCampoInvalidoMuestraSuAvisoYNoLlamaAlServicio() throws Exception {
        String url = "http://tracking.example/WS/Service.asmx";
        // Each row changes one field of an otherwise valid form and ends with the toast expected
        // for it, in the order the checks run: user, password, URL, URL format, time, time range 1
        // to 5, distance range 100 to 500.
        String[][] casos = {
                {"", "clave", url, "1", "100", "Favor digite el usuario "},
                {"usuario", "", url, "1", "100", "Favor digite la contraseña"},
                {"usuario", "clave", "", "1", "100", "Favor digite la URL"},
                {"usuario", "clave", "no es una url", "1", "100", "Favor digite una URL válida"},
                {"usuario", "clave", url, "", "100", "Complete el campo por favor"},
                {"usuario", "clave", url, "6", "100", "El tiempo debe de estar entre 1 y 5 minutos"},
                {"usuario", "clave", url, "1", "99", "La distancia debe de estar entre 100 y 500 metros"}};
        for (String[] caso : casos) {
            llenar(caso[0], caso[1], caso[2], caso[3], caso[4]);
            assertEquals(caso[5], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected forms may have saved settings.
        assertFalse(Pruebas.preferencias().contains("time_seconds"));
        ConnectivityManager red = (ConnectivityManager) pantalla.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the otherwise valid form must stop at the connection toast.
        shadowOf(red).setActiveNetworkInfo(null);
        llenar("usuario", "clave", url, "1", "100");
        assertEquals("Favor verifíque su conexión a Internet e intente más tarde", ShadowToast.getTextOfLatestToast());
        // Half a second gives any request that was started time to reach the stub, so an empty
        // list means none was sent.
        Thread.sleep(500);
        assertTrue(servidor.recibidos.isEmpty());
    }

    @Test
    public void enAndroid9SinElPermisoDelTelefonoSePuedeAceptarYLosPermisosGuardanElEquipo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to Android 9 by reflection and put back in
        // finally; left changed, it would carry into later tests in the same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            TelephonyManager telefono = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telefono).setDeviceId(Pruebas.IMEI);
            shadowOf(telefono).setReadPhoneStatePermission(false);
            // Rebuilt so the screen starts under the forced version and without the phone
            // permission.
            pantalla = Robolectric.buildActivity(frmConfig.class).setup().get();
            llenar("", "clave", "http://tracking.example/WS/Service.asmx", "1", "100");
            // With an empty user the form still reaches its own validation toast, so the missing
            // phone permission does not block accept.
            assertEquals("Favor digite el usuario ", ShadowToast.getTextOfLatestToast());

            // El usuario concede todo; la ubicacion en segundo plano no existe antes de Android 10
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button leads to a permission request; the test waits until one has been
            // recorded.
            Pruebas.esperar(() -> shadowOf(pantalla).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest pedido = shadowOf(pantalla).getLastRequestedPermission();
            // Every requested permission except background location is answered granted and also
            // granted in the shadow application, so later permission checks agree with the result
            // array.
            int[] resultados = new int[pedido.requestedPermissions.length];
            for (int i = 0; i < resultados.length; i++) {
                boolean fondo = pedido.requestedPermissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                resultados[i] = fondo ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                if (!fondo)
                    shadowOf(pantalla.getApplication()).grantPermissions(pedido.requestedPermissions[i]);
            }
            // Turned on before the result is delivered so the screen can read the device id set
            // above and store it as IMEI.
            shadowOf(telefono).setReadPhoneStatePermission(true);
            pantalla.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
            assertEquals(Pruebas.IMEI, Pruebas.preferencias().getString("IMEI", null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void atrasPreguntaYSaleSegunElUsuarioGuardado() throws Exception {
        // On opening, the screen first shows the background location permission dialog.
        AlertDialog permisos = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(permisos.isShowing());
        assertTrue(shadowOf(permisos).getTitle().toString().contains("ubicación segundo plano"));
        // Result 3 is expected with no saved configuration; for 4, settings are stored through
        // Pruebas.configurar and the screen is rebuilt before back is pressed.
        int[] esperados = {3, 4};
        for (int resultado : esperados) {
            if (resultado == 4) {
                Pruebas.configurar("4", "60", "100");
                pantalla = Robolectric.buildActivity(frmConfig.class).setup().get();
            }
            pantalla.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog salir = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("SALIR", shadowOf(salir).getTitle().toString());
            // Confirming the SALIR dialog finishes the screen; the test waits for isFinishing
            // before reading the result code.
            salir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Pruebas.esperar(pantalla::isFinishing);
            assertEquals(resultado, shadowOf(pantalla).getResultCode());
        }
    }
}
