/*
 * Base for widgets that show one station's price for one fuel. updateWidget first shows a loading
 * layout. Then, in the shared coroutine scope, it reads the station id and fuel type saved for the
 * widget, fetches the station and binds it into the layout the subclass passes in. Subclasses may
 * override fillStationViews to fill more views. A failure is recorded to Crashlytics and replaced
 * by an error layout whose tap broadcasts an update to this provider class. I/O failures also
 * enqueue a refresh worker. Deleting widgets clears their saved preferences.
 */
package fr.sylelin.android.appwidget

import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
import android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
import android.content.Context
import android.content.Context.POWER_SERVICE
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.required
import di.inject
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import app.core.NumberFormats
import sylelin.station.repository.StationsRepository
import logging.Logger
import app.station.FuelType
import app.station.Price
import app.station.Station
import app.util.PendingIntents
import app.util.execute
import widget.WidgetPreferences
import retrofit2.HttpException
import java.io.IOException
import java.net.HttpURLConnection
import java.text.NumberFormat
import java.util.NoSuchElementException

internal abstract class AbstractWidgetProvider(
    private val layoutId: Int,
) : BaseWidgetProvider() {

    private val priceFormat: NumberFormat = NumberFormats.threeDecimals()

    /**
     * Resolved from the container injected in the init blocks of this class and its base class.
     */
    private val stationsRepository: StationsRepository by required { stationsRepository }

    private val widgetPreferences = WidgetPreferences()

    init {
        inject(SylelinApplication.getContainer())
    }

    /**
     * The base onUpdate calls this for each widget id only after the subscription check reports an
     * ad-free user.
     */
    public override fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        bindLoading(context, appWidgetManager, appWidgetId)

        // Widgets show the loading layout until one of the two lambdas below replaces it with the
        // station or the error layout.
        scope.execute(
            {
                Logger.debug("updateWidget #$appWidgetId")

                // A missing station id or fuel type throws inside the block, so it reaches the
                // error lambda and shows the error layout without a specific message.
                val stationId: Long = widgetPreferences.getStationId(context, appWidgetId)
                    ?: throw IllegalStateException("No station found for $appWidgetId")

                val fuelType: FuelType = widgetPreferences.getFuelType(context, appWidgetId)
                    ?: throw IllegalStateException("No fuel found for $appWidgetId")

                // noCache = false, so the repository is not asked to bypass its cache.
                val station: Station = stationsRepository.getStation(context, stationId, noCache = false)

                // The success lambda below destructures this pair.
                station to fuelType
            },
            { (station, fuelType) ->
                bindStation(context, appWidgetManager, appWidgetId, station, fuelType)
            },
            { e ->
                FirebaseCrashlytics.getInstance().recordException(e)
                showError(context, appWidgetManager, appWidgetId, e)
            }
        )
    }

    protected open fun fillStationViews(context: Context, appWidgetManager: AppWidgetManager, views: RemoteViews, appWidgetId: Int, station: Station, fuelType: FuelType) {

        // first throws NoSuchElementException when the station has no price for this fuel, or no
        // prices at all via orEmpty. showError turns that into the station-not-found message.
        val price: Price = station.prices.orEmpty().first { it.fuelId == fuelType.fuelId }

        views.setTextViewText(R.id.station_name, station.displayName)
        views.setTextViewText(R.id.station_city, station.city)
        views.setTextViewText(R.id.fuel_name, context.getString(fuelType.nameRes))

        // Exactly one of the shortage notice and the price text is visible.
        if (price.hasShortage()) {
            views.setViewVisibility(R.id.shortage_patch_notice, VISIBLE)
            views.setViewVisibility(R.id.price_value, GONE)
        } else {
            views.setViewVisibility(R.id.shortage_patch_notice, GONE)
            views.setViewVisibility(R.id.price_value, VISIBLE)
            views.setTextViewText(R.id.price_value, priceFormat.format(price.effectiveValue))
        }

        val intent: Intent = MainActivity.stationDetailsIntent(context, station.id, station.displayName, station.locationLabel, station.latitude, station.longitude, fuelType.fuelId)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Setting the intent's own URI as its data makes intents that differ only in extras
        // compare unequal. Each widget then keeps its own PendingIntent instead of sharing one
        // under request code 0 with FLAG_UPDATE_CURRENT.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

        views.setOnClickPendingIntent(android.R.id.background, PendingIntents.getActivity(context, 0, intent, FLAG_UPDATE_CURRENT))
    }

    /**
     * Only logs the new minimum size; the layout is not changed here.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Logger.info("onAppWidgetOptionsChanged $appWidgetId → $newOptions")

        val minWidth: Int = newOptions.getInt(OPTION_APPWIDGET_MIN_WIDTH)
        val minHeight: Int = newOptions.getInt(OPTION_APPWIDGET_MIN_HEIGHT)

        Logger.debug("\t minWidth : $minWidth")
        Logger.debug("\t minHeight : $minHeight")
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Logger.info("onDeleted ${appWidgetIds.contentToString()}")

        // Removes the station and fuel saved for each deleted widget id.
        for (appWidgetId in appWidgetIds) {
            widgetPreferences.deleteWidgetData(context, appWidgetId)
        }
    }

    private fun showError(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, e: Throwable) {
        Logger.error(e, "bindError appWidgetId=$appWidgetId $e")

        val views = RemoteViews(context.packageName, R.layout.appwidget_error)
        // Tapping the error layout sends ACTION_WIDGET_UPDATE to this provider class, which reruns
        // onUpdate for all of its widgets.
        views.setOnClickPendingIntent(
            android.R.id.background,
            PendingIntents.getBroadcast(context, 0, createUpdateIntent(context), FLAG_UPDATE_CURRENT)
        )

        val powerManager: PowerManager = context.getSystemService(POWER_SERVICE) as PowerManager

        // A 404 or a missing fuel price shows station-not-found. Otherwise, power save mode gets
        // its own message. Any other error keeps the layout's default text.
        when {
            (e is HttpException && e.code() == HttpURLConnection.HTTP_NOT_FOUND) || e is NoSuchElementException -> {
                views.setMessage(context, R.string.error_stationNotFound)
            }
            powerManager.isPowerSaveMode -> {
                views.setMessage(context, R.string.error_widget_powerSavingEnabled)
            }
        }

        updateAppWidget(appWidgetManager, appWidgetId, views)

        // Launch refresh work
        if (e is IOException) {
            // Only I/O failures enqueue the refresh worker; other errors wait for a tap or the
            // next update.
            WidgetRefreshWorker.enqueue(context)
        }
    }

    private fun bindLoading(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Logger.debug("bindLoading appWidgetId=$appWidgetId")

        // Replaces whatever the widget showed while the station loads.
        updateAppWidget(appWidgetManager, appWidgetId, RemoteViews(context.packageName, R.layout.appwidget_loading))
    }

    private fun bindStation(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, station: Station, fuelType: FuelType) {

        // Built fresh from the subclass layout each time, so fillStationViews starts from the
        // layout's initial state.
        val views = RemoteViews(context.packageName, layoutId)

        fillStationViews(context, appWidgetManager, views, appWidgetId, station, fuelType)

        updateAppWidget(appWidgetManager, appWidgetId, views)
    }

    private fun RemoteViews.setMessage(context: Context, messageRes: Int) {
        setTextViewText(android.R.id.message, context.getString(messageRes))
        // Clears all four compound drawables of the message view.
        setTextViewCompoundDrawables(android.R.id.message, 0, 0, 0, 0)
    }
}
