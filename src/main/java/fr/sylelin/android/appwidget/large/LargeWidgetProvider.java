/*
 * Renders the large price widget and adds a price-history chart for the chosen fuel to the views
 * the base provider fills. fillStationViews measures the widget layout at the widget's current
 * size to find the chart area. It then draws a line chart of that fuel's prices into a bitmap of
 * that size and sets the bitmap on the chart image view. Sizes come from the widget size options
 * scaled by screen density. onAppWidgetOptionsChanged stores the new size in two fields and reruns
 * the update, and later updates on this instance reuse those stored values instead of reading the
 * options.
 */
package fr.sylelin.android.appwidget.large;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.github.mikephil.charting.charts.LineChart;

import fr.sylelin.android.R;
import fr.sylelin.android.appwidget.AbstractWidgetProvider;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.station.FuelType;
import app.station.Price;
import app.station.Station;

import app.util.DeviceUtils;

import timber.log.Timber;

public final class LargeWidgetProvider extends AbstractWidgetProvider {
    /**
     * Pixel sizes from the last options change; while null, fillStationViews computes the size
     * from the widget's current options.
     */
    private Float cachedHeight;
    private Float cachedWidth;

    @Override
    protected void fillStationViews(Context context, AppWidgetManager appWidgetManager, RemoteViews remoteViews, int appWidgetId, Station station, FuelType fuelType) {
        super.fillStationViews(context, appWidgetManager, remoteViews, appWidgetId, station, fuelType);
        Timber.d("bindStation " + appWidgetId + " " + station + " " + fuelType);
        float density = context.getResources().getDisplayMetrics().density;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Stored sizes take precedence over the options read just above.
        float width = this.cachedWidth != null ? this.cachedWidth.floatValue() : computeWidth(options, context, density);
        float height = this.cachedHeight != null ? this.cachedHeight.floatValue() : computeHeight(options, context, density);
        Timber.d("\t appWidgetWidth  = " + width);
        Timber.d("\t appWidgetHeight = " + height);
        // lay out the widget at its current size to learn the size of the chart area
        View widgetView = LayoutInflater.from(context).inflate(R.layout.appwidget_price_large, null, false);
        // EXACTLY forces the widget's pixel size, and the int cast drops fractions, e.g. 687.5
        // becomes 687.
        widgetView.measure(View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) height, View.MeasureSpec.EXACTLY));
        View chartView = widgetView.findViewById(R.id.price_chart);
        // These sizes set the bitmap size below, where Bitmap.createBitmap throws if either is
        // zero.
        int chartHeight = chartView.getMeasuredHeight();
        int chartWidth = chartView.getMeasuredWidth();
        Timber.d("\t measuredWidth  = " + widgetView.getMeasuredWidth());
        Timber.d("\t measuredHeight = " + widgetView.getMeasuredHeight());
        Timber.d("\t chartWidth     = " + chartWidth);
        Timber.d("\t chartHeight    = " + chartHeight);
        List<Price> pricesHistory = station.getPricesHistory();
        // Keeps only prices whose fuel id matches the chosen fuel, in history order.
        List<Price> fuelPrices = new ArrayList<>();
        for (Price price : pricesHistory) {
            if (price.getFuelId() == fuelType.getFuelId()) {
                fuelPrices.add(price);
            }
        }
        // The reversed list is plotted, so the last history entry gets x = 0.
        List<Price> filteredPrices = CollectionsKt.reversed(fuelPrices);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(chartWidth, chartHeight);
        LineChart chart = new LineChart(context);
        chart.setLayoutParams(layoutParams);
        chart.setMinimumWidth(chartWidth);
        chart.setMinimumHeight(chartHeight);
        chart.getViewPortHandler().setChartDimens((float) chartWidth, (float) chartHeight);
        // Measured at exactly the chart area size, so drawing maps one to one onto the bitmap.
        chart.measure(View.MeasureSpec.makeMeasureSpec(chartWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(chartHeight, View.MeasureSpec.EXACTLY));
        chart.invalidate();
        // the chart is drawn off-screen into a bitmap, since a widget cannot host the chart view itself
        Bitmap bitmap = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each price becomes an entry at x equal to its position and y equal to its effective
        // value; three prices give x = 0, 1 and 2.
        ArrayList<com.github.mikephil.charting.data.Entry> entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filteredPrices, 10));
        int index = 0;
        for (Price item : filteredPrices) {
            entries.add(new com.github.mikephil.charting.data.Entry((float) index, (float) item.getEffectiveValue()));
            index++;
        }
        // With no prices for this fuel nothing is drawn, and the new ARGB_8888 bitmap stays fully
        // transparent.
        if (!entries.isEmpty()) {
            // The axis range uses getEffectiveValue, as the plotted line does.
            Iterator<Price> minIterator = fuelPrices.iterator();
            // Linear scan for the lowest value; entries is not empty, so minPrice gets set, and a
            // tie keeps the earlier price because only a strictly lower value replaces it.
            Price minPrice;
            if (!minIterator.hasNext()) {
                minPrice = null;
            } else {
                minPrice = minIterator.next();
                if (minIterator.hasNext()) {
                    double minValue = minPrice.getEffectiveValue();
                    do {
                        Price next = minIterator.next();
                        double value = next.getEffectiveValue();
                        if (Double.compare(minValue, value) > 0) {
                            minValue = value;
                            minPrice = next;
                        }
                    } while (minIterator.hasNext());
                }
            }
            // leave a small margin below the lowest and above the highest price
            float yMin = (minPrice != null ? (float) minPrice.getEffectiveValue() : 0.0f) - 0.1f;
            // Same scan for the highest value; only a strictly higher value replaces the current
            // one.
            Iterator<Price> maxIterator = fuelPrices.iterator();
            Price maxPrice;
            if (!maxIterator.hasNext()) {
                maxPrice = null;
            } else {
                maxPrice = maxIterator.next();
                if (maxIterator.hasNext()) {
                    double maxValue = maxPrice.getEffectiveValue();
                    do {
                        Price next = maxIterator.next();
                        double value = next.getEffectiveValue();
                        if (Double.compare(maxValue, value) < 0) {
                            maxValue = value;
                            maxPrice = next;
                        }
                    } while (maxIterator.hasNext());
                }
            }
            // E.g. effective values from 1.65 to 1.89 give axis bounds of about 1.55 and 1.99, in
            // float precision.
            float yMax = (maxPrice != null ? (float) maxPrice.getEffectiveValue() : 0.0f) + 0.1f;
            LineDataSet dataSet = new LineDataSet(entries, "");
            // Smooth horizontal curve with a filled area below it, no point markers and no value
            // labels.
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setLineWidth(2.0f);
            dataSet.setColor(Color.BLACK);
            // The fill fades from the line colour at the top to fully transparent at the bottom.
            dataSet.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{dataSet.getColor(), Color.TRANSPARENT}));
            dataSet.setDrawFilled(true);
            dataSet.setDrawCircles(false);
            LineData lineData = new LineData(new ILineDataSet[]{dataSet});
            lineData.setDrawValues(false);
            // Removes any earlier data from the chart before the axis bounds and new data are set.
            chart.clear();
            if (!chart.isEmpty()) {
                chart.clearValues();
            }
            com.github.mikephil.charting.components.YAxis left = chart.getAxisLeft();
            // Both axes get the same bounds even though they are hidden below, since the bounds
            // still fix the vertical scale.
            left.setAxisMinimum(yMin);
            left.setAxisMaximum(yMax);
            com.github.mikephil.charting.components.YAxis right = chart.getAxisRight();
            right.setAxisMinimum(yMin);
            right.setAxisMaximum(yMax);
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.getLegend().setEnabled(false);
            chart.getXAxis().setEnabled(false);
            chart.setDrawGridBackground(false);
            // Zero offsets let the plot fill the whole bitmap from edge to edge.
            chart.setViewPortOffsets(0.0f, 0.0f, 0.0f, 0.0f);
            chart.setData(lineData);
            chart.invalidate();
            // Draws straight onto the bitmap's canvas; the chart is never attached to a window.
            chart.draw(canvas);
        }
        // The bitmap is set even when nothing was drawn, so an earlier chart image is replaced by
        // a blank one.
        remoteViews.setImageViewBitmap(R.id.price_chart, bitmap);
    }

    /**
     * Scales a widget's width from its size options to pixels, using the orientation to pick which
     * option to read.
     */
    private final float computeWidth(Bundle bundle, Context context, float density) {
        // Option sizes are in dp and are scaled to pixels, e.g. 250 dp at density 2.75 gives 687.5
        // px. Landscape reads the max width and portrait the min width. A missing key gives 0.
        return ((float) bundle.getInt(DeviceUtils.isLandscape(context) ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) * density;
    }

    /**
     * Scales the widget's height from its size options to pixels; a missing option gives 0, as for
     * width.
     */
    private final float computeHeight(Bundle bundle, Context context, float density) {
        // Landscape reads the min height and portrait the max height.
        return ((float) bundle.getInt(DeviceUtils.isLandscape(context) ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) * density;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The new size is stored before onUpdate, so the rerun update measures and draws the chart
        // at that size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        float density = context.getResources().getDisplayMetrics().density;
        this.cachedWidth = Float.valueOf(computeWidth(newOptions, context, density));
        this.cachedHeight = Float.valueOf(computeHeight(newOptions, context, density));
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    public LargeWidgetProvider() {
        // Passes the large layout to the base class; fillStationViews inflates the same layout for
        // measuring.
        super(R.layout.appwidget_price_large);
        Timber.i("init LargeWidgetProvider");
    }
}
