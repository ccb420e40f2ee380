package com.sms.trackinglite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Ayudas de las pruebas: el host (hilo principal) y un dispositivo ya configurado. */
public final class Pruebas {

    public static final String IMEI = "358240051111110";

    /** Procesa el hilo principal (AsyncTask, listeners) hasta que se cumpla la condicion. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; !condicion.getAsBoolean(); i++) {
            if (i > 600)
                throw new AssertionError("La condicion no se cumplio en 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences preferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
    }

    /** Usuario guardado y ajustes como los guardan frmConfig y frmLogin. */
    public static SharedPreferences configurar(String opciones, String segundos, String metros) {
        Context app = RuntimeEnvironment.getApplication();
        OperacionesDB db = new OperacionesDB(app).open();
        db.insertarUsuarioKontrol("usuario", "clave", "http://tracking.example/WS/Service.asmx");
        db.close();
        preferencias().edit().putString("IMEI", IMEI).putString("URL", new configData(app).getUrlWS()).putInt("plataforma", 0)
                .putString("options", opciones).putString("time_seconds", segundos).putString("distance_meters", metros).commit();
        return preferencias();
    }
}
