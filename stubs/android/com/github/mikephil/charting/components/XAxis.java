/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
