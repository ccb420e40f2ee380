/*
 * FirebaseInstanceService saves the current token as "fcmToken" and registers it with the device's
 * IMEI through Tracking002. GCMIntentService starts serviceTracking when a message with a data
 * payload arrives.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ConServicios {

    @Test
    public void elTokenNuevoSeGuardaYSeRegistraConElEquipo() throws Exception {
        // Saves the IMEI and URL that the registration reads.
        Pruebas.configurar("4", "60", "100");
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(FirebaseInstanceService.class).create().startCommand(0, 1);
        assertEquals(token, Pruebas.preferencias().getString("fcmToken", null));
        Context app = RuntimeEnvironment.getApplication();
        // Registration runs in the background; saving registration_id marks it done.
        Pruebas.esperar(() -> app.getSharedPreferences("FirebaseInstanceService", Context.MODE_PRIVATE).contains("registration_id"));
        // The payload carries the IMEI, the token, the platform name, 0 and a version field.
        assertEquals("SOAP Tracking002¤" + Pruebas.IMEI + "¥" + token + "¥Android¥0¥version", servidor.recibidos.get(0));
        assertEquals(Pruebas.IMEI, app.getSharedPreferences("FirebaseInstanceService", Context.MODE_PRIVATE).getString("user", null));
    }

    @Test
    public void unMensajeIniciaElServicio() {
        Intent mensaje = new Intent().putExtra("data", "{\"title\":\"Aviso\",\"body\":\"Iniciar rastreo\"}");
        // The "data" extra holds the JSON title and body of the message.
        Robolectric.buildService(GCMIntentService.class, mensaje).create().startCommand(0, 1);
        assertEquals(serviceTracking.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
