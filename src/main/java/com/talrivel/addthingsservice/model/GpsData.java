/*
 * Holds one GPS report whose fields serialize under the short names in the annotations, built from
 * a Location plus an id and the stored GPS tag.
 */
package com.talrivel.addthingsservice.model;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpsData {

    @SerializedName("T")
    public String type = "GPS";

    @SerializedName("D")
    public String gpsId;

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("U")
    public String time; // UTC time, "yyMMdd HHmmss"

    @SerializedName("speed")
    public float speed;

    @SerializedName("bearing")
    public float bearing;

    @SerializedName("tag")
    public String tag;

    public GpsData(String gpsId, Location location, Context context) {
        this.gpsId = gpsId;
        lat = location.getLatitude();
        lon = location.getLongitude();
        time = GpsData.getAMTime(location.getElapsedRealtimeNanos());
        speed = location.getSpeed();
        bearing = location.getBearing();
        // getGpsTag falls back to the device's ANDROID_ID when no tag has been stored.
        tag = SharedPrefHelper.getGpsTag(context);
    }


    /**
     * Turns the fix's elapsed-realtime stamp into wall-clock UTC by first finding the boot time.
     * Example: wall time 1,000,000 ms and 5,000 ms since boot give a boot time of 995,000. A fix
     * at 4,000,000,000 ns adds 4,000 ms, giving 999,000 ms, one second before now.
     */
    public static String getAMTime(long elapsedRTNanos) {
        long fixTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        fixTimeMillis += elapsedRTNanos / 1000000;
        Date dt = new Date(fixTimeMillis);
        SimpleDateFormat amSdf = new SimpleDateFormat("yyMMdd HHmmss");
        amSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return amSdf.format(dt);
    }

}
