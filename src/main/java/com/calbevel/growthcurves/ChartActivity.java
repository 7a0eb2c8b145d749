/*
 * Plots one line per enabled sample lane (a named row of the static Experiment) against the
 * experiment's sample times, and estimates each lane's doubling time by a least-squares fit of
 * log2 values. setExperiment must be called before the activity is created, because onCreate reads
 * the lane names from it. onResume and each lane checkbox change call rebuildChart, which sorts
 * the columns by time and builds the chart view with a ChartOverlay on top. They then call
 * recalculateDoublingTimes, whose results the action-bar spinner shows. Clicking a plotted point
 * toggles its column's overlay marker and refits, and afterGraphDraw keeps marker positions in
 * step with the chart. The save menu item copies selections and doubling times back into the
 * experiment and saves its project.
 */
package com.calbevel.growthcurves;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartActivity extends GrowthcurvesFragmentActivity implements
                                                                ExperimentGraphicalView.AfterDrawListener
{
    /**
     * Line colors, picked by lane number modulo 5, so lanes 0 and 5 share a color.
     */
    private static int[]              COLORS      = {0xFF595709, 0xFF7A0C13, 0xFFC7000C, 0xFF0F6594, 0xFF06517A};
    /**
     * Shared by all instances; every method that reads it assumes setExperiment has already run.
     */
    private static Experiment         experiment  = null;
    /**
     * Marker shapes, picked by lane number modulo 4, so color and shape repeat on different
     * cycles.
     */
    private static final PointStyle[] POINT_STYLE =
                                                    {PointStyle.CIRCLE, PointStyle.DIAMOND, PointStyle.TRIANGLE,
                                                     PointStyle.SQUARE
                                                    };

    public static void setExperiment(Experiment exp)
    {
        experiment = exp;
    }

    private LineChart lineChart;

    private TextView      noDataMessage;
    /**
     * How many of the earliest sorted times are plotted. The count reaches the latest time with a
     * non-negative value in any enabled lane.
     */
    private int           numPoints;
    /**
     * Replaced on each rebuildChart that finds data; null until then, which the save handler
     * checks.
     */
    private ChartOverlay  overlay;
    private ViewGroup     rootLayout;
    private ArrayList<SampleLane>  sampleLanes = null;
    private SpinnerAdapter spinnerAdapter;
    /**
     * Every experiment column paired with its date and sorted by date; index i is also the point
     * index within each series.
     */
    private TimeIndex[]   timeIndices;


//---------------------------
// AfterDrawListener methods
//---------------------------

    /**
     * Called by the graphical view after the chart is drawn; we use this event to reposition
     * points on the overlay to match the new positions.
     */
    public void afterGraphDraw(ExperimentGraphicalView graph)
    {
        try
        {
            // Screen position of data point (0, 0); its y is the chart's zero line, where the
            // markers sit.
            double[] baseLine = this.lineChart.toScreenPoint(new double[] {0.0, 0.0});
            this.overlay.setBaseLine(baseLine[1]);

            // The overlay slot of the i-th earliest sample time's column gets that time's screen
            // x, which changes whenever the chart is laid out again.
            for (int i = 0; i < numPoints; i++)
            {
                double x = this.timeIndices[i].time.getTime();
                double[] position = this.lineChart.toScreenPoint(new double[] {x, 0.0});
                this.overlay.setPointPosition(this.timeIndices[i].position, position[0]);
            }
        }
        catch (NullPointerException e)
        {
            // A NullPointerException anywhere in the repositioning is logged, and markers not yet
            // reached keep their old x.
            Log.e(getClass().getName(), "caught NPE in overlay position adjustment", e);
        }
    }

    // calculate the least squares linear fit of the time series of log2(value), then convert the
    // slope to a doubling time in minutes
    private double calculateDoublingTime(SampleLane sampleLane)
    {
        // A result of 0 means nothing to show and NaN means undefined; the spinner renders these
        // as blank text and as "doubling time: undefined".
        double result;
        if (this.numPoints == 0)
            result = 0;
        else
        {
            int numSelectedPoints = 0;
            // Only selections among the plotted times count, as only those are summed below.
            for (int i = 0; i < this.numPoints; i++)
                if (this.overlay.isPointSelected(this.timeIndices[i].position))
                    numSelectedPoints++;
            // A single selected time cannot define a slope, so it yields 0 instead of a fit.
            if (numSelectedPoints == 1)
                result = 0;
            else
            {
                // compute a least-squares fit of the time series log2(value) vs. time
                // to find the slope s of the line log2(value) = slope*time + intercept
                // and then the doubling time T = 1/slope
                double N;
                // With no selection, all plotted times take part; otherwise only the selected ones
                // do.
                if (numSelectedPoints > 0)
                    N = numSelectedPoints;
                else
                    N = this.numPoints;
                double Sx = 0.0;
                double Sy = 0.0;
                double Sxx = 0.0;
                double Sxy = 0.0;

                // need a time base to mitigate worry about floating-point rounding errors
                double tbase = 0.0;
                // Because timeIndices is sorted, the first included time found is the earliest, so
                // every x below is zero or positive.
                boolean foundBase = false;

                // find the base time (earlier is better)
                for (int i = 0; i < this.numPoints; i++)
                {
                    TimeIndex timeIndex = this.timeIndices[i];
                    if (numSelectedPoints == 0 || this.overlay.isPointSelected(timeIndex.position))
                        if (!foundBase)
                        {
                            foundBase = true;
                            tbase = timeIndex.time.getTime();
                        }
                }

                for (int i = 0; i < this.numPoints; i++)
                {
                    TimeIndex timeIndex = this.timeIndices[i];
                    if (numSelectedPoints <= 0 || this.overlay.isPointSelected(timeIndex.position))
                    {
                        // Minutes since the base time, so the slope comes out in doublings per
                        // minute.
                        double x = (timeIndex.time.getTime() - tbase) / 60000.0;
                        double value = experiment.getValue(sampleLane.number, timeIndex.position);
                        // log2 of zero is unbounded, so one zero reading makes the whole lane's
                        // fit undefined.
                        if (value == 0.0)
                            return Double.NaN;
                        // A negative value, such as the NEGATIVE_INFINITY of an unset cell, is no
                        // reading, so it leaves the fit and N.
                        else if (value < 0.0)
                            N--;
                        else
                        {
                            // A reading of 4.0 gives y = 2; each doubling of the value adds one to
                            // y.
                            double y = Math.log(value) / Math.log(2);
                            Sx += x;
                            Sy += y;
                            Sxx += x * x;
                            Sxy += x * y;
                        }
                    }
                }
                // Least-squares slope. Example: values 1, 2, 4 at 0, 30, 60 min give y 0, 1, 2, N
                // 3, Sx 90, Sy 3, Sxx 4500 and Sxy 150, so the slope is (450 - 270)/(13500 - 8100)
                // = 1/30 and the doubling time is 30 min.
                double slope = (N * Sxy - Sx * Sy) / (N * Sxx - Sx * Sx);
                // Inverting doublings per minute gives minutes per doubling.
                result = 1.0 / slope;
            }
        }
        return result;
    }

    private void rebuildChart()
    {
        // Drops the previous chart view and overlay so each rebuild starts from an empty layout.
        this.rootLayout.removeAllViews();

        // construct the mapping from time to index
        this.timeIndices = new TimeIndex[Experiment.COLUMNS];
        // One entry per experiment column, 24 in all; position keeps the column number after
        // sorting.
        for (int col = 0; col < this.timeIndices.length; col++)
            this.timeIndices[col] = new TimeIndex(experiment.sampleDates.get(col), col);

        // sort the time column to bring the non-defined times to the end
        Arrays.sort(this.timeIndices);

        // go through series to find the max chart y value and the number of non-negative rows
        // in any column
        this.numPoints = 0;
        // Starts at 0, so unset cells at negative infinity never raise it, matching the y axis
        // that starts at zero.
        float maxValue = 0;
        for (SampleLane sampleLane : this.sampleLanes)
            if (sampleLane.enabled)
            {
                int myPoints = 0;
                for (int col = 0; col < Experiment.COLUMNS; col++)
                {
                    float value = experiment.getValue(sampleLane.number, this.timeIndices[col].position);
                    maxValue = Math.max(maxValue, value);
                    // Unset cells hold NEGATIVE_INFINITY. The count is later used as a prefix length
                    // of the sorted times, so it reaches past an unset cell to the latest value.
                    if (value >= 0)
                        myPoints = col + 1;
                }
                // Across lanes the widest reach wins: lanes reaching 3 and 5 sorted times give
                // numPoints 5.
                this.numPoints = Math.max(myPoints, this.numPoints);
            }

        Log.d(getClass().getName(), "found " + this.numPoints + " points to graph");

        // Without any reading in an enabled lane, only the no-data message is shown and no chart
        // or overlay is built.
        if (this.numPoints == 0)
            this.noDataMessage.setVisibility(View.VISIBLE);
        else
        {
            this.noDataMessage.setVisibility(View.GONE);

            // Each side is padded by 5% of the span: times 10:00 to 12:00 span 120 min, so the
            // axis runs from 9:54 to 12:06.
            long timeRange = this.timeIndices[numPoints - 1].time.getTime() - this.timeIndices[0].time.getTime();
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            double xAxisMin = this.timeIndices[0].time.getTime() - 0.05 * timeRange;
            double xAxisMax = this.timeIndices[this.numPoints - 1].time.getTime() + 0.05 * timeRange;
            // Leaves 5% headroom above the largest reading, e.g. a maximum of 0.8 gives an axis
            // top of 0.84.
            double yAxisMax = 1.05 * maxValue;
            renderer.setApplyBackgroundColor(true);
            renderer.setBackgroundColor(Color.WHITE);
            renderer.setMarginsColor(Color.WHITE);
            renderer.setMargins(new int[] {25, 25, 25, 25});
            renderer.setXLabelsColor(Color.BLACK);
            renderer.setXLabelsAngle(45);
            renderer.setXLabelsAlign(Paint.Align.LEFT);
            renderer.setAxisTitleTextSize(30);
            renderer.setLabelsTextSize(10);
            renderer.setLegendTextSize(20);
            renderer.setZoomEnabled(false, false);
            renderer.setPanEnabled(false, false);
            renderer.setPointSize(7.5f);
            renderer.setClickEnabled(true);
            renderer.setXAxisMin(xAxisMin);
            renderer.setXAxisMax(xAxisMax);
            renderer.setYAxisMin(0.0);
            renderer.setYAxisMax(yAxisMax);

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            this.lineChart = new LineChart(dataset, renderer);
            // The activity is passed as the after-draw listener, so afterGraphDraw runs after each
            // chart draw.
            final ExperimentGraphicalView chartView = new ExperimentGraphicalView(this, this.lineChart,
                                                                                         this);

            // Turns off the numeric x labels, leaving only the clock-time labels added below, such
            // as "2:05PM".
            renderer.setXLabels(0);

            for (int i = 0; i < this.numPoints; i++)
            {
                String label = DateFormat.format("h:mma", this.timeIndices[i].time).toString();
                renderer.addXTextLabel(this.timeIndices[i].time.getTime(), label);
            }

            // for each sample lane, make a data series and an appearance for the graph points
            for (SampleLane sampleLane : this.sampleLanes)
            {
                // Series and renderers are added in the same lane order, so the i-th renderer
                // styles the i-th series.
                if (sampleLane.enabled)
                {
                    XYSeries series = new XYSeries(sampleLane.name);
                    // Point i of each series is sorted time i, which lets the click handler map a
                    // point index back through timeIndices.
                    for (int i = 0; i < this.numPoints; i++)
                    {
                        float value = experiment.getValue(sampleLane.number, this.timeIndices[i].position);
                        series.add(this.timeIndices[i].time.getTime(), value);
                    }
                    dataset.addSeries(series);

                    XYSeriesRenderer r = new XYSeriesRenderer();
                    r.setColor(COLORS[sampleLane.number % COLORS.length]);
                    r.setPointStyle(POINT_STYLE[sampleLane.number % POINT_STYLE.length]);
                    r.setLineWidth(2);
                    r.setFillPoints(true);
                    renderer.addSeriesRenderer(r);
                }
            }

            // The chart goes in at index 0 and the overlay is appended after it, so the overlay
            // draws on top.
            this.rootLayout.addView(chartView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.MATCH_PARENT));

            this.overlay = new ChartOverlay(this);
            this.overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Each rebuild starts a fresh overlay with every marker off, so toggling turns on
            // exactly the columns the experiment has stored as selected; afterGraphDraw fills in
            // their x positions.
            for (TimeIndex timeIndex : this.timeIndices)
            {
                int pos = timeIndex.position;
                if (experiment.pointSelections[pos])
                    this.overlay.togglePoint(pos);
            }

            this.rootLayout.addView(this.overlay);

            // when the chart is touched, update the overlay
            chartView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Null when the touch was not on a plotted point; the doubling times are still
                    // recomputed in that case.
                    SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
                    if (seriesSelection != null)
                    {
                        double[] realPoint = chartView.toRealPoint(0);
                        long chartTime = ChartActivity.this.timeIndices[seriesSelection.getPointIndex()].time
                                .getTime();
                        // The marker goes at the exact x of the clicked point's time, not where
                        // the finger landed; only the x of the result is used.
                        double[] screenPoint = ChartActivity.this.lineChart.toScreenPoint(new double[] {chartTime,
                                                                                          realPoint[1]});

                        // The overlay keeps one slot per experiment column.
                        int column = ChartActivity.this.timeIndices[seriesSelection.getPointIndex()].position;
                        ChartActivity.this.overlay.setPointPosition(column, screenPoint[0]);
                        ChartActivity.this.overlay.togglePoint(column);
                    }

                    recalculateDoublingTimes();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_activity);

        this.rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.noDataMessage = (TextView) findViewById(R.id.no_data_message);

        this.spinnerAdapter = new SpinnerAdapter();

        // collect the sample lanes into an array
        this.sampleLanes = new ArrayList<SampleLane>();
        // The lane number is the experiment row, so unnamed rows are skipped without renumbering
        // the rest.
        for (int lane = 0; lane < experiment.sampleNames.size(); lane++)
        {
            String sampleName = experiment.sampleNames.get(lane);
            if (sampleName != null && sampleName.length() > 0)
                this.sampleLanes.add(new SampleLane(lane, sampleName));
        }

        // The sample spinner appears in the action bar only when at least one row has a name.
        if (this.sampleLanes.size() > 0)
        {
            Spinner sampleSpinner = new Spinner(this);
            sampleSpinner.setAdapter(this.spinnerAdapter);
            getSupportActionBar().setCustomView(sampleSpinner);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

    }

    // Inflate menu from XML resource
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.chart_menu, menu);

        return true;
    }

    // change handling of user interaction with menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean r = true;
        if (item.getItemId() == R.id.save)
        {
            // Without an overlay no chart was built, so nothing is stored or saved.
            if (this.overlay != null)
            {
                // store point selections in the experiment
                for (int i = 0; i < experiment.pointSelections.length; i++)
                    experiment.pointSelections[i] = this.overlay.isPointSelected(i);

                // clear the doublingTimes
                for (int i = 0; i < experiment.doublingTimes.length; i++)
                    experiment.doublingTimes[i] = 0;

                // store doubling times in the experiment
                for (SampleLane sampleLane : this.sampleLanes)
                    if (sampleLane.enabled)
                        experiment.doublingTimes[sampleLane.number] = sampleLane.doublingTime;

                // Disabled and unnamed lanes end with a doubling time of 0. A failed save shows a
                // toast and is logged, and the experiment keeps the copied values either way.
                try
                {
                    experiment.project.save(this);
                    Toast.makeText(this, "Project saved.", Toast.LENGTH_LONG).show();
                }
                catch (IOException e)
                {
                    Toast.makeText(this, "Error saving project.", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), "error saving project", e);
                }
            }
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        else
            r = super.onOptionsItemSelected(item);

        return r;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // rebuildChart has to run first, because calculateDoublingTime reads the numPoints,
        // timeIndices and overlay it sets.
        rebuildChart();
        recalculateDoublingTimes();
    }

    /**
     * Fits every lane, enabled or not, over the plotted times; when numPoints is 0 the overlay is
     * never consulted.
     */
    private void recalculateDoublingTimes()
    {
        // store doubling times in the sample lanes
        for (SampleLane sampleLane : this.sampleLanes)
            sampleLane.doublingTime = calculateDoublingTime(sampleLane);
        // show the doubling times in the spinner
        this.spinnerAdapter.notifyDataSetChanged();
    }

