/*
 * Shows an alert dialog that the user cannot cancel, with a title, a message, an optional bitmap
 * and an icon, and reports the "Aceptar" press to the host activity through DialogoListener.
 * Values come from the four-argument constructor or the setters. onSaveInstanceState puts them in
 * the bundle, and onCreateDialog reads them back when the fragment is rebuilt. The icon field
 * takes codes 1 and 2, which onCreateDialog swaps for drawable resources. Any other value goes to
 * the builder unchanged as a resource id.
 */
package com.sms.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sms.libraryandroid.R;

/*
La actividad que muestre el mensaje emergente debe implementar la interfaz DialogoListener
*/
public class MensajeEmergente extends DialogFragment{
	
	String title;
	String message;
	Bitmap image;
	/**
	 * Defaults to 0, which matches neither code 1 nor code 2 in onCreateDialog.
	 */
	int icon=0;
	private TextView lblDescripcion;
	private ImageView imgMensaje;
	
	public MensajeEmergente(String title, String message,int icon, Bitmap image)
    {
		this.title = title;
		this.message = message;
		this.icon = icon;
		this.image = image;				
    }
	
	public MensajeEmergente() {
      
    }

	public interface DialogoListener {
		public void onDialogOkClick(DialogFragment dialogFragment);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}	
	
	/**
	 * Set in onAttach and called by the positive button, so the dialog must be attached to an
	 * activity that implements DialogoListener.
	 */
	DialogoListener mListener;

	@Override
	public void onAttach(Activity activity)
    {
          super.onAttach(activity);
          try {
        	  // A host activity that does not implement DialogoListener fails here with a
        	  // ClassCastException whose message is the activity's string followed by fixed text.
        	  mListener = (DialogoListener) activity;
          } catch (ClassCastException e) {
               throw new ClassCastException(activity.toString()
                         + "Error al implementar el mensaje");
          }
    }

	// Al girar la pantalla el fragmento se vuelve a crear con el constructor vacio: el mensaje se
	// guarda aqui y se recupera en onCreateDialog
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putInt("icon", icon);
		outState.putParcelable("image", image);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Restored values replace those given to the constructor; on first creation the bundle is
		// null and the fields are used as set.
		if(savedInstanceState!=null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			icon = savedInstanceState.getInt("icon");
			// After the swap below, icon holds a resource id, so a later save and restore stores
			// that id and the swap is skipped.
			image = savedInstanceState.getParcelable("image");
		}
		// 1 = información, 2 = advertencia
		if(icon==1)
			icon = R.drawable.ic_info;
		else if(icon==2)
			icon = R.drawable.ic_warning;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());			  
		View mensaje = LayoutInflater.from(getActivity()).inflate(R.layout.mensajeemergente, null);
		
		lblDescripcion = mensaje.findViewById(R.id.lblDescripcion);
		imgMensaje = mensaje.findViewById(R.id.imgMensaje);	
		lblDescripcion.setText(message);
		// With no bitmap the image view is set to GONE, so it takes no space in the layout.
		if(image==null)
		imgMensaje.setVisibility(View.GONE);
		else
			imgMensaje.setImageBitmap(image);
											
		alert.setTitle(title);
		 // Hace que el diálogo no se cierre al pulsar la pantalla o al pulsar el botón atrás del terminal
        setCancelable(false);            
        alert.setView(mensaje);
        alert.setIcon(icon)
        	.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			mListener.onDialogOkClick(MensajeEmergente.this);
        		}
        	});
        
        return alert.create();
     }
	
}
