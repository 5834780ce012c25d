/*
 * Tests firmware upgrading on a remote with an older model and firmware. Through the app, Update
 * uploads the latest package and returns to search, and Skip opens the brand list. RubinUpload is
 * also driven directly on packages fetched from the vendor API, some tampered with by patch to
 * reach each refusal.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradenor.rapilibrary.Crc16;
import com.bradenor.rapilibrary.RubinException;
import com.bradenor.rapilibrary.RubinUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import remote.RemoteControl;

/** The firmware upgrade and the package upload. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends AppRunner {
    /**
     * The instance initializer gives every test a remote of this model at version 2.0.9, which the
     * upgrade screen shows as current.
     */
    private static final String OLD_MODEL = "0231-005";

    { remote = new RemoteControl(OLD_MODEL, "2.0.9", "1.0.3"); }

    /** The server's package, fetched as the app fetches it; hw is the remote's revision as patch.minor.major. */
    private static byte[] fetch(String version, String hw) throws IOException {
        // The version and an hw query parameter share one format argument.
        String url = RuntimeEnvironment.getApplication().getString(R.string.urlFirmware, OLD_MODEL, version + "&hw=" + hw);
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Sets the int at offset and writes the trailer's CRC anew. */
    private static byte[] patch(byte[] pack, int offset, int value) {
        // Works on a copy, so the fetched package stays untouched; ints are written little-endian.
        ByteBuffer buffer = ByteBuffer.wrap(pack.clone()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(offset, value);
        // Stores the CRC over all but the last eight bytes in the final four, so a patched field
        // still passes the trailer check.
        buffer.putInt(pack.length - 4, Crc16.compute(buffer.array(), 0, pack.length - 8));
        return buffer.array();
    }

    private RubinUpload opened(byte[] pack) throws IOException {
        RubinUpload upload = new RubinUpload(connectRci());
        upload.open(new ByteArrayInputStream(pack));
        return upload;
    }

    @Test
    public void updateUploadsTheLatestPackageThenReturnsToSearch() throws Exception {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(() -> screen() == R.id.firmwareUpgrade));
        assertEquals(main.getString(R.string.firmwareVersions, "2.0.9", "2.1.7"), text(R.id.textView_firmwareVersions));

        view(R.id.btnUpdate).performClick();
        assertTrue(waitFor(() -> text(R.id.statusLabel).equals(main.getString(R.string.statusUpdateSuccess))));
        byte[] pack = fetch("2.1.7", "3.0.1");
        // Bytes 48 to 547, 500 in all, are what the remote must hold after the upload.
        assertArrayEquals(Arrays.copyOfRange(pack, 48, 548), remote.firmware());
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void updateWithoutTheRemotesInterfaceUploadsNothingAndReturnsToSearch() {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(() -> screen() == R.id.firmwareUpgrade));
        // With the link gone before Update, nothing is written and the app returns to search.
        main.getRci().disconnect();
        view(R.id.btnUpdate).performClick();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
        assertEquals(0, remote.firmware().length);
    }

    @Test
    public void skipOpensTheBrandList() {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(() -> screen() == R.id.firmwareUpgrade));
        view(R.id.btnSkip).performClick();
        assertTrue(waitFor(() -> screen() == R.id.brandlistFragment));
    }

    @Test
    public void openRefusesABadTrailerAndABadHeader() throws Exception {
        byte[] pack = fetch("2.1.7", "3.0.1");
        byte[] corrupt = pack.clone();
        // One flipped bit at byte 100 fails the trailer CRC; a changed first int with a rewritten
        // CRC fails the header check instead.
        corrupt[100] ^= 0x01;
        // The RciSync is null because open is expected to fail on the stream before any use of it.
        RubinUpload upload = new RubinUpload(null);
        assertEquals("rubin crc invalid", assertThrows(IOException.class,
                () -> upload.open(new ByteArrayInputStream(corrupt))).getMessage());
        assertEquals("rubin invalid header", assertThrows(IOException.class,
                () -> upload.open(new ByteArrayInputStream(patch(pack, 0, 0xc0de0001)))).getMessage());
    }

    @Test
    public void withoutFlagsAnEqualVersionIsSkippedAndAnOlderOneRefused() throws Exception {
        // The version already on the remote uploads nothing and returns 0; an older one throws.
        assertEquals(0, opened(fetch("2.0.9", "3.0.1")).upload());
        assertEquals(0, remote.firmware().length);
        assertThrows(RubinException.class, () -> opened(fetch("2.0.1", "3.0.1")).upload());
    }

    @Test
    public void aPackageWithoutDataForTheRemotesHardwareIsRefused() throws Exception {
        // Asking with hw 3.0.2 gives a package without data for this remote, so upload(1) throws
        // before writing.
        RubinUpload upload = opened(fetch("2.1.7", "3.0.2"));
        assertThrows(RubinException.class, () -> upload.upload(1));
        assertEquals(0, remote.firmware().length);
    }

    @Test
    public void aChecksumThatDiffersFromTheArchivesRevisionFails() throws Exception {
        byte[] pack = fetch("2.1.7", "3.0.1");
        // The resealed package opens fine; upload writes the firmware, then throws on the checksum
        // comparison.
        RubinUpload upload = opened(patch(pack, 36, 0x1234));
        assertTrue(assertThrows(RubinException.class, () -> upload.upload(1)).getMessage().startsWith("CRC mismatch"));
        assertArrayEquals(Arrays.copyOfRange(pack, 48, 548), remote.firmware());
    }
}
