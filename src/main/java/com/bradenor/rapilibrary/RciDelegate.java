package com.bradenor.rapilibrary;

import android.bluetooth.BluetoothGatt;

/**
 * Callbacks for BLE setup, connection changes and signal results, plus numFkts accessors.
 */
public interface RciDelegate {
    void onSetupBleCallback();
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    void onSignalSet(int error);
    void setNumFkts(int numFkts);
    int getNumFkts();
}
