package com.sms.library;

import android.support.v4.app.DialogFragment;

/*
La actividad que muestre el dialogo debe implementar la interfaz DialogoListener
*/
public class Dialogo {

	public interface DialogoListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
}
