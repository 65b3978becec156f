/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): the description is never drawn.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