//------------------------
// private inner class representing a sample row in the spinner list
//------------------------

    private static class SampleLane
    {
        /**
         * 0 until computed or when there is nothing to fit; NaN when a zero reading makes the fit
         * undefined.
         */
        public double  doublingTime;
        public boolean enabled = true;
        public String  name;
        /**
         * Experiment row index of this lane, used for data lookups, colors and saved doubling
         * times.
         */
        public int     number;

        public SampleLane(int number, String name)
        {
            this.number = number;
            this.name = name;
        }
    }

//------------------------
// private inner class representing a date / time (index) combo; used to sort the time basis
//------------------------
    private static class TimeIndex implements Comparable<TimeIndex>
    {
        /**
         * Experiment column this date belongs to.
         */
        public int  position;
        public Date time;

        /**
         * A column without a date gets the latest representable date, so sorting puts it after all
         * dated columns.
         */
        public TimeIndex(Date time, int position)
        {
            this.time = time;
            this.position = position;
            if (this.time == null)
                this.time = new Date(Long.MAX_VALUE);
        }

        @Override
        public int compareTo(TimeIndex other)
        {
            return this.time.compareTo(other.time);
        }
    }

//------------------------
// private inner class used for entering/displaying data in the spinner
//------------------------

    private class SpinnerAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One row per lane plus a trailing footer row.
            return ChartActivity.this.sampleLanes.size() + 1;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup)
        {
            // Positions past the last lane show the footer.
            if (i < ChartActivity.this.sampleLanes.size())
            {
                view = getLayoutInflater().inflate(R.layout.sample_selector_spinner_item, viewGroup, false);
                final SampleLane sampleLane = ChartActivity.this.sampleLanes.get(i);
                TextView sampleNameView = (TextView) view.findViewById(R.id.sample_name);
                sampleNameView.setText(sampleLane.name);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.sample_enabled_checkbox);
                // Clearing the listener first keeps setChecked on a newly inflated row from firing
                // a rebuild.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(sampleLane.enabled);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        // Rebuild, then refit, because the enabled set changes numPoints, the axes
                        // and the series.
                        sampleLane.enabled = isChecked;
                        ChartActivity.this.rebuildChart();
                        ChartActivity.this.recalculateDoublingTimes();
                    }
                });
                TextView doublingTimeView = (TextView) view.findViewById(R.id.doubling_time);
                // 0 shows nothing, NaN shows undefined, and anything else shows one decimal, e.g.
                // 30.04 as "doubling time: 30.0 min".
                if (sampleLane.doublingTime == 0)
                    doublingTimeView.setText("");
                else if (Double.isNaN(sampleLane.doublingTime))
                    doublingTimeView.setText("doubling time: undefined");
                else
                    doublingTimeView.setText(String.format("doubling time: %.1f min", sampleLane.doublingTime));
            }
            else
            {
                view = getLayoutInflater().inflate(R.layout.sample_spinner_footer, viewGroup, false);
            }
            return view;
        }
    }
}
