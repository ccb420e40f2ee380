package com.sms.trackinglite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Clase de Operaciones de Base de Datos que utilizan las diferentes tablas de 
 * la base de datos para hacer consultas y almacenamiento de información.
 * 
 */
public class OperacionesDB {
	private static final String tablaBKTrama = "backup_trama";
	private static final String TablaStatusLog = "status_log";
	private static final String tablaUltimaLocation = "ultima_location";

	//TABLA USUARIOS
	private static final String tablaUsuarioKontrol = "userKontrol";

	private boolean estado = false;

	private ManagerDB dbHelper;
	private Context context;
   	private SQLiteDatabase database;

   /** 
   * Constructor de la clase de la base de datos
   *  @param context
   */
	public OperacionesDB(Context context) {
		this.context = context;
    }
   
   /**
    * Abre la base de datos
    * @return este objeto de tipo OperacionesDB
    * @throws SQLException
    */
	public OperacionesDB open()
         throws SQLException {
		dbHelper = new ManagerDB(context);
		database = dbHelper.getWritableDatabase();
        return this;
    }


   /**
    * Cierra la base de datos
    */
	public void close() {
      dbHelper.close();
    }


   /**
    * Inserta información en la tabla de la base de datos correspondiente al registro de status_log del dispositivo
    * @param szFecha Fecha del GPS
    * @param szLongitud Longitud del GPS
    * @param szLatitud Latitud del GPS
    * @param szVelocidad Velocidad del GPS
    * @param szDireccion Dirección del GPS
    * @param szSatellites Satelites del GPS
    * @param szEvento Eventos del GPS
    * @param iNumeroTrama número de Tramas
    * @return
    */
	public boolean insertarStatus(String szFecha, double szLongitud, double szLatitud,double szAltitud, double szVelocidad, int szDireccion, int szSatellites, int szEvento, long iNumeroTrama ) {
         ContentValues cv = new ContentValues();
         cv.put("dategps", szFecha);
         cv.put("longitude", szLongitud);
         cv.put("latitude", szLatitud);
         cv.put("altitude", szAltitud);
         cv.put("velocidad", szVelocidad);
         cv.put("direccion", szDireccion);
         cv.put("numSatelites", szSatellites);
         cv.put("evento", szEvento);
         cv.put("numeroTrama", iNumeroTrama);
              
         return database.insert(TablaStatusLog, null, cv) > 0;
     }

    protected boolean insertarBKTrama(String host, int puerto, String trama ) {
        ContentValues cv = new ContentValues();
        cv.put("host", host);
        cv.put("puerto", puerto);
        cv.put("trama", trama);

        return database.insert(tablaBKTrama, null, cv) > 0;
    }

   /**
    * Inserta información a la tabla de ultima_location de la base de datos
    * @param szId Id de ultima_location (siempre es 0)
    * @param szFecha Fecha de la última ubicación registrada
    * @param szLongitud Longitud de la última ubicación registrada
    * @param szLatitud Latitud de la última ubicación registrada
    * @param szAltitud Altitud de la última ubicación registrada
    * @param szVelocidad Velocidad de la última ubicación registrada
    * @param szDireccion Dirección de la última ubcación registrada
    * @param szSatellites Satelites de la última ubicación registrada
    * @param szEvento Evento de la última ubicación registrada
    * @return true si se insertó
    */
	protected boolean insertarUltimaLocation(int szId, String szFecha, double szLongitud, double szLatitud, double szAltitud, double szVelocidad, int szDireccion, int szSatellites, int szEvento) {
         ContentValues cv = new ContentValues();
         cv.put("id", szId);
         cv.put("dategps", szFecha);
         cv.put("longitude", szLongitud);
         cv.put("latitude", szLatitud);
         cv.put("altitude", szAltitud);
         cv.put("velocidad", szVelocidad);
         cv.put("direccion", szDireccion);
         cv.put("numSatelites", szSatellites);
         cv.put("evento", szEvento);
                      
         return database.insert(tablaUltimaLocation, null, cv) > 0;
     }

