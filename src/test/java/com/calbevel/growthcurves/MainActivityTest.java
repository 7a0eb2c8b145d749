package com.calbevel.growthcurves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnANewProjectWithExperiment600AndAnEmptyGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("600", ((TextView) activity.findViewById(R.id.experiment_name)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.project_name)).getText().toString());
        TableLayout table = (TableLayout) activity.findViewById(R.id.data_table);
        assertEquals(24, table.getChildCount());
        for (int row = 0; row < 24; row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            assertEquals(24, tableRow.getChildCount());
            for (int col = 0; col < 24; col++) {
                assertTrue(((EditText) tableRow.getChildAt(col)).getText().length() == 0);
            }
        }
    }
}
