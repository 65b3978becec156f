/*
 * Checks that WidgetDataSource.update applies a RemoteViews to a widget. Robolectric's shadow
 * AppWidgetManager creates a widget for the empty Provider with the platform's simple list item
 * layout. getViewFor gives the view the widget shows, so reading the text 1.799 € back from text1
 * shows the views were applied.
 */
package widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetDataSourceTest {
    /**
     * Gives createWidget a provider class; it adds no behaviour of its own.
     */
    class Provider : AppWidgetProvider()

    @Test
    fun theViewsReplaceTheWidgetsContent() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val manager = AppWidgetManager.getInstance(context)
        val widgetId = shadowOf(manager).createWidget(Provider::class.java, android.R.layout.simple_list_item_1)
        val views = RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        views.setTextViewText(android.R.id.text1, "1.799 €")

        WidgetDataSource().update(manager, widgetId, views)

        val shown = shadowOf(manager).getViewFor(widgetId).findViewById<TextView>(android.R.id.text1)
        assertEquals("1.799 €", shown!!.text.toString())
    }
}