   /**
    * Obtiene un cursor de las consultas de la tabla ultima_location
    * @return cursor a través del query de consulta a la base de datos
    */
	public Cursor consultarUltimaLocation(){
		String sqlQuery="select count(*) cantidad from " + tablaUltimaLocation ;		
		return database.rawQuery(sqlQuery, null);
	}

   /**
    * Obtiene un ursor de la consulta por el id a la tabla de ultima_location
    * @param szId
    * @return cursor de la consulta a la base de datos
    */
	public Cursor consultarUltamaLocation(String szId){
		String[] selectionArgs = {szId};
		String sqlQuery="select * from " + tablaUltimaLocation + " where id = ?" ;		
		return database.rawQuery(sqlQuery, selectionArgs);
	}

   /**
    * Obtiene un cursor de la consulta a la tabla status_log
    * @return cursor de la consulta a la base de datos
    */
   public Cursor consultarTamBuffer(){
      String sqlQuery="select count(*) cantidad from " + TablaStatusLog ;
      return database.rawQuery(sqlQuery, null);
   }

    /**
     * Obtiene un cursor de la consulta a la tabla backup_trama
     * @return cursor de la consulta a la base de datos
     */
    public Cursor consultarTamBufferBKTrama(){
        String sqlQuery="select count(*) cantidad from " + tablaBKTrama ;
        return database.rawQuery(sqlQuery, null);
    }

   /**
    * Obtiene un cursor de la consulta a la tabla status_log 
    * @return cursor de la consulta que nos indica el ultimo id 
    */
   public Cursor consultarUltimoRegistro(){
         String sqlQuery="select max(id) maximo from " + TablaStatusLog ;		
         return database.rawQuery(sqlQuery, null);
 	}

    /**
    * Borra el registro por el id a la tabla de status log
    * @param idTrama
    * @return true si la trama fue borrada exitosamente
    */
	protected boolean deleteStatus(int idTrama) {
        return database != null && database.isOpen()
                && database.delete(TablaStatusLog,		"id = ?",		new String[] { String.valueOf(idTrama)}) > 0;
    }

    /**
    * Borra el registro por el id a la tabla de Backup de Tramas
    * @param idTrama
    * @return true si la trama fue borrada exitosamente
    */
    protected boolean deleteBKtrama(int idTrama) {
        return database != null && database.isOpen()
                && database.delete(tablaBKTrama,		"id = ?",		new String[] { String.valueOf(idTrama)}) > 0;
    }

	/**
	* Consulta los status logs para ser despues enviados por el socket a la plataforma
	* @return cursor de la consulta a la base de datos
	*/
	public Cursor consultarStatusLog(){
         String sqlQuery="select * from " + TablaStatusLog + " order by id asc" ;
         return database.rawQuery(sqlQuery, null);
	}

    /**
     * Consulta el backup de tramas de la tabla backup_trama
     * @return cursor de la consulta a la base de datos
     */
    public Cursor consultarBKTrama(){
        String sqlQuery="select * from " + tablaBKTrama ;
        return database.rawQuery(sqlQuery, null);
    }

	/**
	* Obtiene todos los usuarios clientes de la base de datos
	* @return cursor de la consulta 
	*/
	public Cursor obtenerUsuarioKontrol(){
		String sqlQuery="SELECT userid AS _id, password, URL FROM " + tablaUsuarioKontrol + " as u;" ;		
		return database.rawQuery(sqlQuery, null);
	}

