/*
 * Posts a start event with the trigger, the current user id and the current time to the stored
 * server address. It does so only when sending to the server is switched on.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;

import com.talrivel.addthingsservice.http.BackendHttpService;
import com.talrivel.addthingsservice.model.StartEventData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

/*
 * Tells the backend that the service started, and why, when sending is on.
 */
public class SendStartEvent {

    public static void sendForReason(Context context, StartEventData.StartTrigger trigger) {
        // Returns before building the event or client, so no request is made at all while sending
        // is off.
        if (!SharedPrefHelper.getSendToServer(context)) {
            return;
        }
        // The time is milliseconds since the epoch, taken when this method runs.
        StartEventData event = new StartEventData(trigger, SharedPrefHelper.getCurrentUserId(context), System.currentTimeMillis());
        BackendHttpService.create(BackendHttpService.class, SharedPrefHelper.getServerAddress(context))
                .sendStartEvent(event)
                .enqueue(new LogCallback("Start event"));
    }
}
