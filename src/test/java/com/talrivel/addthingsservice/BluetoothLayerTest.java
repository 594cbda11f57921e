/*
 * Robolectric tests of the scan callback and the connection manager, with Bluetooth switched on
 * before each test. The static helpers build fake advertisements and scan results and feed them to
 * the scans registered with the shadow platform scanner. They also play a device's side of a GATT
 * round. ServiceLayerTest reuses several of them.
 */
package com.talrivel.addthingsservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;
import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;
import com.talrivel.addthingsservice.callbacks.BeaconScanCallback;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.model.BeaconData;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLayerTest {
    public static final String BEACON = "AA:BB:CC:DD:EE:01";
    public static final String LOCK = "AA:BB:CC:DD:EE:02";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects callback calls in order, so the assertions check order as well as content.
     */
    private final List<String> events = new ArrayList<>();
    private final StatelessController.OnEvent onEvent = new StatelessController.OnEvent() {
        public void onResponse(String response) {
            events.add("RESPONSE:" + response);
        }

        public void onControlResponse(String response) {
            events.add("CONTROL:" + response);
        }
    };

    @Before
    public void bluetoothOn() {
        // The shadow adapter starts disabled; each test begins with it on, and one test turns it
        // off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void heartbeatsWithoutAPositionReachTheErrorCallback() {
        // BeaconCollection is a singleton, so anything left by other tests is drained first.
        BeaconCollection.getInstance().takeAll();
        BeaconScanCallback scan = new BeaconScanCallback(app);
        scan.setErrorCallback(new BeaconScanCallback.ErrorCallback() {
            public void onScanFailed(Error error) {
                events.add(error.name());
            }

            public void onLocationNull(long timestamp, int minor) {
                events.add("NULL " + minor);
            }

            public void onNoLocationPermission() {
                events.add("NO PERMISSION");
            }
        });
        BluetoothLeScannerCompat.getScanner().startScan(scan);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no known location, the beacon with minor 8 is reported as "NULL 8",
        // and the lock's advertisement adds no event.
        deliver(scanResult(BEACON, iBeacon(0x0A14, 8)), scanResult(LOCK, lockAdvert()));
        // Denying the permission makes the next beacon, minor 9, report "NO PERMISSION".
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliver(scanResult(BEACON, iBeacon(0x0A14, 9)));
        // The compat scanner registers its own platform callbacks, so failing those reaches the
        // app callback, which reports INTERNAL_ERROR.
        for (android.bluetooth.le.ScanCallback callback : platformScanCallbacks()) {
            callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        idle(0);
        assertEquals(List.of("NULL 8", "NO PERMISSION", "INTERNAL_ERROR"), events);
        // Both beacons are kept without a position and the lock is not, so the count is 2 and
        // latitude is null.
        List<BeaconData> kept = BeaconCollection.getInstance().takeAll();
        assertEquals(2, kept.size());
        assertNull(kept.get(0).latitude);
    }

    @Test
    public void oneConnectionAtATimeWithinItsTimeout() {
        List<String> timedOut = new ArrayList<>();
        // A 1000 ms connection timeout, with each timed-out MAC added to the list.
        BleActionManager.getInstance(app).setConnectionTimeout(1000, timedOut::add);
        assertEquals(BleActionManager.ConnectionResult.CONNECTING, new StatelessTunstallController(LOCK).configure(
                StatelessTunstallController.Config.CLOCKWISE_TURN_DIRECTION, true, app, onEvent));
        // While the lock connection is pending, a second device is refused with
        // ALREADY_CONNECTING.
        assertEquals(BleActionManager.ConnectionResult.ALREADY_CONNECTING, new StatelessBeaconController(BEACON)
                .sendCommand(StatelessBeaconController.Command.BEEP, app, onEvent));
        // Advancing the clock by 1000 ms fires the timeout: only the lock is reported, and its
        // GATT is closed.
        idle(1000);
        assertEquals(List.of(LOCK), timedOut);
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK)).getBluetoothGatts().get(0)).isClosed());
        // An unknown name ends in BAD_PARAMETER, for both a beacon command and a lock setting.
        assertEquals(BleActionManager.ConnectionResult.BAD_PARAMETER, new StatelessBeaconController(BEACON)
                .sendCommand(StatelessBeaconController.Command.fromString("FLY"), app, onEvent));
        assertEquals(BleActionManager.ConnectionResult.BAD_PARAMETER, new StatelessTunstallController(LOCK).configure(
                StatelessTunstallController.Config.BUTTON_ACTION, AceConfiguration.ButtonAction.fromString("FLY"), app, onEvent));
        // With the adapter off, a command returns BLUETOOTH_OFF.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BleActionManager.ConnectionResult.BLUETOOTH_OFF, new StatelessBeaconController(BEACON)
                .sendCommand(StatelessBeaconController.Command.BEEP, app, onEvent));
        // No device answered any connection, so no response or control event arrived.
        assertTrue(events.isEmpty());
    }

    /* Plays the device's part of a controller's round: its service, the connection, its answer. */
    public static BluetoothGatt answer(String mac, UUID service, UUID command, UUID response, byte[] answer) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(command,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic responseCharacteristic = new BluetoothGattCharacteristic(response,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        gattService.addCharacteristic(responseCharacteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(mac);
        responseCharacteristic.setValue(answer);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, responseCharacteristic);
        return gatt;
    }

    public static ScanResult scanResult(String mac, byte[] advert) {
        // RSSI -60 and timestamp 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(advert), -60, 0);
    }

    /* iBeacon advertising data: manufacturer data of company 0x004C. */
    public static byte[] iBeacon(int major, int minor) {
        // 27 bytes: length 26, AD type 0xFF, company 0x4C 0x00 (little-endian), 0x02 0x15, a
        // 16-byte zero UUID, then major and minor big-endian, the ByteBuffer default. For example,
        // iBeacon(0x0A14, 8) ends 0x0A 0x14 0x00 0x08 0xC5.
        return ByteBuffer.allocate(27).put(new byte[] {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}).put(new byte[16])
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5).array();
    }

    public static byte[] lockAdvert() {
        UUID uuid = StatelessTunstallController.SERVICE_UUID;
        // 18 bytes: length 17, AD type 0x07 (complete list of 128-bit UUIDs), then the UUID
        // little-endian, least significant half first.
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {17, 0x07})
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    public static java.util.Set<android.bluetooth.le.ScanCallback> platformScanCallbacks() {
        // The callbacks currently registered with the shadow platform scanner.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /* Hands scan results to the running scans, as the platform scanner does. */
    public static void deliver(ScanResult... results) {
        // Iterates a copy so a callback that starts or stops a scan does not change the set being
        // iterated.
        for (android.bluetooth.le.ScanCallback callback : new ArrayList<>(platformScanCallbacks())) {
            for (ScanResult result : results) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        // Runs the main-looper tasks the callbacks posted, before the caller asserts.
        idle(0);
    }

    public static void idle(long ms) {
        // The main looper is paused under Robolectric; this advances its clock and runs the tasks
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}
