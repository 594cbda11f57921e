/*
 * A BluetoothGattCallback base class that holds one pending command per instance. send stores the
 * command and listener, then asks the shared BleActionManager to connect. From then on the GATT
 * callbacks drive the round on their own. Every ending of the round hands the gatt back to
 * manager.disconnect, which frees the manager for its next connection: service missing, write
 * failure, answer received, or link dropped. A successful write does not end the round; it waits
 * for the answer on the response characteristic.
 */
package com.talrivel.addthingsservice.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.talrivel.addthingsservice.connectionmanager.BleActionManager;

import java.util.UUID;

/*
 * What the beacon and lock controllers share: one round through BleActionManager for a device.
 * Connect, discover the device's service, enable notifications on its response characteristic,
 * write the command to its command characteristic (onControlResponse tells the write's outcome),
 * report the device's answer (onResponse, in hex) and disconnect.
 */
public abstract class StatelessController extends BluetoothGattCallback {

    public interface OnEvent {
        void onResponse(String response);

        void onControlResponse(String response);
    }

    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device actually push notifications.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final UUID serviceUuid;
    private final UUID commandUuid;
    private final UUID responseUuid;
    /**
     * Set by send and read later in writeCommand on the GATT callback thread. Calling send again
     * replaces it.
     */
    private byte[] command;
    private OnEvent onEvent;
    private BleActionManager manager;

    protected StatelessController(String mac, UUID serviceUuid, UUID commandUuid, UUID responseUuid) {
        this.mac = mac;
        this.serviceUuid = serviceUuid;
        this.commandUuid = commandUuid;
        this.responseUuid = responseUuid;
    }

    public String getMac() {
        return mac;
    }

    /**
     * A null command is refused before any connection is attempted. Subclasses pass null for
     * invalid input, so BAD_PARAMETER covers both. Otherwise the result is whatever
     * BleActionManager.connect returns, such as ALREADY_CONNECTING.
     */
    protected BleActionManager.ConnectionResult send(byte[] command, Context context, OnEvent onEvent) {
        if (command == null) {
            return BleActionManager.ConnectionResult.BAD_PARAMETER;
        }
        this.command = command;
        this.onEvent = onEvent;
        manager = BleActionManager.getInstance(context);
        return manager.connect(mac, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Service discovery can only run on a connected link. A drop at any point ends the round
        // through the manager so that the next connect is not blocked.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.disconnect(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        // Both characteristics must exist before anything is written. Missing ones are reported
        // through onControlResponse instead of onResponse.
        BluetoothGattCharacteristic commandCharacteristic = service == null ? null : service.getCharacteristic(commandUuid);
        BluetoothGattCharacteristic response = service == null ? null : service.getCharacteristic(responseUuid);
        if (commandCharacteristic == null || response == null) {
            onEvent.onControlResponse("SERVICE_NOT_FOUND");
            manager.disconnect(gatt);
            return;
        }
        // Enabling notifications locally is not enough; the descriptor write tells the device. The
        // command write waits for onDescriptorWrite, because GATT allows only one outstanding
        // operation at a time.
        gatt.setCharacteristicNotification(response, true);
        BluetoothGattDescriptor config = response.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        } else {
            // Without a config descriptor there is nothing to wait for, so the command goes out at
            // once.
            writeCommand(gatt);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The descriptor write's status is not checked; the command is written either way.
        writeCommand(gatt);
    }

    private void writeCommand(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(commandUuid);
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A successful write reports the bytes sent, for example {0x10, 0x02} becomes
        // "WRITTEN:1002". The connection stays open for the answer. A failed write reports the
        // GATT status and ends the round.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onEvent.onControlResponse("WRITTEN:" + toHex(characteristic.getValue()));
        } else {
            onEvent.onControlResponse("WRITE_FAILED:" + status);
            manager.disconnect(gatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications from the response characteristic count. The first one ends the round,
        // so later notifications are never seen.
        if (responseUuid.equals(characteristic.getUuid())) {
            onEvent.onResponse(toHex(characteristic.getValue()));
            manager.disconnect(gatt);
        }
    }

    /* The constant of that name, in any case, or null. */
    public static <E extends Enum<E>> E byName(Class<E> type, String name) {
        // Matching ignores case: "unlock" finds UNLOCK. A null or unknown name matches nothing,
        // and null is returned.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Uppercase hex, two digits per byte, with negative bytes shown unsigned: {0x0A, (byte) 0xFF}
     * becomes "0AFF". Null gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
