package com.talrivel.addthingsservice.tunstall.types;

import com.talrivel.addthingsservice.bluetooth.StatelessController;

/*
 * The lock's settings that the page can change.
 */
public class AceConfiguration {

    /* What the lock's button does. */
    public enum ButtonAction {
        NONE((byte) 0x00), UNLOCK((byte) 0x01), LOCK((byte) 0x02), TOGGLE((byte) 0x03);

        public final byte code;

        ButtonAction(byte code) {
            this.code = code;
        }

        public static ButtonAction fromString(String name) {
            return StatelessController.byName(ButtonAction.class, name);
        }
    }
}
