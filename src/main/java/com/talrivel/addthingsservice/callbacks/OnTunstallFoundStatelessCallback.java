/*
 * Receives a ready controller for each lock a search scan recognises.
 */
package com.talrivel.addthingsservice.callbacks;

import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;

public interface OnTunstallFoundStatelessCallback {
    void onFound(StatelessTunstallController lock);
}
