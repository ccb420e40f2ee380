/*
 * Writes log entries to a text file on external storage and sends error records to a remote
 * logging web service. The simple appendLog appends timestamped text. The detailed appendLog also
 * copies the record into instance fields. It then either sends the record at once with AsyncCallWS
 * or, with no network, appends it to a queue string in the "LogError" shared preferences. After a
 * send, AsyncCallWSOffline replays each queued record and keeps only those the service did not
 * accept. Both async tasks read the instance fields that the detailed appendLog sets, so that call
 * must come first.
 */
package com.sms.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class clsLog {

	Time fechaHoy = new Time();

	String text;
	String Usuario;
	String AppName;
	String VersionApp;
	String AndroidOS;
	String ClaseError;
	String Priority;
	String StackTrace;

	/**
	 * Holds the queued records split on '§'; filled by AsyncCallWSOffline.
	 */
	String[] separated;

	Context ctx;

	String strError = "";
	String strConsulta = "";
	String strResultado = "";

	public void appendLog(String text, String FILENAME)
	{
		File logFile = new File("sdcard/" + FILENAME);
		// Integer division: a 1.5 MB file gives 1, so the file is deleted only at 2 MB (2097152
		// bytes) or more; a missing file has length 0.
		if (logFile.length() / 1048576 > 1)// En mega
			logFile.delete();

		// A failed createNewFile is only printed, and escribir still opens the file in append
		// mode.
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		escribir(logFile, text);
	}

	// Agrega al archivo la fecha y el texto
	protected void escribir(File logFile, String text)
	{
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

			buf.append("Fecha: " + getFecha());
			buf.newLine();
			buf.append(text);
			buf.newLine();
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void appendLog(String text, String FILENAME, String Usuario, String AppName, String VersionApp, String AndroidOS, String ClaseError, String Priority,
			String StackTrace, Context c)
	{
		this.text = text;
		this.Usuario = Usuario;
		this.AppName = AppName;
		this.VersionApp = VersionApp;
		this.AndroidOS = AndroidOS;
		this.ClaseError = ClaseError;
		this.Priority = Priority;
		this.StackTrace = StackTrace;

		ctx = c;

		File logFile = new File("sdcard/" + FILENAME);
		if (logFile.length() / 1048576 > 1)// En mega
			logFile.delete();

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

			buf.append("Fecha: " + getFecha());
			buf.newLine();
			buf.append(StackTrace);
			buf.newLine();
			buf.newLine();
			buf.close();

			// The file entry above is always written; only the remote send depends on the network
			// check.
			if (isConnectedToInternet(c)) {
				new AsyncCallWS().execute();
			} else {
				// Sin conexion: se guarda el registro para enviarlo despues
				SharedPreferences preference = c.getSharedPreferences("LogError", Context.MODE_PRIVATE);
				SharedPreferences.Editor preferenceEditor = preference.edit();

				String savedString = preference.getString("PrefCadena", "");
				// Each record is nine fields joined by '¦' and ended by '§', with the date last;
				// AsyncCallWSOffline reads them back by index in this order, so a '¦' or '§'
				// inside a field shifts the fields.
				savedString = savedString + Usuario + "¦" + AppName + "¦" + VersionApp + "¦" + AndroidOS + "¦" + ClaseError + "¦" + Priority + "¦" + text + "¦"
						+ StackTrace + "¦" + getFechaWS() + "§";

				preferenceEditor.putString("PrefCadena", savedString);

				preferenceEditor.commit();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Obtenemos la fecha de hoy
	public String getFecha() {

		fechaHoy.setToNow();
		// Time.month counts from 0, hence the +1; minutes are not zero-padded, so five past nine
		// shows as 9:5.
		String fecha = fechaHoy.monthDay + "-" + (fechaHoy.month+1) + "-" + fechaHoy.year + " " +
				fechaHoy.hour + ":" + fechaHoy.minute + " ";

		return fecha;
	}

	public String getFechaWS() {

		Time hoy = new Time();

		hoy.setToNow();
		// Zero-padded year, month, day and 24-hour time, unlike getFecha, so the service gets a
		// fixed-width timestamp.
		String fecha = hoy.format("%Y%m%d %H:%M:%S");

		return fecha;
	}

	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Runs on a background thread but reads the fields appendLog set; the fields follow a
			// fixed prefix and '¤' and are joined with '¥'.
			strConsulta = "KontrolA036" + '¤' + Usuario + '¥' + AppName + '¥' + VersionApp + '¥' + AndroidOS +
					'¥' + ClaseError + '¥' + Priority + '¥' + text + '¥' + StackTrace + '¥' + getFechaWS();

			strResultado = WebService.invocarWS(strConsulta, strError, "http://www.logservice.example/ServiceWS/Service.asmx", 60 * 1000);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Starts the queue replay only after the direct send has finished, that is, only when
			// a network was found.
			new AsyncCallWSOffline().execute();
		}

	}

	public boolean isConnectedToInternet(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null)
				for (int i = 0; i < netInfo.length; i++)
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}

	private class AsyncCallWSOffline extends AsyncTask<String, Void, Void> {
		// los registros que el servicio no contesto, para enviarlos la proxima vez
		String pendientes = "";

		@Override
		protected Void doInBackground(String... params) {
			SharedPreferences preferencia = ctx.getSharedPreferences("LogError", Context.MODE_PRIVATE);
			String importe = preferencia.getString("PrefCadena", "");

			// Without any '§' the queue holds no complete record, and pendientes stays empty.
			if (importe.contains(String.valueOf('§'))) {
				separated = importe.split(String.valueOf('§'));

				for (int i = 0; i < separated.length; i++) {
					// Expects nine fields, indexes 0 to 8, in the order appendLog wrote them.
					String[] separados = separated[i].split(String.valueOf('¦'));

					text = separados[6];
					Usuario = separados[0];
					AppName = separados[1];
					VersionApp = separados[2];
					AndroidOS = separados[3];
					ClaseError = separados[4];
					Priority = separados[5];
					StackTrace = separados[7];

					strConsulta = "KontrolA036" + '¤' + Usuario + '¥' + AppName + '¥' + VersionApp + '¥' + AndroidOS +
							'¥' + ClaseError + '¥' + Priority + '¥' + text + '¥' + StackTrace + '¥' + separados[8];

					strResultado = WebService.invocarWS(strConsulta, strError, "http://www.logservice.example/ServiceWS/Service.asmx", 60 * 1000);
					// A reply without '¥', including "-400" or an exception message, counts as not
					// accepted, and the raw record is queued again; String.valueOf turns a null
					// reply into "null".
					if (!String.valueOf(strResultado).contains("¥"))
						pendientes = pendientes + separated[i] + '§';
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			SharedPreferences preference = ctx.getSharedPreferences("LogError", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = preference.edit();

			// Replaces the whole queue with only the records to retry, so an empty pendientes
			// clears it.
			preferenceEditor.putString("PrefCadena", pendientes);

			preferenceEditor.commit();
		}

	}
}
