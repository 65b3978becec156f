/*
 * Offers three sort orders as rows of a car list, each labelled through a map from the order to
 * its string, with the saved order selected. Selecting a row stores the order in AppPreferences,
 * logs the change and invalidates the screen, so the template is rebuilt with the new selection.
 */
package app.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import app.core.AppPreferences
import app.core.SortOrder
import app.util.AnalyticsEvents
import fr.sylelin.android.R
import fr.sylelin.android.auto.SylelinAppSession

/**
 * The sort orders to choose from, the current one selected. The choice is saved in AppPreferences,
 * where the stations list reads it when it shows again.
 */
class SortScreen(carContext: CarContext, session: SylelinAppSession) : Screen(carContext) {

    private val labels = mapOf(
        SortOrder.SMART to R.string.tabs_menu_sort_smart,
        SortOrder.LOCATION to R.string.tabs_menu_sort_location,
        SortOrder.PRICE to R.string.tabs_menu_sort_price,
    )
    /**
     * The row positions come from this list, and mapOf keeps insertion order, so row 0 is SMART,
     * row 1 LOCATION and row 2 PRICE.
     */
    private val orders = labels.keys.toList()

    override fun onGetTemplate(): Template {
        val preferences = AppPreferences(carContext, null)
        val items = ItemList.Builder()
        orders.forEach { items.addItem(Row.Builder().setTitle(carContext.getString(labels.getValue(it))).build()) }
        items.setSelectedIndex(orders.indexOf(preferences.sort))
        // The selected position is mapped back through orders, and that same order is both saved
        // and logged.
        items.setOnSelectedListener { index ->
            preferences.sort = orders[index]
            AnalyticsEvents.logSortChange(carContext, orders[index])
            invalidate()
        }
        return ListTemplate.Builder()
            .setTitle(carContext.getString(R.string.menu_sort))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }
}
