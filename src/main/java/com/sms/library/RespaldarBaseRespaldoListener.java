/*
 * Copies the app's database file on a background thread into a timestamped file under the public
 * Downloads folder, showing a progress dialog while it runs and a toast with the outcome
 * afterwards. onPreExecute shows the dialog, and doInBackground stores the result of
 * RespaldarBaseDatos in exito. onPostExecute then dismisses the dialog and passes exito to alerta.
 * The context given to the constructor is used for the dialog and the toasts.
 */
package com.sms.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RespaldarBaseRespaldoListener extends AsyncTask<String, Void, String>
{
	/**
	 * Written on the background thread and read in onPostExecute, which runs after doInBackground
	 * has returned.
	 */
	boolean exito;
	private ProgressDialog progressDialog;
	Context contexto;

	public RespaldarBaseRespaldoListener(Context c) {
		contexto = c;
	}

	@Override
	protected String doInBackground(String... params) {
		// Cada vez que necesite acceder al hilo de UI, usar el runOnUi
		exito = RespaldarBaseDatos(contexto);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		alerta(exito);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		progressDialog = ProgressDialog.show(contexto, "", "Respaldando la base de datos..", true);
	}

	public boolean RespaldarBaseDatos(Context context) {
		boolean success = false;
		// Hyphens stand in for slashes and colons so the timestamp can be part of a file name; the
		// 12-hour hour with an English AM/PM marker tells morning and evening copies apart.
		String dateString = new SimpleDateFormat("dd-MM-yyyy h-mm-ss a", Locale.ENGLISH).format(new Date());

		File sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/RESPALDOS_DB/");

		// Se verifica que el directorio exista en la raiz
		if (!sd.exists()) {
			// En caso de no existir, se procede a crearlo
			if (sd.mkdir()) {
				Log.e("Respaldo de base", "Si se creo el directorio");
			} else
				Log.e("Respaldo de base", "El directorio no fue creado");
		}

		File data = Environment.getDataDirectory();
		String currentDBPath = "//data//com.sms.trackinglite//databases//SMSTracking";

		File currentDB = new File(data, currentDBPath);
		// Two backups started within the same second get the same name and write to the same file.
		File backupDB = new File(sd, dateString + "_trackingLite.db");

		try {

			// A missing source returns false without creating any backup file.
			if (currentDB.exists()) {
				try (FileChannel src = new FileInputStream(currentDB).getChannel();
					 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
					// Copies the whole file in one transferFrom starting at position 0;
					// try-with-resources closes both channels, and any I/O error reaches the catch
					// and returns false.
					dst.transferFrom(src, 0, src.size());
				}
				success = true;
			} else {
				Log.e("Error en respaldo", "La base de datos no existe");
				return false;
			}

		} catch (Exception e) {

			Log.e("Error en respaldo", "Ocurrio un exepcion: " + e.getMessage());
			return false;
		}

		return success;
	}

	public void alerta(boolean exito) {
		if (exito == true)
			Toast.makeText(contexto, "El respaldo se ha generado con exito", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(contexto, "Error al interntar hacer el respaldo", Toast.LENGTH_SHORT).show();
	}
}
