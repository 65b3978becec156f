/*
 * Feeds the rows of a bookmarks home-screen widget list with bookmarked stations that have a price
 * for the widget's selected fuel type. onCreate injects dependencies and reads the widget id and
 * stored fuel type. onDataSetChanged then shows a loading header, rereads fuel type and sort
 * order, and loads, filters and sorts stations while blocking the calling thread. It either
 * refills the shared stations list or shows an error panel. getCount, getItemId and getViewAt read
 * only that list, so they reflect the last successful reload. Header changes go through one
 * BookmarksRemoteViewsBuilder pushed by updateView after each phase.
 */
package fr.sylelin.android.appwidget.bookmarks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import app.res.AppModule
import appwidget.station.AppWidgetUpdater
import app.core.NumberFormats
import app.core.StationMarkerStyler
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fuel.FuelTypeComparator
import fuel.SortKeyComparator
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import logging.Logger
import widget.WidgetPreferences
import sylelin.station.repository.StationsRepository
import app.station.FuelType
import app.station.Price
import app.station.Station
import stations.BookmarksRepository
import app.util.ErrorMessages
import widget.BookmarksRemoteViewsBuilder

/**
 * Backs the collection of [BookmarksWidgetProvider], presenting the user's
 * bookmarked stations for this widget's selected fuel type.
 */
class BookmarksRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory, DependencyHolder<AppModule> {

    private val scope = MainScope()
    private val bookmarksRepository: BookmarksRepository by required { bookmarksRepository }
    private val stationRepository: StationsRepository by required { stationsRepository }
    private val appWidgetUpdater: AppWidgetUpdater by required { appWidgetUpdater }
    private val widgetPreferences = WidgetPreferences()
    private val widgetManager = AppWidgetManager.getInstance(context)
    /**
     * Backing list for getCount, getItemId and getViewAt. bindStations replaces its whole content,
     * while a failed reload leaves the previous rows in place.
     */
    private val stations = ArrayList<Station>()
    private val priceFormat = NumberFormats.threeDecimals()
    private val deltaFormat = NumberFormats.signedThreeDecimals()
    /**
     * Stays -1 until onCreate, which stores INVALID_APPWIDGET_ID when the intent carries no widget
     * id extra.
     */
    private var appWidgetId = -1
    private var fuelType = FuelType.B7
    /**
     * 0 selects SortKeyComparator; any other stored value sorts with FuelTypeComparator for the
     * current fuel type.
     */
    private var sortOrder = 0
    /**
     * Assigned in onCreate, so showLoading, bindStations and bindError must not run before it.
     */
    private lateinit var bookmarksRemoteViews: BookmarksRemoteViewsBuilder

    /**
     * inject must run before the first read of the required delegates, or bookmarksRepository and
     * the others cannot resolve.
     */
    override fun onCreate() = Logger.debug("onCreate").let {
        inject(SylelinApplication.getContainer())
        bookmarksRemoteViews = BookmarksRemoteViewsBuilder(context)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        fuelType = widgetPreferences.getFuelType(context, appWidgetId) ?: FuelType.B7
    }

    override fun onDataSetChanged() {
        Logger.debug("onDataSetChanged")
        // Runs before fuelType is reread, so the loading header shows the fuel name from the
        // previous reload or from onCreate.
        showLoading()
        fuelType = widgetPreferences.getFuelType(context, appWidgetId) ?: FuelType.B7
        sortOrder = widgetPreferences.getSortOrder(context, appWidgetId) ?: 0
        val bookmarksComparator = when (sortOrder) {
            0 -> SortKeyComparator()
            else -> FuelTypeComparator(fuelType, null, null)
        }
        // The reload finishes before onDataSetChanged returns, so the list queries that follow see
        // the new stations list.
        runBlocking {
            runCatching {
                // Any exception from the bookmark or station lookups, or from sorting, lands in
                // onFailure. Stations with null prices or no price for the fuel are dropped, which
                // getViewAt relies on.
                bookmarksRepository.getStations(context)
                    .map { stationRepository.getStation(context, it.id, noCache = false) }
                    .filter { it.prices?.any { price -> price.fuelId == fuelType.fuelId } == true }
                    .sortedWith(bookmarksComparator)
            }.onSuccess { bindStations(it) }
                .onFailure { bindError(it) }
        }
    }

