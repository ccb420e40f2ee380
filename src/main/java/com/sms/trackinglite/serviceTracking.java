/*
 * A foreground service that turns MyLocation fixes and events into stored and sent reports.
 * onCreate opens the preferences, the database and the socket. onStartCommand goes foreground,
 * hooks the location callbacks, arms the LocationAux alarm and sends a pending power-on event.
 * Each fix passes debeReportar; an accepted fix overwrites row 0 of the last-location table and
 * goes out through sendEvent. sendEvent adds a numbered status row, refreshes battery and data
 * figures and sends the frame. ultimaReportada and ultimoReporte are shared by debeReportar,
 * tareasConfigurables and sendEvent. onDestroy undoes the alarm, the listeners and the database.
 */
package com.sms.trackinglite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.sms.library.DistanceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import tareas.EncendidoService;
import tareas.LocationAux;

/**
 * Servicio de rastreo: recibe las posiciones de MyLocation, reporta las que permiten las opciones
 * guardadas en "datosUsuario" (1 por tiempo, 2 por distancia, 4 lo que ocurra primero) y los
 * eventos, guardandolos en status_log y enviandolos con SMSSocket.
 */
public class serviceTracking extends Service {

    /**
     * startForeground needs a nonzero notification id.
     */
    private static final int ID_NOTIFICACION = 1;
    /**
     * Channel id; it is only used on Android 8 and later.
     */
    private static final String CANAL = "serviceTracking";

