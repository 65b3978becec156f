/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): what LineChart draws of a data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    boolean isDrawCirclesEnabled();

    /** The colour of the circle at the point of this index. */
    int getCircleColor(int index);

    int getCircleHoleColor();
}
