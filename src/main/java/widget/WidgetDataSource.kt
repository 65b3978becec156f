package widget

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import appwidget.station.AppWidgetUpdater
import logging.Logger

/**
 * Hands the views to the AppWidgetManager: update replaces the whole content of that one widget
 * with them, updateAppWidget applies them over it, so that the adapter and taps that the provider
 * set stay.
 */
class WidgetDataSource : AppWidgetUpdater {

    override fun update(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        Logger.verbose("update appWidgetId=$appWidgetId")
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun updateAppWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        Logger.verbose("updateAppWidget appWidgetId=$appWidgetId")
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
    }
}
