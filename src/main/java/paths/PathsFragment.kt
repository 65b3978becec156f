/*
 * Runs a route-planning screen: the user picks an origin and a destination in a search bar, and
 * the stations along the resulting route are listed in a bottom sheet over the map. Focusing the
 * bar enters search mode, which shows the child SearchFragment in place of
 * PathStationsListFragment and expands the sheet. A chosen result flows through onPlaceSelected
 * into origin or destination. Then the code either centers the map on that place or, once both
 * ends are known, asks the list fragment to load the route with the current exclusion rules.
 * Location permission and settings checks use request code 1 for the origin and 2 for the
 * destination, and onRequestPermissionsResult turns that code back into a focus target and
 * retries. Two back callbacks, toggled by search mode and by sheet state, decide what a back press
 * undoes.
 */
package paths

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import app.core.LocationProvider
import app.core.MapViewController
import app.path.view.PathStationsListFragment
import app.res.AppModule
import app.station.FuelType
import app.station.Place
import app.station.RouteOption
import app.station.Station
import app.util.DeviceUtils
import app.util.DialogUtils
import app.util.FormatUtils
import app.util.PermissionUtils
import app.util.getOrAddFragmentToFragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import di.DependencyDelegates
import di.DependencyHolder
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.core.view.PathsSearchBarView
import fr.sylelin.android.core.view.PathsSearchBarView.FocusTarget
import fr.sylelin.android.path.view.ExclusionRulesView
import logging.Logger
import search.model.SearchItem
import search.view.SearchFragment
import ui.Animatable
import ui.ReloadableFragment
import java.util.concurrent.TimeUnit

/**
 * Hosts the search and station-list child fragments and receives their callbacks; the map
 * controller comes from ReloadableFragment and is reached through getMapViewController.
 */
