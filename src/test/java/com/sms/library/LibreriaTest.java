/*
 * Checks library helpers against the local stub services from ConServicios: WebService.invocarWS
 * replies and its failure value, DistanceUtil in kilometres, miles and nautical miles, rounding,
 * two-digit padding, SHA-1 hex, and Connectivity following the active network.
 */
package com.sms.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sms.trackinglite.ConServicios;
import com.sms.trackinglite.Pruebas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LibreriaTest extends ConServicios {



    @Test
    public void invocarWSDevuelveLaRespuestaDelServicio() {
        String url = "http://www.tracking-service.example/TrackingWS/Service.asmx";
        // The first call uses the default timeout, the second passes 5000 ms; both expect the
        // stub's reply.
        assertEquals("¥1", WebService.invocarWS("Tracking002¤equipo¥token", "", url));
        assertEquals("¥1", WebService.invocarWS("KontrolA036¤a<b&c", "", url, 5000));
        // The stub records the text it decoded, so the XML special characters in the message
        // arrive unchanged.
        assertTrue(servidor.recibidos.contains("SOAP KontrolA036¤a<b&c"));
    }

    @Test
    public void invocarWSSinServicioDevuelveMenos400() {
        // A refused port and an unknown host both give "-400"; the 2000 ms timeout bounds the
        // wait.
        assertEquals("-400", WebService.invocarWS("Tracking002¤x", "", "http://localhost:9/WS/Service.asmx", 2000));
        assertEquals("-400", WebService.invocarWS("Tracking002¤x", "", "http://host-desconocido.example/WS", 2000));
    }

    @Test
    public void distancias() {
        assertEquals(0, DistanceUtil.distance(13.7, -89.2, 13.7, -89.2), 0);
        // Un grado de latitud: 60 millas nauticas
        assertEquals(111.19, DistanceUtil.distance(0, 0, 1, 0), 0.01);
        assertEquals(69.09, DistanceUtil.distance(0, 0, 1, 0, 'M'), 0.01);
        assertEquals(60.0, DistanceUtil.distance(0, 0, 1, 0, 'N'), 0.01);
        // Dos puntos a un centimetro: el coseno redondeado pasa de 1
        assertEquals(0, DistanceUtil.distance(13.6018, -89.2182, 13.6018, -89.2182001), 0.001);
    }

    @Test
    public void funcionesYEncriptor() {
        // 19.4261 rounded to 2 decimals gives 19.43, and an exact match is required.
        assertEquals(19.43, Funciones.Redondear(19.4261, 2), 0);
        // Values below 10 get a leading zero; two-digit values are returned as they are.
        assertEquals("07", new Funciones().checkDigit_DP(7));
        assertEquals("12", new Funciones().checkDigit_DP(12));
        // The SHA-1 of "abc" is expected as 40 lowercase hex characters.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Encriptor.getStringMessageDigest("abc", Encriptor.SHA1));
    }

    @Test
    public void conectividadSegunLaRedActiva() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Connectivity.isConnectedToInternet(app));
        // With no active network, the helper reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isConnectedToInternet(app));
    }
}
