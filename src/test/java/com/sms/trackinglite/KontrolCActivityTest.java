/*
 * KontrolCActivity opens frmLogin when it starts and routes each result it gets back: 1 and 4
 * reopen frmLogin, 5 opens frmConfig and 3 finishes the activity.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KontrolCActivityTest {

    @Test
    public void abreElLoginYSigueSusResultados() {
        KontrolCActivity activity = Robolectric.buildActivity(KontrolCActivity.class).setup().get();
        ShadowActivity sombra = shadowOf(activity);
        Intent abierta = sombra.getNextStartedActivityForResult().intent;
        assertEquals(frmLogin.class.getName(), abierta.getComponent().getClassName());
        int[] resultados = {1, 4, 5};
        Class<?>[] pantallas = {frmLogin.class, frmLogin.class, frmConfig.class};
        for (int i = 0; i < resultados.length; i++) {
            // Each result is answered against the last opened intent, and the next started
            // activity must be the expected screen.
            sombra.receiveResult(abierta, resultados[i], new Intent());
            abierta = sombra.getNextStartedActivityForResult().intent;
            assertEquals(pantallas[i].getName(), abierta.getComponent().getClassName());
        }
        // Result 3 opens nothing and finishes the activity.
        sombra.receiveResult(abierta, 3, new Intent());
        assertTrue(activity.isFinishing());
    }
}
