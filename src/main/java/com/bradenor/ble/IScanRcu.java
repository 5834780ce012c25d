/*
 * Contract for a Bluetooth scanner: start and stop it, plus callbacks for a scan failure and a
 * found device.
 */
package com.bradenor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public interface IScanRcu {
    boolean startScanning(BluetoothAdapter adapter);
    boolean stopScanning();
    void onScanningFailed(int errorCode);
    void onScanningFound(BluetoothDevice rcuDevice);
}
