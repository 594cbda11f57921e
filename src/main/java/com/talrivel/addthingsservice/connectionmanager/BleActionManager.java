/*
 * A process-wide singleton holding two independent slots, each guarded by synchronized methods.
 * The first is the running search scan (searchCallback); the second is the single GATT connection
 * (connectingMac and gatt). Each slot arms a timeout Runnable on a main-thread Handler when it
 * starts and cancels it when it ends. A timeout ends the action and then tells its listener.
 * Callers must end every connection with disconnect(gatt); until then, connect answers
 * ALREADY_CONNECTING.
 */
package com.talrivel.addthingsservice.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/*
 * The Bluetooth actions of the service, one at a time: a search scan with a timeout,
 * and one GATT client connection with a timeout.
 */
public class BleActionManager {

    public enum ConnectionResult {
        CONNECTING, ALREADY_CONNECTING, BLUETOOTH_OFF, BAD_PARAMETER
    }

    public interface OnSearchTimeout {
        void onTimeout(ScanCallback callback);
    }

    public interface OnConnectTimeout {
        void onTimeout(String mac);
    }

    public static final long DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;

    private static BleActionManager instance;

    private final Context context;
    /**
     * Timeouts run on the main thread regardless of which thread started the action.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScanCallback searchCallback;
    private OnSearchTimeout onSearchTimeout;
    /**
     * The callback is read before stopSearch nulls it, so the listener learns which scan timed
     * out. It is notified only if a scan was still running.
     */
    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            ScanCallback callback = searchCallback;
            if (stopSearch() && onSearchTimeout != null) {
                onSearchTimeout.onTimeout(callback);
            }
        }
    };

    private String connectingMac;
    private BluetoothGatt gatt;
    private long connectionTimeoutMs = DEFAULT_CONNECTION_TIMEOUT;
    private OnConnectTimeout onConnectTimeout;
    private final Runnable connectionTimeout = new Runnable() {
        @Override
        public void run() {
            String mac = connectingMac;
            if (mac != null) {
                // disconnect clears the slot and cancels nothing more, since this Runnable is the
                // timeout that just fired. The listener then gets the address in the uppercase
                // form stored by connect.
                disconnect(gatt);
                if (onConnectTimeout != null) {
                    onConnectTimeout.onTimeout(mac);
                }
            }
        }
    };

    private BleActionManager(Context context) {
        // The application context is stored, so the singleton does not keep the first caller's
        // Activity or Service alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized BleActionManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleActionManager(context);
        }
        return instance;
    }

    private static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setOnSearchTimeout(OnSearchTimeout onSearchTimeout) {
        this.onSearchTimeout = onSearchTimeout;
    }

    /* Starts a search scan, ending a running one; false when Bluetooth is off or the scan fails. */
    public synchronized boolean startSearch(ScanCallback callback, long timeoutMs) {
        if (!isBluetoothOn()) {
            return false;
        }
        // Starting a new search always ends the previous one and its timeout, so at most one scan
        // runs.
        stopSearch();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            // No filters are passed, so every advertisement reaches the callback and it does its
            // own matching. If the start throws, false is returned and searchCallback keeps its
            // earlier value.
            BluetoothLeScannerCompat.getScanner().startScan(null, settings, callback);
        } catch (RuntimeException e) {
            return false;
        }
        searchCallback = callback;
        // The timeout is armed only after the scan has actually started.
        handler.postDelayed(searchTimeout, timeoutMs);
        return true;
    }

    /* Stops the running search scan; false when none runs. */
    public synchronized boolean stopSearch() {
        // The pending timeout is removed before anything else, so a stop called by hand or by a
        // new search cannot be followed by a stray timeout.
        handler.removeCallbacks(searchTimeout);
        if (searchCallback == null) {
            return false;
        }
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(searchCallback);
        } catch (RuntimeException e) {
            // Bluetooth was turned off: the scan has ended with it
        }
        searchCallback = null;
        return true;
    }

    public synchronized boolean isSearching() {
        return searchCallback != null;
    }

    public void setConnectionTimeout(long ms, OnConnectTimeout onConnectTimeout) {
        this.connectionTimeoutMs = ms;
        this.onConnectTimeout = onConnectTimeout;
    }

    /* Connects a GATT client to mac; the callback's round ends with disconnect(gatt). */
    public synchronized ConnectionResult connect(String mac, BluetoothGattCallback callback) {
        if (!isBluetoothOn()) {
            return ConnectionResult.BLUETOOTH_OFF;
        }
        if (connectingMac != null) {
            return ConnectionResult.ALREADY_CONNECTING;
        }
        // checkBluetoothAddress accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff" is checked and
        // stored as "AA:BB:CC:DD:EE:FF".
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            return ConnectionResult.BAD_PARAMETER;
        }
        connectingMac = mac.toUpperCase();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectingMac)
                .connectGatt(context, false, callback);
        handler.postDelayed(connectionTimeout, connectionTimeoutMs);
        return ConnectionResult.CONNECTING;
    }

    /* Ends the connection: disconnects and closes the GATT client and frees the manager. */
    public synchronized void disconnect(BluetoothGatt gatt) {
        // A gatt that is not the current one belongs to a round that has already been ended, for
        // example by the timeout. It is only closed, so the current connection and its timeout are
        // left alone.
        if (gatt != this.gatt) {
            // a round already ended
            if (gatt != null) {
                gatt.close();
            }
            return;
        }
        // The timeout is cancelled and the slot freed before the link is torn down, so connect may
        // be called again right away.
        handler.removeCallbacks(connectionTimeout);
        this.gatt = null;
        connectingMac = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
