/*
 * Shows the user's bookmarked stations as a sorted list and as map markers, with chips to pick a
 * fuel and a menu to pick the sort order and notification settings. load fetches each bookmark's
 * station, and bindBookmarks stores the list and chooses between onboarding and the list.
 * refreshStations then keeps the priced stations, sorts them with stationComparator and hands them
 * to the adapter and to bindMarkers. setFuel, setLocation and applySortOrder change the shared
 * fuelType, coordinates and comparator, then call refreshStations again. Location sorts pass
 * through availability, permission and location-settings checks, with request codes 1 and 2
 * carrying the chosen sort into onRequestPermissionsResult. onCreate injects dependencies and
 * builds the adapters; onViewCreated binds views, restores fuel and sort, and creates the job that
 * coroutineContext depends on.
 */
package app.bookmarks

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.DependencyHolder
import di.inject
import di.required
import app.res.AppModule
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import stations.BookmarksRepository
import app.core.AppPreferences
import app.core.LocationProvider
import app.core.NotificationSettings
import app.core.SortOrder
import app.core.StationMarkerFactory
import app.core.StationMarkerStyler
import app.core.SubscriptionsRepository
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.core.view.DefaultBarView
import fr.sylelin.android.core.view.ErrorView
import fr.sylelin.android.core.view.FuelsGroup
import fr.sylelin.android.core.view.MapView
import repository.NotificationRepository
import fr.sylelin.android.station.feedback.PricePatchWorker
import fr.sylelin.android.station.feedback.ShortagePatchWorker
import sylelin.station.repository.StationsRepository
import fuel.FuelComparator
import fuel.FuelTypeComparator
import fuel.RangeFuelComparator
import fuel.WeightedFuelComparator
import logging.Logger
import app.map.StationInfoWindowAdapter
import app.station.FuelType
import app.station.Station
import app.notifications.NotificationsBottomSheetFragment
import app.stations.StationListAdapter
import ui.Animatable
import ui.ReloadableFragment
import app.util.AnalyticsEvents
import app.util.DeviceUtils
import app.util.DialogUtils
import app.util.ErrorMessages
import app.util.PermissionUtils
import app.util.StationFilters
import app.util.execute
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * Bookmarks list fragment with
 *  - fuel type selection and sorting
 *  - computation of "smart" sort
 */
