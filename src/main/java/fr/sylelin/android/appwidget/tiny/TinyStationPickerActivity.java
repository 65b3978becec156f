/*
 * Hands the base station picker the TinyWidgetProvider built once with this activity, returning
 * that same instance on every request.
 */
package fr.sylelin.android.appwidget.tiny;

import appwidget.station.AbstractStationPickerActivity;

public final class TinyStationPickerActivity extends AbstractStationPickerActivity {
    private final TinyWidgetProvider widgetProvider = new TinyWidgetProvider();

    @Override
    protected TinyWidgetProvider getWidgetProvider() {
        return this.widgetProvider;
    }
}
