/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): an axis with a fixed value range.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** Its granularity, colours and label formatter are kept only: axes are not drawn. */
public abstract class AxisBase extends ComponentBase {
    private Float minimum;
    private Float maximum;
    private float granularity = 1f;
    private int gridColor = 0xFF808080;
    private int axisLineColor = 0xFF808080;
    private ValueFormatter valueFormatter;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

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
