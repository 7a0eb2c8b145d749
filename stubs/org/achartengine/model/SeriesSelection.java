/*
 * Stand-in for achartengine's SeriesSelection (achartengine is served by no registry here): a
 * plotted point that a touch picked.
 */
package org.achartengine.model;

public class SeriesSelection {

    private final int pointIndex;

    public SeriesSelection(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    /** The point's index within its series. */
    public int getPointIndex() {
        return pointIndex;
    }
}
