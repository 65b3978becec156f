/*
 * Hosts a toolbar, a search bar and a bottom sheet whose single holder shows either the stations
 * list or the search child fragment. Focusing the search bar enters search mode, which saves the
 * sheet's state and expands it. Leaving search mode happens through back, collapse, clear or
 * picking a place, and it switches back and restores the saved sheet state. Two back callbacks are
 * switched on and off as search mode and the sheet's state change. Events from the stations list
 * are passed on to the activity, which must implement Callback.
 */
package app.stations

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.core.MapViewController
import fr.sylelin.android.R
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.core.view.StationsSearchBarView
import logging.Logger
import search.model.SearchItem
import search.view.SearchFragment
import app.station.FuelType
import app.station.Station
import ui.Animatable
import ui.ReloadableFragment
import app.util.AnalyticsEvents
import app.util.AnimationListenerAdapter
import app.util.getOrAddFragmentToFragment
import app.util.DeviceUtils.isPhone
import app.util.DeviceUtils.isTablet

class StationsFragment : ReloadableFragment(R.layout.fragment_stations),
    StationsListFragment.Callback, SearchFragment.SearchListener, Animatable {

    /**
     * Every forwarding method below casts the activity to this type, so an activity that does not
     * implement it makes those calls throw ClassCastException.
     */
    interface Callback {

        fun onStationSelected(station: Station, fuel: FuelType)

        fun onSubscriptionsRequested()

        fun onContactRequested()

        fun onShareAppRequested()
    }

    /**
     * Makes enterSearchMode and exitSearchMode idempotent, so the sheet's state is saved once and
     * restored once per search session.
     */
    private var searchMode = false

    private var currentFragment: Fragment? = null

    private lateinit var toolbar: Toolbar
    private lateinit var searchBarView: StationsSearchBarView
    private lateinit var bottomSheetView: BottomSheetView
    private lateinit var stationsListFragment: StationsListFragment
    private lateinit var searchFragment: SearchFragment

    // region Back callbacks

    // -------------------------------------------------------------------------------------------
    // Back callbacks
    // -------------------------------------------------------------------------------------------
    private val bottomSheetCallback = object : BottomSheetView.BottomSheetCallback() {
        override fun onSlide(offset: Float) {}

        // Collapsing always leaves search mode, and it turns off collapse-on-back because there is
        // nothing left to collapse.
        override fun onCollapsed() {
            Logger.info("onBottomSheetCollapsed")
            AnalyticsEvents.logStationsListCollapse(requireContext())
            exitSearchMode()
            collapseBackCallback.isEnabled = false
        }

        // From here on, back collapses the sheet instead of going to earlier handlers.
        override fun onExpanded() {
            Logger.info("onBottomSheetExpanded")
            AnalyticsEvents.logStationsListExpand(requireContext())
            collapseBackCallback.isEnabled = true
        }
    }

    /**
     * Starts disabled; enterSearchMode enables it and exitSearchMode disables it.
     */
    private val exitSearchBackCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Logger.info("exitSearchModeOnBackPressed")
            exitSearchMode()
        }
    }

    /**
     * Scrolling to the top here means the list starts at its first item the next time the sheet is
     * expanded.
     */
    private val collapseBackCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Logger.info("collapseBottomSheetOnBackPressed")
            bottomSheetView.collapse()
            stationsListFragment.scrollToTop()
        }
    }

    // endregion

    // region Lifecycle

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The search bar must be bound before addStationsFragment passes it on. Both child
        // fragments must exist before any search callback can reach searchFragment.
        super.onViewCreated(view, savedInstanceState)
        Logger.debug("onViewCreated")
        setupToolbar(view)
        bindSearchBar(view)
        bindBottomSheet(view)
        addStationsFragment()
        addSearchFragment()
        registerBackCallbacks()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reclaims the action bar when shown again. While the fragment is hidden, or its sheet is
        // collapsed, back presses are not used to collapse the sheet.
        if (!hidden) (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        // Uses the sheet view's own isCollapsed rather than isBottomSheetCollapsed.
        collapseBackCallback.isEnabled = !hidden && !bottomSheetView.isCollapsed()
    }

    // endregion

    // region Search

    // -------------------------------------------------------------------------------------------
    // Search
    // -------------------------------------------------------------------------------------------

    private fun enterSearchMode() {
        Logger.debug("enterSearchMode")
        // The sheet's state is saved before switchToSearch expands it, so that exitSearchMode can
        // bring back the earlier position.
        if (!searchMode) {
            searchMode = true
            exitSearchBackCallback.isEnabled = true
            bottomSheetView.saveState()
            switchToSearch()
        }
    }

    private fun exitSearchMode() {
        Logger.debug("exitSearchMode")
        if (!searchMode) return
        searchMode = false
        exitSearchBackCallback.isEnabled = false
        // The list is shown first and the sheet restored next. Focus is cleared last; onBlur does
        // nothing, so clearing focus starts no further mode change.
        switchToStations()
        bottomSheetView.restoreState()
        searchBarView.clearFocus()
    }

    // endregion

    // region Views

    // -------------------------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------------------------

    private fun bindBottomSheet(view: View) {
        bottomSheetView = ViewCompat.requireViewById(view, R.id.bottom_sheet)
        bottomSheetView.setCallback(bottomSheetCallback)
    }

    /**
     * The dispatcher tries the most recently added enabled callback first, so collapseBackCallback
     * wins over exitSearchBackCallback when both are on. Tying both to viewLifecycleOwner removes
     * them when the view is destroyed.
     */
    private fun registerBackCallbacks() {
        val dispatcher = requireActivity().onBackPressedDispatcher
        dispatcher.addCallback(viewLifecycleOwner, exitSearchBackCallback)
        dispatcher.addCallback(viewLifecycleOwner, collapseBackCallback)
    }

    private fun bindSearchBar(view: View) {
        // Focus is the only way into search mode, and every query is passed straight to the search
        // fragment.
        searchBarView = ViewCompat.requireViewById(view, R.id.search_view)
        searchBarView.setOnSearchViewFocusListener(object : StationsSearchBarView.SearchViewFocusListener {
            override fun onQuery(query: String) {
                searchFragment.search(query)
            }

            override fun onFocus() {
                enterSearchMode()
            }

            override fun onBlur() {}
        })
    }

    private fun addSearchFragment() {
        // The search fragment stays hidden unless searchMode is still true from an earlier view of
        // this same fragment instance.
        searchFragment = getOrAddFragmentToFragment(
            host = this,
            tag = "SearchFragment",
            holderId = R.id.fragment_holder,
            type = SearchFragment::class,
            hidden = isHidden || !searchMode
        )
    }

    private fun addStationsFragment() {
        // Shares the holder with the search fragment, and it is hidden only while this fragment
        // is.
        stationsListFragment = getOrAddFragmentToFragment(
            host = this,
            tag = "StationsListFragment",
            holderId = R.id.fragment_holder,
            type = StationsListFragment::class,
            hidden = isHidden
        )
        stationsListFragment.setSearchBarView(searchBarView)
    }

    private fun setupToolbar(view: View) {
        toolbar = ViewCompat.requireViewById(view, R.id.toolbar)
        // A hidden fragment leaves the action bar alone; onHiddenChanged claims it once the
        // fragment is shown.
        if (!isHidden) {
            (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        }
    }

    // endregion

    // region Transactions

    // -------------------------------------------------------------------------------------------
    // Transactions
    // -------------------------------------------------------------------------------------------

    // A bottom sheet without a behavior counts as collapsed
    private fun isBottomSheetCollapsed(): Boolean {
        // The sheet counts as collapsed when it has no behavior at all.
        val behavior = bottomSheetView.bottomSheetBehavior
        return behavior == null || behavior.state == BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun switchToSearch() {
        Logger.debug("switchToSearch")
        currentFragment = searchFragment
        // commit is asynchronous, so the sheet starts expanding before the fragment swap takes
        // effect.
        childFragmentManager.beginTransaction()
            .show(searchFragment)
            .hide(stationsListFragment)
            .commit()
        bottomSheetView.expand()
    }

    private fun switchToStations() {
        Logger.debug("switchToStations")
        currentFragment = stationsListFragment
        childFragmentManager.beginTransaction()
            .show(stationsListFragment)
            .hide(searchFragment)
            .commit()
    }

    // endregion

    // region Animations

    // -------------------------------------------------------------------------------------------
    // Animations
    // -------------------------------------------------------------------------------------------

    private fun animateBottomSheet(enter: Boolean, onEnd: (() -> Unit)?) {
        val res: Int
        // Picks one of four slide animations from the direction and the sheet's current state. For
        // example, enter with an expanded sheet uses slide_down_in_expanded.
        if (enter && isBottomSheetCollapsed()) {
            res = R.anim.slide_down_in_collapsed
        } else if (enter && !isBottomSheetCollapsed()) {
            res = R.anim.slide_down_in_expanded
        } else if (!enter && isBottomSheetCollapsed()) {
            res = R.anim.slide_down_out_collapsed
        } else if (!enter && !isBottomSheetCollapsed()) {
            res = R.anim.slide_down_out_expanded
        } else {
            throw IllegalStateException()
        }
        val animation = AnimationUtils.loadAnimation(requireContext(), res)
        // onEnd is tied only to the sheet's animation, not to the list fragment's.
        animation.setAnimationListener(AnimationEndListener(onEnd))
        bottomSheetView.startAnimation(animation)
    }

    /**
     * Only the end event is handled, and a null onEnd means nothing runs.
     */
    class AnimationEndListener(private val onEnd: (() -> Unit)?) : AnimationListenerAdapter() {

        override fun onAnimationEnd(animation: Animation?) {
            onEnd?.invoke()
        }
    }

    // endregion

    // region Listener

    // -------------------------------------------------------------------------------------------
    // Listener
    // -------------------------------------------------------------------------------------------

    override fun onPlaceSelected(item: SearchItem) {
        // The item goes to the list before search mode ends, so the list already has it when it is
        // shown again.
        stationsListFragment.onSearchItemSelected(item)
        exitSearchMode()
    }

    override fun onStationSelected(station: Station, fuel: FuelType) {
        (requireActivity() as Callback).onStationSelected(station, fuel)
    }

    override fun onSubscriptionsRequested() {
        (requireActivity() as Callback).onSubscriptionsRequested()
    }

    override fun onContactRequested() {
        (requireActivity() as Callback).onContactRequested()
    }

    override fun setCanScrollUp(canScrollUp: Boolean) {
        // no-op
    }

    override fun onShareAppRequested() {
        (requireActivity() as Callback).onShareAppRequested()
    }

    override fun onLoadingChanged(loading: Boolean) {
        // Mirrors the list's loading state in the search bar.
        searchBarView.setLoading(loading)
    }

    override fun onScrollIdle() {
        searchBarView.hideKeyboard()
    }

    override fun onClearRequested() {
        // The first clear empties the text; a clear on text that is already blank leaves search
        // mode.
        if (searchBarView.isTextBlank()) exitSearchMode() else searchBarView.setText(null)
    }

    // endregion

    override fun canGoBack(): Boolean {
        // On tablets back is always allowed. On other devices it is allowed only once the sheet is
        // collapsed.
        return isTablet(this) || isBottomSheetCollapsed()
    }

    override fun createMapController(): MapViewController {
        val controller = super.createMapController()
        // Only on phones is the map's bottom anchored to the sheet.
        if (isPhone(this)) {
            controller.setAnchorViewBottom(bottomSheetView)
        }
        return controller
    }

    override fun isRunning(): Boolean {
        // Reports running only while the sheet has an animation that has not ended yet; the list
        // fragment's animation is not checked.
        val animation: Animation? = bottomSheetView.animation
        return animation != null && !animation.hasEnded()
    }

    override fun animate(enter: Boolean, onEnd: (() -> Unit)?) {
        Logger.debug("animate enter=$enter view=$view")
        // Both animations start together, and only the sheet's end triggers onEnd.
        stationsListFragment.animateEnter(enter)
        animateBottomSheet(enter, onEnd)
    }
}
