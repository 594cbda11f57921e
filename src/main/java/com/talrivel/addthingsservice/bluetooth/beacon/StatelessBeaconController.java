package com.talrivel.addthingsservice.bluetooth.beacon;

import android.content.Context;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;

import java.util.UUID;

/*
 * Sends one command to a beacon: the command's byte goes to the beacon's command characteristic,
 * the beacon answers on its response characteristic.
 */
public class StatelessBeaconController extends StatelessController {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    public static final UUID RESPONSE_UUID = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");

    public enum Command {
        BEEP((byte) 0x01), ENABLE((byte) 0x02), DISABLE((byte) 0x03);

        public final byte code;

        Command(byte code) {
            this.code = code;
        }

        /* The command of that name, in any case, or null. */
        public static Command fromString(String name) {
            return StatelessController.byName(Command.class, name);
        }
    }

    public StatelessBeaconController(String mac) {
        super(mac, SERVICE_UUID, COMMAND_UUID, RESPONSE_UUID);
    }

    public BleActionManager.ConnectionResult sendCommand(Command command, Context context, OnEvent onEvent) {
        return send(command == null ? null : new byte[] {command.code}, context, onEvent);
    }
}
