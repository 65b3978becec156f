/*
 * Lists every fuel type except UNKNOWN as rows of a car list, with the saved fuel selected. Each
 * build of the template reads AppPreferences afresh, so the selection follows the stored value.
 * Picking a row writes that fuel back and asks for the template to be rebuilt.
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
import app.station.FuelType
import fr.sylelin.android.R
import fr.sylelin.android.auto.SylelinAppSession

/**
 * The fuels to choose from, the current one selected. The choice is saved in AppPreferences, where
 * the stations list reads it when it shows again.
 */
class FuelScreen(carContext: CarContext, session: SylelinAppSession) : Screen(carContext) {

    private val fuels = FuelType.values().filter { it != FuelType.UNKNOWN }

    override fun onGetTemplate(): Template {
        val preferences = AppPreferences(carContext, null)
        val items = ItemList.Builder()
        fuels.forEach { items.addItem(Row.Builder().setTitle(carContext.getString(it.nameRes)).build()) }
        // indexOf gives -1 when the saved fuel is not among the rows (for example UNKNOWN), so
        // coerceAtLeast falls back to the first row.
        items.setSelectedIndex(fuels.indexOf(preferences.fuel).coerceAtLeast(0))
        items.setOnSelectedListener { index ->
            preferences.fuel = fuels[index]
            invalidateWithConstraints()
        }
        return ListTemplate.Builder()
            .setTitle(carContext.getString(R.string.fuel))
            .setHeaderAction(Action.BACK)
            .setSingleList(items.build())
            .build()
    }
}
