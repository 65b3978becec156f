package appwidget.station

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

/**
 * Shows RemoteViews on an app widget.
 */
interface AppWidgetUpdater {
    /** The views replace the whole content of the widget (a provider's views). */
    fun update(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews)

    /** The views are a partial update of the widget's content: what they don't set stays. */
    fun updateAppWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews)
}
