/*
 * Shows one station's details, driven by a small set of shared state: the shown id, name and
 * address, the loaded Station, the last load error and the running load job. loadStation and
 * loadStationById both go through show, which resets that state and rebinds. loadStationById also
 * starts load, which fetches the station through the repository and calls show again with the
 * result. Calls that arrive before the view exists only record state, and onViewCreated then binds
 * the station or starts the pending load. bind draws the texts, the message and the sections'
 * visibility from that state, and every handler except the ad suggestion returns at once while no
 * Station is known.
 */
package fr.sylelin.android.detail.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.core.AppPreferences
import app.core.BookmarkLimitException
import app.core.BookmarksController
import app.core.SubscriptionsRepository
import app.feedback.StationFeedback
import app.pricehistory.PriceAdapter
import app.res.AppModule
import app.station.FuelType
import app.station.PatchedPrice
import app.station.Price
import app.station.Station
import app.util.AnalyticsEvents
import app.util.ErrorMessages
import app.util.execute
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.refuel.view.RefuelEntryActivity
import fr.sylelin.android.station.feedback.PricePatchWorker
import fr.sylelin.android.station.feedback.view.StationFeedbackActivity
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import stations.BookmarksRepository
import sylelin.station.repository.StationsRepository

/**
 * A station's details, kept hidden in MainActivity's container and shown over MainFragment when a
 * station is picked (a tab, a link, a notification or a widget): its name and address, given or
 * loaded by id from the container's StationsRepository, then its menu (StationMenuView), its prices
 * (PriceAdapter), its opening hours (OpeningHoursView) and its services (ServicesView). Its close
 * button asks the activity to go back to MainFragment.
 */
class StationDetailsFragment : Fragment(R.layout.fragment_station_details), DependencyHolder<AppModule> {

    /** Implemented by the hosting activity. */
    interface Callback {
        /** Closes the station's details. */
        fun closeStationDetails()

        /** Shows the subscriptions. */
        fun onSubscriptionsRequested()
    }

    /**
     * Resolved from the container that onCreate injects, so onCreate must call inject before
     * anything reads them.
     */
    private val stationsRepository: StationsRepository by required { stationsRepository }
    private val bookmarksRepository: BookmarksRepository by required { bookmarksRepository }
    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    private lateinit var bookmarksController: BookmarksController
    private lateinit var adapter: PriceAdapter

    /**
     * Id, name and address shown in the header; the name and address can be known before the full
     * Station is.
     */
    private var stationId: Long? = null
    private var stationName: String? = null
    private var stationAddress: String? = null
    private var fuelType: FuelType = FuelType.UNKNOWN
    private var station: Station? = null
    /**
     * The last Station handed to the adapter; onViewCreated compares against it by identity so the
     * same instance isn't bound twice.
     */
    private var boundStation: Station? = null
    private var bookmarked = false
    /**
     * Set by a failed load and cleared by show; while set, bind shows its message and hides the
     * prices.
     */
    private var error: Throwable? = null
    /**
     * The running load, cancelled by show so a late result can't replace a station picked
     * afterwards.
     */
    private var loadJob: Job? = null

    /**
     * Price row actions; each one that needs the station returns when only an id has been given so
     * far.
     */
    private val priceListener = object : PriceAdapter.PriceListener {
        override fun onRevision(price: Price) {
            val station = station ?: return
            PriceHistoryDialogFragment.FACTORY.newInstance(station, price.fuelId)
                .show(childFragmentManager, "PriceHistoryDialogFragment")
        }

        override fun onAdSuggest() {
            (requireActivity() as Callback).onSubscriptionsRequested()
        }

        override fun onRefuel(price: Price) {
            val station = station ?: return
            startActivity(RefuelEntryActivity.createIntentForStation(requireContext(), station, price.fuelId, price.effectiveValue))
        }

        override fun onConfirm(price: Price) {
            val station = station ?: return
            val fuel = FuelType.fromId(price.fuelId)
            // The dialog offers the price as the current one: OK enqueues a patch dated now with
            // the shown value, and both buttons log an analytics event.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.details_confirm_price_title)
                .setMessage(getString(R.string.details_confirm_price_message, getString(fuel.nameRes), price.effectiveValue.toString()))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // The price stands as it is today.
                    val patch = PatchedPrice(price.fuelId, Date(), price.effectiveValue)
                    // Handed to WorkManager, so the patch is sent even if the fragment goes away
                    // before it finishes.
                    WorkManager.getInstance(requireContext()).enqueue(PricePatchWorker.createRequest(station, patch))
                    AnalyticsEvents.logConfirmPrice(requireContext(), station, fuel)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    AnalyticsEvents.logConfirmPriceCancel(requireContext(), station, fuel)
                }
                .show()
        }

