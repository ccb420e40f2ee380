/*
 * Receives refreshed Firebase messaging tokens, saves them in the "datosUsuario" preferences and
 * registers them with a tracking web service on a background task. onTokenRefresh hands the token
 * to sendRegistrationToServer, which stores it, reads the saved IMEI and starts TareaRegistroGCM.
 * The task sends a delimited request, parses the reply, and on a reply code of "1" calls
 * setRegistrationId, which saves the user, token, app version and an expiry time in a second
 * preferences file named after the class. The token and IMEI reach the task only through the
 * fields regid and strIMEI, so the task uses whatever values they hold when it runs.
 */
package com.sms.trackinglite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sms.library.WebService;

public class FirebaseInstanceService extends FirebaseInstanceIdService {
    public final static String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public final static long EXPIRATION_TIME_MS = -1702967296L;
    private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
    private static final String PROPERTY_USER = "user";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String strIMEI, regid;
    public String registration, registrationStatus;

    @Override
    public void onTokenRefresh(){
        // This local shadows the regid field; sendRegistrationToServer copies the token into the
        // field, where the background task reads it.
        String regid = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(regid);
    }
    //*****************************REGISTRO************************************************************

    /*
    * Saves the token in SharedPreferences and starts its registration on the server
    */
    public void sendRegistrationToServer(String token) {
        regid=token;
        SharedPreferences preferencias=getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor=preferencias.edit();
        editor.putString("fcmToken", regid);
        editor.commit();
        // When no IMEI is stored, the default is the current strIMEI field, which is null on the
        // first call.
        strIMEI = preferencias.getString("IMEI", strIMEI);
        System.out.println("Tokend :"+regid);
        // strIMEI is passed as params[0] and is later saved as the user; the task still reads the
        // IMEI and token from the fields.
        new TareaRegistroGCM().execute(strIMEI);
    }

    private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            String resul="";
            try
            {
                // sign marks the end of the header and of each reply value; sign2 separates the
                // fields of the request and the reply.
                String sign=String.valueOf((char) 164);
                String sign2 = String.valueOf((char) 165);

                // Envio de la cadena para el registro de la plataforma
                String cadena="Tracking002" + sign + strIMEI+ sign2+ regid+sign2 +"Android"+sign2+"0"+sign2+"version";
                // The request is "Tracking002", then sign and the IMEI, then the token, "Android",
                // "0" and "version", each preceded by sign2; 18000 is the timeout argument given
                // to WebService.
                registrationStatus = WebService.invocarWS(cadena,"","http://www.tracking-service.example/TrackingWS/Service.asmx",18000);
                if(registrationStatus.contains(sign2)){
                    String[] splitArray = registrationStatus.split(sign2);
                    // Fields after the first are read, each cut at its first sign, and the last
                    // one wins; for example, reply "a" sign2 "1" sign "ok" splits into ["a", "1"
                    // sign "ok"], so registration becomes "1".
                    for(int j=1;j<splitArray.length;j++){
                        String[] splitArray2 = splitArray[j].split(sign);
                        registration=splitArray2[0];
                    }
                }
                // If the reply has no sign2, registration keeps the value from an earlier run, or
                // null, and null takes the failure branch.
                if("1".equals(registration))
                {
                    setRegistrationId(getApplicationContext(),params[0], regid);
                }
                else
                {
                    resul = "Lo sentimos no se pudo registrar el ID en el servidor";
                }

            }
            catch (Exception e)
            {
                // Network, parsing and version errors all end here, and their message becomes the
                // task's result.
                resul= e.getMessage();
            }

            return resul;
        }
    }



    /*
        * Save the Registration ID on SharedPreferences with the app version and the expiration time:
        */
    private void setRegistrationId(Context context,String usuario, String regId)
    {
        // This preferences file, named by the class's simple name, is separate from
        // "datosUsuario".
        final SharedPreferences prefs = getSharedPreferences(
                FirebaseInstanceService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_USER, usuario);
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putLong(PROPERTY_EXPIRATION_TIME,System.currentTimeMillis() + EXPIRATION_TIME_MS);

        editor.commit();
    }

    /*
      * Function to know the version of the current application
      */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The unchecked exception propagates into doInBackground and is caught there.
            throw new RuntimeException("Error al obtener versiÃ³n: " + e);
        }
    }
}
