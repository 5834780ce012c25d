/*
 * Launches the splash activity and checks that it starts MainActivity and finishes. It then builds
 * MainActivity from that intent and checks the search screen, the action bar, and that the content
 * sits below the bar.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.navigation.NavController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMainActivityOnTheSearchScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Robolectric only records the next activity, so it is built here from the recorded
        // intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        NavController nav = main.getNavController();
        assertEquals(R.id.searchFragment, nav.getCurrentDestination().getId());
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        assertTrue(main.getSupportActionBar().isShowing());
        View host = main.findViewById(R.id.navigationHostFragment);
        View bar = main.findViewById(androidx.appcompat.R.id.action_bar_container);
        int[] hostAt = new int[2];
        int[] barAt = new int[2];
        host.getLocationInWindow(hostAt);
        bar.getLocationInWindow(barAt);
        assertTrue(bar.getHeight() > 0);
        // The host's top must be at or below the bar's bottom: a bar at 0 with height 56 needs the
        // host at 56 or more.
        assertTrue(hostAt[1] >= barAt[1] + bar.getHeight());
    }
}
