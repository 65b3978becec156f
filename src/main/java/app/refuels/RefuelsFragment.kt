/*
 * Shows the user's refuels as a date-grouped list in a bottom sheet and as markers on a map, and
 * passes list and marker taps to the host activity through Callback. On each resume or data
 * change, load fetches refuels through RefuelsController, caches them in refuels, groups them by
 * the checked period chip and fills in per-group totals and deltas. bindRefuels then fills the
 * list, and bindMarkers redraws the map only after a fresh fetch. The coroutine scope's job is
 * created in onViewCreated and cancelled in onDestroy; subscription and data listeners are
 * registered and removed in the same pairs.
 */
package app.refuels

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.ChipGroup
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.core.view.DefaultBarView
import fr.sylelin.android.core.view.ErrorView
import fr.sylelin.android.core.view.MapView
import app.refuel.Refuel
import app.refuel.RefuelGroup
import app.refuel.ui.RefuelInfoWindowAdapter
import app.refuel.ui.RefuelListAdapter
import app.refuel.ui.RefuelListDecoration
import app.refuel.RefuelDataSource
import app.core.MapViewController
import app.core.RefuelsController
import app.core.AppPreferences
import app.core.SubscriptionsRepository
import app.res.AppModule
import app.grouping.DateGrouper
import app.util.AnalyticsEvents
import app.util.ErrorMessages
import app.util.execute
import app.util.DeviceUtils
import di.DependencyHolder
import di.inject
import di.required
import ui.ReloadableFragment
import ui.Animatable
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import java.util.LinkedHashMap

/**
 * The host activity must implement Callback and be an AppCompatActivity, because both are reached
 * by unchecked casts of requireActivity().
 */
