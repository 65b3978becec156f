/*
 * Shows nearby fuel stations for Android Auto as a place list map, each with the price of one
 * fuel, ordered by the saved sort preference. Until the session has a location, onGetTemplate
 * returns a waiting message. After that, each call re-reads the preferences, rebuilds the
 * comparator and builds the map. If the station cache is empty, a coroutine is started to fill it,
 * and it invalidates the screen when done, so onGetTemplate runs again. onLocationChanged updates
 * the comparator's coordinates and either drops the cache or just redraws. The fuel and sort
 * actions push their own screens; their choices take effect because preferences are re-read on
 * each redraw.
 */
package app.auto

import android.location.Location
import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLng
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import fr.sylelin.android.auto.SylelinAppSession
import fuel.FuelComparator
import fuel.FuelTypeComparator
import fuel.RangeFuelComparator
import fuel.WeightedFuelComparator
import app.core.NumberFormats
import app.core.StationColorizer
import app.core.SortOrder
import app.core.AppPreferences
import app.core.LocationProvider.LocationListener
import app.res.AppModule
import app.station.FuelType
import app.util.AnalyticsEvents
import kotlinx.coroutines.launch
import logging.Logger

class StationsListScreen(carContext: CarContext, private val session: SylelinAppSession) : Screen(carContext), LocationListener,
    DependencyHolder<AppModule> {

    private val stationsRepository by required { stationsRepository }
    private val priceFormat = NumberFormats.instance.euroCurrencyThreeDecimals()
    /**
     * Holds the loaded stations and the selected fuel id used to colour prices; setting its
     * stations to null makes the next template start a reload.
     */
    private val stationsCache = StationColorizer()
    /**
     * Where the current load was started; onLocationChanged measures from here for its 10 km
     * threshold.
     */
    private var stationsLocation: Location? = null
    private var fuelType: FuelType = FuelType.B7
    /**
     * Placeholder without coordinates; onGetTemplate replaces it once a location exists.
     */
    private var sorter: FuelComparator = RangeFuelComparator(fuelType, null, null)
    /**
     * Location seen by the previous onGetTemplate, used for the 100 m reload check.
     */
    private var lastLocation: Location? = null
    private lateinit var statePreferences: AppPreferences

    init {
        // Runs at construction, so stationsRepository can be read by the first loadStations.
        inject(SylelinApplication.getContainer())
    }

    override fun onGetTemplate(): Template {
        Logger.instance.info("onGetTemplate $fuelType ${screenManager.stackSize}")
        val location = session.currentLocation
        return if (location == null) {
            createWaitingForLocationTemplate()
        } else {
            // Drop the cached stations when there is no previous location or it moved more than 100 m
            val distance = lastLocation?.distanceTo(location)
            // For example, a move of 150 m since the last template clears the cache, while a move
            // of 60 m keeps it.
            if (distance == null || distance > 100f) stationsCache.stations = null
            lastLocation = location
            statePreferences = AppPreferences(carContext, null)
            // The comparator is built with the fuelType from the previous pass, so the fuel just
            // read is set on it afterwards.
            val newSorter = when (statePreferences.sort) {
                SortOrder.PRICE -> FuelTypeComparator(fuelType, location.latitude, location.longitude)
                SortOrder.LOCATION -> RangeFuelComparator(fuelType, location.latitude, location.longitude)
                SortOrder.SMART -> WeightedFuelComparator(fuelType, location.latitude, location.longitude)
            }
            sorter = newSorter
            fuelType = statePreferences.fuel
            sorter.fuel = fuelType
            // The colourizer compares prices for this fuel id only.
            stationsCache.setFuelId(fuelType.fuelId)
            createStationsTemplate(location)
        }
    }

    private fun createStationsTemplate(location: Location): Template {
        Logger.instance.debug("getStationsTemplate $location")

        // The load is asynchronous and returns at once, so the check below still sees an empty
        // cache and shows the loading state. Every template built while the cache is null or empty
        // starts a load.
        if (stationsCache.stations.isNullOrEmpty()) loadStations(location)

        val fuelAction = Action.Builder()
            .setTitle(carContext.getString(fuelType.nameRes))
            .setOnClickListener { openFuelScreen() }
            .build()

        val sortAction = Action.Builder()
            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_menu_sort)).build())
            .setOnClickListener { openSortScreen() }
            .build()

        val title = SpannableStringBuilder()
        title.append(carContext.getString(R.string.navigation_map))

        val mapBuilder = PlaceListMapTemplate.Builder()
            .setTitle(title)
            .setActionStrip(ActionStrip.Builder()
                .addAction(fuelAction)
                .addAction(sortAction)
                .build()
            )
            .setHeaderAction(Action.APP_ICON)
            .setOnContentRefreshListener { invalidate() }
            .setCurrentLocationEnabled(true)

        // A null or empty list shows the loading state in place of an item list.
        if (stationsCache.stations.isNullOrEmpty()) {
            mapBuilder.setLoading(true)
        } else {
            mapBuilder.setItemList(buildStationItems(stationsCache, location))
        }

        return mapBuilder.build()
    }

    override fun onLocationChanged(location: Location, force: Boolean) {
        // With no load started yet, the distance is 0, so the screen only redraws.
        val distance: Float = stationsLocation?.distanceTo(location) ?: 0f
        Logger.instance.info("onLocationChanged ${distance}m : $location $force")
        sorter.latitude = location.latitude
        sorter.longitude = location.longitude
        // Example: 12 000 m from where stations were loaded drops the cache, and the next template
        // reloads around the new position. The comparator already holds the new coordinates for
        // sorting.
        if (distance > 10_000) {
            stationsCache.stations = null
            invalidateWithConstraints()
        } else
            invalidate()
    }

    private fun loadStations(location: Location) {
        Logger.instance.debug("loadStations $location")
        stationsLocation = location
        // The coroutine is tied to this screen's lifecycle. On failure the error is logged and the
        // screen still redraws. The cache stays empty, so that redraw starts another load.
        lifecycleScope.launch {
            try {
                stationsRepository.getStationsNear(carContext.applicationContext, LatLng(location.latitude, location.longitude), false)
                    .let(stationsCache::setStations)
            } catch (t: Throwable) {
                Logger.instance.error(t, "loadStations $location")
            }
            invalidate()
        }
    }

    private fun createWaitingForLocationTemplate() =
        MessageTemplate.Builder(carContext.getString(R.string.auto_waiting_for_location))
            .setTitle(carContext.getString(R.string.app_name))
            .setHeaderAction(Action.BACK)
            .setIcon(CarIcon.ALERT)
            .addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.error_retry))
                    .setOnClickListener { invalidateWithConstraints() }
                    .build()
            )
            .build()

    /**
     * The code sorts all stations first, then keeps those with a price for the selected fuel.
     * Because of that order, index numbers the markers 1, 2, 3… in row order. A shortage is shown
     * in red in place of the price; otherwise the price is coloured by the colourizer.
     */
    private fun buildStationItems(stationsCache: StationColorizer, location: Location): ItemList {
        val itemList = ItemList.Builder()
        stationsCache.stations
            ?.sortedWith(sorter)
            ?.filter { station -> station.prices?.find { it.fuelId == fuelType.fuelId } != null }
            ?.forEachIndexed { index, station ->
                val price = station.prices?.find { it.fuelId == fuelType.fuelId }
                if (price != null) {
                    val stationNumber = (index + 1).toString()
                    // The value from distanceTo is divided by 1000 and given as kilometres, so
                    // 2500 becomes 2.5 km.
                    val distance = DistanceSpan.create(Distance.create(station.distanceTo(location.latitude, location.longitude).toDouble() / 1000, Distance.UNIT_KILOMETERS))
                    val priceCharSequence = SpannableStringBuilder()
                    if (price.hasShortage()) {
                        priceCharSequence.append(carContext.getText(R.string.feedback_shortage_shortage), ForegroundCarColorSpan.create(CarColor.RED), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        priceCharSequence.append(priceFormat.format(price.effectiveValue), ForegroundCarColorSpan.create(stationsCache.getStationColor(station)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    priceCharSequence.append(" • ")
                    // The DistanceSpan renders the distance over the "-" placeholder character.
                    priceCharSequence.append("-", distance, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemList.addItem(
                        Row.Builder()
                            .setTitle(station.name ?: "")
                            .addText(priceCharSequence)
                            .setMetadata(
                                Metadata.Builder()
                                    .setPlace(
                                        Place.Builder(
                                            CarLocation.create(
                                                station.latitude,
                                                station.longitude
                                            )
                                        )
                                            .setMarker(PlaceMarker.Builder().setLabel(stationNumber).build()).build()
                                    )
                                    .build()
                            ).setBrowsable(true)
                            .setOnClickListener {
                                // The detail screen gets the fuel chosen when this row was built.
                                screenManager.push(StationScreen(carContext, session, station, fuelType))
                            }
                            .build()
                    )
                }
            }
        return itemList.build()
    }

    private fun openFuelScreen() {
        Logger.instance.debug("changeFuel")
        // Logs the fuel in use before the user picks a new one.
        AnalyticsEvents.logAndroidAutoFuelChange(carContext, fuelType)
        screenManager.push(FuelScreen(carContext, session))
    }

    private fun openSortScreen() {
        Logger.instance.debug("changeSort")
        screenManager.push(SortScreen(carContext, session))
    }

}
