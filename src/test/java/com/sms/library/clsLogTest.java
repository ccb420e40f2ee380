/*
 * Checks clsLog. Each entry is appended to a file under sdcard/ with a date line. When there is no
 * network, the error report is queued in the "LogError" preferences. When the network is up, new
 * and queued reports go to the stub through KontrolA036 and the queue empties. Past the size
 * limit, clsLog starts the file over, while ClsLog_NoSize keeps growing.
 */
package com.sms.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sms.trackinglite.ClsLog_NoSize;
import com.sms.trackinglite.ConServicios;
import com.sms.trackinglite.Pruebas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class clsLogTest extends ConServicios {

    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void sdcard() {
        // Las pruebas corren en target/: alli esta el sdcard/ del que escribe la app
        new File("sdcard").mkdirs();
    }

    @Test
    public void agregaLineasConFecha() throws Exception {
        File archivo = new File("sdcard/prueba_log.txt");
        // Deleting the file first means the file holds only this test's two entries.
        archivo.delete();
        new clsLog().appendLog("primera", "prueba_log.txt");
        new clsLog().appendLog("segunda", "prueba_log.txt");
        String texto = new String(Files.readAllBytes(archivo.toPath()), "UTF-8");
        // Each entry is a "Fecha:" line with date and time, the text line and a blank line.
        assertTrue(texto, texto.matches("(?s)Fecha: \\d+-\\d+-\\d+ \\d+:\\d+ \\nprimera\\n\\nFecha: .*\\nsegunda\\n\\n"));
    }

    @Test
    public void sinConexionGuardaElReporteYConConexionLoEnviaTodo() throws Exception {
        ConnectivityManager red = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network, the report is kept in the queue instead of being sent.
        shadowOf(red).setDefaultNetworkActive(false);
        new clsLog().appendLog("Fallo", "prueba_log.txt", "usuario", "Tracking", "1.0", "15", "frmLogin", "Alta", "traza 1", app);
        SharedPreferences cola = app.getSharedPreferences("LogError", Context.MODE_PRIVATE);
        // Fields appear in argument order, with the message after the priority, then the trace and
        // an 8-digit date with time; § closes the record.
        assertTrue(cola.getString("PrefCadena", ""), cola.getString("PrefCadena", "")
                .matches("usuario¦Tracking¦1\\.0¦15¦frmLogin¦Alta¦Fallo¦traza 1¦\\d{8} \\d\\d:\\d\\d:\\d\\d§"));
        String guardado = cola.getString("PrefCadena", "");

        // Con red pero sin el servicio: la cola se queda para la proxima vez
        shadowOf(red).setDefaultNetworkActive(true);
        // The stub is stopped so the network is up but the send fails.
        detenerServicios();
        // AsyncTask work runs inline on the calling thread, so the failed send finishes before the
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new clsLog().appendLog("Sin servicio", "prueba_log.txt", "usuario", "Tracking", "1.0", "15", "frmLogin", "Baja", "traza 3", app);
        // Idling delivers the task's main-thread callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed send must leave the queue exactly as it was.
        assertEquals(guardado, cola.getString("PrefCadena", ""));
        iniciarServicios();

        new clsLog().appendLog("Otro", "prueba_log.txt", "usuario", "Tracking", "1.0", "15", "frmConfig", "Media", "traza 2", app);
        // The queue becomes empty once both reports have been sent.
        Pruebas.esperar(() -> cola.getString("PrefCadena", "x").isEmpty());
        assertEquals(2, servidor.recibidos.size());
        // The new report is sent first and the queued one after it.
        assertTrue(servidor.recibidos.get(0).startsWith("SOAP KontrolA036¤usuario¥Tracking¥1.0¥15¥frmConfig¥Media¥Otro¥traza 2¥"));
        assertTrue(servidor.recibidos.get(1).startsWith("SOAP KontrolA036¤usuario¥Tracking¥1.0¥15¥frmLogin¥Alta¥Fallo¥traza 1¥"));
    }

    @Test
    public void soloClsLogEmpiezaDeNuevoPasadoElLimite() throws Exception {
        // Both classes get the same oversized file in turn.
        for (clsLog log : new clsLog[] {new clsLog(), new ClsLog_NoSize()}) {
            File archivo = new File("sdcard/grande_log.txt");
            try (RandomAccessFile grande = new RandomAccessFile(archivo, "rw")) {
                // A 2 MiB file is already past clsLog's limit.
                grande.setLength(2 * 1048576);
            }
            log.appendLog("linea", "grande_log.txt");
            // Only ClsLog_NoSize ends up longer than 2 MiB; clsLog starts over, so its file ends
            // up shorter.
            assertEquals(log.getClass().getSimpleName(), log instanceof ClsLog_NoSize, archivo.length() > 2 * 1048576);
        }
    }
}
