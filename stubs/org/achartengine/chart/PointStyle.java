/*
 * Stand-in for achartengine's PointStyle (achartengine is served by no registry here).
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND, TRIANGLE, SQUARE
}
