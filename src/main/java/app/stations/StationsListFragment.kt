package app.stations

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.core.AppPreferences
import app.core.LocationProvider
import app.core.SortOrder
import app.core.StationMarkerFactory
import app.core.StationMarkerStyler
import app.core.SubscriptionsRepository
import app.filters.StationFilters
import app.res.AppModule
import app.station.AdRemovalSuggestion
import app.station.AppShareSuggestion
import app.station.ClearFiltersSuggestion
import app.station.FeedbackRequest
import app.station.FuelType
import app.station.ServicesMask
import app.station.Station
import app.station.StationLike
import app.stations.filters.FiltersDialogFactory
import app.util.AnalyticsEvents
import app.util.ErrorMessages
import app.util.execute
import com.google.android.material.chip.Chip
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.arearequest.view.AreaRequestActivity
import fr.sylelin.android.core.view.ErrorView
import fr.sylelin.android.core.view.FuelsGroup
import fr.sylelin.android.core.view.MapView
import fr.sylelin.android.core.view.StationsSearchBarView
import fuel.FuelComparator
import fuel.FuelTypeComparator
import fuel.RangeFuelComparator
import fuel.WeightedFuelComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import logging.Logger
import search.model.SearchItem
import ui.ReloadableFragment
import kotlin.coroutines.CoroutineContext

/**
 * The stations tab's list, in StationsFragment's sheet: the stations around a place that sell the
 * chosen fuel and pass the filters, sorted as the filters say, drawn as markers on the map too.
 *
 * The place is first the user's location (or the map's default centre while none is known),
 * then the place picked in the search, then whatever area the user moves the map to. Until the
 * first answer the list shows its skeleton rows; a failed load shows the error with a retry.
 * Between the stations sits at most one suggestion card (feedback, sharing the app, removing the
 * ads), each hidden for good once answered.
 */