    /**
     * Clients that bind in the same process get this service instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    SharedPreferences preferencias;
    private OperacionesDB db;
    SMSSocket socket;
    MyLocation myLocation = new MyLocation();
    LocationAux alarma = new LocationAux();
    /**
     * It stays null until the first accepted fix, so debeReportar always accepts the first fix.
     */
    Location ultimaReportada;
    /**
     * elapsedRealtime in milliseconds of the last sendEvent of any kind. It starts at 0, so the
     * first tareasConfigurables check measures from boot.
     */
    long ultimoReporte;
    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public class LocalBinder extends Binder {
        public serviceTracking getService() {
            return serviceTracking.this;
        }
    }

    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location, String szSatellites, int tipoPosicion) {
            if (!debeReportar(location))
                return;
            ultimaReportada = location;
            // Network fixes use MyLocation.satelitesNetwork. For other fixes szSatellites must be
            // numeric, or parseInt throws NumberFormatException.
            guardarUltimaLocation(location, tipoPosicion == MyLocation.positionNetwork ? MyLocation.satelitesNetwork : Integer.parseInt(szSatellites), tipoPosicion);
            // nueva=true makes the report carry the fix's own time, which guardarUltimaLocation
            // just stored.
            sendEvent(tipoPosicion, true);
        }
    };

    MyLocation.EventResult eventResult = new MyLocation.EventResult() {
        @Override
        public void gotEvento(int evento) {
            // Events are reported with the current time and the last stored position.
            sendEvent(evento, false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        preferencias = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        // The database stays open for the service's life and is closed in onDestroy.
        db = new OperacionesDB(this).open();
        socket = new SMSSocket(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs first on every start: a service started with startForegroundService must call
        // startForeground promptly on Android 8 and later.
        iniciarPrimerPlano();
        // MyLocation no vuelve a registrar un proveedor que ya da posiciones
        myLocation.getLocation(this, locationResult, eventResult);
        // The alarm is armed on each start and cancelled in onDestroy.
        alarma.SetAlarm(this);
        if (preferencias.getBoolean("flagEncendidoTelefono", false)) {
            // The flag is removed before the event is sent, so a later start does not report
            // power-on again; commit writes synchronously.
            preferencias.edit().remove("flagEncendidoTelefono").commit();
            sendEvent(EncendidoService.eventoEncendido, false);
        }
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        alarma.CancelAlarm(this);
        // The listeners are removed only when MyLocation holds a LocationManager.
        if (myLocation.lm != null) {
            myLocation.lm.removeUpdates(myLocation.locationListenerGps);
            myLocation.lm.removeUpdates(myLocation.locationListenerNetwork);
            myLocation.lm.removeGpsStatusListener(myLocation);
        }
        // Closing comes after the listeners are removed, so no later fix reaches sendEvent with a
        // closed database.
        db.close();
        stopForeground(true);
        super.onDestroy();
    }

    private void iniciarPrimerPlano() {
        Notification.Builder builder;
        // Notification channels exist from Android 8; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CANAL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CANAL);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(ID_NOTIFICACION, builder.setSmallIcon(R.drawable.gps).setContentTitle(getString(R.string.app_name))
                .setContentText("Rastreo GPS activo").setOngoing(true).build());
    }

    /** Cada minuto (serviceLocationLost): rearma los proveedores y avisa si no hay ninguno o si no se ha reportado nada en time_seconds. */
    public void tareasConfigurables() {
        // A false return means no provider could be armed, which is reported as eventoGpsLost.
        if (!myLocation.getLocation(this, locationResult, eventResult))
            sendEvent(MyLocation.eventoGpsLost, false);
        // With time_seconds "60", no report for over 60000 ms sends eventoCheckTrama, and that
        // sendEvent resets the window. If the value is missing or not numeric, numero gives 0 and
        // each call after any delay fires.
        if (SystemClock.elapsedRealtime() - ultimoReporte > numero("time_seconds") * 1000)
            sendEvent(MyLocation.eventoCheckTrama, false);
    }

    /**
     * Decides whether a fix is reported. Time counts from the last report of any kind, events
     * included; distance counts from the last accepted fix.
     */
    boolean debeReportar(Location location) {
        if (ultimaReportada == null)
            return true;
        // If time_seconds reads as 0, this is always true, and distance_meters at 0 does the same
        // for porDistancia, so every fix is reported.
        boolean porTiempo = SystemClock.elapsedRealtime() - ultimoReporte >= numero("time_seconds") * 1000;
        // DistanceUtil responde en km
        boolean porDistancia = DistanceUtil.distance(ultimaReportada.getLatitude(), ultimaReportada.getLongitude(),
                location.getLatitude(), location.getLongitude()) * 1000 >= numero("distance_meters");
        // With time_seconds 60 and distance_meters 100, a fix 150 m away after 20 s gives time
        // false and distance true. "1" rejects it; "2", "4" or any other value accepts it.
        switch (preferencias.getString("options", "4")) {
            case "1":
                return porTiempo;
            case "2":
                return porDistancia;
            default:
                return porTiempo || porDistancia;
        }
    }

    /**
     * Reads a numeric setting stored as a string; surrounding spaces are trimmed, and a missing or
     * non-numeric value gives 0.
     */
    private long numero(String clave) {
        try {
            return Long.parseLong(preferencias.getString(clave, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void guardarUltimaLocation(Location location, int satelites, int evento) {
        String fecha = formato.format(new Date(location.getTime()));
        // Speed goes from m/s to km/h: 10 m/s gives 36.0.
        double velocidad = location.getSpeed() * 3.6;
        // la fila 0 se crea con la primera posicion y despues solo se actualiza
        if (!db.actualizarUltimaLocation("0", fecha, location.getLongitude(), location.getLatitude(), location.getAltitude(), velocidad, (int) location.getBearing(), satelites, evento))
            db.insertarUltimaLocation(0, fecha, location.getLongitude(), location.getLatitude(), location.getAltitude(), velocidad, (int) location.getBearing(), satelites, evento);
    }

    /**
     * Reporta el evento con la ultima posicion guardada (0,0 si no hay): nueva=true lleva la fecha de
     * esa posicion, false la fecha y hora actuales.
     */
    public void sendEvent(int evento, boolean nueva) {
        String fecha = formato.format(new Date());
        double latitud = 0, longitud = 0, altitud = 0, velocidad = 0;
        int rumbo = 0, satelites = 0;
        Cursor cursor = db.consultarUltamaLocation("0");
        // With no stored position, the report goes out with zero coordinates and the current time.
        if (cursor.moveToFirst()) {
            // Columns are read by position in the order consultarUltamaLocation returns: date,
            // longitude, latitude, altitude, speed, bearing, satellites.
            if (nueva)
                fecha = cursor.getString(1);
            longitud = cursor.getDouble(2);
            latitud = cursor.getDouble(3);
            altitud = cursor.getDouble(4);
            velocidad = cursor.getDouble(5);
            rumbo = cursor.getInt(6);
            satelites = cursor.getInt(7);
        }
        cursor.close();
        cursor = db.consultarUltimoRegistro();
        // The new counter is the first column of the last record plus one, for example 41 becomes
        // 42, or 1 when the table is empty.
        long contador = (cursor.moveToFirst() ? cursor.getLong(0) : 0) + 1;
        cursor.close();
        // The row is stored before sending, with the same counter passed to the socket.
        db.insertarStatus(fecha, longitud, latitud, altitud, velocidad, rumbo, satelites, evento, contador);
        // This must run before strEnviarTramaA, which reads dataUsage and batteryLevel from the
        // preferences.
        guardarDatosEquipo();
        // The host comes from the saved URL, or from configData's default; the port comes from the
        // saved platform (default 0); the IMEI is empty if unset.
        socket.strEnviarTramaA(contador, Uri.parse(preferencias.getString("URL", new configData(this).getUrlWS())).getHost(),
                new configData(this, preferencias.getInt("plataforma", 0)).getPuerto(), preferencias.getString("IMEI", ""),
                fecha, latitud, longitud, altitud, velocidad, rumbo, evento, satelites);
        // Set after each send, so events also restart the time window of debeReportar and
        // tareasConfigurables.
        ultimoReporte = SystemClock.elapsedRealtime();
    }

    /** Datos moviles usados desde que encendio el telefono, en kB. */
    public Long getDatosMobiles() {
        // The totals count since boot; integer division truncates, so 2047 bytes give 1 kB.
        return (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()) / 1024;
    }

    /** Guarda lo que SMSSocket lee para la trama: dataUsage (CV91) y batteryLevel (CV90). */
    private void guardarDatosEquipo() {
        SharedPreferences.Editor editor = preferencias.edit();
        // The figure is the saved base plus the count since boot.
        editor.putLong("dataUsage", preferencias.getLong("dataUsageSaved", 0) + getDatosMobiles());
        // With a null receiver, registerReceiver registers nothing and returns the sticky battery
        // intent.
        Intent bateria = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (bateria != null)
            editor.putString("batteryLevel", String.format("%05d", bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100)));
        // commit writes synchronously, so the values are in place before the socket reads them.
        editor.commit();
    }
}
