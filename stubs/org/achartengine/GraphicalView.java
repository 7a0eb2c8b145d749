/*
 * Stand-in for achartengine's GraphicalView (achartengine is served by no registry here): a View
 * that draws its chart into its own bounds, remembers the last touch and clicks on a touch that
 * ends on it. Only the members the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {

    /** How far from a plotted point a touch may land and still pick it, in dp. */
    private static final float REACH_DP = 24;

    private final LineChart chart;
    private final Paint paint = new Paint();
    private float touchX;
    private float touchY;

    public GraphicalView(Context context, LineChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP && chart.getRenderer().isClickEnabled()) {
            performClick();
        }
        return true;
    }

    /** The plotted point nearest the last touch, within a finger's reach, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        float reach = REACH_DP * getResources().getDisplayMetrics().density;
        return chart.getSeriesAndPointForScreenCoordinate(touchX, touchY, reach);
    }

    /** The last touch in chart values. */
    public double[] toRealPoint(int scale) {
        return chart.toRealPoint(touchX, touchY);
    }
}
