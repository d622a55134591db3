/*
 * Turns incoming Firebase messages that carry a "link" data entry into a system notification.
 * Title and body come from the notification payload when present, otherwise from the data map. An
 * optional "image" URL is fetched synchronously and shown in expanded picture style. Tapping the
 * notification opens SplashScreen with the link as an extra. Any failure while building is printed
 * and the message is dropped.
 */
package com.garrivia.lune.Libraries;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.garrivia.lune.Activities.SplashScreen;
import com.garrivia.lune.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private void showNotification(RemoteMessage remoteMessage) {

        try {

            Map data = remoteMessage.getData();

            String title;
            String body;
            // With no notification payload and no "title" or "body" in the data map, toString on
            // null throws and the outer catch skips the notification.
            if(remoteMessage.getNotification() != null){
                title = remoteMessage.getNotification().getTitle();
                body = remoteMessage.getNotification().getBody();
            }else {
                title = data.get("title").toString();
                body = data.get("body").toString();
            }

            String link = data.get("link").toString();

            Bitmap image = null;
            // An absent or empty "image" leaves image null, which selects the plain builder below.
            if(data.get("image") != null){
                String imageUrl = data.get("image").toString();
                if(!imageUrl.isEmpty()){
                    image = downloadBitmap(imageUrl);
                }
            }

            Intent intent = new Intent(this, SplashScreen.class);
            // setType marks the intent as coming from a notification; FLAG_UPDATE_CURRENT with
            // request code 0 means a later notification replaces the link extra in any pending
            // intent already issued.
            intent.setType("Notification");
            intent.putExtra("link", link);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder;
            if (image != null) {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
            } else {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
            }

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new notification replace the one currently shown rather
            // than stack beside it.
            notificationManager.notify(0, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a "link" data key are ignored entirely.
        if (remoteMessage.getData().containsKey("link")) {
            showNotification(remoteMessage);
        }
    }

    /**
     * Blocking download, run on the messaging service's worker thread; returns null on any
     * exception or when the stream does not decode, and once reading starts the stream is closed
     * and the connection dropped.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL bitmapUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) bitmapUrl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
