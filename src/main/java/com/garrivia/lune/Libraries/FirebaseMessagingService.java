package com.garrivia.lune.Libraries;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.x;

import com.garrivia.lune.Activities.SplashScreen;
import com.garrivia.lune.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * A missing title, body or link entry in the data map makes toString throw. The exception is
     * caught and printed, and no notification is shown.
     */
    private void showNotification(com.google.firebase.messaging.c_2 remoteMessage) {

        try {

            Map data = remoteMessage.k();

            String title;
            String body;
            if(remoteMessage.l() != null){
                title = remoteMessage.l().b();
                body = remoteMessage.l().a();
            }else {
                title = data.get("title").toString();
                body = data.get("body").toString();
            }

            String link = data.get("link").toString();

            Bitmap image = null;
            // The image entry is optional. If it is absent or empty, the notification is shown
            // without the picture style.
            if(data.get("image") != null){
                String imageUrl = data.get("image").toString();
                if(!imageUrl.isEmpty()){
                    image = downloadBitmap(imageUrl);
                }
            }

            Intent intent = new Intent(this, SplashScreen.class);
            intent.setType("Notification");
            intent.putExtra("link", link);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its link extra
            // is replaced by the newest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            x.d_2 notificationBuilder;
            if (image != null) {
                notificationBuilder = new x.d_2(this)
                        .b(R.drawable.logo)
                        .a(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo))
                        .b(title)
                        .a(body)
                        .a(new x.b_2().a(image))
                        .a(true)
                        .a(defaultSoundUri);
            } else {
                notificationBuilder = new x.d_2(this)
                        .b(R.drawable.logo)
                        .a(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo))
                        .b(title)
                        .a(body)
                        .a(true)
                        .a(defaultSoundUri);
            }

            notificationBuilder.a(pendingIntent);

            NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new notification replaces the previous one.
            notificationManager.notify(0, notificationBuilder.a());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void a(com.google.firebase.messaging.c_2 remoteMessage) {
        // Messages without a link entry in the data map are dropped without any notification.
        if (remoteMessage.k().containsKey("link")) {
            showNotification(remoteMessage);
        }
    }

    /**
     * Returns null on any failure, so the caller falls back to the layout without an image.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL bitmapUrl = new java.net.URL(url);
            HttpURLConnection connection = (HttpURLConnection) bitmapUrl
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
