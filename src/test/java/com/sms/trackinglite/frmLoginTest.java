/*
 * Runs frmLogin under Robolectric against the inherited servidor stub, with the phone permission
 * granted and a fixed ANDROID_ID. Without stored configuration the screen finishes at once with
 * result 5. With it, the screen requests the license, shows the rejection with the device code and
 * schedules a 10-second repeating alarm for MyReceiver. With the network removed through sinRed,
 * it starts serviceTracking offline and its buttons and back key finish with result codes; that
 * offline start is also used to check the GPS-off dialog and the download and display of a stored
 * logo.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class frmLoginTest extends ConServicios {

    Context app = RuntimeEnvironment.getApplication();


    @Before
    public void permisos() {
        // Granted before each test so the screen can read phone data; the ANDROID_ID is the code
        // the rejection dialog is expected to show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * A null active network sends the screen down its offline path, so these tests make no license
     * request.
     */
    void sinRed() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void sinUsuarioVaAConfiguracion() {
        frmLogin pantalla = Robolectric.buildActivity(frmLogin.class).setup().get();
        // No Pruebas.configurar call here, so the screen has no saved settings and finishes right
        // away with 5.
        assertEquals(5, shadowOf(pantalla).getResultCode());
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void conUsuarioConsultaLaLicenciaYMuestraElRechazo() throws Exception {
        Pruebas.configurar("4", "60", "100");
        Robolectric.buildActivity(frmLogin.class).setup();
        Pruebas.esperar(() -> ShadowDialog.getLatestDialog() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("a1b2c3d4e5f60718"));
        assertTrue(servidor.recibidos.stream().anyMatch(r -> r.startsWith("SOAP YOUR_LICENSE_WS_ID¤usuario¥")));
        // Among all scheduled alarms, one must repeat every 10000 ms and carry an intent for
        // MyReceiver.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.interval == 10000 && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(MyReceiver.class.getName())));
    }

    @Test
    public void sinRedIniciaElServicioYSusBotonesSalen() {
        Pruebas.configurar("4", "60", "100");
        sinRed();
        // Expected result per round: cancel gives 3 and also stops the service, configure gives 5,
        // back gives 3.
        int[] resultados = {3, 5, 3};
        for (int boton = 0; boton < 3; boton++) {
            // A fresh screen each round, since every button finishes the screen it is pressed on.
            frmLogin pantalla = Robolectric.buildActivity(frmLogin.class).setup().get();
            assertEquals("Servicio iniciado en modo Offline.", ShadowToast.getTextOfLatestToast());
            assertEquals("Iniciado", ((Button) pantalla.findViewById(R.id.btnActive)).getText().toString());
            // getNextStartedService takes the start off the queue, so each round sees only the
            // start made by its own screen.
            assertEquals(serviceTracking.class.getName(), shadowOf(pantalla.getApplication()).getNextStartedService().getComponent().getClassName());
            if (boton == 0) {
                pantalla.findViewById(R.id.btnCancel).performClick();
                assertEquals(serviceTracking.class.getName(), shadowOf(pantalla).getNextStoppedService().getComponent().getClassName());
            } else if (boton == 1) {
                pantalla.findViewById(R.id.btnConfigurar).performClick();
            } else {
                pantalla.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            assertEquals(resultados[boton], shadowOf(pantalla).getResultCode());
            assertTrue(pantalla.isFinishing());
        }
    }

    @Test
    public void gpsApagadoMuestraElAviso() {
        Pruebas.configurar("4", "60", "100");
        sinRed();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(frmLogin.class).setup();
        assertEquals("Activación de GPS", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void elLogoGuardadoSeDescargaYSeMuestra() throws Exception {
        Pruebas.configurar("4", "60", "100");
        sinRed();
        frmLogin pantalla = Robolectric.buildActivity(frmLogin.class).setup().get();
        // With no logo preference, the default image shows and the logo view is gone.
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.imageViewLogoDefecto).getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.imageViewLogo).getVisibility());

        // commit writes synchronously, so the screen built below already sees the logo name.
        Pruebas.preferencias().edit().putString("logo", "logo.png").commit();
        // Expected download target: the external storage path, then the folder name from
        // configData, then the file name.
        File archivo = new File(Environment.getExternalStorageDirectory().getPath() + new configData(app).getNameFolderSMS() + "logo.png");
        pantalla = Robolectric.buildActivity(frmLogin.class).setup().get();
        ImageView logo = pantalla.findViewById(R.id.imageViewLogo);
        View defecto = pantalla.findViewById(R.id.imageViewLogoDefecto);
        // The download finishes later; the default image turning INVISIBLE marks that the logo has
        // been shown.
        Pruebas.esperar(() -> defecto.getVisibility() == View.INVISIBLE);
        assertTrue(archivo.isFile());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertTrue(servidor.recibidos.contains("GET /imagenes/logo.png"));
    }
}