class PathsFragment : ReloadableFragment(R.layout.fragment_paths),
    DependencyHolder<AppModule>, SearchFragment.SearchListener, PathStationsListFragment.Callback, Animatable {

    /**
     * The hosting activity must implement this, because onStationSelected casts requireActivity()
     * to it before forwarding a station chosen in the list.
     */
    interface Callback {
        fun onStationSelected(station: Station, fuel: FuelType)
    }

    private lateinit var pathsSummaryDuration: TextView
    private lateinit var pathsSummaryDistance: TextView
    private lateinit var pathStationsListFragment: PathStationsListFragment
    private lateinit var searchFragment: SearchFragment
    private lateinit var toolbar: Toolbar
    /**
     * Guards enterSearchMode and exitSearchMode so repeated calls do nothing. It also decides
     * whether the search fragment starts hidden when it is attached.
     */
    private var isInSearchMode = false
    private var searchViewElevation = 0f
    /**
     * Set by onPlaceSelected and read back from the search bar in onViewStateRestored. A route is
     * only requested while both origin and destination are non-null.
     */
    private var origin: Place? = null
    private var destination: Place? = null
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var searchViewWrapper: View
    private lateinit var bottomSheetView: BottomSheetView
    private lateinit var pathsSearchBarView: PathsSearchBarView
    private lateinit var pathsExcludeView: View
    private lateinit var pathsExcludeSummary: ExclusionRulesView

    /**
     * Resolves the location provider from the AppModule through LocationControllerGetter, using
     * the container passed to DependencyDelegates.inject in onCreate.
     */
    private val locationControllerDelegate = DependencyDelegates.required(this, LocationControllerGetter)
    private val locationController: LocationProvider by locationControllerDelegate

    /**
     * In portrait only, keeps the search wrapper's selected look and the sheet back callback in
     * step with the sheet. Collapsed means the wrapper is selected and back is not intercepted;
     * expanded means back collapses the sheet. In landscape neither is touched.
     */
    private val bottomSheetCallback = object : BottomSheetView.BottomSheetCallback() {
        override fun onCollapsed() {
            Logger.verbose("onBottomSheetCollapsed")
            if (DeviceUtils.isPortrait(this@PathsFragment)) {
                searchViewWrapper.isSelected = true
                bottomSheetBackCallback.isEnabled = false
            }
        }

        override fun onExpanded() {
            Logger.verbose("onBottomSheetExpanded")
            if (DeviceUtils.isPortrait(this@PathsFragment)) {
                searchViewWrapper.isSelected = false
                bottomSheetBackCallback.isEnabled = true
            }
        }
    }

    /**
     * Starts disabled; enterSearchMode enables it and exitSearchMode disables it, so back leaves
     * search mode only while that mode is active.
     */
    private val searchBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Logger.verbose("exitSearchModeOnBackPressed")
            exitSearchMode()
        }
    }

    /**
     * When enabled, back collapses the sheet and scrolls the station list to the top instead of
     * leaving the screen.
     */
    private val bottomSheetBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Logger.verbose("collapseBottomSheetOnBackPressed")
            bottomSheetView.collapse()
            pathStationsListFragment.scrollToTop()
        }
    }

    init {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected overrides
        // would not be called.
        setHasOptionsMenu(true)
    }

    /**
     * Checks for permissions before showing location settings dialog.
     */
    private fun checkForPermission(requestCode: Int) {
        // When the permission is already held, the code only checks that location is actually
        // available; if it is not, it asks the user to change the device settings under the same
        // request code. When the permission is missing, it is requested, and the answer comes back
        // to onRequestPermissionsResult carrying requestCode.
        Logger.info("checkForPermission requestCode=" + requestCode)
        if (PermissionUtils.hasLocationPermission(requireContext())) {
            Logger.verbose("> requestLocationUpdates")
            locationController.checkLocationAvailable(requireActivity()) { permissionGranted ->
                if (permissionGranted) {
                    Logger.verbose("> location is available")
                } else {
                    Logger.verbose("> location is not available")
                    showLocationDisabledDialog(requestCode)
                }
            }
        } else {
            Logger.verbose("> requestNeededPermissions")
            PermissionUtils.requestLocationPermissionFromFragment(this, requestCode)
        }
    }

    /**
     * Hides the exclusion summary and makes back leave search mode, then swaps the list for search
     * results and expands the sheet.
     */
    private fun enterSearchMode() {
        Logger.debug("enterSearchMode isInSearchMode=" + isInSearchMode)
        if (isInSearchMode) {
            return
        }
        isInSearchMode = true
        pathsExcludeView.visibility = View.GONE
        searchBackCallback.isEnabled = true
        switchToSearch()
    }

    /**
     * Undoes enterSearchMode step by step. It also deselects the wrapper and drops focus from the
     * search bar so the keyboard state matches the list view.
     */
    private fun exitSearchMode() {
        Logger.debug("exitSearchMode isInSearchMode=" + isInSearchMode)
        if (!isInSearchMode) {
            return
        }
        isInSearchMode = false
        pathsExcludeView.visibility = View.VISIBLE
        searchBackCallback.isEnabled = false
        switchToStations()
        searchViewWrapper.isSelected = false
        pathsSearchBarView.clearFocus()
    }

    private fun bindBottomSheetView(view: View) {
        bottomSheetView = ViewCompat.requireViewById(view, R.id.bottom_sheet)
        bottomSheetView.setCallback(bottomSheetCallback)
    }

    private fun setMinZoom() {
        // Sets a minimum zoom of 5 on the map controller.
        getMapViewController().setMinZoomPreference(5f)
    }

    /**
     * Both callbacks are tied to the view lifecycle, so they are removed when the view is
     * destroyed. The dispatcher gives priority to the most recently added enabled callback, so
     * when both are enabled, collapsing the sheet wins over leaving search mode.
     */
    private fun registerBackCallbacks() {
        val dispatcher = requireActivity().onBackPressedDispatcher
        dispatcher.addCallback(viewLifecycleOwner, searchBackCallback)
        dispatcher.addCallback(viewLifecycleOwner, bottomSheetBackCallback)
    }

    private fun bindPathsExcludeViews(view: View) {
        pathsExcludeView = ViewCompat.requireViewById(view, R.id.path_exclude_summary_layout)
        pathsExcludeSummary = ViewCompat.requireViewById(view, R.id.path_exclude_summary)
        // A change of rules reloads the route straight away, but only when both endpoints are set.
        // Before that, the rules are just kept by the view and read again in onPlaceSelected.
        pathsExcludeSummary.setOnExclusionRulesChangedListener(object : ExclusionRulesView.OnExclusionRulesChangedListener {
            override fun onRulesChanged(exclusionRules: Set<RouteOption>) {
                if (origin != null && destination != null) {
                    pathStationsListFragment.loadRoute(origin!!, destination!!, exclusionRules)
                }
            }
        })

        pathsSummaryDuration = ViewCompat.requireViewById(view, R.id.path_summary_duration)
        pathsSummaryDistance = ViewCompat.requireViewById(view, R.id.path_summary_distance)
    }

    private fun bindSearchView(view: View) {
        pathsSearchBarView = ViewCompat.requireViewById(view, R.id.search_view)
        pathsSearchBarView.setOnSearchViewFocusListener(object : PathsSearchBarView.SearchViewFocusListener {
            // Typed text goes straight to the search fragment and focus enters search mode. Blur
            // is ignored, so search mode ends only through back or by completing both endpoints in
            // onPlaceSelected.
            override fun onQuery(query: String) {
                searchFragment.search(query)
            }

            override fun onFocus() {
                Logger.info("onFocus")
                enterSearchMode()
            }

            override fun onBlur() {
                Logger.info("onBlur")
                /* Do nothing */
            }
        })
    }

    private fun attachSearchFragment() {
        // Reuses the fragment tagged "SearchFragment" when it already exists, so a recreated view
        // does not stack a second copy. The last argument is true whenever this fragment is hidden
        // or not in search mode.
        searchFragment = getOrAddFragmentToFragment(this, "SearchFragment", R.id.fragment_holder, SearchFragment::class, isHidden || !isInSearchMode)
        // Keeps the child from adding its own items to this screen's options menu.
        searchFragment.setHasOptionsMenu(false)
    }

    private fun bindSearchViewWrapper(view: View) {
        searchViewWrapper = ViewCompat.requireViewById(view, R.id.search_view_wrapper)
        // In portrait the sheet starts collapsed, so the wrapper starts selected, matching what
        // onCollapsed would set.
        if (DeviceUtils.isPortrait(this)) {
            searchViewWrapper.isSelected = true
            searchViewElevation = searchViewWrapper.getElevation()
        }
    }


    private fun attachStationsFragment() {
        // Shares fragment_holder with the search fragment; switchToSearch and switchToStations
        // decide which of the two is visible. bottomSheetView must already be bound, because the
        // next step hands the sheet to the list.
        pathStationsListFragment = getOrAddFragmentToFragment(this, "PathStationsListFragment", R.id.fragment_holder, PathStationsListFragment::class, isHidden)

        // PathStationsListFragment has been already attached, just set the reference
        pathStationsListFragment.setBottomSheetView(bottomSheetView)
    }

    private fun bindToolbar(view: View) {
        toolbar = ViewCompat.requireViewById(view, R.id.toolbar)

        // When isHidden is true the toolbar is not installed here; onHiddenChanged installs it
        // whenever the fragment becomes visible.
        if (!isHidden) {
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        }
    }

    /**
     * Is the bottom sheet collapsed or not yet rendered.
     *
     * @return {@code true} if bottom sheet is collapsed
     */
    private fun isBottomSheetCollapsed(): Boolean {
        // If not rendered.
        val bottomSheetBehavior = bottomSheetView.getBottomSheetBehavior()
        // A missing behavior means the sheet is not laid out yet, and that counts as collapsed, so
        // canGoBack and onHiddenChanged treat an unrendered sheet like a closed one.
        return bottomSheetBehavior == null || bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
    }


    /**
     * Center map on location.
     */
    private fun centerToLocation(target: FocusTarget?) {
        Logger.debug("onCenterToLocation")

        // With location available and a last known fix, the current location fills the given
        // target. Otherwise the target becomes a request code and goes through checkForPermission.
        // For example, DESTINATION becomes 2, onRequestPermissionsResult maps 2 back to
        // DESTINATION, and this method runs again.
        locationController.checkLocationAvailable(requireActivity()) { permissionGranted ->
            if (permissionGranted) {
                if (locationController.getLocation() != null) {
                    onPlaceSelected(Place.CurrentLocationPlace, target)
                }
            } else {
                // The default of 2 also applies to a null target, so a retry after the permission
                // result resumes as DESTINATION.
                var permissionRequestCode = 2

                if (target != null) {
                    permissionRequestCode = when (target) {
                        FocusTarget.ORIGIN -> 1
                        else -> 2
                    }
                }

                checkForPermission(permissionRequestCode)
            }
        }
    }

    private fun onPathOptionsMenuSelected() {
        Logger.info("onPathOptionsMenuSelected")
        // The menu item opens the exclusion rules editor by simulating a tap on the summary view,
        // so both entry points share one code path.
        pathsExcludeSummary.performClick()
    }

    /**
     * @param place Selected place
     * @param target Focus target or {@code null} for no-target
     */
    private fun onPlaceSelected(place: Place, target: FocusTarget?, requestFocus: Boolean = true) {
        Logger.debug("onPlaceSelected $place $target")

        // Captures the opposite endpoint before the assignment below. A null target leaves it
        // null, so that case only centers the map.
        var other: Place? = null

        when (target) {
            FocusTarget.ORIGIN -> {
                other = destination
                origin = place
                pathsSearchBarView.setOrigin(place)
            }

            FocusTarget.DESTINATION -> {
                other = origin
                destination = place
                pathsSearchBarView.setDestination(place)
            }

            null -> {}
        }

        // Focus moves to the first empty endpoint. With both set, or with requestFocus false as in
        // onViewStateRestored, the code falls through to exitSearchMode, which returns at once if
        // search mode is off.
        if (requestFocus && origin == null) {
            pathsSearchBarView.requestOriginFocus()
        } else if (requestFocus && destination == null) {
            pathsSearchBarView.requestDestinationFocus()
        } else {
            exitSearchMode()
        }


        // With only one endpoint known, the map moves to it at zoom 14. With the other already
        // set, this assignment has just filled the remaining one, so both values are non-null and
        // the `!!` below hold.
        if (other == null) {
            //center on selected place
            val namedPlace = resolvePlace(place)
            if (namedPlace != null) {
                getMapViewController().setMapToLatLng(namedPlace.toLatLng(), 14f)
            }
        } else {
            val exclusionRules = pathsExcludeSummary.getExclusionRules()
            pathStationsListFragment.loadRoute(origin!!, destination!!, exclusionRules)
        }
    }


    /**
     * Shows a dialog requesting the user to enable location.
     */
    private fun showLocationDisabledDialog(seekRouteRequestCode: Int) {
        Logger.debug("showLocationDisabledDialog")

        // These request values are only handed to the settings client, which reports whether the
        // device settings can satisfy them. setAlwaysShow(true) asks for the settings dialog to be
        // offered whenever a resolution exists.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setSmallestDisplacement(5f) // 5 meters
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val settingsTask = LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(builder.build())
        // The listener runs on every completion. A ResolvableApiException launches the system
        // resolution screen, whose result comes back under seekRouteRequestCode; any other outcome
        // shows the no-location message.
        settingsTask.addOnCompleteListener { task ->
            Logger.warn("checkLocationSettings Error " + task.exception)
            val exception = task.exception
            if (exception is ResolvableApiException) {
                try {
                    val intentSender = exception.resolution.intentSender
                    startIntentSenderForResult(intentSender, seekRouteRequestCode, null, 0, 0, 0, null)
                } catch (e: Exception) {
                    Logger.error(e, e.message ?: "")
                }
            } else {
                // If location resolution is not possible, show a message dialog
                DialogUtils.show(
                    MaterialAlertDialogBuilder(
                    requireContext()
                )
                    .setMessage(R.string.error_noLocation)
                    .setPositiveButton(android.R.string.ok, null))
            }
        }
    }

    private fun switchToSearch() {
        Logger.debug("switchToSearch")
        // Showing one child and hiding the other in a single transaction keeps exactly one of them
        // visible in the shared holder.
        childFragmentManager.beginTransaction()
            .show(searchFragment)
            .hide(pathStationsListFragment)
            .commit()

        // Expanding also fires onExpanded, which in portrait enables the sheet back callback
        // alongside the search one.
        bottomSheetView.expand()
    }

    private fun switchToStations() {
        Logger.debug("switchToStations")
        childFragmentManager.beginTransaction()
            .show(pathStationsListFragment)
            .hide(searchFragment)
            .commit()
    }

    /**
     * Turns the current-location marker into a concrete point titled with my_location, using the
     * provider's last location. It returns null when no fix is known, and callers then skip
     * centering.
     */
    private fun resolvePlace(place: Place): Place.NamedPlace? {
        return when (place) {
            is Place.NamedPlace -> place

            is Place.CurrentLocationPlace -> {
                val target = locationController.getLocation()

                if (target != null) {
                    val title: String = getString(R.string.my_location)
                    Place.NamedPlace(title,
                        latitude = target.latitude,
                        longitude = target.longitude
                    )
                } else {
                    Logger.warn("No last known position found.")
                    null
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before initialize, because locationController is read through the
        // delegate that this call fills.
        DependencyDelegates.inject(this, SylelinApplication.getContainer())

        // The controller is set up once per fragment instance here; onPause and onResume forward
        // to it.
        locationController.initialize(requireContext())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        MenuCompat.setGroupDividerEnabled(menu, true)
        inflater.inflate(R.menu.fragment_path, menu)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only the visible fragment owns the activity's action bar, so its toolbar is reinstalled
        // each time it is shown again.
        if (!hidden) {
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        }

        // Back handling for the sheet is off while hidden, so a hidden fragment never consumes
        // back presses. On becoming visible it is re-enabled as the sheet callback would: in
        // portrait, with the sheet expanded.
        bottomSheetBackCallback.isEnabled = !hidden && DeviceUtils.isPortrait(this) && !isBottomSheetCollapsed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_path_options) {
            onPathOptionsMenuSelected()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        Logger.info("onPause")
        // Location updates are forwarded to the provider here and in onResume, mirroring the
        // fragment's own lifecycle.
        locationController.onPause()
        super.onPause()
    }


    override fun onStationSelected(station: Station, fuel: FuelType) {
        val callback = requireActivity() as Callback
        callback.onStationSelected(station, fuel)
    }

    /**
     * Called by the station list while it loads a route.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            progressBar.show()
        } else {
            progressBar.hide()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.verbose("onRequestPermissionsResult $requestCode")

        // The result is not read from grantResults; availability is checked again instead. On
        // success, code 1 or 2 becomes ORIGIN or DESTINATION and centerToLocation retries, while
        // other codes do nothing. On failure, a dialog that links to the app settings appears only
        // when the platform says a rationale should be shown.
        locationController.checkLocationAvailable(requireActivity()) { permissionGranted: Boolean ->
            if (permissionGranted) {
                val target = when (requestCode) {
                    1 -> FocusTarget.ORIGIN
                    2 -> FocusTarget.DESTINATION
                    else -> null
                }

                if (target != null) {
                    centerToLocation(target)
                }
            } else {
                if (PermissionUtils.shouldShowLocationRationale(requireActivity())) {
                    DialogUtils.show(MaterialAlertDialogBuilder(
                        requireContext()
                    )
                        .setTitle(R.string.permission_location_enable_dialog_title)
                        .setMessage(R.string.permission_location_enable_dialog_message)
                        .setPositiveButton(R.string.permission_enable_dialog_positive) { dialog: DialogInterface?, which: Int -> PermissionUtils.openAppSettings(requireActivity()) }
                        .setNegativeButton(R.string.permission_enable_dialog_cancel) { dialog: DialogInterface?, which: Int -> }
                    )
                }
            }
        }
    }


    /**
     * The list reports whether it can scroll up, and the wrapper's selected state, and so its
     * look, follows that.
     */
    override fun setCanScrollUp(active: Boolean) {
        Logger.verbose("onScrollStateChanged $active")
        searchViewWrapper.isSelected = active
    }

    override fun onClearRequested() {
        // Do not apply
    }

    override fun onResume() {
        super.onResume()
        Logger.info("onResume")
        locationController.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.info("onViewCreated")

        // The bind steps must run before attachStationsFragment, which needs bottomSheetView.
        // createMapController also anchors to the sheet in portrait. registerBackCallbacks runs
        // last, so the sheet callback is added after the search callback and takes priority.
        progressBar = ViewCompat.requireViewById(view, android.R.id.progress)

        bindToolbar(view)
        bindSearchView(view)
        bindSearchViewWrapper(view)
        bindPathsExcludeViews(view)
        bindBottomSheetView(view)
        setMinZoom()
        attachStationsFragment()
        attachSearchFragment()
        registerBackCallbacks()
    }

    override fun onScrollIdle() {
        // Hides the keyboard once the list stops scrolling so it does not cover the results.
        pathsSearchBarView.hideKeyboard()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super<ReloadableFragment>.onViewStateRestored(savedInstanceState)

        // Center on current location
        origin = pathsSearchBarView.getOrigin()
        // Endpoints are taken back from the search bar after its view state is restored. If no
        // origin survived, the current location fills it with requestFocus false, so restoring
        // never moves focus or opens search mode.
        destination = pathsSearchBarView.getDestination()
        if (origin == null) {
            locationController.checkLocationAvailable(requireActivity()) { permissionGranted ->
                if (permissionGranted && locationController.getLocation() != null) {
                    onPlaceSelected(Place.CurrentLocationPlace, FocusTarget.ORIGIN, false)
                }
            }
        }
    }

    override fun onPlaceSelected(item: SearchItem) {
        // A no-results row falls back to the current location for whichever field the bar is
        // editing. A place result becomes a NamedPlace for that field, and hint rows are ignored.
        if (item is SearchItem.NoResultsItem) {
            centerToLocation(pathsSearchBarView.getMode())

        } else if (item is SearchItem.Place) {
            val place = Place.NamedPlace(item.name,
                item.description,
                item.latitude,
                item.longitude)

            onPlaceSelected(place, pathsSearchBarView.getMode())
        } else if (item is SearchItem.HintItem) {
        }
    }

    /**
     * A null value hides its view.
     */
    override fun onPathSummaryChanged(duration: Long?, distance: Long?) {
        // Each value is formatted by FormatUtils with the current context; hiding the views lets
        // the summary collapse until a route is known.
        if (duration == null) {
            pathsSummaryDuration.visibility = View.GONE
        } else {
            pathsSummaryDuration.text = FormatUtils.formatDuration(requireContext(), duration)
            pathsSummaryDuration.visibility = View.VISIBLE
        }

        if (distance == null) {
            pathsSummaryDistance.visibility = View.GONE
        } else {
            pathsSummaryDistance.text = FormatUtils.formatDistance(requireContext(), distance)
            pathsSummaryDistance.visibility = View.VISIBLE
        }
    }

    override fun canGoBack(): Boolean {
        // In landscape, back always leaves the screen. In portrait it does so only once the sheet
        // is collapsed or not yet laid out, since an expanded sheet is collapsed first.
        return DeviceUtils.isLandscape(this) || isBottomSheetCollapsed()
    }

    override fun isRunning(): Boolean
        = bottomSheetView.animation != null && !(bottomSheetView.animation.hasEnded())

    override fun animate(animIn: Boolean, onComplete: (() -> Unit)?) {
        Logger.debug("animate enter=" + animIn + " view=" + view)

        // The list is prepared first, then the search wrapper and the sheet animate together.
        // onComplete is called only when the sheet animation ends, so the wrapper's slide is not
        // awaited.
        pathStationsListFragment.prepareAnimation(animIn)

        val slideAnimation = AnimationUtils.loadAnimation(requireContext(),
            if (animIn) R.anim.slide_up_in else R.anim.slide_up_out)
        searchViewWrapper.startAnimation(slideAnimation)

        val sheetAnimation = AnimationUtils.loadAnimation(requireContext(), if (animIn) R.anim.slide_down_in_expanded else R.anim.slide_down_out_expanded)
        sheetAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) { /* Do nothing */
            }

            override fun onAnimationEnd(animation: Animation?) {
                onComplete?.invoke()
            }

            override fun onAnimationRepeat(animation: Animation?) { /* Do nothing */
            }
        })

        bottomSheetView.startAnimation(sheetAnimation)
    }

    protected override fun createMapController(): MapViewController {
        val viewController = super.createMapController()
        // In portrait the map's bottom edge is anchored to the sheet, which needs bottomSheetView
        // bound before the controller is created.
        if (DeviceUtils.isPortrait(this)) {
            viewController.setAnchorViewBottom(bottomSheetView)
        }
        return viewController
    }

    /**
     * Picks the location controller out of the AppModule. It is a singleton object so that it can
     * be passed as the getter to DependencyDelegates.required.
     */
    private object LocationControllerGetter : Function1<AppModule, LocationProvider> {
        override fun invoke(module: AppModule): LocationProvider {
            return module.locationController
        }
    }
}
