/*
 * RespaldarBaseRespaldoListener copies the app database from the data directory into
 * Downloads/RESPALDOS_DB and reports the outcome with a toast. The test first removes the database
 * to get the error toast. It then creates the database, places it where the listener reads, and
 * checks the success toast, one copy, its name pattern and that its bytes match.
 */
package com.sms.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.sms.trackinglite.OperacionesDB;
import com.sms.trackinglite.Pruebas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class RespaldoTest {

    @Test
    public void copiaLaBaseExistenteEnDescargasYAvisaSiNoHay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Downloads folder is created so the listener has a parent for RESPALDOS_DB.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        File respaldos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RESPALDOS_DB");
        // This is the path under the data directory that the listener reads, which is not where
        // getDatabasePath puts the file.
        File base = new File(Environment.getDataDirectory(), "data/com.sms.trackinglite/databases/SMSTracking");
        base.delete();

        new RespaldarBaseRespaldoListener(activity).execute();
        // The listener runs asynchronously; the main looper is idled until a toast appears.
        Pruebas.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error al interntar hacer el respaldo", ShadowToast.getTextOfLatestToast());

        new OperacionesDB(activity).open().close();
        base.getParentFile().mkdirs();
        // The database OperacionesDB just created is copied to the path the listener reads.
        Files.copy(activity.getDatabasePath("SMSTracking").toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
        new RespaldarBaseRespaldoListener(activity).execute();
        // A count of 2 waits for the second run's toast, not the first one's.
        Pruebas.esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("El respaldo se ha generado con exito", ShadowToast.getTextOfLatestToast());
        File[] copias = respaldos.listFiles();
        assertEquals(1, copias.length);
        // sin ':' en el nombre, que las memorias FAT no aceptan
        assertTrue(copias[0].getName(), copias[0].getName().matches("\\d\\d-\\d\\d-\\d{4} \\d+-\\d\\d-\\d\\d [AP]M_trackingLite\\.db"));
        assertArrayEquals(Files.readAllBytes(base.toPath()), Files.readAllBytes(copias[0].toPath()));
    }
}
