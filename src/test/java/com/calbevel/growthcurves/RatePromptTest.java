/*
 * Robolectric test of the rate prompt across MainActivity launches: no dialog until enough
 * launches and enough days since the first, then one dialog, and none after cancel.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void asksOnceTheLaunchAndDayCountsAreReachedAndCancelStopsIt() {
        MainActivity main = startMain();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // ten launches within the first days: not yet
        for (int i = 1; i < 10; i++) {
            // Each startMain builds a new MainActivity, while the appirater preferences carry the
            // count across them within this test.
            startMain();
        }
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // the first launch was six days ago
        main.getSharedPreferences("appirater", Context.MODE_PRIVATE).edit()
                .putLong("first_launch", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit();
        startMain();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((android.widget.TextView) prompt.findViewById(R.id.message)).getText().toString()
                .contains("Growth Curves"));

        prompt.findViewById(R.id.cancel).performClick();
        startMain();
        startMain();
        // getShownDialogs counts every dialog shown in the test, so 1 means the two launches after
        // cancel asked nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
