/*
 * Requests location updates from the GPS and network providers and forwards each fix to a
 * caller-supplied LocationResult with a satellite count and a position type of 1 for GPS or 16 for
 * network. It also listens for GPS status to count satellites in view and in use, and reports
 * event 9 through EventResult when the GPS listener's provider is disabled. getLocation must run
 * first, since it sets the callbacks and the LocationManager that onGpsStatusChanged reads. Flags
 * register each provider's listener at most once per instance.
 */
package com.sms.trackinglite;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.sms.library.clsLog;

import java.util.Iterator;
import java.util.Timer;

 public class MyLocation implements GpsStatus.Listener {
	 public EventResult eventResult;
	 Timer timer1;
	 LocationManager lm;
 	 LocationResult locationResult;
 	 boolean gps_enabled = false;
 	 boolean network_enabled = false;
 	 boolean gps_updates_active = false;
 	 boolean network_updates_active = false;
 	 GpsStatus gpsStatus;
 	 Criteria locationCriteria = null;
 	 /**
 	  * Position type codes passed as the third argument of gotLocation.
 	  */
 	 static final int positionGPS = 1 ;
 	 static final int positionNetwork = 16 ;
 	 static final int satelitesNetwork = 3 ;
 	 static final int eventoGpsLost = 9;
 	 static final int eventoCheckTrama = 17;
 	 private static final int ALARM_REQUEST_CODE_POSICIONES = 5;
 	 int tiempoActualizacion=0;
 	 int metrosActualizacion=0;
 	
 	/**
 	 * Kept as text and rewritten by onGpsStatusChanged; the listeners read the current value at
 	 * each fix.
 	 */
 	public String szSatellitesInUse = "0";
 	public String szSatellitesInView = "0";

     clsLog Log = new clsLog();
     String nameFile = "SMS_log.txt";
 	
     public static abstract class LocationResult{
         public abstract void gotLocation(Location location, String szSatellites, int tipoPosicion);
     }
     
     public static abstract class EventResult {
         public abstract void gotEvento(int evento);
     }
     
  		/** Obtiene la localización según el criterio establecido. */
   public boolean getLocation(Context context, LocationResult result, EventResult evento)
   {
	   // Callbacks are replaced on each call, and the already registered listeners use the new
	   // ones because they read these fields.
	   locationResult=result;
	   eventResult=evento;

       configData config = new configData(context);
       nameFile = config.getNameLog();
	   // Minimum time and distance between updates, both taken from configData.
	   tiempoActualizacion=config.getTiempoActualizacion();
	   metrosActualizacion=config.getMetrosActualizacion();
	   // The manager and the GPS status listener are set up only once per instance.
	   if(lm==null){		   
	       lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	       lm.addGpsStatusListener(this);
	   }
	   
	   //exceptions will be thrown if provider is not permitted.
	   try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	   // If a check throws, its flag keeps its previous value, false at first.
	   try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
	
	   //No hay ningún proveedor está disponible.
	   if(!gps_enabled && !network_enabled)
	    return false;
	
	   if(gps_enabled)
		  if(!gps_updates_active)
		  {
			  //El criterio para seleccionar el mejo proveedor de localización.
			   locationCriteria = new Criteria();
			   locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			   
			   // getBestProvider with enabledOnly true returns the best enabled provider for fine
			   // accuracy, which this listener then receives fixes from.
			   lm.requestLocationUpdates(lm.getBestProvider(locationCriteria, true), tiempoActualizacion, metrosActualizacion, locationListenerGps);
			   // This flag is only ever set to true, so later calls never register again, even
			   // when the configured interval has changed.
			   gps_updates_active = true;
		  }

	   if(network_enabled)
  		  if(!network_updates_active)
  		  {
  			   lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, tiempoActualizacion, metrosActualizacion, locationListenerNetwork);
  			   network_updates_active=true;
  		  }

	   return true;
  }

  LocationListener locationListenerGps = new LocationListener() {
    public void onLocationChanged(Location location) {
        // GPS fixes carry the in-use count, while network fixes carry the in-view count.
        locationResult.gotLocation(location, szSatellitesInUse, positionGPS);
        android.util.Log.d("MyLocation", "locationListenerGps():locationAccuracy=" + location.getAccuracy());
    }
    public void onProviderDisabled(String provider) {
    	// Only the GPS listener reports a lost provider.
    	eventResult.gotEvento(eventoGpsLost);
    }
    public void onProviderEnabled(String provider) {}
    public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

  LocationListener locationListenerNetwork = new LocationListener() {
	    public void onLocationChanged(Location location) {
	        android.util.Log.d("locationListenerNetwork", "onLocationChangedNetwor-locationAccuracy=" + location.getAccuracy());
			locationResult.gotLocation(location, szSatellitesInView, positionNetwork);
	    }
	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

//Eventlistener que verifica si el GPS está habilitado
  public EventResult getEventResult() {
	return eventResult;
  }
  public void setEventResult(EventResult eventResult) {
	this.eventResult = eventResult;
  }		
  
  public void onGpsStatusChanged(int event) {
  	
	// Passing the previous GpsStatus lets the manager refill it; the first call passes null and
	// gets a new object.
	gpsStatus = lm.getGpsStatus(gpsStatus);
  	Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
    int iView = 0;
    int iUse = 0;
    
    if(satellites!= null)
    {
          Iterator<GpsSatellite> sat = satellites.iterator();
          while (sat.hasNext()) {
            GpsSatellite gsat = sat.next();
            iView++;

                 // Every listed satellite counts as in view; only those used in the fix count as
                 // in use.
                 if(gsat.usedInFix())
                          iUse++;

          }
    }
    szSatellitesInView = String.valueOf(iView);
    szSatellitesInUse = String.valueOf(iUse);
  }

  public int getSzSatellitesInUse() {
	  int iSateliteEnUsoInt = 0;
	  
	  // null, "NULL" and "0" give 0; other text is parsed, and non-numeric text throws
	  // NumberFormatException.
	  if(szSatellitesInUse==null || szSatellitesInUse.equals("NULL") || szSatellitesInUse.equals("0")){
		  iSateliteEnUsoInt = 0 ; 
	  }else{
		  iSateliteEnUsoInt = Integer.parseInt(szSatellitesInUse);
	  }		    
	    
	return iSateliteEnUsoInt ;
  }

  public void setSzSatellitesInUse(String szSatellitesInUse) {
    this.szSatellitesInUse = szSatellitesInUse;
  }

}
