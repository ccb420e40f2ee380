/*
 * Builds position frames and sends them to a server over UDP, keeping frames that get no
 * acknowledging reply in a local database to resend later. strEnviarTramaA encodes one fix, puts
 * the destination and frame in instance fields and starts AsyncCallWS. That task copies those
 * fields, sends through strEnviarUDP off the main thread, and in onPostExecute either stores the
 * frame locally or, after an acknowledging reply, starts AsyncCallWSBackUp when the buffer is not
 * empty. The backup task resends each stored row and deletes the ones that got a reply, while the
 * shared ErrorTiempo, strError and errors fields carry send state between these steps.
 */
package com.sms.trackinglite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SMSSocket {
	String Host;	
	int puerto;
	String trama;	
	String IMEI;	
	String nameFile="";
	clsLog Log =new clsLog(); 
	long numCorre;
	/**
	 * Every catch block in this class prints into this one writer and nothing resets it, so each
	 * appendLog call writes all traces captured so far.
	 */
	StringWriter errors = new StringWriter();
	String strError="";
	ClsLog_NoSize status_log = new ClsLog_NoSize();
	String strResult="";
	boolean ENABLE_STATUSLOG;
	/**
	 * strEnviarUDP sets this to "ComAbajo" on a receive timeout and clears it on a reply; both
	 * tasks read it later, so it reflects the latest send by any task.
	 */
	String ErrorTiempo="";
	private OperacionesDB db;
	Cursor c =null;
	Cursor cu=null;
	Context cxt;
	
	/**
	 * The database opened here stays open until finalize, and both tasks use this instance to
	 * store and delete buffered frames.
	 */
	public SMSSocket(Context contexto){
		configData	config = new configData(contexto);
		nameFile =config.getNameLog();
		ENABLE_STATUSLOG=config.is_enable_statuslog();
		db=new OperacionesDB(contexto);
		db.open();
		cxt=contexto;
	}	
	/**
	 * Encodes one position into a single frame and hands it to a background send. The return value
	 * never reflects that send: it is "-1" only if building this frame failed.
	 */
	public String strEnviarTramaA(long NumCor, String HostT,int puertoT, String IMEIT
			, String FechaTracking, double Latitud, double Longitud, double Altitud
			, double Velocidad, int Rumbo, int Status, int NumeroSatelites) {		
		 
		String nStatus="";
		String nVelocidad="";
		String nRumbo="";
		String nNumCorre="";
		String nSegundos="";
		String nLatitud="";
		String nSemanas="";
		String nLongitud="";
		String nNumSat="";
		String nBateria="";
		String nDatosMoviles="";
		String msgTrama="";
		strError="";
		
		try {
			// An empty date is replaced so that substring(11) below still has a full-length string
			// to cut.
			if(FechaTracking.equals("")){
				FechaTracking="0000-00-00 00:00:00";
			}
			// The frame starts with the counter, e.g. NumCor 7 gives "$FNC=7>REV".
			nNumCorre="$FNC="+String.valueOf(NumCor)+">REV";
			
			/*++++++++++++++++++++++++++++++++++++++++++Trama comando COMMAND+++++++++++++++++++++++++++++++++++++++++++*/
			
			nStatus=String.valueOf(Status);
			// The speed is divided by 1.6 and truncated, e.g. 100 gives 62.
			nVelocidad=String.valueOf((int)(Velocidad/1.6));
			nRumbo=String.valueOf(Rumbo);
			
			// Status is left-padded to two digits (3 becomes "03"); longer values are kept whole.
			msgTrama=nNumCorre+(nStatus.length()<2?"0"+nStatus:nStatus);

			Calendar cal = Calendar.getInstance();
			Calendar calAux = Calendar.getInstance();
			Calendar calHora = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			cal.setTime(sdf.parse(FechaTracking));
			calAux.setTime(sdf.parse("1980-01-06 00:00:00"));
			// calHora combines the fixed reference date with the fix's time of day, so nSegundos
			// is the seconds since midnight (at most 86399, padded to 5 digits).
			calHora.setTime(sdf.parse("1980-01-06 "
					+ FechaTracking.substring(11,
					FechaTracking.length())));
			
			// Whole weeks between the fix and the reference date (604800 seconds per week), later
			// left-padded to 4 digits.
			nSemanas=String.valueOf((cal.getTimeInMillis()- calAux.getTimeInMillis())/1000/604800);
			nSegundos=String.valueOf((calHora.getTimeInMillis()-calAux.getTimeInMillis())/1000);
			
			for(; nSemanas.length()<4; nSemanas="0"+nSemanas);
			msgTrama=msgTrama+nSemanas;
			
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this digit is 0 to 6.
			msgTrama=msgTrama+String.valueOf(cal.get(Calendar.DAY_OF_WEEK)-1);//DIA DE LA SEMANA
			
			for(; nSegundos.length()<5; nSegundos="0"+nSegundos);
			msgTrama=msgTrama+nSegundos;
			
			// The integer part is padded to 3 digits and the fraction right-padded to 5, e.g.
			// 19.4326 becomes "01943260", giving "+01943260".
			String LugNorte=String.valueOf(Math.abs(Latitud));
			String[]LugarNorte=LugNorte.split("\\.");
			while(LugarNorte[0].length()<3){
				LugarNorte[0]="0"+LugarNorte[0];
			}
			while(LugarNorte[1].length()<5){
				LugarNorte[1]=LugarNorte[1]+"0";
			}		
			LugNorte=LugarNorte[0]+LugarNorte[1];
			// A latitude of exactly 0 takes the "-" sign.
			nLatitud= Latitud>0?"+"+LugNorte:"-"+LugNorte;
			nLatitud=nLatitud.length()>9?nLatitud.substring(0, 9):nLatitud;
			
			String LugOeste=String.valueOf(Math.abs(Longitud));
			String[]LugarOeste=LugOeste.split("\\.");
			// The integer part gets at most one leading zero, e.g. -99.1332 gives "-9913320",
			// while -100.5 gives "-10050000", which the cut below shortens to "-1005000".
			if(LugarOeste[0].length()<2){
				LugarOeste[0]="0"+LugarOeste[0];
			}
			while(LugarOeste[1].length()<5){
				LugarOeste[1]=LugarOeste[1]+"0";
			}		
			LugOeste=LugarOeste[0]+LugarOeste[1];
			nLongitud=Longitud>0?"+"+LugOeste:"-"+LugOeste;
			nLongitud=nLongitud.length()>8?nLongitud.substring(0, 8):nLongitud;
			
			msgTrama=msgTrama+nLongitud;//LONGITUD
			
			msgTrama=msgTrama+nLatitud;//LATITUD
			
			for(; nVelocidad.length()<3; nVelocidad="0"+nVelocidad);
			// Padding to 3 and then keeping 3 characters means 1700 (1062 after division) is sent
			// as "106".
			msgTrama=msgTrama+nVelocidad.substring(0, 3);
			
			for(; nRumbo.length()<3; nRumbo="0"+nRumbo);
			msgTrama=msgTrama+nRumbo.substring(0, 3);
			
			msgTrama=msgTrama+"12;";
			
			nNumSat=String.valueOf(NumeroSatelites);
			// The satellite count is padded to two digits, so 5 gives "SV=05;".
			msgTrama=msgTrama+"SV="+(nNumSat.length()<2?"0"+String.valueOf(NumeroSatelites):nNumSat)+";";
			
			SharedPreferences prefs = cxt.getSharedPreferences("datosUsuario",0);
			// Without a stored battery level the frame carries "00000".
			nBateria=prefs.getString("batteryLevel","00000");
			msgTrama=msgTrama+"CV90="+nBateria+";";
			
			nDatosMoviles=prefs.getLong("dataUsage", 0)+"";
			// This keeps the last 5 digits, left-padded: 42 gives "00042" and 1234567 gives
			// "34567".
			msgTrama=msgTrama+"CV91="+("00000"+nDatosMoviles).substring(nDatosMoviles.length())+";";
			/*++++++++++++++++++++++++++++++++++++++++++Trama comando COMMAND+++++++++++++++++++++++++++++++++++++++++++*/
			msgTrama=msgTrama+"ID="+IMEIT+"<";
			android.util.Log.d("TRAMA","Trama: "+msgTrama);
			
			// The background task copies these instance fields when it is created, so they must be
			// set before it; a later call does not change the frame it sends.
			Host=HostT;
			puerto=puertoT;
			trama=msgTrama;
			IMEI=IMEIT;
			numCorre=NumCor;
			new AsyncCallWS().execute();			
		}catch (Exception e) {
			strError = "-1";
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(),nameFile);
		}finally{
			// Closes any cursor left in these fields; the cursor field c is assigned in
			// AsyncCallWS.onPostExecute.
			if(c!=null)c.close();
			if(cu!=null)cu.close();
		}
		return strError;
	}	
	
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		long numeroCorr = 0;
	    String ResImei ="";
	    String Host=SMSSocket.this.Host, trama=SMSSocket.this.trama, IMEI=SMSSocket.this.IMEI, strResult="";
	    int puerto=SMSSocket.this.puerto;
	    long numCorre=SMSSocket.this.numCorre;
	    
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The reply goes both into this task's copy and into the outer field.
				strResult=SMSSocket.this.strResult=strEnviarUDP(Host, puerto, trama);					
			}catch (Exception e) {
				e.printStackTrace(new PrintWriter(errors));
				strError = "-1";
				Log.appendLog(errors.toString(),nameFile);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			String[] resultado=null;	
			int cu=0;
			
			try {
				
				// After a timeout the reply is not parsed. A reply without "|" throws at
				// resultado[1], and the catch skips the whole decision below, including local
				// storage.
				if (!ErrorTiempo.equals("ComAbajo")) {
					if(!strResult.equals("-1")){
						resultado = strResult.split("\\|");						
						 if (!resultado[0].equals("")) {
							 numeroCorr=Long.parseLong(resultado[0]);
							 ResImei=resultado[1];
						 }
					}
				}

				// A failed send is written to the local buffer together with its destination, so
				// the backup task can resend it there.
				if(strResult.equals("-1")){
					android.util.Log.d("Trama: ","Se guardo local "+db.insertarBKTrama(Host, puerto, trama));					
				}else{
					// The frame is stored only when the reply contains neither the IMEI nor a
					// matching counter; a match on either one counts as an acknowledgement.
					if(!strResult.contains(IMEI)&&numCorre!=numeroCorr){
							android.util.Log.d("Trama: ","Se guardo local  "+db.insertarBKTrama(Host, puerto, trama));
					}else{
						c = db.consultarTamBufferBKTrama();
						
						if(c.moveToFirst()){
				        do {
				        	// Only the last row's first column is kept as the buffer size.
				        	cu=Integer.parseInt(c.getString(0));
				        }while(c.moveToNext());        
					    }						
						c.close();
				       
						// resend the locally stored frames when the buffer is not empty
						if(cu!=0){
							new AsyncCallWSBackUp().execute();														
						}
					}
				}				
	        }catch (Exception e) { 
	        	 e.printStackTrace(new PrintWriter(errors));
				 strError = "-1";
				 Log.appendLog(errors.toString(),nameFile);
	        }
		}
	}
	
	private class AsyncCallWSBackUp extends AsyncTask<String, Void, String> {
		String HostE;		
		int puertoE;
		String tramaE;
	    int idE;
		String strResult="";
		long numeroCorr = 0;
	    String ResImei="";
	    Cursor cu;
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Each row holds the id, host, port and frame in columns 0 to 3.
				cu = db.consultarBKTrama();
				
				if(cu.moveToFirst()){
					do{
						idE=Integer.parseInt(cu.getString(0));
						HostE=cu.getString(1);
						puertoE=Integer.parseInt(cu.getString(2));						
						tramaE=cu.getString(3);						
						// Waits 4 s before each resend, so n buffered rows take at least 4n
						// seconds.
						Thread.sleep(4000);
						strResult=	strEnviarUDP(HostE, puertoE, tramaE);
						android.util.Log.d("TRAMA","Eviado "+strResult);
						// Rows that get no reply stay in the buffer for the next successful send.
						if(!strResult.equals("-1")){
							android.util.Log.d("TRAMA","Trama eliminada bd local: "+db.deleteBKtrama(idE));
						}
					}while(cu.moveToNext()); 
				}
					
			}catch (Exception e) {
				e.printStackTrace(new PrintWriter(errors));
				strError = "-1";
				Log.appendLog(errors.toString(),nameFile);
			}finally{
				if(cu!=null)cu.close();
			}
			// Returns only the reply to the last row, or "" when the buffer is empty.
			return strResult;
		}
		
		@Override
		protected void onPostExecute(String unused) {
			String[] resultado=null;			
			
			try {
				
				// Only the last resend's reply is parsed, and it is skipped when that send timed
				// out.
				if (!ErrorTiempo.equals("ComAbajo")) {
					resultado = strResult.split("\\|");						
					if (!resultado[0].equals("")) {
						 numeroCorr=Long.parseLong(resultado[0]);
						 ResImei=resultado[1];
					}
				}
				
	        }catch (Exception e) {
	        	 e.printStackTrace(new PrintWriter(errors));
				 strError = "-1";
				 Log.appendLog(errors.toString(),nameFile);
	        }
		}
		
		public String getHostE() {
			return HostE;
		}
		public void setHostE(String hostE) {
			HostE = hostE;
		}
		public int getPuertoE() {
			return puertoE;
		}
		public void setPuertoE(int puertoE) {
			this.puertoE = puertoE;
		}
		public String getTramaE() {
			return tramaE;
		}
		public void setTramaE(String tramaE) {
			this.tramaE = tramaE;
		}
		public int getIdE() {
			return idE;
		}
		public void setIdE(int idE) {
			this.idE = idE;
		}
	}
	
	
	/**
	 * Sends one datagram and waits up to 5 s for one reply. Returns the first 17 characters of the
	 * reply, or "-1" on any failure; a timeout sets ErrorTiempo and a reply clears it.
	 */
	public String strEnviarUDP(String Host,int puerto,String msgTrama){
		String trama="";
		DatagramSocket socket = null;
		
		try {
			int cantidad=17;
			
	        // getBytes uses the platform default charset.
	        byte[] mensaje = msgTrama.getBytes();
	        // The reply is read into a fixed 30-byte buffer; longer datagrams are cut to this
	        // size.
	        byte[] recibe = new byte[30];
	        
	        DatagramPacket recepcion = new DatagramPacket(recibe, recibe.length);        
	        InetAddress direccion          = InetAddress.getByName(Host);
	        DatagramPacket envio    = new DatagramPacket(mensaje, mensaje.length,direccion,puerto);       
	        socket   = new DatagramSocket();
	        
	        socket.setSoTimeout(5000);
	        socket.send(envio);
	        socket.receive(recepcion);	                    
	        ErrorTiempo="";
	        
	        // The String is built from the whole 30-byte buffer, so taking 17 characters works
	        // even when the reply is shorter; unused bytes stay zero.
	        trama =new String(recepcion.getData());
	        trama=trama.substring(0,cantidad);
	 
	        System.out.println("Trama : " + trama);	       
	        
	        if (ENABLE_STATUSLOG) {
				// Logs the frame that was sent, not the reply.
				status_log.appendLog("Trama: " + msgTrama, "status_log.txt");
			}
		} catch (SocketTimeoutException e) {
			trama="-1";
			ErrorTiempo="ComAbajo";
			strError = "-1";
			android.util.Log.d("Comm","abajo");
		}catch (Exception e) {
			trama="-1";
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(),nameFile);
		}finally{
			if(socket!=null)socket.close();
		}
		
		return trama;
	}
		
	@Override
	public void finalize() throws Throwable {
	    // Closes the database opened in the constructor.
	    if(db != null) db.close();
	    super.finalize();
	}
	
}