        override fun onReport(feedbackType: StationFeedback.FeedbackType) {
            openFeedback()
        }
    }

    private val menuListener = object : StationMenuView.StationMenuListener {
        override fun onBookmarkClick() {
            val station = station ?: return
            // The application context is taken now, while requireContext still succeeds, so the
            // block and callbacks don't need the fragment to be attached.
            val context = requireContext().applicationContext
            execute({
                // Toggles the bookmark; the block's result is the new state, true when added and
                // false when removed.
                if (bookmarksRepository.hasStation(context, station)) {
                    bookmarksRepository.removeStation(context, station)
                    false
                } else {
                    bookmarksController.addStation(context, station)
                    true
                }
            }, { added ->
                bookmarked = added
                // The view may have been destroyed by the time the result arrives; bookmarked is
                // still updated, so the next bind shows it.
                view?.let { ViewCompat.requireViewById<StationMenuView>(it, R.id.station_menu).setBookmark(added) }
            }, { e ->
                if (e is BookmarkLimitException) {
                    Toast.makeText(context, R.string.details_bookmark_limit, Toast.LENGTH_LONG).show()
                } else {
                    Logger.error(e, "bookmark ${station.id}")
                }
            })
        }

        override fun onFeedbackClick() {
            openFeedback()
        }

        override fun onItineraryClick() {
            val station = station ?: return
            // Latitude 48.85, longitude 2.35 and name "Gare Nord" give
            // geo:48.85,2.35?q=48.85,2.35(Gare%20Nord); a null name leaves the label empty.
            val uri = Uri.parse("geo:${station.latitude},${station.longitude}?q=${station.latitude},${station.longitude}(${Uri.encode(station.displayName.orEmpty())})")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            AnalyticsEvents.logItinerary(requireContext(), station)
        }

        override fun onShareClick() {
            val station = station ?: return
            val text = getString(R.string.details_share_text, station.displayName, station.locationLabel)
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(intent, getString(R.string.menu_share)))
            AnalyticsEvents.logShare(requireContext(), station)
        }
    }

    /**
     * inject must come first, because the controller and the adapter are built from the injected
     * repositories.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        bookmarksController = BookmarksController(bookmarksRepository, subscriptionsRepository)
        // Built here rather than with the view, so the adapter and its prices outlast a destroyed
        // and recreated view.
        adapter = PriceAdapter(requireContext(), priceListener, R.layout.list_item_ad_stations)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<View>(view, R.id.station_details_close).setOnClickListener {
            (requireActivity() as Callback).closeStationDetails()
        }
        ViewCompat.requireViewById<RecyclerView>(view, R.id.station_prices).adapter = adapter
        ViewCompat.requireViewById<StationMenuView>(view, R.id.station_menu).setOnMenuClickListener(menuListener)
        // A station or a load asked for before the fragment was created is handled now.
        station?.let { if (it !== boundStation) bindStation(it) }
        // A load is started only if loadStationById ran before the fragment was added, nothing has
        // arrived, no error is pending and no job is already running.
        stationId?.let { id -> if (station == null && error == null && loadJob == null) load(id) }
        bind()
    }

    /**
     * Shows the station with this id: the name and address given show at once, then the station
     * loaded from the server replaces them.
     */
    fun loadStationById(
        stationId: Long,
        stationName: String?,
        stationAddress: String?,
        stationLat: Double?,
        stationLng: Double?,
        fuelType: FuelType
    ) {
        // The coordinates are only logged; the station's own position comes from the loaded
        // Station.
        Logger.debug("loadStationById $stationId $fuelType ($stationLat, $stationLng)")
        this.fuelType = fuelType
        // Passing no Station clears the prices and makes bind show the loading message under the
        // given name and address.
        show(stationId, stationName, stationAddress, null)
        // Before the fragment is added there is no context for load, so onViewCreated starts it
        // instead.
        if (isAdded) load(stationId)
    }

    /** Shows this station as it is. */
    fun loadStation(station: Station, fuelType: FuelType) {
        Logger.debug("loadStation ${station.id} $fuelType")
        this.fuelType = fuelType
        show(station.id, station.displayName, station.locationLabel, station)
    }

    private fun show(id: Long, name: String?, address: String?, station: Station?) {
        // When load's own coroutine calls show, this cancels that finishing job, but show has no
        // suspension point after it, so the rest still runs and loadJob is cleared.
        loadJob?.cancel()
        loadJob = null
        this.stationId = id
        this.stationName = name
        this.stationAddress = address
        this.station = station
        this.error = null
        if (isAdded) {
            // Without a view, only the fields are set; onViewCreated binds them later.
            if (station == null) adapter.clearPrices() else bindStation(station)
        }
        bind()
    }

    /**
     * On success show replaces the header with the loaded names and binds the station.
     */
    private fun load(id: Long) {
        val context = requireContext().applicationContext
        loadJob = lifecycleScope.launch {
            try {
                val loaded = stationsRepository.getStation(context, id, false)
                show(loaded.id, loaded.displayName, loaded.locationLabel, loaded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(e, "loadStationById $id")
                // loadJob stays set after a failure, so onViewCreated doesn't retry; the next show
                // clears it.
                error = e
                bind()
            }
        }
    }

    /** Hands the station to the adapter (with the ad rows for unpaid users) and reads its bookmark. */
    private fun bindStation(station: Station) {
        // Records the station as bound before the work that can take time, so onViewCreated skips
        // it.
        val context = requireContext().applicationContext
        boundStation = station
        AnalyticsEvents.logStationDetails(context, station.id, fuelType)
        // The ad row shows unless the user hid the suggestion to remove ads.
        adapter.setAdItemVisible(!AppPreferences(context, null).addRemovalSuggestHidden)
        adapter.setPrices(station.prices.orEmpty(), station.pricesHistory.orEmpty(), station.countryCode)
        // Reset at once so the previous station's bookmark isn't shown while the check runs.
        bookmarked = false
        execute({ subscriptionsRepository.isAdFree() to bookmarksRepository.hasStation(context, station) }, { (adFree, has) ->
            adapter.setAdsRemoved(adFree)
            // The check may finish after another station was shown; its bookmark result then
            // applies only when the shown station still equals this one.
            if (this.station == station) bookmarked = has
            bind()
        }, { Logger.warn(it, "bindStation ${station.id}") })
    }

    /**
     * Does nothing without a view; onViewCreated calls it once the view exists.
     */
    private fun bind() {
        val view = view ?: return
        val station = station
        ViewCompat.requireViewById<TextView>(view, R.id.station_name).text = stationName
        ViewCompat.requireViewById<TextView>(view, R.id.station_address).text = stationAddress
        // The error wins over the loading text; with a Station shown and no error the message is
        // cleared.
        ViewCompat.requireViewById<TextView>(view, R.id.station_details_message).text = when {
            error != null -> getString(ErrorMessages.message(error!!))
            station == null && stationId != null -> getString(R.string.station_details_loading)
            else -> null
        }
        val menu = ViewCompat.requireViewById<StationMenuView>(view, R.id.station_menu)
        val openingHours = ViewCompat.requireViewById<OpeningHoursView>(view, R.id.station_opening_hours)
        val services = ViewCompat.requireViewById<ServicesView>(view, R.id.station_services)
        // Menu, opening hours and services need a full Station, so they stay gone while only an
        // id, name and address are known.
        val shown = if (station != null) View.VISIBLE else View.GONE
        menu.visibility = shown
        openingHours.visibility = shown
        services.visibility = shown
        // After a failed load the price list is hidden; while loading it stays visible but empty,
        // as show cleared it.
        ViewCompat.requireViewById<View>(view, R.id.station_prices).visibility = if (error == null) View.VISIBLE else View.GONE
        if (station != null) {
            menu.setBookmark(bookmarked)
            openingHours.setOpeningHours(station.openingHours, station.services.isH24)
            services.setService(station.services)
        }
    }

    /**
     * Needs the full Station, so both the menu and the price report do nothing before it has
     * loaded.
     */
    private fun openFeedback() {
        val station = station ?: return
        startActivity(StationFeedbackActivity.companion.createIntent(requireContext(), station, fuelType))
        AnalyticsEvents.logFeedback(requireContext(), station)
    }

    /**
     * Runs through the fragment's lifecycleScope, so pending work and its callbacks stop when the
     * fragment is destroyed.
     */
    private fun <T> execute(block: suspend () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) =
        lifecycleScope.execute(block, onSuccess, onError)
}
