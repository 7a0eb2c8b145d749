/*
 * Stand-in for achartengine's XYSeriesRenderer (achartengine is served by no registry here): how
 * one series is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    private int color;
    /**
     * Point style defaults to CIRCLE in this stub, unlike achartengine, whose XYSeriesRenderer
     * starts with PointStyle.POINT.
     */
    private PointStyle pointStyle = PointStyle.CIRCLE;
    private float lineWidth = 1;
    private boolean fillPoints;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }
}
