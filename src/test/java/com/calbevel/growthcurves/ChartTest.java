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

    private static final String[][] READINGS = {{"0.1", "0.2", "0.4"}, {"0.1", "0.2", "0.8"}};

    /** Two samples read 20 minutes apart, plotted; the chart has been drawn once. */
    private static ChartActivity graphOfTwoSamples(MainActivity main) {
        for (int row = 0; row < READINGS.length; row++) {
            for (int col = 0; col < READINGS[row].length; col++) {
                cell(main, row, col).setText(READINGS[row][col]);
            }
        }
        menu(main, R.id.edit_mode);
        for (int col = 0; col < 3; col++) {
            setTimePoint(main, col, 2026, 5, 1, 10, 20 * col);
        }
        menu(main, R.id.edit_mode);
        menu(main, R.id.graph);
        ChartActivity chart = follow(main, ChartActivity.class).get();
        View chartView = chartView(chart);
        chartView.draw(new Canvas(Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888)));
        return chart;
    }

    private static View chartView(ChartActivity chart) {
        return ((ViewGroup) chart.findViewById(R.id.root_layout)).getChildAt(0);
    }

    private static ChartOverlay overlay(ChartActivity chart) {
        return (ChartOverlay) ((ViewGroup) chart.findViewById(R.id.root_layout)).getChildAt(1);
    }

    private static View spinnerRow(ChartActivity chart, int i) {
        Spinner spinner = (Spinner) chart.getSupportActionBar().getCustomView();
        return spinner.getAdapter().getView(i, null, spinner);
    }

    private static String doublingTime(ChartActivity chart, int sample) {
        return ((TextView) spinnerRow(chart, sample).findViewById(R.id.doubling_time)).getText().toString();
    }

    /** Taps the chart where the given reading of a sample is plotted. */
    private static void tapReading(ChartActivity chart, int sample, int col) throws Exception {
        Field field = ChartActivity.class.getDeclaredField("lineChart");
        field.setAccessible(true);
        double[] point = ((LineChart) field.get(chart)).toScreenPoint(new double[] {
                new java.util.Date(126, 5, 1, 10, 20 * col).getTime(), Double.parseDouble(READINGS[sample][col])});
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            chartView(chart).dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) point[0], (float) point[1], 0));
        }
        idle();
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
        assertTrue(overlay(chart).isPointSelected(0) && overlay(chart).isPointSelected(1));
        assertFalse(overlay(chart).isPointSelected(2));
        assertEquals("doubling time: 20.0 min", doublingTime(chart, 1));

        // a second tap on a point takes it out of the fit again
        tapReading(chart, 1, 1);
        assertFalse(overlay(chart).isPointSelected(1));
        assertEquals("", doublingTime(chart, 1));
    }

    @Test
    public void untickedSampleLeavesTheChart() throws Exception {
        ChartActivity chart = graphOfTwoSamples(startMain());

        ((CheckBox) spinnerRow(chart, 0).findViewById(R.id.sample_enabled_checkbox)).performClick();
        idle();
        View chartView = chartView(chart);
        chartView.draw(new Canvas(Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888)));

        // where sample 1's last reading was plotted there is nothing left to select
        tapReading(chart, 0, 2);
        assertFalse(overlay(chart).isPointSelected(2));
        assertEquals("doubling time: 13.3 min", doublingTime(chart, 1));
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
        assertEquals(0.0, saved.doublingTimes[2], 0.0);
    }
}
