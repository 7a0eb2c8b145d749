package com.calbevel.growthcurves;

import android.content.Context;
import android.graphics.Canvas;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;

/**
 * Chart view that tells its listener after every draw, so views laid over the chart can follow
 * the new positions of the plotted points.
 */
public class ExperimentGraphicalView extends GraphicalView
{
    public interface AfterDrawListener
    {
        void afterGraphDraw(ExperimentGraphicalView graph);
    }

    private AfterDrawListener afterDrawListener;

    public ExperimentGraphicalView(Context context, LineChart chart, AfterDrawListener afterDrawListener)
    {
        super(context, chart);
        this.afterDrawListener = afterDrawListener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        this.afterDrawListener.afterGraphDraw(this);
    }
}
