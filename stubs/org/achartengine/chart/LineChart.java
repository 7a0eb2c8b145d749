/*
 * Stand-in for achartengine's LineChart (achartengine is served by no registry here): draws each
 * series as a line through its points inside the renderer's margins, and maps between chart
 * values and the pixels of its last draw. Only the members the app calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class LineChart {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /** The plot area of the last draw, in pixels. */
    private final RectF plot = new RectF();

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        plot.set(x + margins[1], y + margins[0], x + width - margins[3], y + height - margins[2]);

        paint.reset();
        paint.setAntiAlias(true);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }

        // axes and x text labels
        paint.setColor(renderer.getXLabelsColor());
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getXLabelsAlign());
        float labelY = plot.bottom + renderer.getLabelsTextSize();
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float labelX = (float) toScreenPoint(new double[] {label.getKey(), 0})[0];
            canvas.save();
            canvas.rotate(renderer.getXLabelsAngle(), labelX, labelY);
            canvas.drawText(label.getValue(), labelX, labelY, paint);
            canvas.restore();
        }

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

            double[] previous = null;
            for (int i = 0; i < series.getItemCount(); i++) {
                // points without a finite value are left out, and the line breaks there
                if (Double.isInfinite(series.getY(i)) || Double.isNaN(series.getY(i))) {
                    previous = null;
                    continue;
                }
                double[] point = toScreenPoint(new double[] {series.getX(i), series.getY(i)});
                if (previous != null) {
                    canvas.drawLine((float) previous[0], (float) previous[1], (float) point[0], (float) point[1], paint);
                }
                drawPoint(canvas, seriesRenderer.getPointStyle(), (float) point[0], (float) point[1], paint);
                previous = point;
            }
        }
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, Paint paint) {
        float size = renderer.getPointSize();
        if (style == PointStyle.CIRCLE) {
            canvas.drawCircle(x, y, size, paint);
        } else if (style == PointStyle.SQUARE) {
            canvas.drawRect(x - size, y - size, x + size, y + size, paint);
        } else {
            Path path = new Path();
            path.moveTo(x, y - size);
            if (style == PointStyle.DIAMOND) {
                path.lineTo(x + size, y);
                path.lineTo(x, y + size);
                path.lineTo(x - size, y);
            } else {
                path.lineTo(x + size, y + size);
                path.lineTo(x - size, y + size);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /** Chart values {x, y} to pixels of the last draw. */
    public double[] toScreenPoint(double[] realPoint) {
        return new double[] {
                scale(realPoint[0], renderer.getXAxisMin(), renderer.getXAxisMax(), plot.left, plot.right),
                scale(realPoint[1], renderer.getYAxisMin(), renderer.getYAxisMax(), plot.bottom, plot.top)};
    }

    /** Pixels of the last draw to chart values {x, y}. */
    public double[] toRealPoint(float screenX, float screenY) {
        return new double[] {
                scale(screenX, plot.left, plot.right, renderer.getXAxisMin(), renderer.getXAxisMax()),
                scale(screenY, plot.bottom, plot.top, renderer.getYAxisMin(), renderer.getYAxisMax())};
    }

    /** The plotted point nearest the screen point and no farther than reach from it, or null. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, float reach) {
        SeriesSelection nearest = null;
        double nearestDistance = reach;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double[] point = toScreenPoint(new double[] {series.getX(i), series.getY(i)});
                double distance = Math.hypot(point[0] - x, point[1] - y);
                if (distance <= nearestDistance) {
                    nearestDistance = distance;
                    nearest = new SeriesSelection(i);
                }
            }
        }
        return nearest;
    }

    /** Maps value from the range [min, max] onto [from, to]; a range of one value maps to the middle. */
    private static double scale(double value, double min, double max, double from, double to) {
        if (max == min) {
            return (from + to) / 2;
        }
        return from + (value - min) * (to - from) / (max - min);
    }
}
