package com.bradenor.rapilibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * RCI Communication library.
 *
 * Communication Stack:
 *  - Tunnel --- BLE characteristic 00000002
 *  - Frames --- FBC: 10 bit frame length including checksum, max continuous data 256 by default
 *  - Packets --- BLE (sized by the mtu)
 */
public final class RciSync extends BleGattClient {

    private final String logTag = "com.bradenor.rapilibrary";

    /**
     * In milliseconds, applied separately to each of the two waits in sendSync.
     */
    public int timeout = 10_000;

    private UUID sharedUuid = UUID.fromString("00000001-bebc-4ca4-a6f8-bb896399027f");
    private UUID serviceUuid = UUID.fromString("0000fe0b-0000-1000-8000-00805F9B34FB");
    private UUID characteristicUuid = UUID.fromString("00000002-bebc-4ca4-a6f8-bb896399027f");

    private final ReentrantLock lock = new ReentrantLock();
    private final ReentrantLock signalLock = new ReentrantLock();

    int maxLength = 256;
    private int sequenceNumber = 0;
    private final byte typeReq = 0;
    private final byte typeInd = 1;
    private final byte typeResp = 2;
    private final byte typeErr = 3;
    private byte[] emptyValue = {0x00, 0x00, 0x00, 0x04, 0x02, 0x00, 0x10, 0x00, 0x00, 0x01, 0x10, 0x00, 0x04, 0x00, 0x00, (byte) 0xff};
    private ByteBuffer response;
    /**
     * Both queues hold one element: one request in flight and one undelivered reply.
     */
    private LinkedBlockingDeque<Pair<Integer, ByteBuffer>> requestQueue = new LinkedBlockingDeque<>(1);
    private LinkedBlockingDeque<Pair<Integer, ByteBuffer>> responseQueue = new LinkedBlockingDeque<>(1);

    public boolean initialized = false;

    public final static int FKT_ID_POWER =          0x01;

    public final static int FKT_ID_CURSOR_UP =      0x14;
    public final static int FKT_ID_CURSOR_RIGHT =   0x17;
    public final static int FKT_ID_CURSOR_DOWN =    0x15;
    public final static int FKT_ID_CURSOR_LEFT =    0x16;
    public final static int FKT_ID_OK =             0x18;

    public final static int FKT_ID_BACK =           0x69;

    public final static int FKT_ID_VOLUME_INPUT =   0x0E;
    public final static int FKT_ID_MUTE =           0x20;
    public final static int FKT_ID_VOLUME_UP =      0x1B;
    public final static int FKT_ID_VOLUME_DOWN =    0x1C;

    /**
     * Several codes share a value (-1 for RX_TIMEOUT and INVALID_CMD, -4 for CONNECTION and
     * INTERNAL). checkReturn also returns negated device codes, so a value alone does not identify
     * its cause.
     */
    public static int RCI_OK = 0;
    public static int RCI_ERROR = -2;
    public static int RCI_ERROR_RX_TIMEOUT = -1;
    public static int RCI_ERROR_INVALID_CMD = -1;
    public static int RCI_ERROR_INVALID_PARAMETER = -3;
    public static int RCI_ERROR_INVALID_SUBCMD = -2;
    public static int RCI_ERROR_SEND = -3;
    public static int RCI_ERROR_RX_EMPTY = -10;
    public static int RCI_ERROR_MEMORY = -5;
    public static int RCI_ERROR_CONNECTION = -4;
    public static int RCI_ERROR_HEADER = -42;
    public static int RCI_ERROR_INVALID_DATA = -20;
    public static int RCI_ERROR_INVALID_VERSION = -21;
    public static int RCI_ERROR_INTERNAL= -4;

    public RciSync() {
        //empty on purpose
    }

    /**
     * Text starts after the 3-byte header and excludes the CRC and at most one trailing NUL. It is
     * decoded with the platform default charset. A 10-byte frame with CRC yields bytes 3..7, or
     * 3..6 if byte 7 is 0.
     */
    private String readString(ByteBuffer buffer) {
        int length = buffer.capacity();
        int fbcType = (buffer.get(0) & 0x60) >>> 5;
        if (fbcType != 0x2) { // Not a response frame
            return "";
        }
        if ((buffer.get(0) & 0x10) == 0x10) { // CRC is on - truncate the end of the string
            length -= 2;
        }
        if (length <= 3) { // no string data after the header
            return "";
        }
        if (buffer.get(length - 1) == '\0') {
            length -= 1;
        }
        return new String(Arrays.copyOfRange(buffer.array(), 3, length));
    }

