/*
 * Callbacks for a client; each has a default, so implementers override only the ones they need.
 * BleGattClient forwards connection state changes here.
 */
package com.bradenor.rapilibrary;

import android.bluetooth.BluetoothGatt;

public interface RciDelegate {
    default void onSetupBleCallback() {}
    default void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}
    default void onSignalSet(int layerId) {}
    default void setNumFkts(int numFkts) {}
    default int getNumFkts() { return 0; }
}
