/*
 * Asks LocationHelper for one location and, when the result holds one, builds GpsData from it with
 * the stored GPS id. It posts that asynchronously, with command type "gps", to the stored GPS
 * server address. The outcome is only logged.
 */
package com.talrivel.addthingsservice.tasks;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.talrivel.addthingsservice.http.BackendHttpService;
import com.talrivel.addthingsservice.http.GpsHttpService;
import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.GpsData;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

/*
 * Sends the phone's position, as GpsData, to the GPS server.
 */
public class SendGpsTask {
    private static final String TAG = "SendGpsTask";
    public static final String COMMAND_TYPE = "gps";

    public static void getAndSendGpsPosition(final Context context) {
        // The catch covers only the location request, where a missing permission surfaces as
        // SecurityException; the callback's own work is outside it.
        try {
            LocationHelper.getOneLocation(context, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    // A result without a last location sends nothing.
                    if (location == null) {
                        Log.e(TAG, "No position to send");
                        return;
                    }
                    GpsData gpsData = new GpsData(SharedPrefHelper.getGpsId(context), location, context);
                    // A service client is built for each send from the current stored address, so
                    // a changed address takes effect on the next position; enqueue keeps the
                    // network call off the caller's thread.
                    BackendHttpService.create(GpsHttpService.class, SharedPrefHelper.getGpsServerAddress(context))
                            .sendGpsData(COMMAND_TYPE, gpsData)
                            .enqueue(new LogCallback("GPS position"));
                }
            });
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission, no position sent");
        }
    }
}
