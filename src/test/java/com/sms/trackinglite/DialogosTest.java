/*
 * Checks the dialog fragments hosted by Anfitrion. For MensajeEmergente it checks title, text,
 * image visibility, the OK callback to the host and the state restored after the activity is
 * recreated. For Utilerias it checks each option's message, the button pressed and the result code
 * the host finishes with. mostrar shows a fragment and returns its AlertDialog once it exists.
 */
package com.sms.trackinglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.sms.library.MensajeEmergente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogosTest {

    /** Pantalla de prueba que hospeda los dialogos, como lo haria otra pantalla de la app. */
    public static class Anfitrion extends FragmentActivity implements MensajeEmergente.DialogoListener {
        /**
         * The fragment reported through onDialogOkClick; null until OK is pressed.
         */
        DialogFragment aceptado;

        @Override
        public void onDialogOkClick(DialogFragment dialogFragment) {
            aceptado = dialogFragment;
        }
    }

    AlertDialog mostrar(Anfitrion anfitrion, DialogFragment dialogo) throws Exception {
        // The "dialogo" tag is also how the fragment is found again after recreate.
        dialogo.show(anfitrion.getSupportFragmentManager(), "dialogo");
        // Running the pending transaction now attaches the fragment, so the dialog can be created
        // before returning.
        anfitrion.getSupportFragmentManager().executePendingTransactions();
        // With a condition already true, esperar skips its loop and idles the main looper once, so
        // the dialog gets shown.
        Pruebas.esperar(() -> true);
        return (AlertDialog) dialogo.getDialog();
    }

    @Test
    public void mensajeEmergenteMuestraTextoEImagenYAvisaAlAceptar() throws Exception {
        Anfitrion anfitrion = Robolectric.buildActivity(Anfitrion.class).setup().get();
        Bitmap imagen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A bitmap with the value 2 leaves the image visible; the second dialog's value 1 with a
        // null image hides it.
        MensajeEmergente conImagen = new MensajeEmergente("Aviso", "Sin conexión", 2, imagen);
        AlertDialog dialogo = mostrar(anfitrion, conImagen);
        assertEquals("Aviso", shadowOf(dialogo).getTitle().toString());
        assertEquals("Sin conexión", ((TextView) dialogo.findViewById(com.sms.libraryandroid.R.id.lblDescripcion)).getText().toString());
        assertEquals(View.VISIBLE, dialogo.findViewById(com.sms.libraryandroid.R.id.imgMensaje).getVisibility());
        // The positive button must reach the host with this very fragment instance.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pruebas.esperar(() -> anfitrion.aceptado != null);
        assertSame(conImagen, anfitrion.aceptado);

        dialogo = mostrar(anfitrion, new MensajeEmergente("Info", "Listo", 1, null));
        assertEquals(View.GONE, dialogo.findViewById(com.sms.libraryandroid.R.id.imgMensaje).getVisibility());

        // Al girar la pantalla el dialogo vuelve con su titulo, texto e imagen
        ActivityController<Anfitrion> giro = Robolectric.buildActivity(Anfitrion.class).setup();
        mostrar(giro.get(), new MensajeEmergente("Aviso", "Sin conexión", 2, imagen));
        // recreate destroys the activity and builds a new one, and the FragmentManager restores
        // the fragment.
        giro.recreate();
        Pruebas.esperar(() -> true);
        // giro.get() now returns the new activity, whose manager holds the restored fragment under
        // the same tag.
        dialogo = (AlertDialog) ((DialogFragment) giro.get().getSupportFragmentManager().findFragmentByTag("dialogo")).getDialog();
        // String.valueOf turns a null title into "null", so a lost title fails the assertion
        // instead of throwing.
        assertEquals("Aviso", String.valueOf(shadowOf(dialogo).getTitle()));
        assertEquals("Sin conexión", ((TextView) dialogo.findViewById(com.sms.libraryandroid.R.id.lblDescripcion)).getText().toString());
        assertEquals(View.VISIBLE, dialogo.findViewById(com.sms.libraryandroid.R.id.imgMensaje).getVisibility());
    }

    @Test
    public void utileriasMuestraCadaOpcionYDevuelveSuResultado() throws Exception {
        // {opcion, boton, resultado}; la opcion 1 solo informa
        int[][] casos = {{2, DialogInterface.BUTTON_POSITIVE, 6}, {3, DialogInterface.BUTTON_NEGATIVE, 2}, {4, DialogInterface.BUTTON_NEGATIVE, 1}};
        Anfitrion anfitrion = Robolectric.buildActivity(Anfitrion.class).setup().get();
        // opcion and mensaje are static and are read by the new fragment, so they are set before
        // each show.
        Utilerias.opcion = 1;
        Utilerias.mensaje = "Configuración guardada";
        AlertDialog dialogo = mostrar(anfitrion, new Utilerias());
        assertEquals("Información", shadowOf(dialogo).getTitle().toString());
        assertEquals("Configuración guardada", shadowOf(dialogo).getMessage().toString());
        for (int[] caso : casos) {
            // Each case ends with the host finishing, so a fresh host is built for every row.
            anfitrion = Robolectric.buildActivity(Anfitrion.class).setup().get();
            Utilerias.opcion = caso[0];
            Utilerias.mensaje = "¿Desea continuar?";
            dialogo = mostrar(anfitrion, new Utilerias());
            // Option 2 ignores mensaje and shows its own exit question.
            assertEquals(caso[0] == 2 ? "¿Desea salir de la aplicación?" : "¿Desea continuar?", shadowOf(dialogo).getMessage().toString());
            dialogo.getButton(caso[1]).performClick();
            // Waits until the button has finished the host, then reads the result code it set.
            Pruebas.esperar(anfitrion::isFinishing);
            assertEquals(caso[2], shadowOf(anfitrion).getResultCode());
        }
    }
}