    /**
     * Sends 0x73 with a 16-bit id and returns the bytes from offset 7 up to the CRC. Returns an
     * empty array on a send error, a non-response frame or a short frame.
     */
    private byte[] readSignalData(int id) throws RapiException {
        byte[] ba = new byte[0];
        lock.lock();
        try {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort((short)id);
            int res = sendSync(0x73, buffer);
            if(res != RCI_OK) {
                Log.e(logTag, "getSignal: CHECKME");
                return ba;
            }
            int length = response.capacity();
            int fbcType = (response.get(0) & 0x60) >>> 5;
            if (fbcType != 0x2) { // Not a response frame
                return new byte[0];
            }
            if ((response.get(0) & 0x10) == 0x10) { // CRC is on - truncate the end of the string
                length -= 2;
            }
            //header is 3
            //7 signal data end -2 crc optional
            if (length < 7) {
                return new byte[0];
            }
            ba = Arrays.copyOfRange(response.array(), 7, length);
            if(Arrays.equals(emptyValue, ba)) {
                Log.d(logTag, "getSignal: -- EMPTY");
                Log.e(logTag, "getSignal: CHECKME");
                return ba;
            }
        } finally {
            lock.unlock();
        }
        return ba;
    }
    private boolean hasSignalData(int id) throws RapiException {
        byte[] data = readSignalData(id);
        return data.length > 0;
    }

    /**
     * Maps a frame to a status. Type 2 gives RCI_OK, type 3 throws, and any other type returns the
     * negated code from byte 3. position() is taken as the received length.
     */
    private int checkReturn (ByteBuffer response) {

        if(response != null && response.position() >= 3) {
            //FBC
            int mtypeCmd = (response.get(0) & 0x60) >>> 5;

            if(mtypeCmd == 0x2) {
                //response ok
                return RCI_OK;
            }

            //header = 3 bytes
            //negative ack is the only msg with 1 byte
            if (response.position() < 4) {
                Log.e(logTag, "rciReturn: need more data for code");
                return RCI_ERROR_HEADER;
            }
            int mtypeCode = response.get(3) & 0xff;

            if(mtypeCmd == 0x3) {
                Log.i(logTag, "NACK " + String.format("0x%02x", mtypeCode));
                // A NACK is an unchecked RuntimeException, not a RapiException, so it passes
                // through handlers for RapiException.
                throw new RuntimeException("NACK");
            } else if(mtypeCmd == 0x1) {
                Log.i(logTag, "ERROR " + String.format("0x%02x", mtypeCode));
                return -mtypeCode;
            } else {
                return -mtypeCode;
            }

        } else {
            Log.e(logTag, "rciReturn: need more data for header");
            return RCI_ERROR_HEADER;
        }
    }

    private boolean sendEmptyFrame(int cmd) {
        return sendFrame(cmd, null);
    }

    /**
     * Builds one frame (3 header bytes, the payload, a 2-byte CRC) and splits it into BLE packets,
     * each prefixed by a one-byte header. The type bits in byte 0 stay 0. Returns false as soon as
     * one packet write fails.
     */
    private boolean sendFrame(int cmd, ByteBuffer data) {

        if (super.pendingCharacteristic == null) {
            throw new IllegalStateException("rci tunnel not available");
        }

        // The whole capacity of data is sent from index 0 of its backing array, whatever its
        // position, so data must be array-backed.
        final int dataLength = data != null ? data.capacity() : 0;
        final byte[] frame = new byte[1 * 3 + dataLength + 1 * 2];

        frame[0] = 0x00;
        frame[0] |= 0x10; //optional crc
        // The length field is 10 bits, 2 here and 8 in byte 1, so a frame holds at most 1023 bytes
        // (1018 payload bytes) and larger lengths lose their upper bits. Five payload bytes give a
        // 10-byte frame with header bytes 0x10, 0x0A.
        frame[0] |= (byte)((frame.length >>> 8) & 0x03);

        frame[1] = (byte)((frame.length >>> 0) & 0xFF);
        frame[2] = (byte)((cmd >>> 0) & 0xFF);

        if (dataLength > 0) {
            System.arraycopy(data.array(), 0, frame, 3, dataLength);
        }

        // The CRC covers header and payload and is stored low byte first, which matches the
        // little-endian check on receive.
        final int crc16 = Crc16.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte)((crc16 >>> 0) & 0xFF);
        frame[frame.length - 1] = (byte)((crc16 >>> 8) & 0xFF);

