package com.sms.trackinglite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Administrador de Base de Datos en el cual se definen
 * la creacion inicial de la base de datos,
 * las tablas que serán usadas, y cargar las definiciones.
 *
 */
public class ManagerDB extends SQLiteOpenHelper {

	//Nombre de la aplicación
	private static final String TAG = "SMSTracking";

	//Versión de la base de datos
	private static final int databaseVersion = 10;

	//Elementos de Base de Datos
	private static final String databaseName = "SMSTracking";

	static final String app = "SMSTracking";

	/**
	 * Constructor de ManagerDB
	 * @param context Contexto de la aplicación
	 */
	public ManagerDB(Context context){
		super(context, databaseName, null, databaseVersion); //Se crea la base de datos
	}

	/**
	 * Ejecuta las sentencias de definición de tablas que son usadas
	 * @param database Base de datos a utilizar
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		try{
			database.execSQL(crearTablaTablaStatusLog);
			database.execSQL(crearTablaUserKontrol);
			database.execSQL(crearTablaTablaUltimaLocation);
			database.execSQL(crearTablaBKTramas);
		}catch(Exception e){
			Log.i(TAG, "Error al abrir o crear la base de datos" + e);
		}
	}

	/**
	 * Analiza la actualización de la base de datos respecto a su versionamiento, si es el caso se borran las tablas existentes
	 * y se crean de nuevo con la onCreate
	 * @param database Base de datos a utilizar
	 * @param lastVersion Ultima Versión de base de datos
	 * @param newVersion Nueva Versión de base de datos
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int lastVersion, int newVersion) {
		if (newVersion > lastVersion){
			try{
				//La tabla userKontrol se conserva entre actualizaciones
				database.execSQL(dropTablaStatusLog);
				database.execSQL(dropTablaUltimaLocation);
				database.execSQL(dropTablaBKTramas);

				onCreate(database);
			}catch(Exception e){
				Log.i(TAG, "Error al abrir o crear la base de datos" + e);
			}
		}
	}

	//Syntax de creación de Tablas
	private static final String crearTablaBKTramas = "create table if not exists " +
			"backup_trama(" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"host string, " +
			"puerto integer, " +
			"trama string" + ");";

	//Syntax de creación de Tablas
	private static final String crearTablaTablaStatusLog = "create table if not exists " +
			"status_log(" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"dategps string, " +
			"longitude double NULL," +
			"latitude double NULL, " +
			"altitude double NULL, " +
			"velocidad double, " +
			"direccion int, " +
			"numSatelites int, " +
			"evento int," +
			"numeroTrama long" + ");";

	//Syntax de creación de Tablas
	private static final String crearTablaUserKontrol =
			"create table if not exists " +
					"userKontrol(" +
					"userid text not null, " +
					"password text not null, " +
					"URL text not null" +
					");";


	//Syntax de creación de Tablas
	private static final String crearTablaTablaUltimaLocation = "create table if not exists " +
			"ultima_location(" +
			"id INTEGER PRIMARY KEY, " +
			"dategps string, " +
			"longitude double NULL," +
			"latitude double NULL, " +
			"altitude double NULL, " +
			"velocidad double, " +
			"direccion int, " +
			"numSatelites int, " +
			"evento int" + ");";


	private static final String dropTablaBKTramas = "drop table if exists backup_trama;";
	//estas tablas las crea cuando se instala la aplicacion o se actualiza la versión
	private static final String dropTablaStatusLog = "drop table if exists status_log;";
	private static final String dropTablaUltimaLocation = "drop table if exists ultima_location;";
	private static final String dropTablaUserKontrol = "drop table if exists userKontrol;";
}
