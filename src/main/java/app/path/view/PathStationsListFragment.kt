package app.path.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.AppPreferences
import app.core.MapViewController
import app.core.StationMarkerStyler
import app.path.PathResult
import app.res.AppModule
import app.station.FuelType
import app.station.Place
import app.station.RouteOption
import app.station.Station
import app.stations.StationListAdapter
import app.util.ErrorMessages
import app.util.execute
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.chip.Chip
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.core.view.ErrorView
import fr.sylelin.android.core.view.FuelsGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import logging.Logger
import androidx.recyclerview.widget.DividerItemDecoration
import ui.ReloadableFragment
import kotlin.coroutines.CoroutineContext

/**
 * The paths tab's list: the stations along the path between two places, asked from the server
 * ("path"), with the path drawn on the map and its stations as markers. Before any path it shows
 * a hint to choose both ends. The parent fragment (PathsFragment) implements [Callback].
 */
class PathStationsListFragment : ReloadableFragment(R.layout.fragment_path_stations), CoroutineScope,
    DependencyHolder<AppModule> {

    interface Callback {
        fun onStationSelected(station: Station, fuel: FuelType)

        fun onLoadingChanged(isLoading: Boolean)

        /** The loaded path's duration (seconds) and length (metres); both null without a path. */
        fun onPathSummaryChanged(duration: Long?, distance: Long?)

        /** Whether the list is scrolled away from its top. */
        fun setCanScrollUp(canScrollUp: Boolean)
    }

    private val stationsRepository by required { stationsRepository }
    private val locationController by required { locationController }
    private val extraQuotaRepository by required { extraQuotaRepository }
    private val subscriptionsRepository by required { subscriptionsRepository }

    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var preferences: AppPreferences
    private lateinit var adapter: StationListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorView
    private lateinit var quotaView: TextView
    private var bottomSheetView: BottomSheetView? = null
    private var fuelType: FuelType = FuelType.UNKNOWN
    private var loadJob: Job? = null
    private var lastCanScrollUp: Boolean? = null
    /** The last route asked for, which the error view's retry asks for again. */
    private var retry: (() -> Unit)? = null
    /** The shown path and its origin, bound again for another fuel. */
    private var shownPath: Pair<Place.NamedPlace, PathResult>? = null

    private val callback: Callback? get() = parentFragment as? Callback

    private val stationListener = object : StationListAdapter.StationListener {
        override fun onStationClick(station: Station) {
            callback?.onStationSelected(station, fuelType)
        }

        // Shows the station's info window on the map; the long click is consumed.
        override fun onStationLongClick(station: Station): Boolean {
            mapController.showInfoWindow(station.id)
            return true
        }

        override fun onFeedbackPositive() {}
        override fun onFeedbackNegative() {}
        override fun onKeepFilters() {}
        override fun onClearFilters() {}
        override fun onAppShare() {}
        override fun onAppShareDismiss() {}
        override fun onAdRemovalPurchase() {}
        override fun onAdRemovalDismiss() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        preferences = AppPreferences(requireContext(), "paths")
        fuelType = preferences.getFuel()
        adapter = StationListAdapter(requireContext(), stationListener, R.layout.list_item_ad_bookmarks)
        adapter.setFuelId(fuelType.getFuelId())
        subscriptionsRepository.onStart(requireContext())
    }

    override fun onDestroy() {
        subscriptionsRepository.onStop()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        job = SupervisorJob()
        emptyView = ViewCompat.requireViewById(view, android.R.id.empty)
        quotaView = ViewCompat.requireViewById(view, R.id.path_quota)
        recyclerView = ViewCompat.requireViewById(view, android.R.id.list)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))
        val fuelsGroupView = ViewCompat.requireViewById<FuelsGroup>(view, R.id.fuels)
        fuelsGroupView.checkChip(fuelType.getViewId())
        fuelsGroupView.setOnCheckedChangeListener { chipGroup, checkedId ->
            (chipGroup.findViewById<Chip>(checkedId)?.tag as? FuelType)?.let { setFuel(it) }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val canScrollUp = recyclerView.canScrollVertically(-1)
                // Reported only when it flips, not on every scrolled pixel.
                if (lastCanScrollUp == canScrollUp) return
                lastCanScrollUp = canScrollUp
                callback?.setCanScrollUp(canScrollUp)
            }
        })
        showHint()
        // Ads stay in the list for users without an ad-free or pro subscription.
        execute(
            { subscriptionsRepository.isAdFree() },
            adapter::setAdFree,
            { error -> Logger.warn(error, "initSubscriptions " + error.message) }
        )
    }

    override fun onDestroyView() {
        job.cancel()
        super.onDestroyView()
    }

    /** The chosen fuel styles and filters the path's stations, and is kept for the next start. */
    private fun setFuel(newFuel: FuelType) {
        Logger.debug("setFuel $newFuel")
        fuelType = newFuel
        preferences.setFuel(newFuel)
        adapter.setFuelId(newFuel.getFuelId())
        shownPath?.let { (from, path) -> bindPath(from, path) }
    }

    /** The sheet the list sits in; a loaded path expands it. */
    fun setBottomSheetView(bottomSheetView: BottomSheetView) {
        this.bottomSheetView = bottomSheetView
    }

    fun scrollToTop() {
        if (view != null) recyclerView.scrollToPosition(0)
    }

    /** Called before the tab's enter or exit animation: the list stops and starts at its top. */
    fun prepareAnimation(animIn: Boolean) {
        if (view == null) return
        recyclerView.stopScroll()
        if (animIn) recyclerView.scrollToPosition(0)
    }

    /**
     * Loads the path from origin to destination avoiding the given options; a new load cancels
     * the running one. The current location resolves to the last known fix.
     */
    fun loadRoute(origin: Place, destination: Place, exclusionRules: Set<RouteOption>) {
        Logger.debug("loadRoute $origin -> $destination avoid=$exclusionRules")
        if (view == null) return
        retry = { loadRoute(origin, destination, exclusionRules) }
        shownPath = null
        loadJob?.cancel()
        callback?.onLoadingChanged(true)
        emptyView.visibility = View.GONE
        quotaView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        adapter.resetToPlaceholders()
        val context = requireContext()
        loadJob = execute(
            {
                val from = resolve(origin) ?: throw IllegalStateException("No location for $origin")
                val to = resolve(destination) ?: throw IllegalStateException("No location for $destination")
                Pair(from, stationsRepository.getPath(context, from, to, exclusionRules, extraQuotaRepository.getExtraQuota(context)))
            },
            { (from, path) -> bindPath(from, path) },
            ::bindError
        )
    }

    private fun resolve(place: Place): Place.NamedPlace? = when (place) {
        is Place.NamedPlace -> place
        is Place.CurrentLocationPlace -> locationController.getLocation()?.let {
            Place.NamedPlace(getString(R.string.my_location), latitude = it.latitude, longitude = it.longitude)
        }
    }

    /** Shows the path from origin: its stations (distances from origin), its map, the paths left in the quota. */
    private fun bindPath(origin: Place.NamedPlace, path: PathResult) {
        Logger.info("bindPath ${path.stations.size} stations, ${path.distance} m, ${path.duration} s")
        shownPath = Pair(origin, path)
        callback?.onLoadingChanged(false)
        callback?.onPathSummaryChanged(path.duration.toLong(), path.distance.toLong())
        quotaView.text = getString(R.string.path_quota, path.rateLimitRemaining, path.rateLimitLimit)
        quotaView.visibility = View.VISIBLE
        // The rows read each station's marker style for the fuel; those without its price are left out.
        StationMarkerStyler.updateStations(path.stations, fuelType.getFuelId())
        val stations = path.stations.filter { it.isFuelPriced }
        adapter.setOrigin(origin.latitude, origin.longitude)
        adapter.setStations(stations)
        if (stations.isEmpty()) {
            emptyView.setText(R.string.tabs_path_no_stations)
            emptyView.setDrawable(R.drawable.ic_no_stations)
            emptyView.setOnRetryClickListener(null)
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.INVISIBLE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        bindMap(path)
        bottomSheetView?.expand()
    }

    private fun bindMap(path: PathResult) {
        val controller = mapController
        controller.clearMarkers()
        controller.clearObjects()
        val points = decodePolyline(path.geometry)
        if (points.isNotEmpty()) {
            val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            controller.addPolylines(PolylineOptions().addAll(points).color(color).width(8f))
        }
        val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        controller.addItems(path.stations.map { station ->
            MapViewController.ItemDescriptor(station.id, station, color, R.dimen.markerHigh, 0f)
        })
        val bounds = LatLngBounds.builder()
        points.forEach { bounds.include(it) }
        path.stations.forEach { bounds.include(LatLng(it.latitude, it.longitude)) }
        // build() throws when nothing was included.
        if (points.isNotEmpty() || path.stations.isNotEmpty()) {
            controller.setMapToBounds(bounds.build())
        }
    }

    private fun bindError(error: Throwable) {
        Logger.error(error, "bindPath")
        callback?.onLoadingChanged(false)
        callback?.onPathSummaryChanged(null, null)
        adapter.setStations(emptyList())
        emptyView.setText(ErrorMessages.message(error))
        emptyView.setDrawable(ErrorMessages.drawable(error))
        emptyView.setButtonText(R.string.error_retry)
        emptyView.setOnRetryClickListener { retry?.invoke() }
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE
    }

    /** The first state: no path yet, a hint to choose its two ends. */
    private fun showHint() {
        emptyView.setText(R.string.tabs_path_empty)
        emptyView.setDrawable(R.drawable.ic_no_stations)
        emptyView.setOnRetryClickListener(null)
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE
    }

    /** Decodes an encoded polyline (precision 1e-5), as the server sends a path's geometry. */
    private fun decodePolyline(encoded: String?): List<LatLng> {
        if (encoded.isNullOrEmpty()) return emptyList()
        val points = ArrayList<LatLng>()
        var index = 0
        // One signed value: 5-bit groups, lowest first, while the continuation bit 0x20 is set.
        fun nextValue(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20 && index < encoded.length)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            lat += nextValue()
            if (index >= encoded.length) break
            lng += nextValue()
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }
}