	/**
	 * Consulta el cliente de la base de datos para determinar su id de cliente y url
	 * @return estado Regresa un boolean si la consulta devolvió datos
	 */
	public boolean consultarUsuarioKontrol(){
        Cursor cursor = null;

        try {
            String sqlQuery = "SELECT userid AS _id, password, URL from " + tablaUsuarioKontrol;
            cursor = database.rawQuery(sqlQuery, null);
            if(cursor.getCount() == 0) { // no hay datos
                estado = false;
            }
            else { // existe cliente
                estado = true;
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return estado;
	}

	/**
	 * Consulta el cliente de la base de datos para determinar su id de cliente y url
	 * @return estado Regresa un boolean si la consulta devolvió datos
	 */
	protected boolean consultarByidUsuarioKontrol(String usuario){
        Cursor cursor = null;

        try {
            String sqlQuery = "SELECT userid AS _id from " + tablaUsuarioKontrol + " where userid=?";
            String[] param={usuario};
            cursor = database.rawQuery(sqlQuery, param);
            if(cursor.getCount() == 0) { // no hay datos
                estado = false;
            }
            else { // existe cliente
                estado = true;
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return estado;

	}

	/**
	 * Inserta información al cliente en la base de datos
	 * @param usuario Cliente
	 * @param password Contraseña del usuario del cliente
	 * @param URL Url del cliente
	 * @return true si se insertó
	 */
	protected boolean insertarUsuarioKontrol(String usuario, String password, String URL) {
		
		eliminarUsuario(usuario);
		
         ContentValues cv = new ContentValues();
         cv.put("userid", usuario);
         cv.put("password", password);
         cv.put("URL", URL);
         
         return database.insert(tablaUsuarioKontrol, null, cv) > 0;
     }

	/**
	 * Elimina al usuario de la base de datos
	 * @param usuario
	 * @return
	 */
	public boolean eliminarUsuario(String usuario){
		return database.delete(tablaUsuarioKontrol,null,null) > 0;
		
    }

	/**
	 * Actualiza al usuario de la base de datos
	 * @param userID
	 * @param password
	 * @param url
	 * @return
	 */
	protected boolean actualizarUsuarioKontrol(String userID, String password, String url) {
         ContentValues cv = new ContentValues();
         cv.put("userid", userID);
         cv.put("password", password);
         cv.put("URL", url);

         return database.update(tablaUsuarioKontrol, cv,"userid=?" , new String[] { String.valueOf(userID) })>0;
    }

	/**
	 * Actualiza al última însercíon de location de la base de datos
	 * @param szId
	 * @param szFecha
	 * @param szLongitud
	 * @param szLatitud
	 * @param szAltitud
	 * @param szVelocidad
	 * @param szDireccion
	 * @param szSatellites
	 * @param szEvento
	 * @return
	 */
	protected boolean actualizarUltimaLocation(String szId, String szFecha, double szLongitud, double szLatitud, double szAltitud, double szVelocidad, int szDireccion, int szSatellites, int szEvento) {
         ContentValues cv = new ContentValues();         
         cv.put("dategps", szFecha);
         cv.put("longitude", szLongitud);
         cv.put("latitude", szLatitud);
         cv.put("altitude", szAltitud);
         cv.put("velocidad", szVelocidad);
         cv.put("direccion", szDireccion);
         cv.put("numSatelites", szSatellites);
         cv.put("evento", szEvento);
                      
         return database.update(tablaUltimaLocation, cv, "id=?", new String[] { String.valueOf(szId) })>0;
     }

	/**
	* Obtiene la ultima registro de location (id=0) de la base de datos
	* @return cursor de la consulta
	*/
	public Cursor obtenerUltimaLocation(){
         String sqlQuery="SELECT * FROM " + tablaUltimaLocation + " WHERE id=0 AND dategps != '';" ;
         return database.rawQuery(sqlQuery, null);		
	}
	
	/**
	 * Elimina el ultimo location de la base de datos
	 * @return true si se eliminó el ultimo registro de la base de datos
	 */
	protected boolean deleteUltimaLocation() {	
		return database.delete(tablaUltimaLocation,		null,		null) > 0; // elimina todas las filas ya que solo tiene 1 fila
	}
}