    override fun onDestroy() = scope.cancel()

    override fun getCount(): Int = stations.size.also { Logger.verbose("getCount $it") }

    /**
     * hasStableIds returns true, so each station id is expected to identify one row across
     * reloads.
     */
    override fun getItemId(position: Int) = stations[position].id

    override fun getViewAt(position: Int): RemoteViews {
        val station = stations[position]
        return RemoteViews(
            context.packageName,
            R.layout.appwidget_list_item_station
        ).apply {
            setTextViewText(R.id.station_name, station.displayName)
            setTextViewText(R.id.station_city, station.locationLabel)
            // Uses first, not firstOrNull, because the filter in onDataSetChanged kept only
            // stations with a price for this same fuelType.
            val price = station.prices?.first { it.fuelId == fuelType.fuelId }
            bindPrice(price, station, this)
            // Takes the first history entry for the same fuel that differs from the current price.
            // For example, history 1.859 then 1.849 with current 1.859 gives 1.849.
            val previousPrice = station.pricesHistory?.firstOrNull { it.fuelId == fuelType.fuelId && it != price }
            bindPriceDelta(price, previousPrice, this)
            bindShortageNotice(price, this)
            // A tap on the row frame opens station details, carrying the station's id, labels,
            // coordinates and the selected fuel id.
            setOnClickFillInIntent(
                android.R.id.widget_frame,
                MainActivity.stationDetailsIntent(
                    context,
                    station.id,
                    station.displayName,
                    station.locationLabel,
                    station.latitude,
                    station.longitude,
                    fuelType.fuelId
                )
            )
        }
    }

    /**
     * Returning null leaves the row loading view to the platform default.
     */
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = true

    /**
     * Hides the list and spinner and shows the error panel with a message and icon chosen from the
     * throwable. A retry button sends a refresh intent for this widget id.
     */
    private fun bindError(e: Throwable) = Logger.error(e, "bindError appWidgetId=$appWidgetId ${e.message}").also {
        bookmarksRemoteViews.apply {
            setViewVisibility(R.id.list_container, View.GONE)
            setViewVisibility(R.id.error_container, View.VISIBLE)
            setViewVisibility(android.R.id.progress, View.GONE)
            setTextViewText(R.id.fuel_name, context.getString(fuelType.nameRes))
            setTextViewText(android.R.id.message, context.getString(ErrorMessages.message(e)))
            setImageViewResource(android.R.id.icon, ErrorMessages.drawable(e))
            setOnClickPendingIntent(
                android.R.id.button1, BookmarksWidgetProvider.Companion.createRefreshIntent(context, appWidgetId)
            )
            updateView(this)
        }
    }

    /**
     * The stations are copied into the field before styling, and StationMarkerStyler runs before
     * any row binds. bindPrice depends on that ordering because it dereferences station.marker
     * with !!.
     */
    private fun bindStations(stations: List<Station>) =
        Logger.debug("bindStations appWidgetId=$appWidgetId items=${stations.size}").also {
            this.stations.clear()
            this.stations.addAll(stations)
            StationMarkerStyler.updateStations(this.stations, fuelType.fuelId)
            // An empty result keeps the list container visible but swaps the list for the empty
            // view.
            val itemVisibility = if (this.stations.isNotEmpty()) View.VISIBLE else View.GONE
            bookmarksRemoteViews.apply {
                setViewVisibility(R.id.list_container, View.VISIBLE)
                setViewVisibility(R.id.error_container, View.GONE)
                setViewVisibility(android.R.id.progress, View.GONE)
                setTextViewText(R.id.fuel_name, context.getString(fuelType.nameRes))
                setViewVisibility(android.R.id.list, itemVisibility)
                setViewVisibility(
                    android.R.id.empty,
                    if (itemVisibility == View.VISIBLE) View.GONE else View.VISIBLE
                )
                updateView(this)
            }
        }

