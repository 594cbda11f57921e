/*
 * Stand-in for Google Play services' location host, which can't run here: a Robolectric shadow of
 * play-services-location's LocationServices.getFusedLocationProviderClient. Its client answers
 * requestLocationUpdates(LocationRequest, LocationCallback, Looper) once, on the looper given (the
 * main looper for null), with the platform LocationManager's last known GPS location (set in a run
 * with Robolectric's ShadowLocationManager), or with an empty result when there is none.
 * Its other calls answer null. Loaded by src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates") && args.length == 3
                            && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        List<Location> locations = last == null ? Collections.emptyList() : Collections.singletonList(last);
                        new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(locations)));
                    }
                    return null;
                });
    }
}
