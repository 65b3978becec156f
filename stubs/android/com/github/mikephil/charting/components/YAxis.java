/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private int zeroLineColor = 0xFF808080;

    public void setZeroLineColor(int color) {
        this.zeroLineColor = color;
    }
}
