/*
 * Manages one GATT connection and serializes its writes. connect(context, device) stores the
 * context and opens an LE connection. The stack's callbacks then set connected, clear the write
 * queue and start service discovery, after which onServicesDiscovered and onSetupBleCallback run
 * in turn. Descriptor and characteristic writes are queued as pairs of target and bytes, and only
 * the head is in flight: it stays queued until its write callback removes it and sends the next.
 * The queue, guarded by queueLock, and the connected flag are shared between callers and the
 * callback thread, and writes are refused until the connection callback has reported success.
 */
package com.bradenor.rapilibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

class BleGattClient {

    private final String packageName = "com.bradenor.rapilibrary";

    // Client Characteristic Configuration descriptor
    private UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Context context;
    private BluetoothGatt gatt = null;
    BluetoothGattCharacteristic pendingCharacteristic = null;
    /**
     * The head entry is the write in flight; entries behind it wait for its callback.
     */
    private LinkedBlockingQueue<Pair<Parcelable, byte[]>> writeQueue = new LinkedBlockingQueue<>();
    /**
     * Optional; told of every connection state change before this client acts on it.
     */
    public RciDelegate delegate = null;
    /**
     * Set and cleared only by onConnectionStateChange; both enqueue methods refuse writes while it
     * is false.
     */
    private boolean connected = false;
    private final ReentrantLock queueLock = new ReentrantLock();
    /**
     * Derived from the MTU in onMtuChanged; stays 20 until an MTU change succeeds.
     */
    int mtuPayloadSize = 20;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are handled like read results, which only log the value.
            onCharacteristicReadCallback(gatt, characteristic);
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            queueLock.lock();
            try {
                // The completed write is the queue head, so removing it frees the slot before the
                // next one is sent; the status is not checked, so a failed write is dropped the
                // same way.
                writeQueue.remove();
            } finally {
                queueLock.unlock();
            }
            processWriteQueue(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(packageName, "onConnectionStateChange status:" + status + " state:" + newState);
            // The delegate is told before the client updates its own state.
            if(delegate!=null) {
                delegate.onConnectionStateChange(gatt,  status,  newState);
            }
            try {
                // On success with a connected state, writes left from an earlier session are
                // dropped and discovery is started; its result arrives in onServicesDiscovered.
                if (status == BluetoothGatt.GATT_SUCCESS && newState >= BluetoothProfile.STATE_CONNECTED) {
                    Log.d(packageName, "onConnectionStateChange: BluetoothProfile.STATE_CONNECTED");
                    connected = true;
                    writeQueue.clear();

                    if (gatt.discoverServices() == false) {
                        Log.e(packageName, "onConnectionStateChange: failed to discover services");
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(packageName, "onConnectionStateChange: BluetoothProfile.STATE_DISCONNECTED");
                    if (connected == true) {
                        gatt.close();
                        connected = false;
                        writeQueue.clear();
                    }
                }
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        public void onConnectionUpdated(String address, int interval, int latency, int timeout, int status) {
            Log.i(packageName, "******************* onConnectionUpdated() - device:"+address+" interval:" + interval + " latency:" + latency + " timeout:" + timeout+ " status:" + status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            queueLock.lock();
            try {
                writeQueue.remove();
            } finally {
                queueLock.unlock();
            }
            processWriteQueue(gatt);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            Log.e(packageName, "onMtuChanged: " + mtu);
            // Three bytes of each packet go to the ATT header, so an MTU of 247 leaves 244.
            mtuPayloadSize = mtu - 3;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Calls the outer hook explicitly, since the inner method of the same name would
            // otherwise shadow it; onSetupBleCallback runs only when the hook returns true.
            boolean ok = BleGattClient.this.onServicesDiscovered(gatt, status);
            if (ok) {
                onSetupBleCallback();
            }
        }
    };

    /**
     * Queues a descriptor write and starts it at once only if the queue was empty; false means not
     * connected or the immediate write was rejected.
     */
    private boolean enqueueDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {

        if(!connected) {
            Log.e(packageName, "writeDescriptor: not connected");
            return false;
        }

        queueLock.lock();
        try {
            writeQueue.add(new Pair<>(descriptor, value));
            if (writeQueue.size() != 1) {
                // queue is non-empty -> processWriteQueue is busy
                return true;
            }
            return processWriteQueue(gatt);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Sends the head without removing it; returns false on an empty queue or when the stack
     * rejects the write. A rejected head gets no write callback, so it is dropped here and the
     * next entry is sent. The lock is reentrant, so the enqueue methods can call this while holding
     * it.
     */
    private boolean processWriteQueue(BluetoothGatt gatt) {
        boolean result = false;
        queueLock.lock();
        try {
            if (writeQueue.isEmpty()) {
                return false;
            }
            Pair<Parcelable, byte[]> pendingWrite = writeQueue.peek();
            if (pendingWrite == null) {
                return false;
            }
            if (pendingWrite.first instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic cx = (BluetoothGattCharacteristic) pendingWrite.first;
                cx.setValue(pendingWrite.second);
                result = gatt.writeCharacteristic(cx);
            }
            if (pendingWrite.first instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor cx = (BluetoothGattDescriptor) pendingWrite.first;
                cx.setValue(pendingWrite.second);
                result = gatt.writeDescriptor(cx);
            }
            if (!result) {
                Log.e(packageName, "writeQueued: failed " + result);
                writeQueue.remove();
                processWriteQueue(gatt);
            }
            return result;
        } finally {
            queueLock.unlock();
        }
    }

    BleGattClient() {
    }

    /**
     * Closes the handle, also that of an attempt that never connected, and drops it.
     */
    void close() {
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Uses the context stored by connect(context, device), so that overload must be used first;
     * returns true without reconnecting when already connected. Otherwise true only means
     * connectGatt did not throw; the outcome arrives in onConnectionStateChange.
     */
    boolean connect(BluetoothDevice device) {

        if (connected == true && gatt != null) {
            Log.i(packageName, "connect: already connected");
            return true;
        }

        boolean success = true;

        // A handle left by an earlier attempt that never connected is closed before it is replaced.
        close();
        // connected stays false until the connection callback reports success, so writes are
        // refused meanwhile.
        connected = false;

        try {
            // From M on, the LE transport is requested explicitly through the four-argument
            // connectGatt, which does not exist below that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                gatt = device.connectGatt(context, false, gattCallback);
            } else {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            Log.e(packageName, "connect: FAILED");
            success = false;
        }

        return success;
    }

    /**
     * Does nothing unless connected. The handle is dropped here without closing; the disconnected
     * callback closes the handle it receives, since connected is still true then.
     */
    void disconnect() {
        if (gatt != null && connected == true)
        {
            gatt.disconnect();
            gatt = null;
        }
    }

    /**
     * Enables notifications locally, then queues a write of the enable value to the
     * characteristic's client configuration descriptor; false if the descriptor is absent, the
     * local call fails, or the queued write is refused.
     */
    boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
        if (descriptor == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        if (!enqueueDescriptorWrite(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        return true;
    }

    /**
     * Same queuing as enqueueDescriptorWrite: the new entry is sent immediately only when it is
     * the sole one, otherwise it waits for the callbacks of earlier writes.
     */
    boolean enqueueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (characteristic == null)
        {
            Log.e(packageName, "writeCharacteristic: empty characteristic");
            return false;
        }

        if(!connected) {
            Log.e(packageName, "writeCharacteristic: not connected");
            return false;
        }

        queueLock.lock();
        try {
            writeQueue.add(new Pair<>(characteristic, bytes));
            if (writeQueue.size() != 1) {
                // queue is non-empty -> processWriteQueue is busy
                return true;
            }
            return processWriteQueue(gatt);
        } finally {
            queueLock.unlock();
        }
    }

    void onCharacteristicReadCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Logs the value as hex bytes followed by spaces, e.g. {0x01, 0xAB} becomes "01 AB "; a
        // null or empty value logs nothing.
        byte[] buffer = characteristic.getValue();
        if (buffer != null && buffer.length > 0) {
            StringBuilder charBuffer = new StringBuilder(buffer.length);
            for (byte byteChar : buffer) {
                charBuffer.append(String.format("%02X ", byteChar));
            }

            Log.d(packageName, "charRX: " + charBuffer.toString());
        }
    }

    /**
     * Default hook returns true; returning false skips onSetupBleCallback.
     */
    boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(packageName, "onServicesDiscovered: ");
        return true;
    }

    void onSetupBleCallback() {
        Log.i(packageName, "onSetupBleCallback: ");
    }

    /**
     * Entry point for connecting: the context must be set before connect(device) passes it to
     * connectGatt.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        this.context = context;
        return connect(device) ;
    }

    private int initialMtu = 10;
}
