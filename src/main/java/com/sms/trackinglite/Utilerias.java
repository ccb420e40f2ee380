/*
 * Shows one of four alert dialogs chosen by the static opcion field, with text from the static
 * mensaje field, and holds small UI helpers. Because both fields are static, callers set them
 * before showing the fragment, and the values are shared by every instance. The "No" button in
 * cases 3 and 4 and the "Si" button in case 2 finish the host activity with result codes 2, 1 and
 * 6. The class also holds timeout constants in milliseconds, six-decimal rounding, and a helper
 * that sizes a ListView to fit all its rows.
 */
package com.sms.trackinglite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utilerias extends DialogFragment{
	static
	String mensaje;
	static
	int opcion;
	int requestCode;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		// Any opcion other than 1 to 4 gives a dialog with no title, message or buttons.
		switch (opcion) {
		case 1:
			builder.setMessage(mensaje).setTitle("Información")
			.setIcon(R.drawable.ic_info)
			.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();				
						}
					});
			break;

		case 2:
			builder.setTitle("Aviso");
			builder.setMessage("¿Desea salir de la aplicación?");
			builder.setIcon(R.drawable.ic_warning);
			builder.setPositiveButton("Si",	new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							getActivity().setResult(6, data);
							getActivity().finish();
						}
					});
			
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			break;		
		case 3:
			builder.setTitle("Información");
			builder.setMessage(mensaje);
			builder.setIcon(R.drawable.ic_info);
			// This button has an empty listener, so it only closes the dialog, which AlertDialog
			// does by default.
			builder.setPositiveButton("Si",	new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Intent data = new Intent();
							getActivity().setResult(2, data);
							getActivity().finish();
						}
					});
			break;	
			
		case 4:
			builder.setTitle("Información");
			builder.setMessage(mensaje);
			builder.setIcon(R.drawable.ic_info);
			builder.setPositiveButton("Si",	new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Intent data = new Intent();
							getActivity().setResult(1, data);
							getActivity().finish();
						}
					});
			break;		
		}
		return builder.create();		
	}
	
	public final class TiemposTimeout{		
		/**
		 * Values are milliseconds, e.g. 60000 ms is one minute.
		 */
		public final static int TIMEOUT_1_MINUTOS=60000;
		public final static int TIMEOUT_2_MINUTOS=120000;
		public final static int TIMEOUT_3_MINUTOS=180000;
		public final static int TIMEOUT_5_MINUTOS=300000;
	}
	
	public double Redondear(double numero){
		// Rounds to six decimals with Math.rint, so exact ties go to the even neighbour, e.g.
		// 19.43261234 becomes 19.432612.
		return Math.rint(numero*1000000)/1000000;
	}
	
	 /**
	  * Sets the list's height to the sum of every row's measured height plus the dividers between
	  * rows; with no adapter the height is left unchanged.
	  */
	 public static void getListViewSize(ListView myListView) {
	        ListAdapter myListAdapter = myListView.getAdapter();
	        if (myListAdapter == null) {
	            return;
	        }
	        //measure every item to get the total height
	        int totalHeight = 0;
	        for (int size = 0; size < myListAdapter.getCount(); size++) {
	            View listItem = myListAdapter.getView(size, null, myListView);
	            // measure(0, 0) passes an unspecified measure spec in both directions, so each row
	            // reports its natural size.
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        //set the list height to the items plus the dividers
	        ViewGroup.LayoutParams params = myListView.getLayoutParams();
	        // Dividers are counted between rows, e.g. 3 rows of 50 px with a 2 px divider give 150
	        // + 4 = 154; an empty adapter gives 0.
	        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(myListAdapter.getCount() - 1, 0));
	        myListView.setLayoutParams(params);
	        // print height of adapter on log
	        Log.i("height of listItem:", String.valueOf(totalHeight));
	    }
	
	 
}
