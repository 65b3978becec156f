/*
 * Station picker for the large widget; it hands the base picker one LargeWidgetProvider created
 * along with the activity.
 */
package fr.sylelin.android.appwidget.large;

import appwidget.station.AbstractStationPickerActivity;

public final class LargeStationPickerActivity extends AbstractStationPickerActivity {
    private final LargeWidgetProvider widgetProvider = new LargeWidgetProvider();

    @Override
    protected LargeWidgetProvider getWidgetProvider() {
        return widgetProvider;
    }
}