        int remaining = frame.length;
        // -128 as a byte is 0x80, the first-packet flag. Later packets of the same frame use 0.
        int headerOffset = -128; // 10 000 000
        while (true) {

            // Each packet carries up to mtuPayloadSize - 1 frame bytes. A 30-byte frame with
            // mtuPayloadSize 20 goes out as 20 bytes (19 of frame), then 12 bytes (11 of frame).
            int length = Math.min(remaining + 1, super.mtuPayloadSize); // + 1 byte for the header
            byte[] packet = new byte[length];

            packet[0] = (byte) (headerOffset);
            packet[0] |= (byte) sequenceNumber;
            System.arraycopy(frame, frame.length - remaining, packet, 1, length - 1);

            remaining -= (length - 1);
            if (!enqueueCharacteristicWrite(pendingCharacteristic, packet)) {
                Log.e(logTag, "send: failed to write Characteristic");
                return false;
            }

            // The 2-bit counter runs 0..3 across packets and across frames and is not reset per
            // frame.
            sequenceNumber = (++sequenceNumber & 0x03);

            headerOffset = 0; // 0 000 000

            if (remaining <= 0) {
                break;
            }
        }

        return true;
    }

    private int requestSync(int cmd) throws RapiException {
        return sendSync(cmd, null);
    }

    /**
     * Payload is a 16-bit id, a 16-bit size, then the data, little-endian. A 5-byte layer makes a
     * 9-byte payload and a 14-byte frame.
     */
    private int sendSignalLayer(int layerId, byte[] layerData) throws RapiException {
        lock.lock();
        try {
            //empty layer will disable signal
            if (layerData.length == 0) {
                // The 16-byte emptyValue is sent in place of an empty layer.
                layerData = emptyValue;
            }
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(layerData.length + 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //id to unsigned 16bit
            buffer.putShort((short)layerId);
            //size
            buffer.putShort((short)layerData.length);
            //data
            buffer.put(layerData, 0, layerData.length);
            //sync
            return sendSync(0x72, buffer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Payload is a 16-bit count followed by one 16-bit id each, so 3 ids make 8 bytes. An empty
     * list sends only a zero count, as disableSignal() does.
     */
    public int disableSignal(int[] list) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(list.length * 2 + 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //id count to unsigned 16bit
            buffer.putShort((short)list.length);
            //all ids to unsigned 16bit
            for(int id : list) {
                buffer.putShort((short)id);
            }
            //sync
            return sendSync(0x74, buffer);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void disconnect() {
        // initialized becomes true again only through onSetupBleCallback.
        initialized = false;
        super.disconnect();
    }

    public int enableSignal(int[] list) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(list.length * 2 + 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //id count to unsigned 16bit
            buffer.putShort((short)list.length);
            //all ids to unsigned 16bit
            for(int id : list) {
                buffer.putShort((short)id);
            }
            //sync
            return sendSync(0x75, buffer);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 0 is returned on any failure, the same as a reported level of 0. Byte 3 is read signed.
     */
    public byte getBatteryLevel() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x21);
            if(res == RCI_OK) {
                if(response != null) {
                    return response.get(3);
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * Requests one byte from flash at address id. Returns an empty array on any error, a short
     * reply, a zero value at offset 3 or an out-of-range length.
     */
    public byte[] getConfig(int id) throws RapiException {
        //prepare
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        //from flash = 0x00, from ram = 0x01
        buffer.put((byte)0x00);
        //total data read
        buffer.putShort((short)0x01);
        //data start address
        buffer.putShort((short)id);
        lock.lock();
        try {
            int res = sendSync(0x78, buffer);
            if(res != RCI_OK) {
                return new byte[0];
            }
            if (response == null || response.capacity() < 9) {
                return new byte[0];
            }
            //empty data = failed
            if(response.getShort(3) == 0) {
                return new byte[0];
            }
            //max length is 16bit, but its never used
            int total = response.getChar(7) & 0xff;
            // Only the low byte of the length is used. Bounding it by capacity - 7 keeps every
            // read at i + 7 inside the frame.
            if (total == 0 || total > response.capacity() - 7) {
                return new byte[0];
            }
            byte[] config = new byte[total];
            //copy only the config. total data length = 7
            for (int i = 0; i < total; i++) {
                config[i] = response.get(i + 7);
            }
            return config;
        } finally {
            lock.unlock();
        }
    }

    public int[] getConfigList() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x79);
            if(res == RCI_OK) {
                if (response == null || response.capacity() < 5) {
                    return new int[0];
                }
                int total = response.getShort(3);
                // The count is little-endian and each id needs 2 bytes from offset 5, so a count
                // above (capacity - 5) / 2 would read past the frame.
                if (total < 0 || total > (response.capacity() - 5) / 2) {
                    return new int[0];
                }
                // Entries are big-endian, and the order stays changed on this buffer until the
                // next frame replaces it. getShort is signed, so ids of 0x8000 and above come out
                // negative.
                response.order(ByteOrder.BIG_ENDIAN);
                int[] configs = new int[total];
                response.position(5);
                for(int i = 0 ; i < total ; i++ ) {
                    configs[i] = response.getShort();
                    Log.i(logTag, "Config: " + i + ": " + String.format("0x%x", configs[i]));
                }
                return configs;
            } else {
                return new int[0];
            }
        } finally {
            lock.unlock();
        }

    }

    public String getDeviceName() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x1A);
            if ( res == RCI_OK) {
                return readString(response);
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    /**
     * Reply: a count at byte 3, then 8-byte entries of a 32-bit type and a 32-bit state from byte
     * 4. Known types get a label padded to 19 characters, unknown types only the hex code.
     */
    public String getDiagnostics() throws RapiException {
        StringBuilder sb = new StringBuilder();
        lock.lock();
        try {
            int res = requestSync((byte) 0xE1);
            if ( res == RCI_OK) {
                response.position(4);
                // The loop also stops when fewer than 8 bytes remain, which bounds a count larger
                // than the frame. The count is a signed byte, so 0x80 or more yields no entries.
                for(int i = 0 ; i < response.get(3) && response.remaining() >= 8 ; i ++) {
                    int type = response.getInt();
                    int state = response.getInt();
                    Log.i(logTag, "Diagnostics: " + String.format("0x%x", type) + ": " + state);
                    //Enum_DiagEntryType
                    switch(type) {
                        case 0x31:
                            sb.append("PAIRING            ");
                            break;
                        case 0x32:
                            sb.append("PAIRING_OK         ");
                            break;
                        case 0x33:
                            sb.append("PAIRING_FAILED     ");
                            break;
                        case 0x34:
                            sb.append("PAIRING_DELETE     ");
                            break;
                        case 0x01:
                            sb.append("REBOOT             ");
                            break;
                        case 0x03:
                            sb.append("FACT_RST           ");
                            break;
                        case 0x04:
                            sb.append("SAFETY_SHDN_COMP   ");
                            break;
                        case 0x05:
                            sb.append("SAFETY_SHDN_TI     ");
                            break;
                        case 0x11:
                            sb.append("BUTTON             ");
                            break;
                        case 0x12:
                            sb.append("TOUCH_CMD_COUNTER  ");
                            break;
                        case 0x21:
                            sb.append("FWU_START          ");
                            break;
                        case 0x22:
                            sb.append("FWU_OK             ");
                            break;
                        case 0x91:
                            sb.append("HEAP__SIZE         ");
                            break;
                        case 0x92:
                            sb.append("HEAP__CURRENT      ");
                            break;
                        case 0x93:
                            sb.append("HEAP__MAX          ");
                            break;
                        case 0x94:
                            sb.append("HEAP__FAIL         ");
                            break;
                        case 0x95:
                            sb.append("HEAP__UB           ");
                            break;
                        default:
                            break;
                    }
                    sb.append(String.format("(0x%02X): ", type) + state + "\n");
                }
            }
        } finally {
            lock.unlock();
        }
        return sb.toString();
    }

    /**
     * Return the pnp firmware version as integer.
     *
     * <p>
     * The firmware version consists of three parts, a software version (major),
     * a hardware revision (minor) and a patch version.
     * The exact meaning of these three revision parts is manufacturer specific,
     * but the typical use is as follows:
     * <ul>
     * <li>An update in the software version indicates an update or new function during interface change</li>
     * <li>An update in the hardware revision indicates an internal RF or hardware update, that does not change the interface.</li>
     * <li>An update in the patch version indicates an internal update that does not change function or interface.</li>
     * </ul>
     *
     * The version information is coded as follows:
     * <ul>
     * <li>bit 31..24:  major version (software version)</li>
     * <li>bit 23..16:  minor version (hardware version)</li>
     * <li>bit 15...0:  patch version</li>
     * </ul>
     *
     * @return A 32bit integer constructed from the firmware version.
     */
    public int getFirmwareVersion() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x15);

            if (res == RCI_OK) {
                // Bytes 3 and 4 are major and minor, and bytes 5..6 are the patch, low byte first.
                // Bytes 02 01 34 12 give 0x02011234.
                return ((response.get(3) & 0xff) << 24) | ((response.get(4) & 0xff) << 16) | (response.getShort(5) & 0xffff);
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the pnp firmware version as string triplet.
     *
     * <p>
     * The firmware version consists of three parts, a software version (major),
     * a hardware revision (minor) and a patch version.
     * The exact meaning of these three revision parts is manufacturer specific,
     * but the typical use is as follows:
     * <ul>
     * <li>An update in the software version indicates an update or new function during interface change</li>
     * <li>An update in the hardware revision indicates an internal RF or hardware update, that does not change the interface.</li>
     * <li>An update in the patch version indicates an internal update that does not change function or interface.</li>
     * </ul>
     *
     * @return String in the format major.minor.patch
     */
    public String getFirmwareVersionString() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x15);

            if (res == RCI_OK) {
                StringBuilder builder = new StringBuilder();
                builder.append(response.get(3) & 0xff);
                builder.append(".");
                builder.append(response.get(4) & 0xff);
                builder.append(".");
                builder.append(response.getShort(5) & 0xffff);
                return builder.toString();
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    /**
     * Return the pnp hardware revision as integer.
     *
     * <p>
     * The firmware version consists of three parts, a software version (major),
     * a hardware revision (minor) and a patch version.
     * The exact meaning of these three revision parts is manufacturer specific,
     * but the typical use is as follows:
     * <ul>
     * <li>An update in the software version indicates an update or new function during interface change</li>
     * <li>An update in the hardware revision indicates an internal RF or hardware update, that does not change the interface.</li>
     * <li>An update in the patch version indicates an internal update that does not change function or interface.</li>
     * </ul>
     *
     * @return The raw 32bit version value, or an error code
     */
    public int getHardwareRevision() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x14);

            if (res == RCI_OK) {
                // Same request as getHardwareRevisionString, read as one little-endian int: bytes
                // 02 01 34 12 give 0x12340102.
                return response.getInt(3);
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the pnp hardware revision as string triplet.
     *
     * <p>
     * The firmware version consists of three parts, a software version (major),
     * a hardware revision (minor) and a patch version.
     * The exact meaning of these three revision parts is manufacturer specific,
     * but the typical use is as follows:
     * <ul>
     * <li>An update in the software version indicates an update or new function during interface change</li>
     * <li>An update in the hardware revision indicates an internal RF or hardware update, that does not change the interface.</li>
     * <li>An update in the patch version indicates an internal update that does not change function or interface.</li>
     * </ul>
     *
     * @return String in the format patch.minor.major
     */
    public String getHardwareRevisionString() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x14);

            if (res == RCI_OK) {
                StringBuilder builder = new StringBuilder();
                builder.append(response.getShort(5) & 0xffff);
                builder.append(".");
                builder.append(response.get(4) & 0xff);
                builder.append(".");
                builder.append(response.get(3) & 0xff);
                return builder.toString();
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    public String getManufacturerName() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x11);
            if ( res == RCI_OK) {
                return readString(response);
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    public String getModelNumber() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x12);
            if(res == RCI_OK) {
                return readString(response);
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    /**
     * Byte 3, then three 16-bit little-endian values from offsets 4, 6 and 8.
     */
    public String getPnpId() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x18);
            if(res == RCI_OK) {
                StringBuilder sb = new StringBuilder();
                sb.append(response.get(3));
                sb.append(".");
                sb.append(response.getShort(4) & 0xffff);
                sb.append(" ");
                sb.append(response.getShort(6) & 0xffff);
                sb.append(" ");
                sb.append(response.getShort(8) & 0xffff);
                return sb.toString();
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    public int getProtocolVersion() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x01);
            if ( res == RCI_OK) {
                return response.getInt(3);
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    public byte getRssi() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x23);
            if ( res == RCI_OK) {
                if(response != null) {
                    return response.get(3);
                }
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    public String getSerialNumber() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x13);
            if ( res == RCI_OK) {
                return readString(response);
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    public int getSoftwareVersion() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x16);

            if (res == RCI_OK) {
                return ((response.get(3) & 0xff)<<24) | ((response.get(4) & 0xff)<<16) | (response.getShort(5) & 0xffff);
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the pnp software version as string triplet.
     *
     * <p>
     * See getFirmwareVersion
     *
     * @return String in the format major.minor.patch
     */
    public String getSoftwareVersionString() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x16);

            if (res == RCI_OK) {
                StringBuilder builder = new StringBuilder();
                builder.append(response.get(3) & 0xff);
                builder.append(".");
                builder.append(response.get(4) & 0xff);
                builder.append(".");
                builder.append(response.getShort(5) & 0xffff);
                return builder.toString();
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    /**
     * Prints the 8 bytes at offsets 10 down to 3 as signed decimals separated by colons.
     */
    public String getSystemId() throws RapiException {
        lock.lock();
        try {
            int res = requestSync(0x17);
            if(res == RCI_OK) {
                StringBuilder sb = new StringBuilder();
                sb.append(response.get(10));
                sb.append(":");
                sb.append(response.get(9));
                sb.append(":");
                sb.append(response.get(8));
                sb.append(":");
                sb.append(response.get(7));
                sb.append(":");
                sb.append(response.get(6));
                sb.append(":");
                sb.append(response.get(5));
                sb.append(":");
                sb.append(response.get(4));
                sb.append(":");
                sb.append(response.get(3));
                return sb.toString();
            }
        } finally {
            lock.unlock();
        }
        return "";
    }

    public boolean isSignal () throws RapiException {
        return hasSignalData(0x01);
    }

    @Override
    protected void onCharacteristicReadCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }

        // Bit 7 of the one-byte packet header marks the first packet of a frame, and the frame
        // bytes start at index 1. Continuation packets are appended to the current buffer and are
        // dropped while no frame has been started.
        if ((data[0] & 0x80) == 0x80) { // Header 10_00_0000 ==> first packet
            if (data.length < 3) {
                Log.e(logTag, "RX packet too short for frame header");
                return;
            }
            // The frame length is 10 bits: the low 2 bits of frame byte 0 plus all of byte 1. For
            // example 0x11, 0x1E gives 256 + 30 = 286.
            final int frameSize = ((data[1] & 0x03) << 8) | (data[2] & 0xff); // & = ignore signedness
            if (frameSize < 3) {
                Log.e(logTag, "RX frame size too small: " + frameSize);
                return;
            }
            // A new first packet always starts a fresh buffer, discarding any frame still being
            // assembled. Little-endian order matches the CRC and the multi-byte fields read by the
            // getters.
            response = ByteBuffer.allocate(frameSize);
            response.order(ByteOrder.LITTLE_ENDIAN);
        }

        if (response == null) {
            return;
        }

        // Copies at most what the frame still needs, so bytes past the announced length are
        // ignored. A 30-byte frame in 20-byte packets takes 19 bytes, then 11.
        int length = Math.min(data.length - 1, response.remaining());
        response.put(data, 1, length);

        if (response.remaining() == 0) {

            // CRC is on - compare it with the computed checksum
            if ((response.get(0) & 0x10) == 0x10) {

                final int receivedChecksum = response.getShort(response.position() - 2) & 0xffff;
                final int calculatedChecksum = Crc16.crc16(response.array(), response.position() - 2);
                // On a mismatch the type bits (0x60) are forced to 3, which checkReturn treats as
                // a NACK and throws.
                if (receivedChecksum != calculatedChecksum) {
                    Log.e(logTag, "RX CRC error:" + String.format("%04X != %04X", calculatedChecksum, receivedChecksum));

                    // Change message type to Error
                    response.put(0, (byte)((response.get(0) & 0x9F) | 0x60));
                }
            }
            // responseQueue holds one frame. If the previous frame was never taken, add throws and
            // the queue is cleared, so both the old and the new frame are dropped.
            try
            {
                //add to queue
                responseQueue.add(new Pair<Integer, ByteBuffer>(response.get(2) & 0xff ,response));

            } catch (IllegalStateException e) {
                Log.e(logTag, "queue "+ e.getMessage());
                responseQueue.clear();
            }
        }
    }

    @Override
    public boolean onServicesDiscovered(BluetoothGatt gatt, int status) {

        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }

        // Assigned before notifications are enabled, so it stays set even when this returns false.
        // sendFrame only checks it for null.
        pendingCharacteristic = service.getCharacteristic(characteristicUuid);
        if (pendingCharacteristic == null) {
            return false;
        }

        if (!enableNotifications(gatt, pendingCharacteristic)) {
            return false;
        }

        Log.d(logTag, "onServicesDiscovered: NEW SERVICE");
        return true;
    }

    @Override
    protected void onSetupBleCallback() {
        initialized = true;
        if (delegate != null) {
            delegate.onSetupBleCallback();
        }
    }

    /**
     * Sends the 32-bit layer id. Returns the unsigned 16-bit value at offset 3, or the negative
     * status.
     */
    int getSignalInfo(int layerId) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //id as 32bit
            buffer.putInt(layerId);
            //sync
            int res = sendSync((byte) 0x85, buffer);
            if(res == RCI_OK) {
                return response.getShort(3) & 0xffff;
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends five 32-bit values (20 bytes), plus a 0xE1 byte when bits 5..7 of keylayout are all
     * set. On success it stores the device's 16-bit maxLength and returns byte 5 of the reply.
     */
    int sendSignalSetup(int layers, int fkts, int size, int version, int mode, int keylayout) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer;
            if((keylayout & 0xe0) == 0xe0) { //new_header bit is on
                buffer = ByteBuffer.allocate(21);
            } else {
                buffer = ByteBuffer.allocate(20);
            }
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //parameters / uint32
            buffer.putInt(layers);
            buffer.putInt(fkts);
            buffer.putInt(size);
            buffer.putInt(version);
            buffer.putInt(mode);
            if((keylayout & 0xe0) == 0xe0) { //new_header bit is on
                //enables new header
                buffer.put((byte)0xE1);
            }
            //sync
            int res = sendSync((byte) 0x83, buffer);
            if ( res == 0) {
                maxLength = response.getShort(3) & 0xffff;
                return response.get(5);
            }
            return res;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends one command frame and blocks until its reply arrives. Returns RCI_OK or a negative
     * code. The reply stays in the response field for the caller to parse, so callers hold lock
     * across this call and the parsing.
     */
    public int sendSync(int type, ByteBuffer data) throws RapiException {
        try {
            // requestQueue holds one entry, so a second concurrent sendSync waits here up to
            // timeout for the first to finish and clear it. This wait and the reply wait below
            // each use timeout, so one call can block for about twice its value.
            if (!requestQueue.offer(new Pair<Integer, ByteBuffer>(type,data), timeout, TimeUnit.MILLISECONDS)) {

                requestQueue.clear();
                return RCI_ERROR_SEND;
            }
            if (!sendFrame(type, data)) {

                requestQueue.clear();
                Log.e(logTag, "sendAsync: connection dropped?");
                throw new RapiException("sendSync: connection dropped?");
            }
            // A null here means no complete frame arrived within timeout, and the call returns
            // RCI_ERROR_RX_EMPTY. RCI_ERROR_RX_TIMEOUT is returned only for an interrupt or an
            // IllegalStateException, such as the one sendFrame throws when the tunnel
            // characteristic is missing.
            Pair<Integer, ByteBuffer> response = responseQueue.poll(timeout, TimeUnit.MILLISECONDS);
            requestQueue.clear();

            if (response == null) {
                Log.e(logTag, "sendSync: empty element");
                responseQueue.clear();
                return RCI_ERROR_RX_EMPTY;
            }
            // command ids are compared as signed bytes
            byte responseType = response.first.byteValue();
            ByteBuffer respData = response.second;

            // The queued id was narrowed to a signed byte, so callers pass ids of 0x80 and above
            // cast to byte: (byte) 0xE1 is -31. An uncast 0xE1 (225) would never match.
            if (type == responseType) {
                return checkReturn(respData);
            } else if (respData != null && respData.position() >= 4) {
                int mtypeCmd = (respData.get(0) & 0x60) >>> 5;
                if (mtypeCmd != 0x2) {
                    // A reply to another command that is not a response frame is still reported,
                    // using the last assembled frame. A mismatched response frame falls through to
                    // RCI_ERROR.
                    return checkReturn(this.response);
                }
            }

        } catch (InterruptedException e) {
            Log.e(logTag, "timeout waiting for: " + String.format("0x%x", type));
            requestQueue.clear();
            return RCI_ERROR_RX_TIMEOUT;
        } catch (IllegalStateException e) {
            Log.e(logTag, e.getMessage());
            requestQueue.clear();
            return RCI_ERROR_RX_TIMEOUT;
        }
        return RCI_ERROR;
    }

    public int setKeymapping(int fkt, int value, int flags) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //functions / unsigned 16bit
            buffer.putShort((short)fkt);
            //value l / unsigned 16bit
            buffer.putShort((short)value);
            //value h / unsigned 16bit
            buffer.putShort((short)flags);
            //sync
            return sendSync(0x7A, buffer);
        } finally {
            lock.unlock();
        }
    }

    public int setSignalBlobBase64(String base64Blob) throws RapiException {
        return setSignalBlobBase64(base64Blob, 0);
    }

    /**
     * Payload is a 32-bit layer id, a 32-bit index, then the data. The 10-bit frame length limits
     * data to 1010 bytes (3 + 8 + 1010 + 2 = 1023).
     */
    int sendSignalData(int layerId, int index, byte[] data) throws RapiException {
        lock.lock();
        try {
            //prepare
            ByteBuffer buffer = ByteBuffer.allocate(data.length + 8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            //id as 32bit
            buffer.putInt(layerId);
            //index as 32bit
            buffer.putInt(index);
            //copy data
            buffer.put(data, 0, data.length);
            //sync
            return sendSync((byte) 0x84, buffer);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the status of the exchange is returned, and the reply payload is not read.
     */
    int getSignalStatus() throws RapiException {
        lock.lock();
        try {
            return requestSync((byte) 0x82);
        } finally {
            lock.unlock();
        }
    }

    int getSignalMode() throws RapiException {
        lock.lock();
        try {
            return requestSync((byte) 0x81);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        return super.connect(device);
    }

    public int setSignalBlobBase64(String base64Blob, int mode) throws RapiException {
        // signalLock only keeps two blob uploads apart. lock is taken per layer, so other commands
        // can run between layers.
        signalLock.lock();
        try {
            if (base64Blob == null || base64Blob.isEmpty()) {
                return RCI_ERROR_INVALID_DATA;
            }

            byte[] layerData;
            // Blob layout: byte 0 is the version (must be 1), byte 1 the entry count, then each
            // entry is a 2-byte id, a 1-byte size and that many data bytes.
            byte[] data = Base64.decode(base64Blob, 0);
            if (data[0] != 1) {
                return RCI_ERROR_INVALID_VERSION;
            }
            // Read as a signed byte, so a count of 0x80 or more is negative and no entry is sent.
            byte amountFkts = data[1];

            if (delegate != null) {
                // The count is reported before any entry is checked.
                delegate.setNumFkts(amountFkts);
            }

            int position = 2;
            int status = 0;
            // Layer id: the first id byte fills bits 0..7, the low 5 bits of the second go from
            // bit 8, and mode goes from bit 11, so bits 11 and 12 are ORed from both. 0x05, 0x01
            // with mode 2 gives 0x0005 | 0x0100 | 0x1000 = 0x1105.
            for(int i = 0 ; i < amountFkts ; i++) {
                if (position + 3 > data.length) {

                    return RCI_ERROR_INVALID_DATA;
                }
                //assign and place mode
                int layerId = (data[position] & 0xff) << 0 | (data[position + 1] & 0x1f) << 8 | (mode & 0x1f) << 11;
                int layerSize = data[position + 2] & 0xff;
                if (position + 3 + layerSize > data.length) {
                    return RCI_ERROR_INVALID_DATA;
                }
                layerData = new byte[layerSize];
                System.arraycopy(data, position + 3, layerData, 0, layerSize);
                //send
                status = sendSignalLayer(layerId, layerData);

                Log.d(logTag, "setSignalBlobBase64Layer: " + layerId + " ret:" + status);
                position += layerSize + 3;

                // A layer that could not be queued is neither enabled nor disabled. Any other
                // status, including device errors, still leads to enable or disable.
                if (status == RCI_ERROR_SEND) { //sending failed: move onward
                    continue;
                }

                //fire and forget
                if(layerSize > 0) {
                    //delegate back to caller
                    if (delegate != null) {
                        delegate.onSignalSet(layerId);
                    }
                    //enable
                    enableSignal(layerId);
                } else {
                    //disable
                    disableSignal(layerId);
                }
            }
            // Returns RCI_OK once every entry was processed, whatever the per-layer statuses were.
            return RCI_OK;
        } finally {
            signalLock.unlock();
        }
    }

    public int disableSignal(int i) throws RapiException {
        return disableSignal(new int[]{i});
    }

    public int enableSignal(int i) throws RapiException {
        return enableSignal(new int[]{i});
    }

    public int disableSignal() throws RapiException {
        return disableSignal(new int[0]);
    }
}