    private fun showLoading() = Logger.debug("onLoad appWidgetId=$appWidgetId").also {
        bookmarksRemoteViews.apply {
            setViewVisibility(R.id.list_container, View.GONE)
            setViewVisibility(R.id.error_container, View.GONE)
            setViewVisibility(android.R.id.progress, View.VISIBLE)
            setTextViewText(R.id.fuel_name, context.getString(fuelType.nameRes))
            updateView(this)
        }
    }

    /**
     * With no price, the value becomes INVISIBLE so the row keeps its space, and the icon is GONE.
     * With a price, the icon is shown only when the marker icon is nonzero; the early return skips
     * hiding it.
     */
    private fun bindPrice(price: Price?, station: Station, views: RemoteViews) {
        if (price != null) {
            val marker = station.marker!!
            val colorRes = marker.primaryColor
            val color = ContextCompat.getColor(context, colorRes)
            views.setTextViewText(R.id.price_value, priceFormat.format(price.effectiveValue))
            views.setTextColor(R.id.price_value, color)
            views.setViewVisibility(R.id.price_value, View.VISIBLE)
            if (marker.icon != 0) {
                views.setImageViewResource(R.id.price_icon, marker.icon)
                views.setViewVisibility(R.id.price_icon, View.VISIBLE)
                return
            }
        } else views.setViewVisibility(R.id.price_value, View.INVISIBLE)
        views.setViewVisibility(R.id.price_icon, View.GONE)
    }

    /** Shows the shortage notice when the price is flagged as a shortage. */
    private fun bindShortageNotice(price: Price?, views: RemoteViews) {
        val visibility = if (price?.hasShortage() == true) View.VISIBLE else View.GONE
        views.setViewVisibility(R.id.shortage_patch_notice, visibility)
    }

    private fun bindPriceDelta(price: Price?, previousPrice: Price?, views: RemoteViews) {
        // A shortage price hides the delta entirely instead of comparing it with history.
        val delta = if (price?.hasShortage() == true) null
        else priceDelta(price?.effectiveValue, previousPrice?.effectiveValue)
        if (delta != null) {
            val icon = when {
                // An exact 0.0 also results when there is no previous price, so the flat icon
                // stands for "no change known".
                delta == 0.0 -> R.drawable.ic_price_flat
                delta > 0 -> R.drawable.ic_price_up
                else -> R.drawable.ic_price_down
            }
            // Places the trend icon at the end position of the delta text, leaving the other three
            // positions empty.
            views.setTextViewCompoundDrawables(R.id.price_delta, 0, 0, icon, 0)
            views.setTextViewText(R.id.price_delta, deltaFormat.format(delta))
            views.setViewVisibility(R.id.price_delta, View.VISIBLE)
        } else views.setViewVisibility(R.id.price_delta, View.INVISIBLE)
    }

    /**
     * Returns null with no current price and 0.0 with no previous price. Otherwise it returns the
     * difference, for example 1.859 − 1.849 = +0.010, which shows the up icon.
     */
    private fun priceDelta(price: Double?, previousPrice: Double?): Double? {
        price ?: return null
        previousPrice ?: return 0.0
        return price - previousPrice
    }

    /**
     * Each call pushes the builder state to this widget id as a partial update, so the list
     * adapter and taps that BookmarksWidgetProvider set stay.
     */
    private fun updateView(views: RemoteViews) = Logger.verbose("updateView appWidgetId=$appWidgetId").also {
        appWidgetUpdater.updateAppWidget(widgetManager, appWidgetId, views)
    }
}
