/*
 * Handles incoming Firebase messages by parsing the JSON string in the "data" entry and, once
 * title and body are read, starting the serviceTracking component. mostrarNotification ignores its
 * text arguments and only starts that service, and every exception in both methods is swallowed.
 */
package com.sms.trackinglite;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    public GCMIntentService(){

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            if (remoteMessage.getData().size() > 0) {
                String message = remoteMessage.getData().get("message");
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
            }

            // A missing "data" entry gives null, and the JSONObject constructor then throws, so
            // the service is not started.
            String data =remoteMessage.getData().get("data");

            JSONObject jsonObject = new JSONObject(data);
            String title=jsonObject.getString("title");
            String msg=jsonObject.getString("body");
            mostrarNotification(title, msg, "", "");

        }catch (Exception e){
        }
    }

    private void mostrarNotification(String tittle,String mensaje,String id_channel,String id_notification){
        try{
            Intent returnIntent = new Intent();
            // The service is addressed by explicit package and class name.
            returnIntent.setComponent(new ComponentName("com.sms.trackinglite", "com.sms.trackinglite.serviceTracking"));
            startService(returnIntent);

        }catch (Exception e){
        }
    }


}
