/*
 * Receives each beacon a search scan recognises, with a ready controller and the beacon's minor,
 * major and RSSI.
 */
package com.talrivel.addthingsservice.callbacks;

import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;

public interface OnBeaconFoundStatelessCallback {
    void onFound(StatelessBeaconController controller, int minor, int major, int rssi);
}
