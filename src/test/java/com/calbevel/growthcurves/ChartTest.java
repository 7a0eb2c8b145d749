/*
 * Exercises the growth chart: readings typed on the main screen get times, are graphed and drawn,
 * and a tap at a reading's screen position toggles that time column's selection. Each sample's
 * spinner row shows a doubling time fitted over the selected columns, or over all its readings
 * when none is selected, and saving from the chart stores the selections and the doubling times.
 * The chart view and its overlay are the first and second children of the root layout.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.chart.LineChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    /**
     * The first sample doubles every 20 minutes; the second, 0.1, 0.2 and 0.8, has log2 rises of
     * 0, 1 and 3 at 0, 20 and 40 minutes, a least-squares slope of 60 / 800 = 0.075 doublings a
     * minute, or 13.3 minutes.
     */
    private static final String[][] READINGS = {{"0.1", "0.2", "0.4"}, {"0.1", "0.2", "0.8"}};
    private static final int[] MINUTES = {0, 20, 40};

    /** Readings of the given columns taken at the given minutes past ten, plotted and drawn once. */
    private static ChartActivity graph(MainActivity main, String[][] readings, int[] minutes) {
        for (int row = 0; row < readings.length; row++) {
            for (int col = 0; col < readings[row].length; col++) {
                cell(main, row, col).setText(readings[row][col]);
            }
        }
        // Time points are set with edit mode on, which is switched off again before graphing.
        menu(main, R.id.edit_mode);
        for (int col = 0; col < minutes.length; col++) {
            setTimePoint(main, col, 2026, 5, 1, 10, minutes[col]);
        }
        menu(main, R.id.edit_mode);
        menu(main, R.id.graph);
        ChartActivity chart = follow(main, ChartActivity.class).get();
        // The chart is drawn once before any tap; a test that changes what is plotted draws it
        // again.
        draw(chart);
        return chart;
    }

    /** Draws the chart as the screen would. */
    private static void draw(ChartActivity chart) {
        View chartView = chartView(chart);
        chartView.draw(new Canvas(Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static ChartActivity graphOfTwoSamples(MainActivity main) {
        return graph(main, READINGS, MINUTES);
    }

    private static View chartView(ChartActivity chart) {
        return ((ViewGroup) chart.findViewById(R.id.root_layout)).getChildAt(0);
    }

    private static ChartOverlay overlay(ChartActivity chart) {
        return (ChartOverlay) ((ViewGroup) chart.findViewById(R.id.root_layout)).getChildAt(1);
    }

    private static View spinnerRow(ChartActivity chart, int i) {
        // Each sample's row is rebuilt from the action bar spinner's adapter, which is where its
        // name, tick box and doubling time are read.
        Spinner spinner = (Spinner) chart.getSupportActionBar().getCustomView();
        return spinner.getAdapter().getView(i, null, spinner);
    }

    private static String doublingTime(ChartActivity chart, int sample) {
        return ((TextView) spinnerRow(chart, sample).findViewById(R.id.doubling_time)).getText().toString();
    }

    /** Taps the chart where a reading taken at the given minute past ten is plotted. */
    private static void tapReading(ChartActivity chart, String value, int minute) throws Exception {
        // The lineChart field is read by reflection so its toScreenPoint can turn a data point,
        // time in milliseconds and OD, into pixels on the chart view.
        Field field = ChartActivity.class.getDeclaredField("lineChart");
        field.setAccessible(true);
        double[] point = ((LineChart) field.get(chart)).toScreenPoint(new double[] {
                new java.util.Date(126, 5, 1, 10, minute).getTime(), Double.parseDouble(value)});
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot and instant make the tap; idle follows so its effects
        // are in place before assertions.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            chartView(chart).dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) point[0], (float) point[1], 0));
        }
        idle();
    }

    private static void tapReading(ChartActivity chart, int sample, int col) throws Exception {
        tapReading(chart, READINGS[sample][col], MINUTES[col]);
    }

    @Test
    public void withoutReadingsTheGraphSaysThereIsNoData() {
        MainActivity main = startMain();
        menu(main, R.id.graph);
        ChartActivity chart = follow(main, ChartActivity.class).get();

        assertEquals(View.VISIBLE, chart.findViewById(R.id.no_data_message).getVisibility());
        assertEquals(0, ((ViewGroup) chart.findViewById(R.id.root_layout)).getChildCount());
    }

    @Test
    public void graphFitsDoublingTimesOverTheSelectedPoints() throws Exception {
        ChartActivity chart = graphOfTwoSamples(startMain());

        assertEquals(View.GONE, chart.findViewById(R.id.no_data_message).getVisibility());
        assertEquals("Sample01", ((TextView) spinnerRow(chart, 0).findViewById(R.id.sample_name)).getText().toString());
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 0));
        assertEquals("doubling time: 13.3 min", doublingTime(chart, 1));

        tapReading(chart, 1, 0);
        tapReading(chart, 1, 1);
        // Both samples read 0.1 at 10:00 and 0.2 at 10:20, so these taps select columns 0 and 1,
        // over which the second sample also fits 20.0 minutes.
        assertTrue(overlay(chart).isPointSelected(0) && overlay(chart).isPointSelected(1));
        assertFalse(overlay(chart).isPointSelected(2));
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 1));

        // a second tap on a point takes it out of the fit again
        tapReading(chart, 1, 1);
        assertFalse(overlay(chart).isPointSelected(1));
        // With one selected point left, the row shows no doubling time at all.
        assertEquals("", doublingTime(chart, 1));
    }

    @Test
    public void untickedSampleLeavesTheChart() throws Exception {
        ChartActivity chart = graphOfTwoSamples(startMain());

        ((CheckBox) spinnerRow(chart, 0).findViewById(R.id.sample_enabled_checkbox)).performClick();
        idle();
        // Unticking changes what is plotted, so the chart is drawn again before tapping.
        draw(chart);

        // where sample 1's last reading was plotted there is nothing left to select
        tapReading(chart, 0, 2);
        // The tap hits nothing, no column gets selected, and the second sample keeps its
        // all-readings fit of 13.3 minutes.
        assertFalse(overlay(chart).isPointSelected(2));
        assertEquals("doubling time: 13.3 min", doublingTime(chart, 1));
    }

    @Test
    public void eachSampleIsFittedOverItsOwnReadingsAmongThePlottedSelections() throws Exception {
        MainActivity main = startMain();
        // sample 1 has no reading at 10:50
        ChartActivity chart = graph(main, new String[][] {{"0.1", "0.2", "0.4"}, {"0.1", "0.2", "0.4", "0.6"}},
                new int[] {0, 20, 40, 50});
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 0));
        tapReading(chart, "0.1", 0);
        tapReading(chart, "0.2", 20);
        tapReading(chart, "0.6", 50);
        menu(chart, R.id.save);
        // Columns 0, 1 and 3 are selected and saved; this tap drops column 1, leaving 10:00 and
        // 10:50, and the first sample has a reading only at 10:00 of those, so its row shows
        // undefined.
        tapReading(chart, "0.2", 20);
        assertEquals("doubling time: undefined", doublingTime(chart, 0));

        // unticking sample 2 plots three times again with the saved selection, 10:50 not among them
        ((CheckBox) spinnerRow(chart, 1).findViewById(R.id.sample_enabled_checkbox)).performClick();
        idle();
        // The saved columns 0 and 1 give the first sample 0.1 to 0.2 over 20 minutes again, and
        // saving stores that 20.0.
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 0));
        menu(chart, R.id.save);
        assertEquals(20.0, savedProjects(main).get(0).experiments.get("600").doublingTimes[0], 0.01);
    }

    @Test
    public void aReadingAfterAGapIsPlottedAndFitted() {
        // log2 of OD over 0.1 is 0, 1 and 2.585 at 0, 10 and 30 minutes; the least-squares slope
        // 39.75 / 466.7 ≈ 0.0852 doublings a minute gives about 11.7 minutes.
        ChartActivity chart = graph(startMain(), new String[][] {{"0.1", "0.2", "", "0.6"}, {"0.1", "0.2", "0.4"}},
                new int[] {0, 10, 20, 30});

        // fitted over 10:00, 10:10 and 10:30; without 10:30 it would be 10.0 min
        assertEquals("doubling time: 11.7 min", doublingTime(chart, 0));
    }

    @Test
    public void savingTheGraphStoresSelectionsAndDoublingTimes() throws Exception {
        MainActivity main = startMain();
        ChartActivity chart = graphOfTwoSamples(main);
        tapReading(chart, 1, 0);
        tapReading(chart, 1, 1);

        menu(chart, R.id.save);

        Experiment saved = savedProjects(main).get(0).experiments.get("600");
        boolean[] selections = new boolean[Experiment.COLUMNS];
        selections[0] = selections[1] = true;
        assertArrayEquals(selections, saved.pointSelections);
        assertEquals(20.0, saved.doublingTimes[0], 0.01);
        assertEquals(20.0, saved.doublingTimes[1], 0.01);
        // Both samples fit 0.1 to 0.2 over columns 0 and 1, giving 20 minutes each; the third
        // sample has no readings and stays at 0.
        assertEquals(0.0, saved.doublingTimes[2], 0.0);
    }

    @Test
    public void tappedPointsAreFittedWhenColumnsAreNotInTimeOrder() throws Exception {
        MainActivity main = startMain();
        // the columns hold 10:40, 10:00 and 10:20
        ChartActivity chart = graph(main, new String[][] {{"0.8", "0.1", "0.2"}}, new int[] {40, 0, 20});
        assertEquals("doubling time: 13.3 min", doublingTime(chart, 0));

        tapReading(chart, "0.1", 0);
        tapReading(chart, "0.2", 20);
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 0));

        menu(chart, R.id.save);
        boolean[] selections = savedProjects(main).get(0).experiments.get("600").pointSelections;
        // Selections follow the tapped columns, 1 and 2, not the time order.
        assertTrue(!selections[0] && selections[1] && selections[2]);
    }

    @Test
    public void aZeroReadingLeavesTheDoublingTimeUndefined() {
        ChartActivity chart = graph(startMain(), new String[][] {{"0", "0.2"}}, new int[] {0, 20});

        // log2 of 0 is not finite, and the row says undefined.
        assertEquals("doubling time: undefined", doublingTime(chart, 0));
    }
}
