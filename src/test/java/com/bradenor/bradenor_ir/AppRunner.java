package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bradenor.rapilibrary.RciSync;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import remote.RemoteControl;
import start.StartApp;
import vendorapi.VendorApi;

/** Runs the app as the start command does: vendor API replacement, phone and remote stand-in. */
abstract class AppRunner {
    static final String MODEL = "0147-002";
    static final String KEY = "c7f0a9e21b";
    static VendorApi api;
    MainActivity main;
    RemoteControl remote = new RemoteControl(MODEL, "1.2.0", "1.0.3");

    @BeforeClass
    public static void startVendorApi() throws Exception {
        api = VendorApi.start();
    }

    @AfterClass
    public static void stopVendorApi() {
        api.stop();
    }

    @Before
    public void preparePhone() {
        StartApp.preparePhone();
    }

    /** Launches the app and lets the remote be found; true once the app left the search screen. */
    boolean launchAndConnect() {
        main = StartApp.launch();
        return StartApp.connect(main, remote);
    }

    /** Connects, then taps the brand in the full list and waits until its first signal is on the remote. */
    void openButtonTest(String brand) {
        assertTrue(launchAndConnect());
        assertTrue(waitFor(this::brandListLoaded));
        ListView list = view(R.id.list);
        int position = list.getCount() - 1;
        while (!list.getItemAtPosition(position).toString().equals(brand)) {
            position--;
        }
        shadowOf(list).performItemClick(position);
        assertTrue(waitFor(() -> screen() == R.id.buttontestFragment && remote.layer(1) != null));
    }

    /** The brand list is shown and both its lists have loaded. */
    boolean brandListLoaded() {
        return screen() == R.id.brandlistFragment && ((ListView) view(R.id.list)).getAdapter() != null;
    }

    /** An RciSync with its tunnel to the remote up, as the app connects it. */
    RciSync connectRci() {
        return connectRci(remote.device());
    }

    RciSync connectRci(android.bluetooth.BluetoothDevice device) {
        RciSync rci = new RciSync();
        rci.connect(device);
        assertTrue(waitFor(() -> rci.initialized));
        return rci;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    static boolean waitFor(java.util.function.BooleanSupplier done) {
        return StartApp.waitFor(done, 20_000);
    }

    int screen() {
        return StartApp.screen(main);
    }

    <T extends View> T view(int id) {
        return main.getCurrentFragment().requireView().findViewById(id);
    }

    String text(int id) {
        android.widget.TextView view = view(id);
        return view == null ? "" : view.getText().toString();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
