/*
 * Drives the brand list after launch and connect. It checks the order of popular and lettered
 * entries, prefix search, and a tap opening that brand's button test. It also checks the way back
 * to search, or to a dialog, on a missing key, a lost connection, a tap while not ready, or a
 * silent server.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import remote.RemoteControl;
import start.StartApp;
import vendorapi.VendorApi;

/** The brand list. */
@RunWith(RobolectricTestRunner.class)
public class BrandlistTest extends AppRunner {

    /**
     * Reads every adapter item as its string, headings included, so the list can be compared as a
     * whole.
     */
    private List<String> entries() {
        ListView list = view(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(list.getItemAtPosition(i).toString());
        }
        return out;
    }

    @Test
    public void popularThenAllBrandsUnderLettersFilterByPrefixAndTapOpensTheButtonTest() {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(this::brandListLoaded));
        assertEquals(KEY, main.getApiKey());
        List<String> entries = entries();
        // Here the first 19 rows are a heading, ten popular brands, then the full list, where
        // one-letter rows head their brands, so names can repeat.
        assertEquals(Arrays.asList("popular brands", "samsung", "lg", "sony", "philips", "panasonic", "tcl",
                "hisense", "grundig", "sharp", "toshiba", "a", "acer", "b", "bose", "g", "grundig", "h", "hisense"),
                entries.subList(0, 19));
        assertEquals(Arrays.asList("t", "tcl", "toshiba"), entries.subList(entries.size() - 3, entries.size()));

        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        assertNotNull(search);
        search.setQuery("so", false);
        // The query "so" keeps entries from both parts and drops the headings, leaving three rows.
        assertTrue(waitFor(() -> entries().equals(Arrays.asList("sony", "sonos", "sony"))));

        shadowOf((ListView) view(R.id.list)).performItemClick(1);
        assertTrue(waitFor(() -> screen() == R.id.buttontestFragment));
        assertEquals("sonos", main.getBrandId());
        assertTrue(waitFor(() -> text(R.id.brandName).equals("sonos")));
    }

    @Test
    public void remoteWithoutKeyShowsTheNoKeyDialogAndGoesBackToSearch() {
        remote = new RemoteControl("0990-001", "1.0.0", "1.0.3");
        main = StartApp.launch();
        // Advertising is repeated on every poll, so the remote is seen whenever the app begins
        // scanning.
        assertTrue(StartApp.waitFor(() -> {
            remote.advertise();
            return dialog() != null;
        }, 20_000));
        assertEquals(main.getString(R.string.keyProblem_noKey), title(dialog()));
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void lostConnectionOnTheBrandListGoesBackToSearch() {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(() -> screen() == R.id.brandlistFragment));
        remote.dropConnection();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void aTapWhileTheRemoteIsNotConnectedGoesBackToSearchWithoutChoosingTheBrand() {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(this::brandListLoaded));
        // Only the flag is cleared and the link stays up, so the tap meets a remote marked as not
        // ready.
        main.getRci().initialized = false;
        shadowOf((ListView) view(R.id.list)).performItemClick(1);
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
        assertEquals("undefined", main.getBrandId());
    }

    @Test
    public void theListLoadsWithoutHoldingUpTheScreenWhileTheServerIsSilent() throws Exception {
        api.stop();
        // A bound socket that never accepts or answers takes over the API's port.
        try (ServerSocket silent = new ServerSocket(VendorApi.PORT)) {
            assertTrue(launchAndConnect());
            assertTrue(waitFor(() -> screen() == R.id.brandlistFragment));
            assertNull(dialog());
            // While the request hangs, the list screen shows its progress indicator and no dialog;
            // the server-problem dialog comes later.
            assertEquals(View.VISIBLE, view(R.id.indeterminateProgress).getVisibility());
            assertTrue(waitFor(() -> dialog() != null));
            assertEquals(main.getString(R.string.keyProblem_serverProblem), title(dialog()));
        } finally {
            // The API is started only once per class, so it is restarted here for the tests that
            // follow.
            api = VendorApi.start();
        }
    }
}
