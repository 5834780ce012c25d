/*
 * Static notification hooks called by scanners; both bodies are empty, so the calls have no
 * effect.
 */
package com.bradenor.ble;

import android.bluetooth.BluetoothDevice;

public final class ScanRcuEvents {
    public static void notifyScanningFailed(IScanRcu scanRcu, int errorCode) {
    }

    public static void notifyScanningFound(IScanRcu scanRcu, BluetoothDevice rcuDevice) {
    }
}
