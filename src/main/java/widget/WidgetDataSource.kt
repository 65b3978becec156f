package widget

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import appwidget.station.AppWidgetUpdater
import logging.Logger

/**
 * Hands the views to the AppWidgetManager, which replaces the whole content of that one widget
 * with them.
 */
class WidgetDataSource : AppWidgetUpdater {

    override fun updateAppWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        Logger.verbose("updateAppWidget appWidgetId=$appWidgetId")
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
