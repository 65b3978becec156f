/*
 * Builds a pane for one station. Its first row holds the address and city, then comes one row per
 * price, then an itinerary action. The constructor logs a station-details event once per screen,
 * while onGetTemplate may run many times.
 */
package app.auto

import android.content.Intent
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import app.core.NumberFormats
import app.station.FuelType
import app.station.Station
import app.util.AnalyticsEvents
import fr.sylelin.android.R
import fr.sylelin.android.auto.SylelinAppSession

/**
 * One station in the car: its address, its prices with the fuel in use first, and the way there
 * through the car's navigation app.
 */
class StationScreen(
    carContext: CarContext,
    session: SylelinAppSession,
    private val station: Station,
    private val fuelType: FuelType,
) : Screen(carContext) {

    init {
        AnalyticsEvents.logAndroidAutoStationDetails(carContext, station.id, fuelType)
    }

    override fun onGetTemplate(): Template {
        val priceFormat = NumberFormats.instance.euroCurrencyThreeDecimals()
        val pane = Pane.Builder()
        // A missing address or city shows as empty text.
        pane.addRow(Row.Builder().setTitle(station.address ?: "").addText(station.city ?: "").build())
        // sortedByDescending on a Boolean puts the chosen fuel's price first, because true sorts
        // after false. The sort is stable, so the other prices keep their order. A shortage shows
        // the shortage label instead of a price.
        station.prices.orEmpty().sortedByDescending { it.fuelId == fuelType.fuelId }.forEach { price ->
            val value = if (price.hasShortage()) carContext.getText(R.string.feedback_shortage_shortage)
            else priceFormat.format(price.effectiveValue)
            pane.addRow(Row.Builder().setTitle(carContext.getString(FuelType.fromId(price.fuelId).nameRes)).addText(value).build())
        }
        pane.addAction(
            Action.Builder()
                .setTitle(carContext.getString(R.string.auto_itinerary))
                .setOnClickListener { navigate() }
                .build()
        )
        return PaneTemplate.Builder(pane.build())
            .setTitle(station.displayName ?: "")
            .setHeaderAction(Action.BACK)
            .build()
    }

    private fun navigate() {
        AnalyticsEvents.logAndroidAutoItinerary(carContext, station)
        // ACTION_NAVIGATE with a geo URI of the station's latitude and longitude, such as
        // geo:48.85,2.35, asks the car host to start navigation to that point.
        carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:${station.latitude},${station.longitude}")))
    }
}
