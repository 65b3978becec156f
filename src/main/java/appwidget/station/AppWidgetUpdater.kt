package appwidget.station

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

/**
 * Shows RemoteViews on an app widget.
 */
interface AppWidgetUpdater {
    fun updateAppWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews)
}
