// The start command: launches the app in its host here, Robolectric, as a user launches it, with
// the vendor API replacement on this machine and the remote control stand-in advertising; the
// phone's part is the host's (Bluetooth on, location on, the location permission granted). It lets
// the app run its own course to the first screen that waits for the user and prints that screen.
// Choose the remote with -Drcu.model, -Drcu.version and -Drcu.hardware (see README.md).
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.FragmentNavigator;

import com.bradenor.bradenor_ir.MainActivity;
import com.bradenor.bradenor_ir.R;
import com.bradenor.bradenor_ir.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import remote.RemoteControl;
import vendorapi.VendorApi;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The phone: Bluetooth on, the location permission granted; location is on in the host. */
    public static void preparePhone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the launcher activity, SplashActivity, and the MainActivity that it opens. */
    public static MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the main thread's clock and lets the app's own threads work until done holds. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The current destination, once its fragment is the resumed one; 0 in between. */
    public static int screen(MainActivity main) {
        NavDestination destination = main.getNavController().getCurrentDestination();
        Fragment fragment = main.getCurrentFragment();
        return destination != null && fragment != null && fragment.isResumed()
                && fragment.getClass().getName().equals(((FragmentNavigator.Destination) destination).getClassName())
                ? destination.getId() : 0;
    }

    /** The remote advertises while the app searches, until the app has moved on. */
    public static boolean connect(MainActivity main, RemoteControl remote) {
        return waitFor(() -> {
            remote.advertise();
            int screen = screen(main);
            return screen != 0 && screen != R.id.searchFragment;
        }, 30_000);
    }

    /** The screen's title and the texts that it shows, list entries included, and an open dialog. */
    public static String describe(MainActivity main) {
        StringBuilder out = new StringBuilder("screen: " + main.getSupportActionBar().getTitle() + "\n");
        describe(main.getCurrentFragment().requireView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage()).append("\n");
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                out.append("  ").append(list.getItemAtPosition(i)).append("\n");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        VendorApi api = VendorApi.start();
        try {
            preparePhone();
            RemoteControl remote = new RemoteControl(System.getProperty("rcu.model", "0147-002"),
                    System.getProperty("rcu.version", "1.2.0"), System.getProperty("rcu.hardware", "1.0.3"));
            MainActivity main = launch();
            if (!connect(main, remote)) {
                System.out.println("no remote control found");
            }
            waitFor(() -> false, 1_000);
            System.out.print(describe(main));
        } finally {
            api.stop();
        }
    }
}
