/*
 * Stand-in for MPAndroidChart's LineChart (a chart renderer, not served here): a plain View that joins
 * each data set's points with straight lines, scaled to the axes' ranges, and fills below them when
 * asked. Axes, grid, legend and values are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground = true;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private String noDataText = "";
    private boolean touchEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;

    public LineChart(Context context) {
        super(context);
    }

    /** Inflated from a layout. */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /** Kept only: with no data nothing is drawn. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Kept only: the chart takes no gestures. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Drops the data sets' points, keeping the data. */
    public void clearValues() {
        // MPAndroidChart's clearValues removes the data sets from the data. This stub keeps every
        // set and only empties its entries, so the sets remain in getDataSets.
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                set.getEntries().clear();
            }
        }
        invalidate();
    }

    /**
     * Only null data counts as empty in this stub. MPAndroidChart's isEmpty also returns true when
     * the data holds no entries, so here a chart emptied by clearValues still reports false.
     */
    public boolean isEmpty() {
        return data == null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float width = (getWidth() > 0 ? getWidth() : viewPortHandler.getChartWidth()) - offsetLeft - offsetRight;
        float height = (getHeight() > 0 ? getHeight() : viewPortHandler.getChartHeight()) - offsetTop - offsetBottom;
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (Entry e : entries) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
            // Each set is scaled to its own x span, and to its own y span unless the left axis has
            // fixed bounds. MPAndroidChart draws all sets against shared axes, so here sets with
            // different ranges are each stretched across the whole area instead.
            float yMin = axisLeft.getAxisMinimum(minY);
            float yRange = Math.max(axisLeft.getAxisMaximum(maxY) - yMin, 1e-6f);
            float xRange = Math.max(maxX - minX, 1e-6f);
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = offsetLeft + (entries.get(i).getX() - minX) / xRange * width;
                float y = offsetTop + height - (entries.get(i).getY() - yMin) / yRange * height;
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled() && set.getFillDrawable() != null) {
                Path fill = new Path(line);
                fill.lineTo(offsetLeft + (entries.get(entries.size() - 1).getX() - minX) / xRange * width, offsetTop + height);
                fill.lineTo(offsetLeft + (entries.get(0).getX() - minX) / xRange * width, offsetTop + height);
                fill.close();
                canvas.save();
                canvas.clipPath(fill);
                set.getFillDrawable().setBounds((int) offsetLeft, (int) offsetTop, (int) (offsetLeft + width), (int) (offsetTop + height));
                set.getFillDrawable().draw(canvas);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(line, paint);
            if (set.isDrawCirclesEnabled()) {
                // Each point as a disc in its circle colour with a hole in the hole colour.
                float radius = 4 * getResources().getDisplayMetrics().density;
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < entries.size(); i++) {
                    float x = offsetLeft + (entries.get(i).getX() - minX) / xRange * width;
                    float y = offsetTop + height - (entries.get(i).getY() - yMin) / yRange * height;
                    paint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(x, y, radius, paint);
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, radius / 2, paint);
                }
            }
        }
    }
}
