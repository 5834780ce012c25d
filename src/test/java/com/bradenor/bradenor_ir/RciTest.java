/*
 * Exercises RciSync and the advert scanner against the remote. It reads device information and
 * sends signal blobs along with enable, disable and key-mapping calls. It checks that bad input,
 * silence and timeouts come back as negative codes. It also checks that a rejected GATT write does
 * not block later calls, that failed connection attempts are closed, and how the scanner filters
 * adverts.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Base64;

import com.bradenor.ble.ScanRcuAdvertise;
import com.bradenor.rapilibrary.RapiException;
import com.bradenor.rapilibrary.RciSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The RCI device calls and the advert scanner. */
@RunWith(RobolectricTestRunner.class)
public class RciTest extends AppRunner {

    /**
     * Encodes the values as Base64 without line breaks, the form setSignalBlobBase64 takes.
     */
    private static String blob(int... values) {
        return Base64.encodeToString(bytes(values), Base64.NO_WRAP);
    }

    /**
     * Returns a new array with b after a; neither input changes.
     */
    private static byte[] concat(byte[] a, byte... b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Records each device the scanner reports; model and version are read from the base class
     * afterwards.
     */
    static class Scanner extends ScanRcuAdvertise {
        final List<BluetoothDevice> found = new ArrayList<>();

        @Override
        public void onScanningFound(BluetoothDevice rcuDevice) {
            found.add(rcuDevice);
        }
    }

    @Test
    public void deviceInformationComesFromTheRemote() throws Exception {
        RciSync rci = connectRci();
        assertEquals(MODEL, rci.getModelNumber());
        assertEquals("RC-2777-0042", rci.getSerialNumber());
        assertEquals("Bradenor", rci.getManufacturerName());
        assertEquals("TV Remote", rci.getDeviceName());
        assertEquals(0x02011234, rci.getFirmwareVersion());
        // 0x02011234 reads as 2.1.4660: the low 16 bits form one decimal part, 0x1234 being 4660.
        assertEquals("2.1.4660", rci.getFirmwareVersionString());
        assertEquals(0x00030001, rci.getHardwareRevision());
        // Here 3.0.1 comes from the low three bytes of 0x00030001, while 1.2.0 below comes from
        // the high three of 0x01020000.
        assertEquals("3.0.1", rci.getHardwareRevisionString());
        assertEquals(0x01020000, rci.getSoftwareVersion());
        assertEquals("1.2.0", rci.getSoftwareVersionString());
        assertEquals("1.639 147 2", rci.getPnpId());
        assertEquals("8:7:6:5:4:3:2:1", rci.getSystemId());
        assertEquals(87, rci.getBatteryLevel());
        assertEquals(-58, rci.getRssi());
        assertEquals(0x00010002, rci.getProtocolVersion());
        assertEquals("REBOOT             (0x01): 4\nFWU_OK             (0x22): 1\n", rci.getDiagnostics());
        assertArrayEquals(new int[]{0x10, 0x20}, rci.getConfigList());
        assertArrayEquals(new byte[]{3, 0x2a, 0x01}, rci.getConfig(0x10));
        // An id missing from the config list gives an empty array, not an error.
        assertEquals(0, rci.getConfig(0x30).length);
    }

    @Test
    public void signalControlReachesTheRemote() throws Exception {
        RciSync rci = connectRci();
        // isSignal is false before any blob and true after this one.
        assertFalse(rci.isSignal());
        assertEquals(RciSync.RCI_OK, rci.setSignalBlobBase64(blob(1, 2, 0x01, 0x00, 3, 0xa1, 0xb2, 0xc3, 0x18, 0x00, 0)));
        assertArrayEquals(new byte[]{(byte) 0xa1, (byte) 0xb2, (byte) 0xc3}, remote.layer(0x01));
        assertTrue(rci.isSignal());
        assertEquals(new TreeSet<>(Arrays.asList(0x01)), remote.enabledSignals());

        assertEquals(RciSync.RCI_OK, rci.enableSignal(new int[]{0x14, 0x15}));
        assertEquals(RciSync.RCI_OK, rci.disableSignal(new int[]{0x01, 0x14}));
        // Enabling 0x14 and 0x15, then disabling 0x01 and 0x14, leaves only 0x15.
        assertEquals(new TreeSet<>(Arrays.asList(0x15)), remote.enabledSignals());
        assertEquals(RciSync.RCI_OK, rci.setKeymapping(0x18, 0x1234, 2));
        assertArrayEquals(new int[]{0x1234, 2}, remote.keymapping(0x18));
        // 2 + 3 + 0x90 = 149 values, and the remote ends up with a 144-byte layer 0x02.
        int[] large = new int[2 + 3 + 0x90];
        large[0] = 1;
        large[1] = 1;
        large[2] = 0x02;
        large[4] = 0x90;
        assertEquals(RciSync.RCI_OK, rci.setSignalBlobBase64(blob(large)));
        assertEquals(0x90, remote.layer(0x02).length);
    }

    @Test
    public void errorsComeBackAsNegativeCodes() throws Exception {
        // An RciSync that was never connected returns the receive-timeout code instead of
        // throwing.
        assertEquals(RciSync.RCI_ERROR_RX_TIMEOUT, new RciSync().getProtocolVersion());
        RciSync rci = connectRci();
        // Only the sign of the code for an unknown command is checked.
        assertTrue(rci.sendSync(0x55, null) < 0);
        assertEquals(RciSync.RCI_ERROR_INVALID_VERSION, rci.setSignalBlobBase64(blob(2, 1, 0x01, 0x00, 1, 0xa1)));
        // An empty string and the six-value blob both count as invalid data, and none of these
        // calls writes layer 0x01.
        assertEquals(RciSync.RCI_ERROR_INVALID_DATA, rci.setSignalBlobBase64(""));
        assertEquals(RciSync.RCI_ERROR_INVALID_DATA, rci.setSignalBlobBase64(blob(1, 1, 0x01, 0x00, 3, 0xa1)));
        assertEquals(null, remote.layer(0x01));
        // A valid call afterwards shows the rejected ones left the link usable.
        assertEquals(0x02011234, rci.getFirmwareVersion());
        remote.silent = true;
        rci.timeout = 300;
        // A silent remote with a timeout of 300 gives the empty-receive code, not the timeout code
        // seen without a connection.
        assertEquals(RciSync.RCI_ERROR_RX_EMPTY, rci.getFirmwareVersion());
    }

    @Test
    public void aRejectedWriteDoesNotHoldUpLaterOnesAndAFailedAttemptIsClosed() throws Exception {
        BluetoothDevice device = remote.device();
        RciSync rci = connectRci(device);
        rci.timeout = 1000;
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A nonzero write status makes getModelNumber throw RapiException; back at 0 the next
        // request succeeds, so the failure is not left pending.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        assertThrows(RapiException.class, rci::getModelNumber);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        assertEquals(MODEL, rci.getModelNumber());

        BluetoothDevice absent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        RciSync failed = new RciSync();
        failed.connect(absent);
        // The first attempt fails with status 133 while disconnected; connecting again closes its
        // GATT, and close() closes the second one.
        shadowOf(absent).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        failed.connect(absent);
        assertTrue(shadowOf(shadowOf(absent).getBluetoothGatts().get(0)).isClosed());
        failed.close();
        assertTrue(shadowOf(shadowOf(absent).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void scannerReportsTheRemotesModelAndVersion() {
        Scanner scanner = new Scanner();
        assertTrue(scanner.startScanning(BluetoothAdapter.getDefaultAdapter()));
        remote.advertise();
        // One advert gives one report with the remote's address, and the scanner keeps the model
        // and the version, 1.2.0 as 0x01020000.
        assertEquals(1, scanner.found.size());
        assertEquals(remote.mac, scanner.found.get(0).getAddress());
        assertEquals(MODEL, scanner.rcuModelNumber);
        assertEquals("1.2.0", scanner.rcuVersionString);
        assertEquals(0x01020000, scanner.rcuVersion);
    }

    @Test
    public void advertsWithATypeOrMacEntryAreNotReportedAndAWrongLengthEntryIsSkipped() {
        Scanner scanner = new Scanner();
        scanner.startScanning(BluetoothAdapter.getDefaultAdapter());
        remote.advertise(concat(remote.manufacturerData(), (byte) 2, (byte) 0x02, (byte) 0x05));
        remote.advertise(concat(remote.manufacturerData(), (byte) 7, (byte) 0x04, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        // Either appended entry keeps the advert from being reported.
        assertEquals(0, scanner.found.size());
        remote.advertise(concat(new byte[]{3, 0x01, 0x09, 0x09}, remote.manufacturerData()));
        // An entry placed before the manufacturer data is skipped, and the advert still yields the
        // model.
        assertEquals(1, scanner.found.size());
        assertEquals(MODEL, scanner.rcuModelNumber);
    }

    @Test
    public void scanningNeedsBluetoothAndEndsWithStop() {
        Scanner scanner = new Scanner();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // startScanning fails while Bluetooth is off; after stopScanning an advert is no longer
        // reported.
        assertFalse(scanner.startScanning(adapter));
        shadowOf(adapter).setEnabled(true);
        assertTrue(scanner.startScanning(adapter));
        assertTrue(scanner.stopScanning());
        remote.advertise();
        assertEquals(0, scanner.found.size());
    }
}
