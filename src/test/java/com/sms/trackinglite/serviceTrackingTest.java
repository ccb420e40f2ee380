/*
 * Exercises serviceTracking and the receivers and services around it under Robolectric, against
 * the inherited servidor stub, whose recorded UDP frames look like "UDP
 * $FNC=<counter>>REV<event>...". iniciarServicio starts the service and registers its binder for
 * bindService, and posicion feeds a GPS fix and runs the main looper. filas reads the row count of
 * status_log or backup_trama, atender runs a self-stopping service to its end, and trama waits for
 * the frame of one event code. destruir stops the service after each test, so tests that stop it
 * themselves set controlador to null.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.ServidorStub;
import tareas.ConnectionChangeReceiver;
import tareas.ConnectionChangeService;
import tareas.EncendidoService;
import tareas.LocationAux;
import tareas.ShutdownReceiver;
import tareas.ShutdownService;
import tareas.serviceLocationLost;

@RunWith(RobolectricTestRunner.class)
public class serviceTrackingTest extends ConServicios {

    Context app = RuntimeEnvironment.getApplication();
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    ServiceController<serviceTracking> controlador;


    @After
    public void destruir() {
        // Destroying runs the service teardown, which the first test shows removes its alarms, so
        // nothing carries into the next test; null means the test already destroyed it.
        if (controlador != null)
            controlador.destroy();
    }

    serviceTracking iniciarServicio(Intent intent) {
        controlador = Robolectric.buildService(serviceTracking.class, intent).create().startCommand(0, 1);
        // Makes bindService calls for serviceTracking connect to this same instance's binder, so
        // components that bind reach the service under test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceTracking.class), controlador.get().onBind(intent));
        return controlador.get();
    }

    /** Posicion del GPS tomada el martes 2024-03-05 a las 12:30:00 (semana GPS 2304, segundo 45000 del dia). */
    void posicion(double latitud, double longitud) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        // Parsed in the JVM default time zone; the frame prefix checked in the first test depends
        // on this fixed time.
        location.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 12:30:00").getTime());
        shadowOf(lm).simulateLocation(location);
        // Location callbacks run on the main looper, so it is idled until the service has handled
        // the fix before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int filas(String tabla) {
        OperacionesDB db = new OperacionesDB(app).open();
        // Any name other than status_log reads backup_trama; the integer in the first column of
        // the first row is taken as the count.
        Cursor c = tabla.equals("status_log") ? db.consultarTamBuffer() : db.consultarTamBufferBKTrama();
        c.moveToFirst();
        int filas = c.getInt(0);
        c.close();
        return filas;
    }

    /**
     * Como Android: el IntentService atiende el intent en su hilo y se destruye en cuanto se detiene
     * solo. Su hilo corre 1 s antes que el principal, que entrega las conexiones. Devuelve las filas
     * de status_log en ese momento.
     */
    int atender(Class<? extends Service> clase, Intent intent) throws Exception {
        ServiceController<? extends Service> servicio = Robolectric.buildService(clase, intent).create().startCommand(0, 1);
        // Gives the service's worker thread its one-second head start before the main looper runs.
        Thread.sleep(1000);
        // Until the service stops itself, the main looper is idled every 50 ms so work posted to
        // it, such as connection callbacks, is delivered.
        while (!shadowOf(servicio.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Read before destroy, so the count reflects what the service wrote while handling the
        // intent.
        int reportados = filas("status_log");
        servicio.destroy();
        return reportados;
    }

    /** Espera la trama con ese estado ("$FNC=<n>>REV<estado>...") en el servidor y la devuelve. */
    String trama(ServidorStub stub, String estado) throws Exception {
        // The dollar sign is escaped because the pattern is a regex; estado is inserted as is, so
        // it must be plain digits such as "01".
        Pruebas.esperar(() -> stub.recibidos.stream().anyMatch(r -> r.matches("UDP \\$FNC=\\d+>REV" + estado + ".*")));
        return stub.recibidos.stream().filter(r -> r.matches("UDP \\$FNC=\\d+>REV" + estado + ".*")).findFirst().get();
    }

    @Test
    public void reportaUnaPosicionQueElServidorConfirma() throws Exception {
        Pruebas.configurar("4", "60", "100");
        serviceTracking servicio = iniciarServicio(new Intent(app, serviceTracking.class));
        assertNotNull(shadowOf(servicio).getLastForegroundNotification());
        posicion(13.6929, -89.2182);
        String trama = trama(servidor, "01");
        // After the counter the frame must hold event 01, GPS week 2304, day 2 for Tuesday and
        // second 45000 of the day, as set in posicion, and it must end with the three status
        // fields at zero and the IMEI.
        assertTrue(trama, trama.startsWith("UDP $FNC=1>REV012304245000") && trama.endsWith("SV=00;CV90=00000;CV91=00000;ID=" + Pruebas.IMEI + "<"));
        Pruebas.esperar(() -> !servicio.socket.strResult.isEmpty());
        // A confirmed frame leaves "1|" plus the IMEI as the socket result, nothing in
        // backup_trama and one row in status_log.
        assertEquals("1|" + Pruebas.IMEI, servicio.socket.strResult.trim());
        assertEquals(0, filas("backup_trama"));
        assertEquals(1, filas("status_log"));
        ShadowAlarmManager alarmas = shadowOf(app.getSystemService(AlarmManager.class));
        // While running, the service keeps an alarm aimed at LocationAux; after destroy no alarm
        // remains.
        assertEquals(LocationAux.class.getName(), shadowOf(alarmas.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        controlador.destroy();
        controlador = null;
        assertTrue(alarmas.getScheduledAlarms().isEmpty());
    }

    @Test
    public void tramaSinRespuestaSeGuardaYSeReenviaTrasUnaConfirmada() throws Exception {
        // La plataforma 2 usa el puerto 56013, donde aun no contesta nadie. Desde Android 10 el IMEI es
        // el ANDROID_ID, de 16 caracteres: la respuesta, cortada a 17, no lo trae entero y vale el contador
        Pruebas.configurar("2", "60", "100").edit().putInt("plataforma", 2).putString("IMEI", "a1b2c3d4e5f60718").commit();
        serviceTracking servicio = iniciarServicio(new Intent(app, serviceTracking.class));
        posicion(13.6929, -89.2182);
        // "-1" marks a send with no answer, after which the frame must be held in backup_trama.
        Pruebas.esperar(() -> servicio.socket.strResult.equals("-1"));
        assertEquals(1, filas("backup_trama"));
        // From here the stub answers on 56013, so the second fix is confirmed.
        ServidorStub tardio = new ServidorStub(0, new File("."), 56013);
        try {
            posicion(13.7029, -89.2182);
            Pruebas.esperar(() -> filas("backup_trama") == 0);
            // The new frame with counter 2 arrives first, then the saved counter-1 frame is
            // resent, emptying backup_trama.
            assertTrue(tardio.recibidos.get(0).startsWith("UDP $FNC=2>REV01"));
            assertTrue(tardio.recibidos.get(1).startsWith("UDP $FNC=1>REV01"));
        } finally {
            tardio.detener();
        }
    }

    @Test
    public void tramasSeguidasSeEnvianCadaUnaYNoCortanElReenvio() throws Exception {
        Pruebas.configurar("4", "60", "100");
        serviceTracking servicio = iniciarServicio(new Intent(app, serviceTracking.class));
        // Dos eventos antes de que corra el primer envio
        CountDownLatch ocupado = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                ocupado.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        servicio.sendEvent(MyLocation.eventoGpsLost, false);
        servicio.sendEvent(MyLocation.eventoCheckTrama, false);
        ocupado.countDown();
        // Both queued events are sent with their own counters: GPS lost as 09 with counter 1, then
        // the check frame as 17 with counter 2.
        assertTrue(trama(servidor, "09").startsWith("UDP $FNC=1>"));
        assertTrue(trama(servidor, "17").startsWith("UDP $FNC=2>"));

        // Dos tramas guardadas: una confirmada las reenvia, 4 s cada una, y otra nueva a mitad no lo corta
        OperacionesDB db = new OperacionesDB(app).open();
        for (String contador : new String[] {"91", "92"})
            db.insertarBKTrama("www.gps-service.example", 56066, "$FNC=" + contador + ">REV01ID=" + Pruebas.IMEI + "<");
        db.close();
        // A confirmed frame for event 32 starts the resend; event 63 is sent about one second
        // later, while the resend is running.
        servicio.sendEvent(32, false);
        trama(servidor, "32");
        long enUnSegundo = System.currentTimeMillis() + 1000;
        Pruebas.esperar(() -> System.currentTimeMillis() > enUnSegundo);
        servicio.sendEvent(63, false);
        List<String> antes = servidor.recibidos.subList(0, servidor.recibidos.indexOf(trama(servidor, "63")));
        // antes holds every frame received before event 63, so frame 92 must have reached the
        // server before 63.
        assertTrue(antes.toString(), antes.contains("UDP $FNC=92>REV01ID=" + Pruebas.IMEI + "<"));
    }

    @Test
    public void lasOpcionesFiltranPorTiempoDistanciaOAmbas() throws Exception {
        // {opcion, ...pasos}: c = cerca (50 m), l = lejos (220 m), t = pasan 61 s; 1/0 = reportada o no
        String[][] casos = {{"1", "l0", "t1", "c0"}, {"2", "c0", "t0", "l1"}, {"4", "c0", "l1", "t1", "c0"}};
        for (String[] caso : casos) {
            Pruebas.configurar(caso[0], "60", "100");
            serviceTracking servicio = iniciarServicio(new Intent(app, serviceTracking.class));
            double latitud = 13.6929;
            posicion(latitud, -89.2182);
            int reportadas = filas("status_log");
            for (int i = 1; i < caso.length; i++) {
                if (caso[i].charAt(0) == 't')
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
                // 0.002 degrees of latitude is about 220 m, over the 100 m setting, and 0.00045 is
                // about 50 m, under it; a time step leaves the latitude as it is.
                latitud += caso[i].charAt(0) == 'l' ? 0.002 : caso[i].charAt(0) == 'c' ? 0.00045 : 0;
                posicion(latitud, -89.2182);
                reportadas += caso[i].charAt(1) - '0';
                assertEquals(caso[0] + " paso " + i, reportadas, filas("status_log"));
            }
            // Each option gets a fresh service; null stops the @After hook from destroying it
            // twice.
            controlador.destroy();
            controlador = null;
        }
    }

    @Test
    public void datosApagadosYApagadoSeReportanPorElBinder() throws Exception {
        SharedPreferences datos = Pruebas.configurar("4", "60", "100");
        // Starting usage 500, with 200 KiB received and 56 KiB sent on mobile, so after shutdown
        // the stored value must be 500 + 200 + 56 = 756.
        datos.edit().putLong("dataUsageSaved", 500).commit();
        ShadowTrafficStats.setMobileRxBytes(200 * 1024);
        ShadowTrafficStats.setMobileTxBytes(56 * 1024);
        iniciarServicio(new Intent(app, serviceTracking.class));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        new ConnectionChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver starts ConnectionChangeService; its intent is taken from the start queue
        // and run through atender.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Handling the network loss writes one status_log row and sends event 32.
        assertEquals(1, atender(ConnectionChangeService.class, intent));
        trama(servidor, "32");

        new ShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Shutdown adds a second row and sends event 63.
        assertEquals(2, atender(ShutdownService.class, intent));
        String apagado = trama(servidor, "63");
        assertEquals(756, datos.getLong("dataUsageSaved", 0));
        assertTrue(apagado, apagado.contains("CV91=01012;"));
    }

    @Test
    public void alEncenderReportaEncendidoUnaVez() throws Exception {
        Pruebas.configurar("4", "60", "100").edit().putString("logo", "logo.png").commit();
        new InicioAutomatico().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Boot starts EncendidoService; once it has set flagEncendidoTelefono, the next started
        // intent is used to start serviceTracking.
        assertEquals(EncendidoService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(EncendidoService.class, intent).create().startCommand(0, 1);
        Pruebas.esperar(() -> Pruebas.preferencias().getBoolean("flagEncendidoTelefono", false));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        iniciarServicio(intent);
        trama(servidor, "64");
        // A second start of the same service, after which only one event 64 frame may exist and
        // the flag must be gone.
        controlador.startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(1, servidor.recibidos.stream().filter(r -> r.contains(">REV64")).count());
        assertFalse(Pruebas.preferencias().contains("flagEncendidoTelefono"));
    }

    @Test
    public void laAlarmaDeCadaMinutoLlegaATareasConfigurables() throws Exception {
        Pruebas.configurar("4", "60", "100");
        // With both providers off, the minute alarm leads to the lost-location service.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        iniciarServicio(new Intent(app, serviceTracking.class));
        // The scheduled alarm's saved intent is handed to LocationAux directly, as the alarm
        // itself would deliver it.
        Intent alarma = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        new LocationAux().onReceive(app, alarma);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceLocationLost.class.getName(), intent.getComponent().getClassName());
        // serviceLocationLost writes one row and sends event 09, the same code as GPS lost.
        assertEquals(1, atender(serviceLocationLost.class, intent));
        trama(servidor, "09");
    }

    @Test
    public void sinReportesEnElTiempoConfiguradoEnviaLaTramaDeControl() throws Exception {
        Pruebas.configurar("4", "60", "100");
        serviceTracking servicio = iniciarServicio(new Intent(app, serviceTracking.class));
        posicion(13.6929, -89.2182);
        // Right after a reported fix, the check must send no event 17 frame.
        servicio.tareasConfigurables();
        Thread.sleep(300);
        assertFalse(servidor.recibidos.stream().anyMatch(r -> r.contains(">REV17")));
        // After 61 s with no report, longer than the 60 s setting, the check sends event 17
        // carrying the last latitude 13.6929 written as +01369290.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        servicio.tareasConfigurables();
        String control = trama(servidor, "17");
        assertTrue(control, control.contains("+01369290"));
    }

    @Test
    public void elVigilanteIniciaElServicioSoloSiNoCorre() {
        // With no running service listed, the receiver starts serviceTracking.
        new MyReceiver().onReceive(app, new Intent());
        assertEquals(serviceTracking.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo corriendo = new ActivityManager.RunningServiceInfo();
        corriendo.service = new ComponentName(app, serviceTracking.class);
        // Once ActivityManager lists serviceTracking as running, a second call starts nothing.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(corriendo));
        new MyReceiver().onReceive(app, new Intent());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
