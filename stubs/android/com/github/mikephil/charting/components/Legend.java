/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): the legend is never drawn.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
