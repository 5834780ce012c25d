/*
 * Checks the button test screen: signals reaching the remote's layers, the picture and TV drawing,
 * Next stepping to the last signal and then to feedback, and a dropped connection returning to
 * search.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

/** The button test. */
@RunWith(RobolectricTestRunner.class)
public class ButtontestTest extends AppRunner {

    private void next() {
        ((Button) view(R.id.btnNext)).performClick();
    }

    @Test
    public void signalsReachTheRemoteOneByOneAndNextPastTheLastOpensFeedback() {
        openButtonTest("samsung");
        // Five signals are enabled at the start, and layers 0x01 and 0x1c already hold bytes.
        assertTrue(waitFor(() -> remote.enabledSignals().equals(new TreeSet<>(Arrays.asList(0x01, 0x14, 0x18, 0x1b, 0x1c)))));
        assertArrayEquals(bytes(0xe0, 0xe0, 0x40, 0xbf), remote.layer(0x01));
        assertArrayEquals(bytes(0xe0, 0xe0, 0xd0, 0x2f), remote.layer(0x1c));
        assertTrue(waitFor(() -> ((ImageView) view(R.id.imgView)).getDrawable() instanceof PictureDrawable));
        assertEquals(main.getString(R.string.nextCode), text(R.id.textBtnNext));
        TvGfxView tv = find(main.getCurrentFragment().requireView(), TvGfxView.class);
        assertTrue(tv.getTop() > 0);
        Canvas canvas = new Canvas();
        tv.draw(canvas);
        // The first drawn line must start a quarter of the view's height plus 10 down; a 400-high
        // view gives 110.
        assertEquals(tv.getHeight() / 4f + 10, shadowOf(canvas).getDrawnLine(0).startY, 0.01f);

        next();
        // Each Next writes one more signal, here into layer 0x14 and then 0x20.
        assertTrue(waitFor(() -> Arrays.equals(bytes(0x07, 0x07, 0x60, 0x60), remote.layer(0x14))));
        assertEquals(main.getString(R.string.nextCode), text(R.id.textBtnNext));
        next();
        assertTrue(waitFor(() -> Arrays.equals(bytes(0x0e, 0x0e, 0xf0, 0x0f), remote.layer(0x20))));
        // On the last signal the label reads the last-code text, and 0x20 joins the enabled set.
        assertTrue(waitFor(() -> text(R.id.textBtnNext).equals(main.getString(R.string.last))));
        assertTrue(remote.enabledSignals().contains(0x20));

        // Next past the last signal opens feedback.
        next();
        assertTrue(waitFor(() -> screen() == R.id.feedbackFragment));
    }

    @Test
    public void lostConnectionOnTheButtonTestGoesBackToSearch() {
        openButtonTest("lg");
        remote.dropConnection();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }
}
