/*
 * A repeating AlarmManager alarm delivers this receiver. scheduleSelf and cancelSelf address it
 * through one PendingIntent. Each wake reads the current settings and carries out up to three
 * independent jobs: posting the heartbeats collected since the last wake, sending the position
 * through SendGpsTask, and bringing the app to the front. Heartbeats are taken out of
 * BeaconCollection before the request goes out, so each heartbeat is handed to at most one send.
 */
package com.talrivel.addthingsservice.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talrivel.addthingsservice.http.BackendHttpService;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.tasks.LogCallback;
import com.talrivel.addthingsservice.tasks.SendGpsTask;

import java.util.List;


/*
 * Woken every send interval while the service runs: sends the collected heartbeats and the
 * position to the backend, and brings the app to the front, as the settings say.
 */
public class DataSenderWaker extends BroadcastReceiver {

    private static PendingIntent alarmIntent(Context context) {
        // The same request code and intent are used every time, so the PendingIntent matches an
        // existing one. That lets scheduleSelf replace an earlier alarm and lets cancelSelf find
        // it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, DataSenderWaker.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /* Wakes every SharedPrefHelper.getSendInterval milliseconds, in place of an earlier schedule. */
    public static void scheduleSelf(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int interval = SharedPrefHelper.getSendInterval(context);
        // The first wake comes one interval from now. ELAPSED_REALTIME_WAKEUP counts time since
        // boot, including sleep, and wakes the device. For example, an interval of 60000 fires
        // about once a minute.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, alarmIntent(context));
    }

    public static void cancelSelf(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SharedPrefHelper.getSendToServer(context)) {
            // takeAll empties the collection, so the next wake sends only heartbeats collected
            // after this point.
            List<BeaconData> heartbeats = BeaconCollection.getInstance().takeAll();
            // When nothing was collected, no request is made.
            if (!heartbeats.isEmpty()) {
                BackendHttpService.create(BackendHttpService.class, SharedPrefHelper.getServerAddress(context))
                        .sendHeartbeats(SharedPrefHelper.getCurrentUserId(context), heartbeats)
                        .enqueue(new LogCallback("Heartbeats"));
            }
        }
        // The position and bring-to-front jobs are checked separately from sending heartbeats, and
        // each runs even if sending to the server is turned off.
        if (SharedPrefHelper.getIsSendingPosition(context)) {
            SendGpsTask.getAndSendGpsPosition(context);
        }
        if (SharedPrefHelper.getBringToFront(context)) {
            LocationHelper.bringToFront(context);
        }
    }
}
