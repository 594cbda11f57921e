package com.talrivel.addthingsservice.callbacks;

import com.talrivel.addthingsservice.bluetooth.beacon.StatelessBeaconController;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/*
 * Recognises beacons in a search scan: iBeacon manufacturer data (company 0x004C, type 0x02,
 * length 0x15, a 16-byte proximity UUID, major, minor, tx power), and reports each.
 */
public class StatelessBeaconSearchCallback extends ScanCallback {
    public static final int IBEACON_COMPANY_ID = 0x004C;

    private final OnBeaconFoundStatelessCallback onFound;

    public StatelessBeaconSearchCallback(OnBeaconFoundStatelessCallback onFound) {
        this.onFound = onFound;
    }

    /* The beacon's {major, minor}, or null when the result is no iBeacon. */
    public static int[] iBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(IBEACON_COMPANY_ID);
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        return new int[] {major, minor};
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        int[] beacon = iBeacon(result);
        if (beacon != null) {
            onFound.onFound(new StatelessBeaconController(result.getDevice().getAddress()), beacon[1], beacon[0], result.getRssi());
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }
}