class BookmarksFragment : ReloadableFragment(R.layout.fragment_bookmarks), CoroutineScope,
    DependencyHolder<AppModule>, Animatable {

    /**
     * The host activity must implement this, because station clicks in the list and on map info
     * windows cast requireActivity() to Callback, and any other activity type throws
     * ClassCastException there.
     */
    interface Callback {
        fun onStationSelected(station: Station, fuelType: FuelType)
    }

    /**
     * These delegated repositories are first read in onCreate after inject has run, and every
     * later use comes after that call.
     */
    private val subscriptionsRepository: SubscriptionsRepository
            by required { subscriptionsRepository }
    private val locationController: LocationProvider
            by required { locationController }
    private val bookmarksRepository: BookmarksRepository
            by required { bookmarksRepository }
    private val stationsRepository: StationsRepository
            by required { stationsRepository }
    private val notificationRepository: NotificationRepository
            by required { notificationsRepository }

    /**
     * Added to the subscriptions listeners in onCreate and removed in onDestroy; each notification
     * re-reads the ad-free state into the adapter.
     */
    private val reloadCallback: () -> Unit = { initSubscriptions() }
    private val locationListener = object : LocationProvider.LocationListener {
        override fun onLocationChanged(newLocation: Location, isFirstLocation: Boolean) {
            Logger.info("onLocationChanged $newLocation isFirstLocation=$isFirstLocation")

            // Each new fix goes through setLocation, which updates the comparator and the
            // adapter's origin and re-sorts the list; isFirstLocation is only logged.
            setLocation(newLocation.latitude, newLocation.longitude)
        }
    }
    private val pricePatchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stationId = PricePatchWorker.getStationId(intent)
            Logger.verbose("PricePatchWorker.OnReceive $stationId")
            // Reloads only when the patched station is among the loaded bookmarks; while stations
            // is null (before the first load or after bindError) every broadcast is ignored.
            if (stations?.find { it.id == stationId } == null) return

            reload()
        }
    }
    private val shortagePatchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stationId = ShortagePatchWorker.getStationIdFromIntent(intent)
            Logger.verbose("ShortagePatchWorker.OnReceive $stationId")
            // Same rule as the price receiver, applied to shortage patches.
            if (stations?.find { it.id == stationId } == null) return

            reload()
        }
    }
    /**
     * A click opens the station for the current fuelType through the host Callback, and a long
     * click opens its map info window; the remaining handlers do nothing in this fragment.
     */
    private val stationCallback = object : StationListAdapter.StationListener {
        override fun onStationClick(station: Station) {
            (requireActivity() as Callback).onStationSelected(station, fuelType)
        }

        override fun onStationLongClick(station: Station): Boolean {
            mapViewController.showInfoWindow(station.id)
            // Returning true marks the long click as consumed.
            return true
        }

        override fun onFeedbackPositive() {
        }

        override fun onFeedbackNegative() {
        }

        override fun onKeepFilters() {
        }

        override fun onClearFilters() {
        }

        override fun onAppShare() {
        }

        override fun onAppShareDismiss() {
        }

        override fun onAdRemovalPurchase() {
        }

        override fun onAdRemovalDismiss() {
        }
    }
    /**
     * Only info window clicks are acted on; target, move, click and bounds events from the map are
     * ignored.
     */
    private val mapListener = object : MapView.Callbacks {
        override fun onMapTargetSet(latLng: LatLng) {
        }

        override fun onFirstMove() {
        }

        override fun onMapClick() {
        }

        override fun onBoundsIdle(latLngBounds: LatLngBounds) {
        }

        // Markers whose tag is not a Station are ignored.
        override fun onInfoWindowClick(marker: Marker) {
            (marker.tag as? Station)?.let { station ->
                (requireActivity() as Callback).onStationSelected(station, fuelType)
            }
        }
    }
    /**
     * Registered in onViewCreated and removed in onDestroy; any bookmark change reloads without
     * forcing revalidation.
     */
    private val bookmarksChangedListener = object : BookmarksRepository.Listener {
        override fun onBookmarksChanged() {
            Logger.debug("onBookmarksChanged")
            load(false)
        }
    }

    /**
     * Full list from the last successful load; it is null before that and after bindError, which
     * makes refreshStations and both receivers return early.
     */
    private var stations: List<Station>? = null
    /**
     * Bookmarks that carry the current fuel id, recomputed by setFuel and bindBookmarks.
     */
    private var visibleStations: List<Station>? = null
    /**
     * Stays UNKNOWN until onViewCreated restores a saved fuel or bindBookmarks picks the first
     * FuelType for a non-empty list; an empty list resets it to UNKNOWN.
     */
    private var fuelType: FuelType = FuelType.UNKNOWN
    /**
     * Stays null until a fix arrives, so comparators built before then get null coordinates.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Built here with UNKNOWN fuel and null coordinates; applySortOrder replaces it, while setFuel
     * and setLocation update the current instance in place.
     */
    private var stationComparator: FuelComparator = RangeFuelComparator(fuelType, latitude, longitude)
    /**
     * Saved in onPause and read by onPrepareOptionsMenu to check the matching menu item.
     */
    private var sortType: SortOrder = SortOrder.LOCATION
    /**
     * Cancelled at the start of every load, so only the newest load binds its result.
     */
    private var loadJob: Job? = null
    /**
     * Set by bindError and cleared by bindBookmarks; while it is set, refreshStations leaves the
     * empty view showing the error.
     */
    private var loadError: Throwable? = null
    /**
     * Read from the notification repository in onCreate and replaced when the dialog returns new
     * settings.
     */
    private var settings: NotificationSettings? = null

    /**
     * Created in onViewCreated and cancelled in onDestroy; coroutineContext reads it, so launch
     * must not run before onViewCreated.
     */
    private lateinit var job: Job
    /**
     * Stores the last fuel and sort under the "bookmarks" name; it is written in onPause and read
     * in onViewCreated.
     */
    private lateinit var statePreferences: AppPreferences
    private lateinit var adapter: StationListAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var bottomSheetView: BottomSheetView
    private lateinit var searchBarView: DefaultBarView
    private lateinit var recyclerView: RecyclerView
    private lateinit var stationInfoWindowAdapter: StationInfoWindowAdapter
    private lateinit var fuelsGroupView: FuelsGroup
    private lateinit var emptyView: ErrorView
    private lateinit var onboardingView: View

    init {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    private fun showNotificationsDialog() {
        Logger.debug("onNotificationsClick")
        // When no settings are stored, defaults are built from the fuel ids of the checked chips;
        // with two chips checked, the defaults cover those two ids.
        val settings = settings ?: NotificationSettings.factory.createDefault(
            fuelsGroupView.checkedFuels.map {
                it.getFuelId()
            }
        )
        val tag = "NotificationsDialogFragment"
        // The tag lookup stops a second tap from stacking another dialog while one is already
        // showing.
        val fragment = parentFragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            // Request code 3 is the one onActivityResult matches to read the chosen settings back.
            NotificationsBottomSheetFragment.Factory.newInstance(settings, this, 3)
                .show(parentFragmentManager, tag)
            AnalyticsEvents.logNotificationsSettingsOpen(requireContext())
        }
    }

    private fun refreshStations() {
        // The list is derived from stations, not visibleStations: the work block restyles markers
        // for the current fuel id, keeps stations with isFuelPriced and sorts them; the result
        // goes to the adapter and map, and failures go to bindError.
        Logger.debug(
            "refresh " + (visibleStations?.size ?: 0) + " stations of " + (stations?.size
                ?: 0) + " with " + stationComparator.javaClass.simpleName
        )
        val stations = stations
        // Null or empty means nothing has loaded yet or an error is bound, so the list and map are
        // left as they are.
        if (stations.isNullOrEmpty()) return

        execute({
            val fuelId = fuelType.getFuelId()
            StationMarkerStyler.updateStations(stations, fuelId)

            // Sorting a new list leaves the stations field in load order. With 5 bookmarks of
            // which 2 have isFuelPriced false, 3 sorted rows result.
            val clone = stations.filter { it -> it.isFuelPriced }.toMutableList()
            clone.sortWith(stationComparator)
            clone
        }, { stations ->
            adapter.setStations(stations)
            recyclerView.visibility = View.VISIBLE
            bindMarkers(stations)

            // The empty view is set up only when the last load succeeded, so a bound error message
            // is not overwritten.
            val error = loadError
            if (error == null) {
                // The empty view shows only when filtering left no station at all.
                emptyView.visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
                emptyView.setText(R.string.empty_bookmarks)
                emptyView.setDrawable(R.drawable.ic_no_stations)
                emptyView.setOnRetryClickListener(null)
            }
        }, { error ->
            bindError(error)
        })
    }

    private fun reload() {
        Logger.debug("reload")
        // Unlike onResume and the bookmark listener, this shows placeholder rows first and loads
        // with mustRevalidate set to true.
        adapter.resetToPlaceholders()
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        load(true)
    }

    /**
     * First step to check location
     */
    private fun requestLocationSort(
        item: MenuItem,
        sort: SortOrder,
        requestCode: Int
    ) {
        // The menu item is checked only when location is available, and then the sort applies at
        // once; otherwise the request code enters the permission path so that
        // onRequestPermissionsResult can apply the sort later.
        Logger.info("requestLocationSort $sort")
        locationController.checkLocationAvailable(requireActivity()) { hasPermission: Boolean ->
            item.isChecked = hasPermission
            if (hasPermission) {
                applySortOrder(sort)
            } else {
                checkPermissionAndRequestLocation(requestCode)
            }
        }
    }

    private fun setFuel(newFuel: FuelType) {
        // The chip, info window adapter, list adapter and comparator all get the new fuel before
        // refreshStations re-sorts; fuelsGroupView must already be bound, so onViewCreated calls
        // this after binding views.
        Logger.debug("setFuel $newFuel")
        fuelsGroupView.checkChip(newFuel.getViewId())
        fuelType = newFuel
        visibleStations = stations?.let { StationFilters.byFuel(it, newFuel.getFuelId()) }
        stationInfoWindowAdapter.setFuel(newFuel)
        adapter.setFuelId(newFuel.getFuelId())
        stationComparator.setFuel(newFuel)
        refreshStations()
    }

    private fun setLocation(lat: Double, lng: Double) {
        // Also reached from onCreate before any view exists; that works because stations is still
        // null there, so refreshStations returns before touching recyclerView, and the adapter is
        // created before the call.
        Logger.debug("setLocation $lat $lng")
        latitude = lat
        longitude = lng
        stationComparator.setLatitude(lat)
        stationComparator.setLongitude(lng)
        adapter.setOrigin(lat, lng)
        refreshStations()
    }

    private fun setMapBounds(stations: List<Station>) {
        Logger.debug("setMapBounds " + stations.size)
        // An empty list leaves the camera unchanged, since the bounds builder throws when it has
        // no point; a single station gives bounds that collapse to one point.
        if (stations.isEmpty()) return

        val latLngBounds = LatLngBounds.builder().run {
            stations.forEach { station ->
                this.include(LatLng(station.latitude, station.longitude))
            }
            build()
        }
        mapViewController.setMapToBounds(latLngBounds)
    }

    private fun setSettings(newSettings: NotificationSettings?) {
        Logger.debug("setSettings $newSettings")
        // A null result, such as returned data without settings, is ignored.
        if (newSettings == null) return

        settings = newSettings
        notificationRepository.saveSettings(requireContext(), newSettings)
        // Makes onPrepareOptionsMenu run again so the notifications icon matches the new settings.
        requireActivity().invalidateOptionsMenu()

        AnalyticsEvents.logNotificationsSettingsSet(requireContext(), newSettings)
        if (newSettings.enabled) {
            // Subscribe and unsubscribe run in this fragment's scope, so cancelling job in
            // onDestroy cancels them if they are still running.
            launch {
                bookmarksRepository.subscribeAll(requireContext())
            }
        } else {
            launch {
                bookmarksRepository.unsubscribeAll(requireContext())
            }
        }
    }

    private fun applySortOrder(sort: SortOrder) {
        Logger.debug("setStationComparator $sort")
        sortType = sort
        // A fresh comparator is built from the current fuelType and coordinates, so these must be
        // set first; for example, SMART gives WeightedFuelComparator and PRICE gives
        // FuelTypeComparator.
        stationComparator = when (sort) {
            SortOrder.SMART -> WeightedFuelComparator(fuelType, latitude, longitude)
            SortOrder.LOCATION -> RangeFuelComparator(fuelType, latitude, longitude)
            SortOrder.PRICE -> FuelTypeComparator(fuelType, latitude, longitude)
        }
        refreshStations()

        AnalyticsEvents.logSortChange(requireContext(), sort)
    }

    /**
     * Second step to check location (after permission check)
     */
    private fun showLocationDisabledDialog(requestCode: Int) {
        Logger.debug("showLocationDisabledDialog")
        // The request asks for balanced power accuracy, an interval of 10 s with a fastest of 3 s,
        // and at least 5 m of movement; here it only serves to ask the settings client whether the
        // current settings satisfy it.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
            .setSmallestDisplacement(5f)

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
        val settingsRequest = builder.build()
        val settingsClient = LocationServices.getSettingsClient(requireActivity())

        // The listener fires on both success and failure; onLocationSettingsResult tells them
        // apart.
        settingsClient.checkLocationSettings(settingsRequest)
            .addOnCompleteListener { task: Task<LocationSettingsResponse> ->
                onLocationSettingsResult(this, requestCode, task)
            }
    }

    private fun onLocationSettingsResult(
        fragment: BookmarksFragment,
        requestCode: Int,
        task: Task<LocationSettingsResponse>
    ) {
        Logger.warn("checkLocationSettings Error " + task.exception)
        val e = task.exception
        // Only a resolvable failure leads anywhere, by starting its resolution for a result under
        // the same request code; success and other failures are only logged.
        if (e is ResolvableApiException) {
            try {
                val pendingIntent = e.resolution
                // The fragment's own startIntentSenderForResult routes the outcome to this
                // fragment's onActivityResult; if starting fails, the error is logged and dropped.
                fragment.startIntentSenderForResult(
                    pendingIntent.intentSender, requestCode,
                    null, 0, 0, 0, null
                )
            } catch (error: Exception) {
                Logger.error(error.message ?: "", error)
            }
        }
    }

    private fun showOnboarding() {
        // INVISIBLE hides the list but keeps its layout space; passing UNKNOWN with an empty set
        // resets the chips as if no fuel were present.
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        fuelsGroupView.updateChipStates(FuelType.UNKNOWN, setOf())
    }

    private fun bindBookmarks(bookmarks: List<Station>) {
        Logger.info("bindBookmarks " + bookmarks.size)

        searchBarView.setLoading(false)
        // A mutable copy is stored; clearing loadError lets refreshStations set up the empty view.
        stations = bookmarks.toMutableList()
        loadError = null

        visibleStations = stations?.let { StationFilters.byFuel(it, fuelType.getFuelId()) }

        if (bookmarks.isEmpty()) {
            fuelType = FuelType.UNKNOWN
            mapViewController.clearAll()
            showOnboarding()
        } else {
            // A default fuel, the first FuelType constant, is picked only for a non-empty list
            // when none has been chosen yet.
            if (fuelType == FuelType.UNKNOWN) {
                fuelType = FuelType.values().first()
            }

            onboardingView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            refreshStations()
            // Collects the chip view id of every fuel that any bookmark prices; fuels shared by
            // several stations collapse to one entry in the set.
            val fuelTypes = HashSet<Int>()
            bookmarks.forEach { station ->
                station.prices?.forEach { price ->
                    fuelTypes.add(FuelType.Companion.fromId(price.fuelId).getViewId())
                }
            }
            fuelsGroupView.updateChipStates(fuelType, fuelTypes)
        }
    }

    private fun bindError(e: Throwable) {
        // Clearing stations stops the receivers and refreshStations from acting on stale data; the
        // retry button loads again without revalidation, and the error is logged and recorded to
        // Crashlytics.
        val message = e.message ?: ""
        Logger.error(message, e)
        FirebaseCrashlytics.getInstance().recordException(e)

        stations = null
        loadError = e
        emptyView.visibility = View.VISIBLE
        emptyView.setText(ErrorMessages.message(e))
        emptyView.setDrawable(ErrorMessages.drawable(e))
        emptyView.setOnRetryClickListener { load(false) }
        emptyView.setButtonText(R.string.error_retry)
        searchBarView.setLoading(false)
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.GONE
    }

    private fun bindMarkers(stations: List<Station>) {
        Logger.debug("bindMarkers " + stations.size)
        // Old markers are cleared and the camera fitted before new markers are built;
        // station.marker!! requires every station to carry a marker, and a null one throws inside
        // the work block instead of adding markers.
        mapViewController.clearMarkers()
        setMapBounds(stations)
        execute({
            stations.map { station ->
                StationMarkerFactory.createStationMarker(requireContext(), station, station.marker!!)
            }
        }, mapViewController::addItems, { error ->
            Logger.error("bindMap", error)
        })
    }

    private fun bindBottomSheet(view: View, savedInstanceState: Bundle?) {
        bottomSheetView = ViewCompat.requireViewById<BottomSheetView>(view, R.id.bottom_sheet)

        // The sheet is expanded only on a fresh start; after recreation it is left as it is.
        if (savedInstanceState == null) {
            bottomSheetView.expand()
        }
    }

    private fun bindFuelsGroup(view: View) {
        fuelsGroupView = ViewCompat.requireViewById<FuelsGroup>(view, R.id.fuels)
        // View.NO_ID arrives when no chip is checked and is ignored; a chip whose tag is not a
        // FuelType is logged and skipped.
        fuelsGroupView.setOnCheckedChangeListener { chipGroup: ChipGroup, checkedId: Int ->
            if (checkedId != View.NO_ID) {
                val chip = chipGroup.findViewById<Chip>(checkedId)
                val fuel = chip?.tag as? FuelType
                Logger.info("onCheckedChangeListener $checkedId : $fuel")
                if (fuel != null) {
                    setFuel(fuel)
                }
            }
        }
    }

    private fun attachBottomSheetToMap(bottomSheetView: BottomSheetView) {
        // On tablets the map is anchored to the sheet's bottom; on other devices nothing changes.
        if (DeviceUtils.isTablet(this)) {
            mapViewController.setAnchorViewBottom(bottomSheetView)
        }
    }

    private fun initMapView() {
        // Sets a minimum zoom of 4, sends info window clicks to mapListener, and renders info
        // windows with the current fuel.
        mapViewController.setMinZoomPreference(4f)
        mapViewController.mapCallback = mapListener
        mapViewController.setInfoWindowAdapter(stationInfoWindowAdapter)
        Logger.verbose("initMapView > " + mapViewController.hashCode())
    }

    private fun initRecyclerView(view: View) {
        recyclerView = ViewCompat.requireViewById<RecyclerView>(view, android.R.id.list)
        recyclerView.adapter = adapter
        // Without an item animator, list updates apply without change animations.
        recyclerView.itemAnimator = null

        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(), DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // canScrollVertically(-1) is true once the list has moved away from the top, which
                // marks the bar and chips as selected; the early return skips calls when the state
                // has not changed.
                val scrolled = recyclerView.canScrollVertically(-1)
                if (fuelsGroupView.isSelected == scrolled) return

                searchBarView.setSelected(scrolled)
                fuelsGroupView.isSelected = (scrolled)
            }
        })
    }

    private fun bindSearchBar(view: View) {
        searchBarView = ViewCompat.requireViewById<DefaultBarView>(view, R.id.search_view)
    }

    private fun initSubscriptions() {
        // Runs from onViewCreated and again on every subscription change through reloadCallback;
        // the ad-free answer goes to the adapter, and failures are only logged.
        Logger.debug("initSubscriptions " + subscriptionsRepository)
        execute({
            subscriptionsRepository.isAdFree()
        }, adapter::setAdFree, {
            Logger.exception(it, "initSubscriptions " + it.message)
        })
    }

    private fun initToolbar(view: View) {
        toolbar = ViewCompat.requireViewById<Toolbar>(view, R.id.toolbar)
        // A hidden fragment does not take over the activity's action bar; onHiddenChanged does
        // that once it becomes visible.
        if (!isHidden) {
            val activity = requireActivity() as AppCompatActivity
            activity.setSupportActionBar(toolbar)
        }
        toolbar.setTitle(R.string.navigation_bookmarks)
    }

    private val isBottomSheetCollapsed: Boolean
        private get() {
            // A sheet with no behaviour counts as collapsed, which lets canGoBack return true.
            val behavior = bottomSheetView.bottomSheetBehavior
            return behavior == null || behavior.state == BottomSheetBehavior.STATE_COLLAPSED
        }

    private fun load(mustRevalidate: Boolean) {
        // Each bookmark is fetched on its own, so 4 bookmarks with 1 failing fetch bind 3
        // stations; only errors outside the per-bookmark try, such as from getStations, reach
        // bindError. mustRevalidate is passed to every getStation call.
        Logger.debug("load mustRevalidate=$mustRevalidate")
        searchBarView.setLoading(true)
        loadJob?.cancel()

        loadJob = execute({
            val bookmarks = bookmarksRepository.getStations(requireContext())
            val stations = mutableListOf<Station>()
            for (bookmark in bookmarks) {
                val station = try {
                    stationsRepository.getStation(requireContext(), bookmark.id, mustRevalidate)
                } catch (t: Throwable) {
                    // A cancelled load ends here instead of fetching the other bookmarks.
                    if (t is CancellationException) throw t
                    Logger.warnException(t, "Can't fetch bookmark ${bookmark.id}")
                    null
                }
                if (station != null) {
                    stations.add(station)
                }
            }
            stations
        }, { bookmarks ->
            bindBookmarks(bookmarks)
        }, { error ->
            bindError(error)
        })
    }

    private fun checkPermissionAndRequestLocation(requestCode: Int) {
        // With the permission held but location unavailable, the settings dialog follows; without
        // the permission, the system request runs with the same code and is answered in
        // onRequestPermissionsResult. When both hold, only a log line follows.
        Logger.verbose("checkForPermission requestCode=$requestCode")
        if (PermissionUtils.hasLocationPermission(requireContext())) {
            Logger.info("> requestLocationUpdates")
            locationController.checkLocationAvailable(requireActivity()) { hasPermission ->
                if (hasPermission) {
                    Logger.info("> location is available")
                } else {
                    Logger.info("> location is not available")
                    showLocationDisabledDialog(requestCode)
                }
            }
        } else {
            Logger.info("> requestNeededPermissions")
            PermissionUtils.requestLocationPermissionFromFragment(this, requestCode)
        }
    }

    private fun animateSlide(enter: Boolean) {
        // The search bar slides in when entering and out when leaving.
        val resId = if (enter) R.anim.slide_up_in else R.anim.slide_up_out
        searchBarView.startAnimation(AnimationUtils.loadAnimation(requireContext(), resId))
    }

    private fun animateBottomSheet(enter: Boolean, onEnd: (() -> Unit)?) {
        // enter picks the expanded slide-in or slide-out animation, and onEnd runs once the bottom
        // sheet animation finishes.
        val resId = if (enter) {
            R.anim.slide_down_in_expanded
        } else if (!enter) {
            R.anim.slide_down_out_expanded
        } else {
            throw IllegalStateException()
        }
        val animation = AnimationUtils.loadAnimation(requireContext(), resId)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                onEnd?.invoke()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        bottomSheetView.startAnimation(animation)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.info("onActivityResult requestCode=$requestCode resultCode=$resultCode")

        // Only an OK result under request code 3 is handled, reading new notification settings
        // from the returned data.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                3 -> {
                    setSettings(NotificationsBottomSheetFragment.Factory.getSettingsFrom(data))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.verbose("onCreate $savedInstanceState")
        // Order matters here: inject must run before any repository is read, and the adapter must
        // exist before setLocation sets its origin; the receivers registered at the end are
        // unregistered in onDestroy.
        super.onCreate(savedInstanceState)
        inject(SylelinApplication.getContainer())
        subscriptionsRepository.onStart(requireContext())
        subscriptionsRepository.listeners.add(reloadCallback)
        locationController.initialize(requireContext())
        locationController.addListener(locationListener)
        statePreferences = AppPreferences(requireContext(), "bookmarks")
        adapter = StationListAdapter(
            requireContext(),
            stationCallback,
            R.layout.list_item_ad_bookmarks
        )
        // Created with the fuelType of this moment; setFuel updates it later.
        stationInfoWindowAdapter = StationInfoWindowAdapter(requireContext(), fuelType)
        val location = locationController.location
        location?.let { setLocation(it.latitude, it.longitude) }
        settings = notificationRepository.getSettings(requireContext())

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(pricePatchReceiver, IntentFilter("PricePatchWorker.ACTION_PRICE_UPDATED"))
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(shortagePatchReceiver, IntentFilter("ShortagePatchWorker.ACTION_SHORTAGE_UPDATED"))
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        // Enables dividers between the menu's item groups.
        MenuCompat.setGroupDividerEnabled(menu, true)
        menuInflater.inflate(R.menu.fragment_bookmarks, menu)
    }

    override fun onDestroy() {
        // Unregistration failures are swallowed so the remaining cleanup still runs; cancelling
        // job cancels any launched subscribe call, and the listeners added in onCreate and
        // onViewCreated are removed.
        LocalBroadcastManager.getInstance(requireContext()).run {
            try {
                unregisterReceiver(pricePatchReceiver)
            } catch (t: Throwable) {
            }
            try {
                unregisterReceiver(shortagePatchReceiver)
            } catch (t: Throwable) {
            }
        }
        job.cancel()
        subscriptionsRepository.listeners.remove(reloadCallback)
        subscriptionsRepository.onStop()
        bookmarksRepository.unregisterListener(bookmarksChangedListener)
        locationController.removeListener(locationListener)
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.verbose("onHiddenChanged $hidden")
        // Takes back the action bar each time the fragment is shown again, matching initToolbar.
        if (!hidden) {
            val activity = requireActivity() as AppCompatActivity
            activity.setSupportActionBar(toolbar)
            toolbar.setTitle(R.string.navigation_bookmarks)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Smart and location sorts pass codes 2 and 1 to the location checks; the price sort needs
        // no location, so it applies at once and checks its item.
        return when (item.itemId) {
            R.id.menu_sort_smart -> {
                requestLocationSort(item, SortOrder.SMART, 2)
                true
            }
            R.id.menu_sort_location -> {
                requestLocationSort(item, SortOrder.LOCATION, 1)
                true
            }
            R.id.menu_sort_price -> {
                applySortOrder(SortOrder.PRICE)
                item.isChecked = true
                true
            }
            R.id.menu_notifications -> {
                showNotificationsDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Saves fuel and sort for the next onViewCreated and pauses location updates.
        Logger.verbose("onPause $fuelType")
        statePreferences.setFuel(fuelType)
        statePreferences.setSort(sortType)
        locationController.onPause()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val sort = sortType
        // Checks the item for the current sort; the notifications icon is "on" only when settings
        // are enabled and notification permission is held, and "off" otherwise.
        val menuId = when (sort) {
            SortOrder.SMART -> R.id.menu_sort_smart
            SortOrder.LOCATION -> R.id.menu_sort_location
            SortOrder.PRICE -> R.id.menu_sort_price
        }
        menu.findItem(menuId)?.isChecked = true

        val menuIcon = if (settings?.enabled == true) {
            if (PermissionUtils.hasNotificationPermission(requireContext())) {
                R.drawable.ic_menu_notifications_on
            } else {
                R.drawable.ic_menu_notifications_off
            }
        } else {
            R.drawable.ic_menu_notifications_off
        }
        menu.findItem(R.id.menu_notifications)?.setIcon(menuIcon)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.info("onRequestPermissionsResult $requestCode")

        // Availability is checked again instead of reading grantResults; when location is
        // available, codes 1 and 2 apply the location and smart sorts and other codes do nothing.
        // Otherwise a dialog offering the app settings appears only if shouldShowLocationRationale
        // returns true.
        locationController.checkLocationAvailable(requireActivity()) { permissionsGranted ->
            if (permissionsGranted) {
                when (requestCode) {
                    1 -> {
                        applySortOrder(SortOrder.LOCATION)
                    }
                    2 -> {
                        applySortOrder(SortOrder.SMART)
                    }
                }
            } else {
                val needToEnable = PermissionUtils.shouldShowLocationRationale(requireActivity())
                if (needToEnable) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.permission_location_enable_dialog_title)
                        .setMessage(R.string.permission_location_enable_dialog_message)
                        .setPositiveButton(R.string.permission_enable_dialog_positive) { _, _, ->
                            PermissionUtils.openAppSettings(requireActivity())
                        }
                        .setNegativeButton(R.string.permission_enable_dialog_cancel) { _, _, ->
                        }
                        .let {
                            DialogUtils.show(it)
                        }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.verbose("onResume")
        // Every resume reloads without revalidation and then resumes location updates.
        load(false)
        locationController.onResume()
    }

    /**
     * The Main dispatcher plus the job from onViewCreated; a launch before onViewCreated would
     * read the uninitialised job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.verbose("onViewCreated")
        // The job is created before any step below can launch work.
        job = SupervisorJob()

        bookmarksRepository.registerListener(bookmarksChangedListener)

        emptyView = ViewCompat.requireViewById<ErrorView>(view, android.R.id.empty)
        onboardingView = ViewCompat.requireViewById<View>(view, R.id.onboarding)

        initToolbar(view)
        bindSearchBar(view)
        bindBottomSheet(view, savedInstanceState)
        attachBottomSheetToMap(bottomSheetView)
        bindFuelsGroup(view)
        initRecyclerView(view)
        initMapView()
        initSubscriptions()

        // setFuel runs before applySortOrder so the new comparator is built with the restored
        // fuel. A saved LOCATION sort without location permission falls back to PRICE, while any
        // other saved sort, such as SMART, is restored unchanged.
        setFuel(statePreferences.getFuel())
        val sort = if (statePreferences.getSort() == SortOrder.LOCATION) {
            val hasPermission = PermissionUtils.hasLocationPermission(requireContext())
            if (hasPermission) {
                statePreferences.getSort()
            } else {
                SortOrder.PRICE
            }
        } else {
            statePreferences.getSort()
        }
        applySortOrder(sort)
    }

    override fun canGoBack(): Boolean {
        // Back is allowed in landscape or when the bottom sheet is collapsed.
        return DeviceUtils.isLandscape(this) || isBottomSheetCollapsed
    }

    override fun isRunning(): Boolean {
        // Counts as running while the bottom sheet has an animation that has not ended.
        val animation = bottomSheetView.animation
        return animation != null && !animation.hasEnded()
    }

    override fun animate(enter: Boolean, onEnd: (() -> Unit)?) {
        Logger.debug("animate enter=$enter view=$view")
        // Both slides start together, and onEnd waits only for the bottom sheet animation.
        setEntering(enter)
        animateSlide(enter)
        animateBottomSheet(enter, onEnd)
    }
}