class RefuelsFragment : ReloadableFragment(R.layout.fragment_refuels), CoroutineScope,
    DependencyHolder<AppModule>, Animatable {

    /**
     *  ui.
     */

    private lateinit var toolbar: Toolbar
    private lateinit var searchBarView: DefaultBarView
    private lateinit var bottomSheetView: BottomSheetView
    private lateinit var refuelGroupWrapper: View
    private lateinit var refuelGroup: ChipGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RefuelListAdapter
    private lateinit var emptyView: ErrorView
    private lateinit var onboardingView: View

    /**
     * Map Infowindow.
     */

    private lateinit var infoWindowAdapter: RefuelInfoWindowAdapter

    /**
     * State
     */

    private var refuelsJob: Job? = null

    /**
     * Last fetched list, reused by load(false) so that switching the grouping chip regroups
     * without fetching again.
     */
    private var refuels: List<Refuel>? = null

    /**
     * Parent of every coroutine started through this scope. As a SupervisorJob, one failed child
     * does not cancel its siblings.
     */
    private lateinit var job: Job

    private lateinit var refuelsController: RefuelsController

    private lateinit var bookmarksPreferences: AppPreferences

    /**
     * Resolved from the container injected in onCreate, so it must not be read before inject runs.
     */
    private val refuelsRepository by required { this.refuelsRepository }

    private val subscriptionsRepository: SubscriptionsRepository by required { this.subscriptionsRepository }

    /**
     * Coroutines.
     */

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * map input events.
     */

    private val mapCallback = object : MapView.Callbacks {

        override fun onInfoWindowClick(marker: Marker) {
            // Markers whose tag is not a Refuel are ignored.
            val refuel = marker.tag as? Refuel
            if (refuel != null) {
                (requireActivity() as Callback).onRefuelSelected(refuel)
            }
        }

        override fun onMapClick() {}
        override fun onFirstMove() {}
        override fun onMapTargetSet(latLng: LatLng) {}
        override fun onBoundsIdle(bounds: LatLngBounds) {}
    }

    /**
     * Data change events.
     */
    private val refuelsChangedListener = object : RefuelDataSource.RefuelListener {

        override fun onRefuelsChanged() {
            Logger.debug("onRefuelsChanged")
            // A repository change invalidates the cache, so the load revalidates. The repository
            // calls on the thread that changed it; the load touches views, so it runs on the main
            // thread.
            launch { load(true) }
        }
    }

    /**
     * ui events.
     */
    private val adapterCallback = object : RefuelListAdapter.RefuelClickListener {

        override fun onAdClick() {
            (requireActivity() as Callback).onSubscriptionsRequested()
        }

        override fun onRefuelClick(refuel: Refuel) {
            (requireActivity() as Callback).onRefuelSelected(refuel)
        }
    }

    /**
     * Kept in a field so that the exact instance added to the subscription listeners in onCreate
     * can be removed in onDestroy.
     */
    private val reloadAction: () -> Unit = { initSubscriptions() }

    init {
        setHasOptionsMenu(true)
        // A retained instance survives configuration changes, so onCreate and onDestroy run once
        // while onViewCreated runs for each new view; the refuels cache outlives rotation.
        retainInstance = true
    }

    /**
     * Animatable.
     */

    override fun canGoBack(): Boolean = DeviceUtils.isTablet(this) || isBottomSheetCollapsed

    override fun isRunning(): Boolean {
            val animation = bottomSheetView.animation
            // Running means an animation is attached to the sheet and has not yet ended; a sheet
            // with no animation counts as idle.
            return animation != null && !animation.hasEnded()
        }

    override fun animate(enter: Boolean, callback: (() -> Unit)?) {
        Logger.debug("animate enter=$enter view=$view")
        setEntering(enter)
        // The callback fires from onAnimationEnd, so callers can defer work such as removing the
        // fragment until the slide finishes.
        animateBottomSheet(enter, callback)
    }

    /**
     * Lifecycle.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.info("onCreate $savedInstanceState")
        super.onCreate(savedInstanceState)
        // Must come before any use of refuelsRepository or subscriptionsRepository, whose required
        // delegates read from the injected container.
        inject(SylelinApplication.getContainer())

        // Paired with onStop in onDestroy. The listener added next re-runs initSubscriptions
        // whenever the subscription state changes.
        subscriptionsRepository.onStart(requireContext())
        subscriptionsRepository.listeners.add(reloadAction)

        refuelsController = RefuelsController(refuelsRepository, subscriptionsRepository)

        bookmarksPreferences = AppPreferences(requireContext(), "bookmarks")

        adapter = RefuelListAdapter(requireContext(), adapterCallback)
    }

    override fun onDestroy() {
        // Cancelling the parent job stops any pending load and marker work before the listeners go
        // away.
        job.cancel()
        subscriptionsRepository.listeners.remove(reloadAction)
        subscriptionsRepository.onStop()
        refuelsRepository.unregisterListener(refuelsChangedListener)
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.info("onHiddenChanged $hidden")
        if (!hidden) {
            val activity: AppCompatActivity = requireActivity() as AppCompatActivity
            // Each time the fragment is shown again, its toolbar is reclaimed as the activity's
            // action bar.
            activity.setSupportActionBar(toolbar)
            toolbar.setTitle(R.string.navigation_refuel_long)
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.info("onResume")
        // Every resume forces a fresh fetch rather than trusting the cache.
        load(true)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        Logger.info("onViewCreated")
        // A new parent job for each view, since the retained fragment can create several views
        // over its life.
        job = SupervisorJob()
        refuelsRepository.registerListener(refuelsChangedListener)

        emptyView = ViewCompat.requireViewById(view, android.R.id.empty)
        onboardingView = ViewCompat.requireViewById(view, R.id.onboarding)

        refuelGroupWrapper = ViewCompat.requireViewById(view, R.id.refuel_group_wrapper)
        refuelGroup = ViewCompat.requireViewById<ChipGroup>(view, R.id.refuel_group).also {
            it.setOnCheckedStateChangeListener { _, _ ->
                load(false)
                val groupClass = when (refuelGroup.checkedChipId) {
                    R.id.refuel_group_month -> RefuelGroup.MonthRefuelGroup::class
                    R.id.refuel_group_week -> RefuelGroup.WeekRefuelGroup::class
                    R.id.refuel_group_year -> RefuelGroup.YearRefuelGroup::class
                    else -> throw IllegalStateException()
                }
                AnalyticsEvents.logRefuelGroup(requireContext(), groupClass)
            }
        }
        infoWindowAdapter = RefuelInfoWindowAdapter(requireContext())

        initToolbar(view)
        initSearchBar(view)
        initBottomSheet(view, savedInstanceState)
        attachBottomSheet(bottomSheetView)
        initRecyclerView(view)
        initMapView()
        initSubscriptions()
    }

    /**
     * Util.
     */

    @UiThread
    private fun animateBottomSheet(
        enter: Boolean,
        callback: (() -> Unit)?
    ) {
        // Picks the slide-in animation when entering and the slide-out one when leaving.
        val animation = AnimationUtils.loadAnimation(
            requireContext(),
            when {
                enter -> R.anim.slide_down_in_expanded
                enter.not() -> R.anim.slide_down_out_expanded
                else -> throw java.lang.IllegalStateException()
            }
        )

        animation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) = Unit

            override fun onAnimationEnd(animation: Animation) {
                callback?.invoke()
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })

        bottomSheetView.startAnimation(animation)
    }

    @UiThread
    private fun bindError(exception: Throwable) {
        Logger.error(exception.message.orEmpty(), exception)
        FirebaseCrashlytics.getInstance().recordException(exception)
        emptyView.visibility = View.VISIBLE
        emptyView.setText(ErrorMessages.message(exception))
        emptyView.setDrawable(ErrorMessages.drawable(exception))
        // Retry forces a fresh fetch, since the cached data may be what failed.
        emptyView.setOnRetryClickListener { load(true) }
        emptyView.setButtonText(R.string.error_retry)
        searchBarView.setLoading(false)
        // INVISIBLE keeps the list's layout space while the error view covers it; onboarding is
        // hidden so only the error shows.
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.GONE
    }

    @UiThread
    private fun bindMarkers(refuels: List<Refuel>) {
        Logger.debug("bindMarkers " + refuels.size)
        // Old markers are cleared before the camera is moved and the new ones are added.
        mapController.clearMarkers()
        setMapBounds(refuels)
        execute(
            {
                refuels.map { refuel ->
                    val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                    // The marker id is the high 64 bits of refuelId with the sign bit cleared, so
                    // it is never negative; for example, a value of -1 becomes Long.MAX_VALUE.
                    MapViewController.ItemDescriptor(
                        refuel.refuelId.mostSignificantBits and Long.MAX_VALUE,
                        refuel,
                        color,
                        R.dimen.markerHigh,
                        0f
                    )
                }
            },
            mapController::addItems,
            { exception: Throwable -> Logger.error("bindMap", exception) }
        )
    }

    /**
     * Bind the grouped refuels to the ui.
     */
    @UiThread
    private fun bindRefuels(groups: Map<RefuelGroup, List<Refuel>>) {
        Logger.verbose("bindRefuels " + groups.size)
        searchBarView.setLoading(false)
        adapter.setRefuels(groups)
        if (groups.isEmpty()) {
            // An empty result disables every period chip and clears the map, so onboarding is
            // shown instead of an empty list.
            refuelGroup.setGroupEnabled(false)
            mapController.clearAll()
            showEmptyState()
        } else {
            refuelGroup.setGroupEnabled(true)
            onboardingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Map bounds to contain all refuel stations.
     */

    @UiThread
    private fun setMapBounds(refuels: List<Refuel>) {
        Logger.debug("setMapBounds " + refuels.size)

        if (refuels.isEmpty()) {
            // LatLngBounds.Builder.build throws when no point was included, so an empty list
            // leaves the camera as it is.
            return
        }

        var boundsBuilder = LatLngBounds.builder()
        refuels.forEach { refuel ->
            boundsBuilder = boundsBuilder.include(
                LatLng(
                    refuel.station.latitude,
                    refuel.station.longitude
                )
            )
        }
        mapController.setMapToBounds(boundsBuilder.build())
    }

    @UiThread
    private fun showEmptyState() {
        // The empty state shows onboarding in place of the list and hides the error view.
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
    }

    /**
     * Propagate the subscription status to the adapter.
     */

    @VisibleForTesting
    private fun initSubscriptions() {
        Logger.debug("initSubscriptions $subscriptionsRepository")

        // The isAdFree result goes to the adapter, which hides or shows ad rows; a failure is only
        // logged and the ad state is left as it was.
        execute(
            { subscriptionsRepository.isAdFree() },
            adapter::setAdsHidden,
            { exception: Throwable ->
                Logger.warn(
                    exception,
                    "initSubscriptions " + exception.message
                )
            }
        )
    }

    @VisibleForTesting
    private fun load(mustRevalidate: Boolean) {
        Logger.debug("load mustRevalidate=$mustRevalidate")

        searchBarView.setLoading(true)

        // Only the newest load may bind, so a slower earlier request cannot overwrite fresher
        // results.
        refuelsJob?.cancel()

        refuelsJob = execute(
            {
                // With mustRevalidate true, the cache is skipped and a fetch happens. With false,
                // the cache is used, and a fetch happens only if nothing has been cached yet.
                var refuels = this@RefuelsFragment.refuels?.takeIf { mustRevalidate.not() }
                if (refuels == null) {
                    refuels = refuelsController.getRefuels(requireContext())
                }
                this@RefuelsFragment.refuels = refuels
                val groupClass = when (refuelGroup.checkedChipId) {
                    R.id.refuel_group_month -> RefuelGroup.MonthRefuelGroup::class
                    R.id.refuel_group_week -> RefuelGroup.WeekRefuelGroup::class
                    R.id.refuel_group_year -> RefuelGroup.YearRefuelGroup::class
                    else -> throw IllegalStateException()
                }
                // Each group is keyed by a period object of the checked chip's class and holds the
                // refuels whose date falls in that period.
                val groups = DateGrouper.groupByPeriod(refuels, { it.date }, groupClass)
                for (entry in groups.entries) {
                    // left is the total spent and right the total volume; for example, refuels at
                    // 2.0 × 10 and 1.5 × 20 give left 50.0 and right 30.0.
                    entry.key.left = entry.value.sumOf { it.price * it.volume }
                    entry.key.right = entry.value.sumOf { it.volume }
                }
                // Each group's deltas are relative to the group that follows it.
                val orderedGroups = LinkedHashMap(groups)
                // top and bottom take the difference from the following group; with left 50 here
                // and 40 next, top becomes 10. The last group has no follower and is skipped.
                orderedGroups.entries.forEachIndexed { index, entry ->
                    val nextGroup = orderedGroups.keys.elementAtOrNull(index + 1)
                    if (nextGroup != null) {
                        entry.key.top = entry.key.left - nextGroup.left
                        entry.key.bottom = entry.key.right - nextGroup.right
                    }
                }
                groups
            },
            { groups: Map<RefuelGroup, List<Refuel>> ->
                bindRefuels(groups)
                // Markers are redrawn only after a fresh fetch; regrouping from the cache leaves
                // the map as it is.
                if (mustRevalidate) {
                    this.refuels?.also {
                        bindMarkers(it)
                    }
                }
            },
            ::bindError
        )
    }

    /**
     * ui.
     */

    private fun initRecyclerView(view: View) {
        recyclerView = ViewCompat.requireViewById<RecyclerView>(view, android.R.id.list).also {
            it.adapter = adapter
            // Removing the item animator means that replacing the groups redraws rows without
            // change animations.
            it.itemAnimator = null
            it.addItemDecoration(RefuelListDecoration(requireContext()))
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int,
                    dy: Int
                ) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(-1) is true once the list has scrolled away from its
                    // top. Both bars get the selected state then and lose it back at the top.
                    val canScrollVertically = recyclerView.canScrollVertically(-1)
                    searchBarView.isSelected = canScrollVertically
                    refuelGroupWrapper.isSelected = canScrollVertically
                }
            })
        }
    }

    @VisibleForTesting
    private fun initMapView() {
        mapController.also {
            // Stops the map from zooming out past level 4.
            it.setMinZoomPreference(4f)
            it.setMapCallback(mapCallback)
            it.setInfoWindowAdapter(infoWindowAdapter)
        }

        Logger.info("initMapView > ${mapController.hashCode()}")
    }

    private fun attachBottomSheet(bottomSheetView: BottomSheetView) {
        // Only on phones does the map anchor its bottom edge to the sheet.
        if (DeviceUtils.isPhone(this)) {
            mapController.setAnchorViewBottom(bottomSheetView)
        }
    }

    private fun initBottomSheet(
        view: View,
        savedInstanceState: Bundle?
    ) {
        bottomSheetView = ViewCompat.requireViewById(view, R.id.bottom_sheet)
        // Expanded only on first creation; after a restore the sheet keeps its restored state.
        if (savedInstanceState == null) {
            bottomSheetView.expand()
        }
    }

    @VisibleForTesting
    private fun initSearchBar(view: View) {
        searchBarView = ViewCompat.requireViewById(view, R.id.search_view)
    }

    private fun ChipGroup.setGroupEnabled(enabled: Boolean) {
        isEnabled = enabled
        // Enabling a ViewGroup does not reach its children, so each chip is set as well.
        children.forEach { view ->
            view.isEnabled = enabled
        }
    }

    private fun initToolbar(view: View) {
        toolbar = ViewCompat.requireViewById(view, R.id.toolbar)
        // A hidden fragment does not take the action bar; onHiddenChanged claims it once the
        // fragment is shown.
        if (isHidden.not()) {
            val activity: AppCompatActivity = requireActivity() as AppCompatActivity
            activity.setSupportActionBar(toolbar)
        }
        toolbar.setTitle(R.string.navigation_refuel_long)
    }

    private val isBottomSheetCollapsed: Boolean
        get() {
            val bottomSheetBehavior = bottomSheetView.bottomSheetBehavior
            // A sheet with no behavior counts as collapsed, so canGoBack allows back navigation.
            return bottomSheetBehavior == null ||
                bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
        }

    /**
     * navigation.
     */

    interface Callback {

        /**
         * Called from an ad row tap in the list.
         */
        fun onSubscriptionsRequested()

        /**
         * Called for both list row taps and map info-window taps.
         */
        fun onRefuelSelected(refuel: Refuel)
    }
}
