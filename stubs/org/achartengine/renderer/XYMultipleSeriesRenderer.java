/*
 * Stand-in for achartengine's XYMultipleSeriesRenderer (achartengine is served by no registry
 * here): how a whole chart is drawn. Zooming, panning, axis titles, a legend and numeric x labels
 * are not drawn by the stand-in chart, so their setters take the value and keep nothing.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.BLACK;
    /** top, left, bottom, right */
    private int[] margins = {20, 30, 10, 20};
    private int xLabelsColor = Color.LTGRAY;
    private float xLabelsAngle;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private float labelsTextSize = 10;
    private float pointSize = 3;
    private boolean clickEnabled;
    private double xAxisMin;
    private double xAxisMax;
    private double yAxisMin;
    private double yAxisMax;
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    public float getXLabelsAngle() {
        return xLabelsAngle;
    }

    public void setXLabelsAngle(float xLabelsAngle) {
        this.xLabelsAngle = xLabelsAngle;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
    }

    /**
     * achartengine's chart view lets the user pinch-zoom and drag when these are enabled; the stub
     * GraphicalView only records touches, so both flags are dropped.
     */
    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double yAxisMin) {
        this.yAxisMin = yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    /**
     * achartengine uses this count for how many numeric x labels to draw; this stub ignores it, so
     * only addXTextLabel labels appear, sorted by x in the TreeMap, and a repeated x replaces the
     * earlier text.
     */
    public void setXLabels(int xLabels) {
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }
}
