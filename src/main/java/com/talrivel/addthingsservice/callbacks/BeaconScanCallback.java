/*
 * For each scan result that parses as an iBeacon, asks LocationHelper for one position fix. It
 * then builds a BeaconData from the scan values plus whatever position came back. Every outcome of
 * the location request stores a heartbeat, with null coordinates when no position is available.
 * The error listener is additionally told why the position was missing. Both listeners are
 * optional and may be swapped from another thread at any time.
 */
package com.talrivel.addthingsservice.callbacks;

import android.content.Context;

import com.talrivel.addthingsservice.location.LocationHelper;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/*
 * The service's background heartbeat scan: each beacon seen becomes a BeaconData with the phone's
 * position, kept in BeaconCollection for the backend and handed to the heartbeat listener.
 */
public class BeaconScanCallback extends ScanCallback {

    public interface OnHeartbeatFound {
        void onHeartBeat(BeaconData bd);
    }

    public interface ErrorCallback {
        enum Error {
            ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR, FEATURE_UNSUPPORTED,
            OUT_OF_HARDWARE_RESOURCES, SCANNING_TOO_FREQUENTLY, UNKNOWN;

            /* From the scanner's SCAN_FAILED_* codes, 1 to 6. */
            public static Error fromCode(int errorCode) {
                // The codes map by position: 1 gives ALREADY_STARTED and 5 gives
                // OUT_OF_HARDWARE_RESOURCES (values()[4]). Anything outside 1 to 6, such as 0 or
                // 7, gives UNKNOWN.
                return errorCode >= 1 && errorCode <= 6 ? values()[errorCode - 1] : UNKNOWN;
            }
        }

        void onScanFailed(Error error);

        void onLocationNull(long timestamp, int minor);

        void onNoLocationPermission();
    }

    private final Context context;
    /**
     * Volatile because these listeners are set from other threads. Each use copies the field to a
     * local before the null check, so clearing it between the check and the call cannot cause a
     * NullPointerException.
     */
    private volatile OnHeartbeatFound onHeartbeatFound;
    private volatile ErrorCallback errorCallback;

    public BeaconScanCallback(Context context) {
        this.context = context;
    }

    public void setOnHeartbeatFound(OnHeartbeatFound onHeartbeatFound) {
        this.onHeartbeatFound = onHeartbeatFound;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Returns {major, minor}, so beacon[0] is the major and beacon[1] is the minor.
        final int[] beacon = StatelessBeaconSearchCallback.iBeacon(result);
        if (beacon == null) {
            return;
        }
        final String address = result.getDevice().getAddress();
        final int rssi = result.getRssi();
        // The time is taken at the sighting, not when the position arrives, so the heartbeat's
        // timestamp is not delayed by the location fix.
        final long timestamp = System.currentTimeMillis();
        LocationHelper.getOneLocation(context, new LocationHelper.OnLocationCallback() {
            @Override
            public void onNullLocation() {
                collect(null, null);
                ErrorCallback errors = errorCallback;
                if (errors != null) {
                    // The error report identifies the sighting by its timestamp and minor.
                    errors.onLocationNull(timestamp, beacon[1]);
                }
            }

            @Override
            public void onNoPermission() {
                collect(null, null);
                ErrorCallback errors = errorCallback;
                if (errors != null) {
                    errors.onNoLocationPermission();
                }
            }

            @Override
            public void onLocation(List<Object> resultList, List<Object> dataTyp) {
                // resultList: longitude, latitude, speed, bearing
                collect((Double) resultList.get(1), (Double) resultList.get(0));
            }

            private void collect(Double latitude, Double longitude) {
                // The constructor takes minor before major, hence beacon[1] before beacon[0].
                BeaconData heartbeat = new BeaconData(address, beacon[1], beacon[0], rssi, timestamp, latitude, longitude);
                BeaconCollection.getInstance().add(heartbeat);
                OnHeartbeatFound listener = onHeartbeatFound;
                if (listener != null) {
                    listener.onHeartBeat(heartbeat);
                }
            }
        });
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Batched results are handled like single ones; callbackType is not used by
            // onScanResult.
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        ErrorCallback errors = errorCallback;
        if (errors != null) {
            errors.onScanFailed(ErrorCallback.Error.fromCode(errorCode));
        }
    }
}
