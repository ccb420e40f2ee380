package com.sms.trackinglite;

import com.sms.library.clsLog;

import java.io.File;

/**
 * Igual que clsLog.appendLog(text, FILENAME) pero el archivo crece sin limite de tamaño.
 */
public class ClsLog_NoSize extends clsLog {

	@Override
	public void appendLog(String text, String FILENAME) {
		escribir(new File("sdcard/" + FILENAME), text);
	}
}
