/*
 * Stand-in for MPAndroidChart (not served on Maven Central): where the chart draws its key of
 * colours and labels, and the spacing between the key's entries.
 */
package com.github.mikephil.charting.utils;

public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART
    }

    /** No position: no key is drawn. */
    private LegendPosition position;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 5f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }
}
