/*
 * Covers finding and connecting the remote from the search screen. An up-to-date remote leads to
 * the brand list, with its details stored on the activity. Bluetooth off shows a status and a
 * settings dialog until a state broadcast restarts scanning, and a denied location permission is
 * asked for. Without internet a dialog appears and the app returns to search, again on each later
 * advert.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.StartApp;

/** Finding and connecting the remote. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppRunner {

    @Test
    public void upToDateRemoteIsConnectedAndTheBrandListOpens() {
        main = StartApp.launch();
        SearchGfxView gfx = view(R.id.gfxView);
        // The view must be laid out with a nonzero size before drawing it tells anything.
        assertTrue(waitFor(() -> gfx.getTop() > 0 && gfx.getHeight() > 0));
        Canvas canvas = new Canvas();
        gfx.draw(canvas);
        // Something must be drawn at a coordinate ending in 0 with the view's full height.
        assertTrue(shadowOf(canvas).getDescription().contains(",0) with height=" + gfx.getHeight()));

        assertTrue(StartApp.connect(main, remote));
        assertTrue(waitFor(() -> screen() == R.id.brandlistFragment));
        // The hand bitmap must still be usable after leaving the search screen.
        assertFalse(((BitmapDrawable) main.getDrawable(R.drawable.hand)).getBitmap().isRecycled());
        assertTrue(main.getRci().initialized);
        assertEquals(MODEL, main.getRcuModelNumber());
        assertEquals("1.2.0", main.getRcuVersionString());
        assertEquals(0x01020000, main.getRcuVersion());
    }

    @Test
    public void bluetoothOffShowsStatusAndDialogAndScanningRestartsWhenItComesOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        main = StartApp.launch();
        assertTrue(waitFor(() -> dialog() != null));
        assertEquals(main.getString(R.string.turnOnBle), text(R.id.statusLabel));
        AlertDialog dialog = dialog();
        assertEquals(main.getString(R.string.turnOnBle), title(dialog));
        assertEquals(main.getString(R.string.turnOnBleExplanation), shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.settings), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        shadowOf(adapter).setEnabled(true);
        // Enabling the adapter is followed by an explicit state broadcast, which is what brings
        // scanning back here.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(waitFor(() -> text(R.id.statusLabel).equals(main.getString(R.string.statusScan))));
        // The Bluetooth dialog closes once the adapter is on, and connecting then works.
        assertTrue(waitFor(() -> !dialog.isShowing()));
        assertTrue(StartApp.connect(main, remote));
    }

    @Test
    public void missingLocationPermissionIsAskedForAndShownAsStatus() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        main = StartApp.launch();
        assertTrue(waitFor(() -> dialog() != null));
        assertEquals(main.getString(R.string.locationPermTitle), title(dialog()));
        assertEquals(main.getString(R.string.noPermission), text(R.id.statusLabel));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wait that never succeeds, only to let the permission request be made after the click.
        StartApp.waitFor(() -> false, 200);
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void noInternetShowsTheDialogAndGoesBackToSearch() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees no internet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = StartApp.launch();
        // The result is not asserted here; the null check below does that.
        StartApp.waitFor(() -> {
            remote.advertise();
            return dialog() != null;
        }, 20_000);
        AlertDialog dialog = dialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.internetProblem), title(dialog));
        // The first dialog is closed with its negative button, the later two with cancel().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));

        for (int round = 0; round < 2; round++) {
            assertTrue(StartApp.waitFor(() -> {
                remote.advertise();
                // Comparing with the first dialog makes each round wait for a new one.
                return dialog() != null && dialog() != dialog;
            }, 20_000));
            dialog().cancel();
            assertTrue(waitFor(() -> screen() == R.id.searchFragment));
        }
    }
}
