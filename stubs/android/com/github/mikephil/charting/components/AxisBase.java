/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): an axis with a fixed value range.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private Float minimum;
    private Float maximum;

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** The set minimum, or the given data minimum when none was set. */
    public float getAxisMinimum(float dataMin) {
        return minimum != null ? minimum : dataMin;
    }

    /** The set maximum, or the given data maximum when none was set. */
    public float getAxisMaximum(float dataMax) {
        return maximum != null ? maximum : dataMax;
    }
}
