/*
 * Reports every scan result whose advertised service UUIDs include the lock service. Each such
 * result is wrapped in a new controller for its device address. There is no deduplication, so
 * repeated advertisements from one lock are reported again, each with a new controller.
 */
package com.talrivel.addthingsservice.callbacks;

import android.os.ParcelUuid;

import com.talrivel.addthingsservice.bluetooth.tunstall.StatelessTunstallController;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/*
 * Recognises locks in a search scan by the lock service UUID that they advertise, and reports each.
 */
public class StatelessTunstallSearchCallback extends ScanCallback {
    /**
     * ParcelUuid compares by UUID value, so List.contains matches any advertisement carrying the
     * lock's service UUID.
     */
    public static final ParcelUuid LOCK_ADVERTISED_UUID = new ParcelUuid(StatelessTunstallController.SERVICE_UUID);

    private final OnTunstallFoundStatelessCallback onFound;

    public StatelessTunstallSearchCallback(OnTunstallFoundStatelessCallback onFound) {
        this.onFound = onFound;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        // Results without a scan record or without service UUIDs are skipped.
        if (uuids != null && uuids.contains(LOCK_ADVERTISED_UUID)) {
            onFound.onFound(new StatelessTunstallController(result.getDevice().getAddress()));
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Batched results go through the same check one by one.
            onScanResult(0, result);
        }
    }
}
