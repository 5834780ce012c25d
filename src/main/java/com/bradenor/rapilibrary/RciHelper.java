/*
 * Static entry points that take an RciDelegate: connect with a BluetoothGatt and data and client
 * ports, disconnect, set a mode or level, and query state.
 */
package com.bradenor.rapilibrary;

import android.bluetooth.BluetoothGatt;

// Placeholder implementation: every method is a no-op, getState always returns 0.

public final class RciHelper {
	public static int getState(RciDelegate delegate) {
		return 0;
	}

	public static void connect(RciDelegate delegate, BluetoothGatt gatt, int dataPort, int clientPort) {

	}

	public static void disconnect(RciDelegate delegate) {

	}
	
	public static void setMode(RciDelegate delegate, int mode) {

	}
	
	public static void setLevel(RciDelegate delegate, int level) {

	}

}
