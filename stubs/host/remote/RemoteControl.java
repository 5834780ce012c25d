// Stands in for the remote control, a Bluetooth LE peripheral that speaks RCI, on Robolectric's
// Bluetooth shadows: it advertises, takes the app's GATT connection, reassembles the app's packets
// into RCI frames and answers each request at once from its own state.
package remote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.bradenor.rapilibrary.Crc16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class RemoteControl {
    static final UUID SERVICE = UUID.fromString("0000fe0b-0000-1000-8000-00805F9B34FB");
    static final UUID TUNNEL = UUID.fromString("00000002-bebc-4ca4-a6f8-bb896399027f");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Frame bytes that one packet carries after its header byte: the app's 20-byte packets. */
    static final int PACKET_DATA = 19;

    public final String mac = "C0:FF:EE:14:72:01";
    public final String model;
    final int[] version;
    final int[] hardware;
    final int[] firmwareVersion = {2, 1, 0x1234};
    /** A remote that has stopped answering: requests reach it and get no reply. */
    public boolean silent;

    public String manufacturer = "Bradenor";
    public String serialNumber = "RC-2777-0042";
    public String deviceName = "TV Remote";
    public int protocolVersion = 0x00010002;
    public byte batteryLevel = 87;
    public byte rssi = -58;
    public final byte[] systemId = {1, 2, 3, 4, 5, 6, 7, 8};
    /** Config records by address; a record's first byte is its length, itself included. */
    public final Map<Integer, byte[]> configs = new TreeMap<>();
    /** Diagnostics entries: type to state. */
    public final Map<Integer, Integer> diagnostics = new TreeMap<>();
    public int blockLength = 128;

    final Map<Integer, byte[]> layers = new HashMap<>();
    final TreeSet<Integer> enabled = new TreeSet<>();
    final Map<Integer, int[]> keymap = new HashMap<>();
    byte[] firmware = new byte[0];

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tunnel;
    private ByteArrayOutputStream frame;
    private int frameLength;

    /**
     * @param model "PID-VID" as the app shows it, e.g. "0147-002"
     * @param version the firmware it runs, "alpha.beta.gamma"
     * @param hardware its hardware revision, "major.minor.patch"
     */
    public RemoteControl(String model, String version, String hardware) {
        this.model = model;
        this.version = parse(version);
        this.hardware = parse(hardware);
        configs.put(0x10, new byte[]{3, 0x2a, 0x01});
        configs.put(0x20, new byte[]{2, 0x05});
        diagnostics.put(0x01, 4);
        diagnostics.put(0x22, 1);
    }

    private static int[] parse(String dotted) {
        return Arrays.stream(dotted.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /** Manufacturer data under company 639: the model entry (type 1) and the version entry (type 3). */
    public byte[] manufacturerData() {
        String[] pidVid = model.split("-");
        return le(ByteBuffer.allocate(12)).put((byte) 5).put((byte) 0x01)
                .putShort(Short.parseShort(pidVid[0])).putShort(Short.parseShort(pidVid[1]))
                .put((byte) 5).put((byte) 0x03).put((byte) version[0]).put((byte) version[1])
                .putShort((short) version[2]).array();
    }

    public void advertise() {
        advertise(manufacturerData());
    }

    /** The remote as the phone's adapter sees it, ready to take a GATT connection. */
    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    /** Hands an advert with this manufacturer data to every scan that runs. */
    public void advertise(byte[] manufacturerData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = device();
        byte[] advert = ByteBuffer.allocate(manufacturerData.length + 4)
                .put((byte) (manufacturerData.length + 3)).put((byte) 0xFF).put((byte) 0x7F).put((byte) 0x02)
                .put(manufacturerData).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, 0L);
        if (adapter.getBluetoothLeScanner() == null) {
            return;
        }
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The radio link is lost. */
    public void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public synchronized byte[] layer(int id) {
        return layers.get(id);
    }

    public synchronized TreeSet<Integer> enabledSignals() {
        return new TreeSet<>(enabled);
    }

    public synchronized int[] keymapping(int function) {
        return keymap.get(function);
    }

    public synchronized byte[] firmware() {
        return firmware.clone();
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tunnel = new BluetoothGattCharacteristic(TUNNEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tunnel.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tunnel);
        ShadowBluetoothGatt shadow = shadowOf(connection);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tunnel);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] packet = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                receive(packet);
            }
        });
        // The connection is reported once connectGatt has handed the app its gatt.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
    }

    private synchronized void receive(byte[] packet) {
        if (silent) {
            return;
        }
        if ((packet[0] & 0x80) != 0 && packet.length >= 3) {
            frame = new ByteArrayOutputStream();
            frameLength = ((packet[1] & 0x03) << 8) | (packet[2] & 0xFF);
        }
        if (frame == null) {
            return;
        }
        frame.write(packet, 1, Math.min(packet.length - 1, frameLength - frame.size()));
        if (frame.size() < frameLength) {
            return;
        }
        byte[] request = frame.toByteArray();
        frame = null;
        int cmd = request[2] & 0xFF;
        int crc = (request[request.length - 2] & 0xFF) | (request[request.length - 1] & 0xFF) << 8;
        if (crc != Crc16.crc16(request, request.length - 2)) {
            reply(3, cmd, new byte[]{0x02});   // NACK: bad checksum
            return;
        }
        ByteBuffer payload = le(ByteBuffer.wrap(request, 3, request.length - 5).slice());
        byte[] answer = answer(cmd, payload);
        if (answer == null) {
            reply(1, cmd, new byte[]{0x01});   // error: unknown command
        } else {
            reply(2, cmd, answer);
        }
    }

    private byte[] answer(int cmd, ByteBuffer in) {
        switch (cmd) {
            case 0x01: return le(ByteBuffer.allocate(4)).putInt(protocolVersion).array();
            case 0x11: return manufacturer.getBytes(StandardCharsets.UTF_8);
            case 0x12: return model.getBytes(StandardCharsets.UTF_8);
            case 0x13: return serialNumber.getBytes(StandardCharsets.UTF_8);
            case 0x14: return versionBytes(hardware);
            case 0x15: return versionBytes(firmwareVersion);
            case 0x16: return versionBytes(version);
            case 0x17: return systemId.clone();
            case 0x18: {
                String[] pidVid = model.split("-");
                return le(ByteBuffer.allocate(7)).put((byte) 1).putShort((short) 639)
                        .putShort(Short.parseShort(pidVid[0])).putShort(Short.parseShort(pidVid[1])).array();
            }
            case 0x1A: return deviceName.getBytes(StandardCharsets.UTF_8);
            case 0x21: return new byte[]{batteryLevel};
            case 0x23: return new byte[]{rssi};
            case 0x78: {
                in.position(3);
                int address = in.getShort() & 0xFFFF;
                byte[] record = configs.get(address);
                if (record == null) {
                    return new byte[2];
                }
                return le(ByteBuffer.allocate(4 + record.length)).putShort((short) record.length)
                        .putShort((short) address).put(record).array();
            }
            case 0x79: {
                ByteBuffer out = le(ByteBuffer.allocate(2 + 2 * configs.size())).putShort((short) configs.size());
                out.order(ByteOrder.BIG_ENDIAN);
                configs.keySet().forEach(id -> out.putShort(id.shortValue()));
                return out.array();
            }
            case 0xE1: {
                ByteBuffer out = le(ByteBuffer.allocate(1 + 8 * diagnostics.size())).put((byte) diagnostics.size());
                diagnostics.forEach((type, state) -> out.putInt(type).putInt(state));
                return out.array();
            }
            case 0x72: {
                int id = in.getShort() & 0xFFFF;
                byte[] data = new byte[in.getShort() & 0xFFFF];
                in.get(data);
                layers.put(id, data);
                return new byte[0];
            }
            case 0x73: {
                int id = in.getShort() & 0xFFFF;
                byte[] data = layers.getOrDefault(id, new byte[0]);
                return le(ByteBuffer.allocate(4 + data.length)).putShort((short) id)
                        .putShort((short) data.length).put(data).array();
            }
            case 0x74:
            case 0x75: {
                int count = in.getShort() & 0xFFFF;
                for (int i = 0; i < count; i++) {
                    int id = in.getShort() & 0xFFFF;
                    if (cmd == 0x75) enabled.add(id); else enabled.remove(id);
                }
                return new byte[0];
            }
            case 0x7A:
                keymap.put(in.getShort() & 0xFFFF, new int[]{in.getShort() & 0xFFFF, in.getShort() & 0xFFFF});
                return new byte[0];
            case 0x81:
            case 0x82: return new byte[0];
            case 0x83:
                firmware = new byte[0];
                return le(ByteBuffer.allocate(3)).putShort((short) blockLength).put((byte) 0).array();
            case 0x84: {
                in.getInt();
                int offset = in.getInt();
                byte[] data = new byte[in.remaining()];
                in.get(data);
                firmware = Arrays.copyOf(firmware, Math.max(firmware.length, offset + data.length));
                System.arraycopy(data, 0, firmware, offset, data.length);
                return new byte[0];
            }
            case 0x85:
                return le(ByteBuffer.allocate(2)).putShort((short) Crc16.compute(firmware, 0, firmware.length)).array();
            default:
                return null;
        }
    }

    private static byte[] versionBytes(int[] v) {
        return le(ByteBuffer.allocate(4)).put((byte) v[0]).put((byte) v[1]).putShort((short) v[2]).array();
    }

    /** One frame (type bits, CRC on, 10-bit length), cut into the app's packets. */
    private void reply(int type, int cmd, byte[] payload) {
        int length = payload.length + 5;
        byte[] out = new byte[length];
        out[0] = (byte) (0x10 | type << 5 | (length >>> 8 & 0x03));
        out[1] = (byte) length;
        out[2] = (byte) cmd;
        System.arraycopy(payload, 0, out, 3, payload.length);
        int crc = Crc16.crc16(out, length - 2);
        out[length - 2] = (byte) crc;
        out[length - 1] = (byte) (crc >>> 8);
        for (int sent = 0; sent < length; sent += PACKET_DATA) {
            int size = Math.min(PACKET_DATA, length - sent);
            byte[] packet = new byte[size + 1];
            packet[0] = (byte) (sent == 0 ? 0x80 : 0x00);
            System.arraycopy(out, sent, packet, 1, size);
            tunnel.setValue(packet);
            app.onCharacteristicChanged(gatt, tunnel);
        }
    }

    private static ByteBuffer le(ByteBuffer buffer) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
}