class StationsListFragment : ReloadableFragment(R.layout.fragment_stations_list), CoroutineScope,
    DependencyHolder<AppModule> {

    /**
     * Implemented by the parent fragment (StationsFragment), which hands each request to its host
     * activity.
     */
    interface Callback {
        fun onStationSelected(station: Station, fuel: FuelType)

        /** The ad-removal card's buy button: the host shows the subscriptions. */
        fun onSubscriptionsRequested()

        /** The feedback card's "no": the host opens the contact mail. */
        fun onContactRequested()

        /** The share card's button: the host shares the app. */
        fun onShareAppRequested()
    }

    private val stationsRepository by required { stationsRepository }
    private val locationController: LocationProvider by required { locationController }
    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    private lateinit var job: Job
    private lateinit var preferences: AppPreferences
    private lateinit var adapter: StationListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorView
    private var searchBarView: StationsSearchBarView? = null

    private var fuelType: FuelType = FuelType.B7
    private var filters = StationFilters()
    private var comparator: FuelComparator = RangeFuelComparator(fuelType, null, null)

    /** The last loaded stations, before the filters; null before the first answer or after an error. */
    private var stations: List<Station>? = null
    /** The user's position, the origin of the distances; null until a fix is known. */
    private var location: Location? = null
    /** Set when the user keeps filters that hide every station: no card asks again until they change. */
    private var keepFilters = false
    private var loadJob: Job? = null
    /** The last load asked for, which the error view's retry asks for again. */
    private var retryLoad: (() -> Unit)? = null
    private var refreshJob: Job? = null
    private var adFree = false
    /** The area the map last settled on, for the area request the empty list offers. */
    private var shownBounds: LatLngBounds? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val parentCallback: Callback
        get() = parentFragment as Callback

    /** Kept in a field so the same instance leaves the subscription listeners in onDestroy. */
    private val subscriptionsCallback: () -> Unit = { if (view != null) initSubscriptions() }

    private val locationListener = object : LocationProvider.LocationListener {
        override fun onLocationChanged(location: Location, isFirstLocation: Boolean) {
            Logger.debug("onLocationChanged $location first=$isFirstLocation")
            setLocation(location)
            // The first fix replaces the default place the list started from.
            if (isFirstLocation && view != null) {
                load(LatLng(location.latitude, location.longitude), false)
            }
        }
    }

    private val mapListener = object : MapView.Callbacks {
        override fun onFirstMove() {}

        override fun onMapTargetSet(latLng: LatLng) {}

        override fun onMapClick() {}

        // Moving the map lists the stations of the area it settles on.
        override fun onBoundsIdle(newBounds: LatLngBounds) {
            loadInBounds(newBounds)
        }

        override fun onInfoWindowClick(marker: Marker) {
            (marker.tag as? Station)?.let { parentCallback.onStationSelected(it, fuelType) }
        }
    }

    private val stationListener = object : StationListAdapter.StationListener {
        override fun onStationClick(station: Station) {
            parentCallback.onStationSelected(station, fuelType)
        }

        // Shows the station's marker window on the map; consumes the long click.
        override fun onStationLongClick(station: Station): Boolean {
            mapViewController.showInfoWindow(station.id)
            return true
        }

        override fun onFeedbackPositive() {
            preferences.feedbackRequestsHidden = true
            AnalyticsEvents.logFeedbackRequestHide(requireContext(), true)
            dismissSuggestion()
        }

        override fun onFeedbackNegative() {
            preferences.feedbackRequestsHidden = true
            AnalyticsEvents.logFeedbackRequestHide(requireContext(), false)
            dismissSuggestion()
            parentCallback.onContactRequested()
        }

        override fun onAppShare() {
            preferences.appShareSuggestHidden = true
            AnalyticsEvents.logAppShareSuggestHide(requireContext(), true)
            dismissSuggestion()
            parentCallback.onShareAppRequested()
        }

        override fun onAppShareDismiss() {
            preferences.appShareSuggestHidden = true
            AnalyticsEvents.logAppShareSuggestHide(requireContext(), false)
            dismissSuggestion()
        }

        override fun onAdRemovalPurchase() {
            preferences.addRemovalSuggestHidden = true
            AnalyticsEvents.logAdRemovalSuggestHide(requireContext(), true)
            dismissSuggestion()
            parentCallback.onSubscriptionsRequested()
        }

        override fun onAdRemovalDismiss() {
            preferences.addRemovalSuggestHidden = true
            AnalyticsEvents.logAdRemovalSuggestHide(requireContext(), false)
            dismissSuggestion()
        }

        override fun onClearFilters() {
            AnalyticsEvents.logFiltersClear(requireContext(), "list")
            setFilters(StationFilters(filters.sortComparatorType, ServicesMask(), false))
        }

        override fun onKeepFilters() {
            keepFilters = true
            dismissSuggestion()
        }
    }

    init {
        setHasOptionsMenu(true)
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.verbose("onCreate")
        inject(SylelinApplication.getContainer())
        preferences = AppPreferences(requireContext(), null)
        fuelType = preferences.fuel
        filters = StationFilters(preferences.sort, preferences.services, preferences.hideShortages)
        searchBarView?.setFilters(filters)
        comparator = createComparator(filters.sortComparatorType)
        adapter = StationListAdapter(requireContext(), stationListener, R.layout.list_item_ad_stations)
        adapter.setFuelId(fuelType.fuelId)
        subscriptionsRepository.onStart(requireContext())
        subscriptionsRepository.listeners.add(subscriptionsCallback)
        locationController.initialize(requireContext())
        locationController.addListener(locationListener)
        locationController.location?.let { setLocation(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.verbose("onViewCreated")
        job = SupervisorJob()
        recyclerView = ViewCompat.requireViewById(view, android.R.id.list)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        emptyView = ViewCompat.requireViewById(view, android.R.id.empty)
        bindFuelsGroup(view)
        mapViewController.mapCallback = mapListener
        mapViewController.setMinZoomPreference(4f)
        initSubscriptions()
        // The user's position when known, else the map's default centre.
        val origin = location ?: locationController.lastLocationOrDefault
        load(LatLng(origin.latitude, origin.longitude), false)
    }

    override fun onResume() {
        super.onResume()
        locationController.onResume()
    }

    override fun onPause() {
        locationController.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        job.cancel()
        super.onDestroyView()
    }

    override fun onDestroy() {
        locationController.removeListener(locationListener)
        subscriptionsRepository.listeners.remove(subscriptionsCallback)
        subscriptionsRepository.onStop()
        super.onDestroy()
    }

    // endregion

    // region Filters: the search bar's filters item opens the dialog, whose result comes back here

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_stations_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        searchBarView?.refreshFiltersMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_filters) return super.onOptionsItemSelected(item)
        FiltersDialogFactory.INSTANCE.newInstance(filters, this, REQUEST_FILTERS)
            .show(parentFragmentManager, "StationsFiltersDialog")
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FILTERS && resultCode == Activity.RESULT_OK) {
            FiltersDialogFactory.INSTANCE.getFilters(data)?.let { setFilters(it) }
        }
    }

    // endregion

    // region Called by StationsFragment

    fun setSearchBarView(view: StationsSearchBarView) {
        searchBarView = view
        view.setFilters(filters)
        view.setLoading(loadJob?.isActive == true)
    }

    /** Lists the stations around the place picked in the search and moves the map there. */
    fun onSearchItemSelected(item: SearchItem) {
        Logger.info("onSearchItemSelected $item")
        if (item !is SearchItem.Place) return
        val latLng = LatLng(item.latitude, item.longitude)
        mapViewController.setMapToLatLng(latLng, 12f)
        load(latLng, false)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /** The sheet's animation starts: the list hands the map over, or takes it back. */
    fun animateEnter(enter: Boolean) {
        setEntering(enter)
    }

    // endregion

    // region Loading

    private fun load(latLng: LatLng, noCache: Boolean) {
        Logger.debug("load $latLng")
        retryLoad = { load(latLng, true) }
        startLoading { stationsRepository.getStationsNear(requireContext(), latLng, noCache) }
        // Until a fix is known, distances are counted from the listed place.
        if (location == null) setOrigin(latLng.latitude, latLng.longitude)
    }

    private fun loadInBounds(bounds: LatLngBounds) {
        Logger.debug("loadInBounds $bounds")
        shownBounds = bounds
        retryLoad = { loadInBounds(bounds) }
        startLoading { stationsRepository.getStationsInBounds(requireContext(), bounds, false) }
    }

    private fun startLoading(request: suspend () -> List<Station>) {
        // A newer request wins over an older one still running.
        loadJob?.cancel()
        searchBarView?.setLoading(true)
        if (stations == null) {
            adapter.resetToPlaceholders()
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
        loadJob = execute(request, { loaded ->
            stations = loaded
            refreshStations()
        }, { error ->
            bindError(error)
        }, {
            searchBarView?.setLoading(false)
        })
    }

    private fun initSubscriptions() {
        execute({ subscriptionsRepository.isAdFree() }, { isAdFree ->
            adFree = isAdFree
            adapter.setAdFree(isAdFree)
        }, { error ->
            Logger.warn(error, "initSubscriptions")
        })
    }

    // endregion

    // region Binding

    /** Styles the loaded stations for the fuel, keeps those the filters let through, sorts them. */
    private fun refreshStations() {
        val stations = stations ?: return
        val fuelId = fuelType.fuelId
        val filters = filters
        val comparator = comparator
        // The newest styling wins, as the stations are styled again for the current fuel and filters.
        refreshJob?.cancel()
        refreshJob = execute({
            StationMarkerStyler.instance.updateStations(stations, fuelId, filters)
            stations.filter { it.isFuelPriced && it.isServicesMatched && it.isShortageAllowed }
                .sortedWith(comparator)
        }, { visible ->
            bindStations(visible)
            bindMarkers(visible)
        }, { error ->
            bindError(error)
        })
    }

    private fun bindStations(visible: List<Station>) {
        Logger.info("bindStations ${visible.size} of ${stations?.size}")
        val filtered = filters.services.hasAnyService() || filters.hideShortages
        val items = ArrayList<StationLike>(visible)
        val suggestion: StationLike? = when {
            // The filters leave nothing: offer to clear them.
            visible.isEmpty() && filtered -> if (keepFilters) null else ClearFiltersSuggestion()
            visible.isEmpty() -> null
            !preferences.feedbackRequestsHidden -> FeedbackRequest()
            !preferences.appShareSuggestHidden -> AppShareSuggestion()
            !adFree && !preferences.addRemovalSuggestHidden -> AdRemovalSuggestion()
            else -> null
        }
        // The card comes after the first three stations, or alone.
        suggestion?.let { items.add(minOf(3, items.size), it) }
        adapter.setStations(items)
        recyclerView.visibility = View.VISIBLE
        if (items.isEmpty()) {
            emptyView.setText(R.string.map_stations_empty)
            emptyView.setDrawable(R.drawable.ic_no_stations)
            emptyView.setOnRetryClickListener(null)
            // No station at all in the area shown: the user can ask for it.
            val bounds = shownBounds
            if (stations.isNullOrEmpty() && bounds != null) {
                emptyView.setButtonText(R.string.feedback_area_title)
                emptyView.setOnRetryClickListener { startActivity(AreaRequestActivity.createIntent(requireContext(), bounds)) }
            }
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun bindMarkers(visible: List<Station>) {
        // Old markers go first, so the map shows the listed stations only.
        mapViewController.clearMarkers()
        mapViewController.addItems(visible.map { station ->
            StationMarkerFactory.createStationMarker(requireContext(), station, station.marker!!)
        })
    }

    private fun bindError(error: Throwable) {
        Logger.error(error, "load")
        stations = null
        adapter.setStations(emptyList())
        recyclerView.visibility = View.INVISIBLE
        emptyView.setText(ErrorMessages.message(error))
        emptyView.setDrawable(ErrorMessages.drawable(error))
        emptyView.setButtonText(R.string.error_retry)
        emptyView.setOnRetryClickListener { retry() }
        emptyView.visibility = View.VISIBLE
    }

    private fun retry() {
        retryLoad?.invoke()
    }

    /** Lists the stations again, with the next card the preferences still allow, if any. */
    private fun dismissSuggestion() {
        refreshStations()
    }

    // endregion

    private fun setLocation(newLocation: Location) {
        location = newLocation
        setOrigin(newLocation.latitude, newLocation.longitude)
    }

    private fun setOrigin(latitude: Double, longitude: Double) {
        adapter.setOrigin(latitude, longitude)
        comparator.setLatitude(latitude)
        comparator.setLongitude(longitude)
        if (view != null) refreshStations()
    }

    private fun bindFuelsGroup(view: View) {
        val fuelsGroupView = ViewCompat.requireViewById<FuelsGroup>(view, R.id.fuels)
        fuelsGroupView.checkChip(fuelType.viewId)
        fuelsGroupView.setOnCheckedChangeListener { chipGroup, checkedId ->
            (chipGroup.findViewById<Chip>(checkedId)?.tag as? FuelType)?.let { setFuel(it) }
        }
    }

    /** The chosen fuel styles, filters and sorts the list, and is kept for the next start. */
    private fun setFuel(newFuel: FuelType) {
        Logger.debug("setFuel $newFuel")
        fuelType = newFuel
        preferences.fuel = newFuel
        adapter.setFuelId(newFuel.fuelId)
        comparator.setFuel(newFuel)
        refreshStations()
    }

    private fun setFilters(newFilters: StationFilters) {
        filters = newFilters
        keepFilters = false
        preferences.sort = newFilters.sortComparatorType
        preferences.services = newFilters.services
        preferences.hideShortages = newFilters.hideShortages
        val latitude = comparator.latitude
        val longitude = comparator.longitude
        comparator = createComparator(newFilters.sortComparatorType)
        comparator.setLatitude(latitude)
        comparator.setLongitude(longitude)
        searchBarView?.setFilters(newFilters)
        refreshStations()
    }

    private companion object {
        const val REQUEST_FILTERS = 1
    }

    private fun createComparator(sort: SortOrder): FuelComparator = when (sort) {
        SortOrder.SMART -> WeightedFuelComparator(fuelType, null, null)
        SortOrder.LOCATION -> RangeFuelComparator(fuelType, null, null)
        SortOrder.PRICE -> FuelTypeComparator(fuelType, null, null)
    }
}
