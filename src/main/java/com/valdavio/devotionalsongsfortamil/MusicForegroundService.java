/*
 * Runs playback as a foreground service. Each start command posts a basic notification under id
 * 101, then broadcasts "start" to MusicReceiver. MusicReceiver builds the player and later
 * replaces that notification, under the same id, with the current song. The static running flag is
 * true from a start until the service is destroyed, which MusicReceiver's "stop" action or idle or
 * ended playback brings about.
 */
package com.valdavio.devotionalsongsfortamil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class MusicForegroundService extends Service {

    public static boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens SplashActivity in a new task, clearing any old one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder;
        // Android 8.0 and later need a channel before posting; recreating the existing "Music
        // Player" channel does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("Music Player", "Music Player", NotificationManager.IMPORTANCE_LOW);
            NotificationManager service = getSystemService(NotificationManager.class);
            service.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(this, "Music Player")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                    .setContentIntent(pendingIntent);
        } else {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                    .setContentIntent(pendingIntent);
        }

        // Id 101 is also the id MusicReceiver notifies on, so its updates replace this
        // notification.
        startForeground(101, builder.build());

        Intent receiverIntent = new Intent(this, MusicReceiver.class);
        receiverIntent.putExtra("action", "start");
        // The receiver's start reads the songs from Realm and creates the player if none exists.
        sendBroadcast(receiverIntent);

        running = true;

        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
