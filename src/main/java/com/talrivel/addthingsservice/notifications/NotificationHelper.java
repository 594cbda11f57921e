/*
 * Builds the ongoing notification for a foreground service, first creating its low-importance
 * channel on Android O and later. The static hasChannel flag limits channel creation to once per
 * process after it succeeds. Tapping the notification opens the App activity through a
 * PendingIntent.
 */
package com.talrivel.addthingsservice.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import se.solrero.appToolbox.R;
import se.solrero.apptoolbox.App;

public class NotificationHelper {

    public static final int SERVICE_NOTIFICATION_ID = 123;
    public static final String CHANNEL_ID = "position_tracker_channel_id";

    /**
     * The flag is process-wide, so it resets when the process restarts. Below O it is never set,
     * and the version check simply returns on each call.
     */
    private static boolean hasChannel;

    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID,
                        "PositionServiceChannel",
                        NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);

        notificationManager.createNotificationChannel(notificationChannel);
        hasChannel = true;
    }

    public static Notification createServiceNotification(Context context) {
        if (!hasChannel) {
            createNotificationChannel(context);
        }
        Intent intent = new Intent(context, App.class);
        PendingIntent pendingIntent;
        // From Android 12 every PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for this
        // intent, so older copies stop working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {

            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.service_title))
                        .setContentText(context.getString(R.string.service_content))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setSmallIcon(R.drawable.notification144)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true);

        return notificationBuilder.build();
    }
}
