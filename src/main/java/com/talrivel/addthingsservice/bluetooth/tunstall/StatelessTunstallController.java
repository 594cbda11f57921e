/*
 * Turns lock operations and settings into the byte commands that StatelessController sends. The
 * Operation and Config enums carry the second byte, and each public method builds the array and
 * hands it to send, which does the connection and reports through OnEvent. Invalid input is turned
 * into a null command, which send answers with BAD_PARAMETER without connecting.
 */
package com.talrivel.addthingsservice.bluetooth.tunstall;

import android.content.Context;

import com.talrivel.addthingsservice.bluetooth.StatelessController;
import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.tunstall.types.AceConfiguration;

import java.util.UUID;

/*
 * Operates or configures one lock. Written to the lock's command characteristic:
 * an operation is OPERATION_PREFIX and the operation's code; a configuration is CONFIG_PREFIX,
 * the setting's code and its value (a ButtonAction's code, or 1/0 for a clockwise turn direction).
 */
public class StatelessTunstallController extends StatelessController {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe20-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000fe21-0000-1000-8000-00805f9b34fb");
    public static final UUID RESPONSE_UUID = UUID.fromString("0000fe22-0000-1000-8000-00805f9b34fb");
    /**
     * The first byte of every command, telling operations and configurations apart.
     */
    public static final byte OPERATION_PREFIX = 0x10;
    public static final byte CONFIG_PREFIX = 0x20;

    public enum Operation {
        UNLOCK((byte) 0x01), LOCK((byte) 0x02), STATUS((byte) 0x03);

        public final byte code;

        Operation(byte code) {
            this.code = code;
        }

        /**
         * Ignores case and returns null for an unknown name. A null result passed to
         * performOperation yields BAD_PARAMETER.
         */
        public static Operation fromString(String name) {
            return StatelessController.byName(Operation.class, name);
        }
    }

    public enum Config {
        BUTTON_ACTION((byte) 0x01), CLOCKWISE_TURN_DIRECTION((byte) 0x02);

        public final byte code;

        Config(byte code) {
            this.code = code;
        }

        public static Config fromString(String name) {
            return StatelessController.byName(Config.class, name);
        }
    }

    public StatelessTunstallController(String mac) {
        super(mac, SERVICE_UUID, COMMAND_UUID, RESPONSE_UUID);
    }

    /**
     * For example, LOCK is sent as {0x10, 0x02}.
     */
    public BleActionManager.ConnectionResult performOperation(Operation operation, Context context, OnEvent onEvent) {
        return send(operation == null ? null : new byte[] {OPERATION_PREFIX, operation.code}, context, onEvent);
    }

    /**
     * The value's type must match the setting: BUTTON_ACTION needs an
     * AceConfiguration.ButtonAction, and CLOCKWISE_TURN_DIRECTION needs a Boolean. Any other
     * pairing, or a null config or value, leaves command null and returns BAD_PARAMETER. For
     * example, CLOCKWISE_TURN_DIRECTION with true is sent as {0x20, 0x02, 0x01}.
     */
    public BleActionManager.ConnectionResult configure(Config config, Object value, Context context, OnEvent onEvent) {
        byte[] command = null;
        if (config == Config.BUTTON_ACTION && value instanceof AceConfiguration.ButtonAction) {
            command = new byte[] {CONFIG_PREFIX, config.code, ((AceConfiguration.ButtonAction) value).code};
        } else if (config == Config.CLOCKWISE_TURN_DIRECTION && value instanceof Boolean) {
            command = new byte[] {CONFIG_PREFIX, config.code, (byte) ((Boolean) value ? 1 : 0)};
        }
        return send(command, context, onEvent);
    }
}
