/*
 * Covers how a button test ends. OK leads to done, drops the link and reports success, while Next
 * past the last signal leads to feedback, which reports the typed model as failed. Back and Up
 * then return to search, and Back on search finishes the activity.
 */
package com.bradenor.bradenor_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Done, feedback, and Back and Up. */
@RunWith(RobolectricTestRunner.class)
public class DoneFeedbackTest extends AppRunner {

    /**
     * With this brand a single Next is expected to reach feedback.
     */
    private void openFeedback() {
        openButtonTest("tcl");
        ((Button) view(R.id.btnNext)).performClick();
        assertTrue(waitFor(() -> screen() == R.id.feedbackFragment && view(R.id.btnSendFeedback) != null));
    }

    private void sendFeedback(String model) {
        ((EditText) view(R.id.tvModelEditText)).setText(model);
        ((Button) view(R.id.btnSendFeedback)).performClick();
        // The thank-you view shows right after the click, before the report is awaited.
        assertEquals(View.VISIBLE, view(R.id.thankYou).getVisibility());
        // With an empty model this only checks the text up to the trailing space.
        assertTrue(waitFor(() -> api.feedback.contains("FAILED tcl " + model)));
    }

    @Test
    public void doneDisconnectsAndReportsTheWorkingSignalThenBackReturnsToSearch() {
        openButtonTest("samsung");
        ((Button) view(R.id.btnNext)).performClick();
        // Waits until the second signal has reached the remote before OK is tapped.
        assertTrue(waitFor(() -> remote.layer(0x14)[2] == 0x60));
        ((Button) view(R.id.btnOk)).performClick();
        assertTrue(waitFor(() -> screen() == R.id.doneFragment));
        assertTrue(waitFor(() -> api.feedback.contains("OK samsung 1")));
        // Done leaves the app's RciSync no longer initialized.
        assertFalse(main.getRci().initialized);

        main.onBackPressed();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void typedModelIsReportedAsFailedThenUpReturnsToSearch() {
        openFeedback();
        sendFeedback("UE55H6400");
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void emptyModelIsSentAsItIsThenBackReturnsToSearch() {
        openFeedback();
        sendFeedback("");
        main.onBackPressed();
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
    }

    @Test
    public void upOnDoneReturnsToSearchAndBackOnSearchLeavesTheApp() {
        openButtonTest("sony");
        ((Button) view(R.id.btnOk)).performClick();
        assertTrue(waitFor(() -> screen() == R.id.doneFragment));
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(waitFor(() -> screen() == R.id.searchFragment));
        main.onBackPressed();
        // Back on search finishes the activity rather than navigating.
        assertTrue(main.isFinishing());
    }
}
