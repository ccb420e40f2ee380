/*
 * Starts the app's first screen under Robolectric, acting as the Android host, and prints what
 * each screen shows. iniciar builds KontrolCActivity and prints it. It then takes each activity
 * that screen started for result, builds it from the same intent and prints it. If that screen
 * finished, its result code and data go back to the first screen, which may start the next one.
 * The loop stops when a screen stays open or nothing more was started. The two mostrar overloads
 * walk the view tree and print one line per visible leaf view.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sms.trackinglite.KontrolCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Arranque de la app: hace la parte del host (Android) bajo Robolectric y nada mas. Construye la
 * pantalla de inicio KontrolCActivity, abre las pantallas que ella abre, les devuelve su resultado
 * y escribe lo que muestra cada una.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioApp {

    @Test
    public void iniciar() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so anything it
        // starts during those callbacks is already queued on its shadow.
        KontrolCActivity inicio = Robolectric.buildActivity(KontrolCActivity.class).setup().get();
        mostrar(inicio);
        ShadowActivity.IntentForResult abierta;
        // getNextStartedActivityForResult removes the entry it returns, so each started screen is
        // handled once; null means the queue is empty.
        while ((abierta = shadowOf(inicio).getNextStartedActivityForResult()) != null) {
            // The class comes from the intent's component name; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> clase = Class.forName(abierta.intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity pantalla = Robolectric.buildActivity(clase, abierta.intent).setup().get();
            mostrar(pantalla);
            // A screen that has not called finish is waiting for input and has no result to
            // return, so following stops here.
            if (!pantalla.isFinishing())
                break;
            System.out.println("  -> termina con el resultado " + shadowOf(pantalla).getResultCode());
            // receiveResult calls the first screen's onActivityResult with the original intent;
            // whatever that starts is picked up on the next pass.
            shadowOf(inicio).receiveResult(abierta.intent, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        }
    }

    static void mostrar(Activity pantalla) {
        System.out.println("Pantalla " + pantalla.getClass().getSimpleName() + ":");
        // android.R.id.content is the parent of the layout the activity set, so window decorations
        // are left out.
        mostrar(pantalla.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // getLatestDialog returns the most recent dialog Robolectric tracked, which is not tied to
        // this screen; isShowing skips one already dismissed.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof AlertDialog && dialogo.isShowing())
            System.out.println("  Dialogo: " + shadowOf((AlertDialog) dialogo).getTitle());
    }

    /**
     * Views that are not VISIBLE are skipped along with their subtree; containers print nothing
     * themselves and pass the same indent on, so the output is flat.
     */
    static void mostrar(View vista, String sangria) {
        if (vista.getVisibility() != View.VISIBLE)
            return;
        // Gives the resource entry name followed by a space, or an empty string for views without
        // an id; the last branch trims that trailing space.
        String id = vista.getId() == View.NO_ID ? "" : vista.getResources().getResourceEntryName(vista.getId()) + " ";
        // EditText and Button extend TextView, so they print their text and hint here.
        if (vista instanceof TextView)
            System.out.println(sangria + vista.getClass().getSimpleName() + " " + id + "\"" + ((TextView) vista).getText()
                    + "\"" + (((TextView) vista).getHint() == null ? "" : " (" + ((TextView) vista).getHint() + ")"));
        else if (vista instanceof Spinner)
            System.out.println(sangria + "Spinner " + id + "\"" + ((Spinner) vista).getSelectedItem() + "\"");
        else if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                mostrar(((ViewGroup) vista).getChildAt(i), sangria);
        else
            System.out.println(sangria + vista.getClass().getSimpleName() + " " + id.trim());
    }
}
