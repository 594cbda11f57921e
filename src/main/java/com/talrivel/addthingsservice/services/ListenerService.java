/*
 * Runs the app's foreground Bluetooth service. On creation it posts its notification, starts one
 * low-power scan of all advertisements if Bluetooth is on, and schedules the data sender, and
 * onDestroy undoes each of these. The static helpers store in shared preferences whether the
 * service should run before starting or stopping it. Bound clients in the same process reach the
 * instance through ServiceBinder. They set listeners on the one scan callback, or start and stop
 * searches, which are delegated to the BleActionManager singleton.
 */
package com.talrivel.addthingsservice.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.callbacks.OnBeaconFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.OnTunstallFoundStatelessCallback;
import com.talrivel.addthingsservice.callbacks.StatelessBeaconSearchCallback;
import com.talrivel.addthingsservice.callbacks.StatelessTunstallSearchCallback;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.notifications.NotificationHelper;
import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.DataSenderWaker;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/*
 * The foreground service: the background heartbeat scan, the sending schedule, and the
 * searches that the page asks for.
 */
public class ListenerService extends Service {
    private static final String TAG = "ListenerService";
    /**
     * 30 * 1000 = 30000 ms, used by the search methods called without a timeout.
     */
    public static final long DEFAULT_SEARCH_TIMEOUT = 30 * 1000;

    /**
     * Static so isRunning works without a bound instance, and volatile so other threads see what
     * onCreate and onDestroy write. It follows the lifecycle, not the stored should-run
     * preference.
     */
    private static volatile boolean running;

    /**
     * Clients cast the IBinder given to onServiceConnected to this type and call getService to
     * reach this instance directly.
     */
    public class ServiceBinder extends Binder {
        public ListenerService getService() {
            return ListenerService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();
    /**
     * The same object is passed to startScan and stopScan, so it stays fixed for the service's
     * life; listeners are swapped on it instead of restarting the scan.
     */
    private final BeaconScanCallback heartbeatScan = new BeaconScanCallback(this);
    /**
     * True only after this instance started the scan, so onDestroy stops only a scan it owns. It
     * stays false when Bluetooth was off at creation, because nothing here starts the scan later.
     */
    private boolean heartbeatScanning;

    public static boolean isRunning() {
        return running;
    }

    /**
     * The preference is written before the start request. startForegroundService obliges the
     * service to call startForeground soon, which onCreate does first.
     */
    public static void startSelf(Context context) {
        SharedPrefHelper.setShouldServiceRun(context, true);
        ContextCompat.startForegroundService(context, new Intent(context, ListenerService.class));
    }

    /**
     * Only records the wish and asks for a stop; the teardown happens in onDestroy.
     */
    public static void stopSelf(Context context) {
        SharedPrefHelper.setShouldServiceRun(context, false);
        context.stopService(new Intent(context, ListenerService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service, running onCreate, if it isn't already running.
     */
    public static void bindSelf(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, ListenerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Called before the scan and alarm setup, so the foreground requirement is met even if
        // those steps are slow.
        startForeground(NotificationHelper.SERVICE_NOTIFICATION_ID, NotificationHelper.createServiceNotification(this));
        // The adapter is null on devices without Bluetooth; both null and disabled skip the scan.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            // A null filter list delivers every advertisement to heartbeatScan, and low-power mode
            // trades latency for battery.
            BluetoothLeScannerCompat.getScanner().startScan(null, settings, heartbeatScan);
            heartbeatScanning = true;
        } else {
            Log.w(TAG, "Bluetooth is off: no heartbeat scan");
        }
        // The sender is scheduled whether or not the scan started.
        DataSenderWaker.scheduleSelf(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it; the intent, which can then be
        // null, is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        DataSenderWaker.cancelSelf(this);
        // Searches live in the singleton, so one left running by the page is stopped here or it
        // would outlive the service.
        BleActionManager.getInstance(this).stopSearch();
        if (heartbeatScanning) {
            try {
                BluetoothLeScannerCompat.getScanner().stopScan(heartbeatScan);
            } catch (RuntimeException e) {
                // Bluetooth was turned off: the scan has ended with it
            }
            // Cleared even when stopScan threw, so a second destroy does not try again.
            heartbeatScanning = false;
        }
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The singleton keeps one timeout callback, so the last one registered replaces any earlier
     * one.
     */
    public void registerOnSearchTimeoutCallback(BleActionManager.OnSearchTimeout callback) {
        BleActionManager.getInstance(this).setOnSearchTimeout(callback);
    }

    public void setScanErrorCallback(BeaconScanCallback.ErrorCallback callback) {
        heartbeatScan.setErrorCallback(callback);
    }

    public void registerOnHeartbeatBeaconFound(BeaconScanCallback.OnHeartbeatFound callback) {
        heartbeatScan.setOnHeartbeatFound(callback);
    }

    /**
     * Removes only the listener; the heartbeat scan keeps running.
     */
    public void unregisterHeartbeatCallback() {
        heartbeatScan.setOnHeartbeatFound(null);
    }

    public boolean isSearching() {
        return BleActionManager.getInstance(this).isSearching();
    }

    /**
     * Returns whatever BleActionManager.stopSearch reports.
     */
    public boolean stopSearching() {
        return BleActionManager.getInstance(this).stopSearch();
    }

    public boolean searchForBeacons(OnBeaconFoundStatelessCallback callback) {
        return searchForBeacons(callback, DEFAULT_SEARCH_TIMEOUT);
    }

    /**
     * Wraps the page's callback and returns what BleActionManager.startSearch reports.
     */
    public boolean searchForBeacons(OnBeaconFoundStatelessCallback callback, long timeoutMs) {
        return BleActionManager.getInstance(this).startSearch(new StatelessBeaconSearchCallback(callback), timeoutMs);
    }

    /**
     * No overload takes a timeout here, so this search always uses DEFAULT_SEARCH_TIMEOUT.
     */
    public boolean searchForTunstall(OnTunstallFoundStatelessCallback callback) {
        return BleActionManager.getInstance(this).startSearch(new StatelessTunstallSearchCallback(callback), DEFAULT_SEARCH_TIMEOUT);
    }
}
