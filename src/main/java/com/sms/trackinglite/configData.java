/*
 * Holds the app's fixed settings: log file name, web service address and ids, UDP port, and a few
 * filters. Both constructors read the package versionName to build the log file name. Only the
 * two-argument constructor chooses the service ids and port from a platform number. SMSSocket
 * creates it with one argument and reads only the log name and the status-log flag.
 */
package com.sms.trackinglite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class configData {
	String UrlLogo = "http://www.gps-service.example/imagenes/";
	private int puerto;
	private String nameLog; // Nombre del Log de ejecucion
	private String urlWS = "http://www.gps-service.example/TrackWS/Service.asmx";// Ruta web service configuracion
	private String idWSConfiguracion;
	private String idWSGCM;
	int plataforma;
	/**
	 * No constructor changes this, so status logging stays off unless set_enable_statuslog is
	 * called on the same instance.
	 */
	boolean enableStatusLog = false;
	String idWSLicencias = "YOUR_LICENSE_WS_ID"; 
	String NameFolderSMS="/SMS/Recursos/Imagenes/"; 
	/**
	 * These three values start at 0 and change only through their setters.
	 */
	int filtroSatelites = 0;
	private int tiempoActualizacion=0;
	private int metrosActualizacion=0;
	
	
	private Context context;

	public configData(Context context){
		this.context=context;
		PackageInfo pInfo;
		String version="";
		try {
			// If the package lookup fails, the version stays empty and the log name becomes
			// "SMSTracking_log.txt".
			pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		// This constructor leaves puerto at 0, plataforma at 0 and idWSConfiguracion and idWSGCM
		// null, even though platform 0 has its own values in the other constructor.
		setNameLog("SMSTracking"+version+"_log.txt");
	}	
	
	public configData(Context context,int plataformaA){
		this.context=context;
		PackageInfo pInfo;
		String version="";
		try {
			pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		setNameLog("SMSTracking"+version+"_log.txt");
		plataforma = plataformaA;
		// Platform 0 uses port 56066, platform 2 uses 56013, and any other value uses 56014 with
		// the default ids.
		if (plataforma == 0) {		
			idWSConfiguracion = "YOUR_CONFIG_WS_ID_PERSONAL";
			idWSLicencias= "YOUR_LICENSE_WS_ID";
			idWSGCM = "YOUR_GCM_WS_ID_PERSONAL"; 
			setPuerto(56066);
		} else if (plataforma == 2) {		
			idWSConfiguracion = "YOUR_CONFIG_WS_ID_PERSONAL";
			idWSLicencias= "YOUR_LICENSE_WS_ID";
			idWSGCM = "YOUR_GCM_WS_ID_PERSONAL"; 
			setPuerto(56013);
		} else { 
					
			idWSConfiguracion = "YOUR_CONFIG_WS_ID_DEFAULT";
			idWSLicencias= "YOUR_LICENSE_WS_ID";
			idWSGCM = "YOUR_GCM_WS_ID_DEFAULT";

			setPuerto(56014);
		}
	}


	public String getNameFolderSMS() {
		return NameFolderSMS;
	}

	public void setNameFolderSMS(String nameFolderSMS) {
		NameFolderSMS = nameFolderSMS;
	}

	public String getUrlLogo() {
		return UrlLogo;
	}

	public void setUrlLogo(String urlLogo) {
		UrlLogo = urlLogo;
	}

	public int getPuerto() {
		return puerto;
	}

	public void setPuerto(int puerto) {
		this.puerto = puerto;
	}

	public int getPlataforma() {
		return plataforma;
	}

	public String getNameLog() {
		return nameLog;
	}

	public void setNameLog(String nameLog) {
		this.nameLog = nameLog;
	}

	public String getUrlWS() {
		return urlWS;
	}

	public void setUrlWS(String urlWS) {
		this.urlWS = urlWS;
	}

	public String getIdWSConfiguracion() {
		return idWSConfiguracion;
	}

	public void setIdWSConfiguracion(String idWSConfiguracion) {
		this.idWSConfiguracion = idWSConfiguracion;
	}
	
	public String getIdWSLicencias() {
		return idWSLicencias;
	}

	public void setIdWSLicencias(String idWSLicencias) {
		this.idWSLicencias = idWSLicencias;
	}

	public boolean is_enable_statuslog() {
		return enableStatusLog;
	}

	public void set_enable_statuslog(boolean enable_statuslog) {
		this.enableStatusLog = enable_statuslog;
	}	
	
	public String getIdWSGCM() {
		return idWSGCM;
	}

	public void setIdWSGCM(String idWSGCM) {
		this.idWSGCM = idWSGCM;
	}	
	
	public int getFiltroSatelites() {
		return filtroSatelites;
	}

	public void setFiltroSatelites(int filtroSatelites) {
		this.filtroSatelites = filtroSatelites;
	}	
	
	public int getTiempoActualizacion() {
		return tiempoActualizacion;
	}

	public void setTiempoActualizacion(int tiempoActualizacion) {
		this.tiempoActualizacion = tiempoActualizacion;
	}
	
	public int getMetrosActualizacion() {
		return metrosActualizacion;
	}

	public void setMetrosActualizacion(int metrosActualizacion) {
		this.metrosActualizacion = metrosActualizacion;
	}
	

	public static class constantes {
		public final static String URL_KONTROL = "http://www.gps-service.example/TrackWS/Service.asmx";
	}

}
