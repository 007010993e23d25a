/*
 * Receives Firebase Cloud Messaging messages and turns a notification payload into a system
 * notification. The title and body go to mostrarNotificacion; a data payload is only logged.
 * mostrarNotificacion picks the activity to open from the title and registers channel
 * "my_channel_01" on Android O and newer. It builds a notification with the default sound,
 * big-text body and auto-cancel. Every notification is posted with id 1, so each new one replaces
 * the one before.
 */
package com.alvivo.android.crcc.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvivo.android.crcc.ChatActivity;
import com.alvivo.android.crcc.HomeActivity;
import com.alvivo.android.crcc.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Also used with suffixes "1" and "2" for the title and body log lines.
     */
    public static final String TAG = "NOTICIAS";
    /**
     * Looked up again on every mostrarNotificacion call.
     */
    private NotificationManager alarmNotificationManager;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG,"Mensaje recibido de: "+remoteMessage.getFrom());  
        
        // Verificamos si el mensaje contiene notificación
      if(remoteMessage.getNotification()!=null){
            Log.d(TAG+"1","Notificacion: "+remoteMessage.getNotification().getTitle()); //Obtenemos el título del mensaje
            Log.d(TAG+"2","Notificacion: "+remoteMessage.getNotification().getBody()); //Obtenemos el cuerpo del mensaje
          mostrarNotificacion(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }
        
        
        // Verificamos si el mensaje contiene información
        if(remoteMessage.getData().size()>0){
        	
            // Data payloads cause no action beyond this log line.
            Log.d(TAG, "Data: "+ remoteMessage.getData());
            
        }  
    }
    private void mostrarNotificacion(String titulo, String cuerpo) {
        Log.d("AlarmService", "Preparing to send notification...: " + cuerpo);

        alarmNotificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        PendingIntent pendingIntent;
        // Titles containing "Chat" open ChatActivity; all others, and a missing title, open
        // HomeActivity.
        if(titulo != null && titulo.contains("Chat")) {
            // contains is case-sensitive, so a title with "chat" in lower case opens HomeActivity.
            // Both branches use request code 0, and FLAG_IMMUTABLE is required for PendingIntents
            // from Android 12 on.
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, ChatActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, HomeActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
        }
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // =================================================================================
        // Android O and newer need a notification channel with an ID and a name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Calling createNotificationChannel with an existing ID creates no duplicate, so
            // repeating it for each notification has no further effect.
            CharSequence notificationName = getString(R.string.app_name);
            int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel("my_channel_01", notificationName, notificationImportance);

            alarmNotificationManager.createNotificationChannel(notificationChannel);
        }
        // =================================================================================

        // Notification builds goes here
        NotificationCompat.Builder alamNotificationBuilder = new NotificationCompat.Builder(
                this, "my_channel_01").setContentTitle(titulo)
                .setSmallIcon(R.drawable.ic_launcher).setSound(soundUri).setChannelId("my_channel_01")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true).setContentText(cuerpo);


        alamNotificationBuilder.setContentIntent(pendingIntent);
        // The constant id 1 makes each notification overwrite the previous one instead of
        // stacking.
        alarmNotificationManager.notify(1, alamNotificationBuilder.build());

        Log.d("AlarmService", "Notification sent.");
    }

}
