/*
 * Draws a grey marker for each selected experiment column over the chart: a circle on the chart's
 * zero line and a vertical line up to the top of the view. ChartActivity sets the zero line and
 * each column's screen x and toggles selections, and isPointSelected reports them back for fitting
 * and saving.
 */
package com.calbevel.growthcurves;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ChartOverlay extends View
{
    /**
     * One entry per experiment column, indexed by column number, not by sorted time.
     */
    private Point[] points;
    private double  baseLine;

    public ChartOverlay(Context context)
    {
        super(context);
        this.baseLine = 0;
        this.points = new Point[Experiment.COLUMNS];
        for (int i = 0; i < this.points.length; i++)
            this.points[i] = new Point();
    }

    public boolean isPointSelected(int position)
    {
        return this.points[position].on;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Paint paint = new Paint();
        // Half-transparent grey, so the chart stays visible beneath the markers.
        paint.setColor(0x88888888);

        for (Point p : this.points)
            if (p.on)
            {
                canvas.drawCircle((float) p.x, (float) this.baseLine, 10f, paint);
                canvas.drawLine((float) p.x, (float) this.baseLine, (float) p.x, 0, paint);
            }
    }

    /**
     * Does not redraw by itself; the setPointPosition calls that follow it in afterGraphDraw
     * trigger the redraw.
     */
    public void setBaseLine(double baseLine)
    {
        this.baseLine = baseLine;
    }

    public void setPointPosition(int position, double x)
    {
        this.points[position].x = x;
        this.invalidate();
    }

    /**
     * Each call flips the column's state, so two clicks on the same point deselect it.
     */
    public void togglePoint(int position)
    {
        this.points[position].on = !this.points[position].on;
        this.invalidate();
    }

//--------------
// private inner class representing a selectable point on the graph
//--------------

    private class Point
    {
        public boolean on;
        public double  x;

        public Point()
        {
            this.on = false;
            this.x = 0;
        }
    }

}
