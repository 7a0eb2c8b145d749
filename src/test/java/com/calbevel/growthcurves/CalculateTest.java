/*
 * Drives the calculator screen through its four fields: once three hold numbers the fourth is
 * worked out and made unfocusable, changing a typed one works it out again, and reset empties and
 * unlocks all four so a different field can become the derived one.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest {

    @Test
    public void threeValuesWorkOutAndLockTheFourthUntilReset() {
        MainActivity main = startMain();
        menu(main, R.id.calculate);
        CalculateActivity calculator = follow(main, CalculateActivity.class).get();
        EditText doublingTime = (EditText) calculator.findViewById(R.id.doubling_time);
        String placeholder = calculator.getString(R.string.status_text_placeholder);

        ((EditText) calculator.findViewById(R.id.total_growth_time)).setText("60");
        ((EditText) calculator.findViewById(R.id.starting_od)).setText("0.1");
        // With only two fields filled nothing is derived yet, and the status line keeps its
        // placeholder.
        assertEquals(placeholder, text(calculator, R.id.status_text));
        assertEquals("", doublingTime.getText().toString());

        ((EditText) calculator.findViewById(R.id.final_od)).setText("0.8");
        // OD rises from 0.1 to 0.8, a factor of 8 or three doublings, so 60 minutes over 3 gives
        // 20.00.
        assertEquals("20.00", doublingTime.getText().toString());
        assertFalse(doublingTime.isFocusable());

        // changing a typed value works the locked one out again
        ((EditText) calculator.findViewById(R.id.final_od)).setText("1.6");
        // A factor of 16 is four doublings: 60 / 4 = 15.00.
        assertEquals("15.00", doublingTime.getText().toString());

        calculator.findViewById(R.id.reset_button).performClick();
        for (int id : new int[] {R.id.doubling_time, R.id.starting_od, R.id.total_growth_time, R.id.final_od}) {
            assertEquals("", text(calculator, id));
            assertTrue(calculator.findViewById(id).isFocusable());
        }

        // after a reset another field can be the derived one
        doublingTime.setText("20");
        ((EditText) calculator.findViewById(R.id.starting_od)).setText("0.1");
        ((EditText) calculator.findViewById(R.id.total_growth_time)).setText("60");
        // Three doublings of 20 minutes fit in 60, taking 0.1 to 0.1 × 8 = 0.80.
        assertEquals("0.80", text(calculator, R.id.final_od));
        assertFalse(calculator.findViewById(R.id.final_od).isFocusable());
    }
}
