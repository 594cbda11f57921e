/*
 * Requests high-accuracy fixes from the fused location provider after checking fine-location
 * permission. Two variants hand the caller's LocationCallback straight to the provider for one or
 * two updates and throw SecurityException without permission. The third wraps each fix into lists
 * for an OnLocationCallback and reports missing permission or a null fix through it instead of
 * throwing. bringToFront is a separate helper that raises the App activity.
 */
package com.talrivel.addthingsservice.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import se.solrero.apptoolbox.App;

public class LocationHelper {
    /**
     * The null looper passed below means callbacks arrive on the calling thread, which must
     * therefore have a Looper.
     */
    public static void getOneLocation(Context context, LocationCallback callback) throws SecurityException {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(context);
            flpc.requestLocationUpdates(locationRequest,
                    callback,
                    null);
        } else {
            throw new SecurityException("Location permission not granted!");
        }
    }

    public static void getTwoLocation(Context context, LocationCallback callback) throws SecurityException {

        LocationRequest locationRequest = new LocationRequest();
        // Example: the first fix can come at once and the second after about 8 s, or as soon as 2
        // s if fixes arrive sooner. If both have not arrived within 10 s the request expires and
        // the callback gets fewer. The 1 m displacement drops a second fix that has not moved that
        // far.
        locationRequest.setExpirationDuration(10000);
        locationRequest.setSmallestDisplacement(1);
        locationRequest.setInterval(8000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setNumUpdates(2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(context);
            flpc.requestLocationUpdates(locationRequest,
                    callback,
                    null);
        } else {
            throw new SecurityException("Location permission not granted!");
        }
    }

    /**
     * Receives the outcome of the listener-based getOneLocation: one call per delivered update, or
     * onNoPermission once when permission is missing.
     */
    public interface OnLocationCallback {
        void onNullLocation();

        void onNoPermission();

        void onLocation(List<Object> resultList, List<Object> dataTyp);
    }

    public static void getOneLocation(Context context, OnLocationCallback outer) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (result == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient flpc = LocationServices.getFusedLocationProviderClient(context);
            flpc.requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        List<Object> resultList = new ArrayList<>();
                        List<Object> dataTyp = new ArrayList<>();
                        // The resultList order is fixed: longitude, latitude, speed, bearing,
                        // boxed as Double, Double, Float, Float.
                        resultList.add(location.getLongitude());
                        resultList.add(location.getLatitude());
                        resultList.add(location.getSpeed());
                        resultList.add(location.getBearing());
                        // dataTyp always carries 1 then 8, whatever the fix holds.
                        dataTyp.add(1);
                        dataTyp.add(8);
                        outer.onLocation(resultList, dataTyp);
                    } else {
                        Log.e("Location", "Location was null");
                        outer.onNullLocation();
                    }
                    // The outer callback runs before super, so an exception thrown there skips the
                    // superclass call.
                    super.onLocationResult(locationResult);
                }
            }, null);
        } else {
            // No request is made and nothing is thrown here; onNoPermission is the only signal.
            Log.i("Location", "No location permission, will ask if the app is active");
            outer.onNoPermission();
        }
    }

    public static void bringToFront(final Context context) {
        Intent intent = new Intent(context, App.class);
        // NEW_TASK lets this start from a non-activity context such as a service. REORDER_TO_FRONT
        // brings an existing instance of the activity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
