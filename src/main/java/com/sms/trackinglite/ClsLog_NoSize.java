package com.sms.trackinglite;

import com.sms.library.clsLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Igual que clsLog.appendLog(text, FILENAME) pero el archivo crece sin limite de tamaño.
 */
public class ClsLog_NoSize extends clsLog {

	@Override
	public void appendLog(String text, String FILENAME) {
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(new File("sdcard/" + FILENAME), true));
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
}
