/*
 * Lets the user pick one bookmarked station and a fuel to set up a home-screen widget, with a
 * paywall in front for users who are not ad-free. onCreate wires the views and calls
 * initSubscriptions, whose isAdFree check leads either to loadBookmarks or to showPaywall. Loaded
 * stations go to bindBookmarks and failures go to bindError. These share the stations,
 * filteredStations, fuelType and error fields with setFuel and refreshAdapter. Tapping a station
 * calls createWidget, which saves the choice for the widget id, returns RESULT_OK and asks the
 * subclass's provider to draw the widget.
 */
package appwidget.station

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.core.AppPreferences
import app.core.StationMarkerStyler
import app.core.SubscriptionsRepository
import di.DependencyHolder
import di.inject
import di.required
import app.res.AppModule
import app.station.FuelType
import app.station.Station
import app.util.AnalyticsEvents
import app.util.execute
import app.util.ErrorMessages
import app.util.StationFilters
import com.google.android.material.chip.Chip
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import fr.sylelin.android.core.view.ErrorView
import fr.sylelin.android.core.view.FuelsGroup
import fr.sylelin.android.subscriptions.SubscriptionsDialogFragment
import fuel.SortKeyComparator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import logging.Logger
import sylelin.station.repository.StationsRepository
import stations.BookmarksRepository
import ui.BaseActivity
import widget.WidgetPreferences

/**
 * Activity used to select station in bookmarks for a widget.
 */
abstract class AbstractStationPickerActivity : BaseActivity(), CoroutineScope,
    DependencyHolder<AppModule> {

    /**
     * These are read only after inject runs in onCreate, and subscriptionsRepository is first used
     * right after that call.
     */
    private val bookmarksRepository: BookmarksRepository by required { bookmarksRepository }
    private val stationsRepository: StationsRepository by required { stationsRepository }
    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    /**
     * Created in onCreate and cancelled in onDestroy; coroutineContext reads it, so no coroutine
     * may start before onCreate; as a SupervisorJob, one failing child does not cancel the others.
     */
    private lateinit var job: Job

    private lateinit var statePreferences: AppPreferences
    private lateinit var recyclerView: RecyclerView
    private lateinit var fuelsGroupView: FuelsGroup
    private lateinit var emptyView: ErrorView
    private lateinit var onboardingView: View
    private lateinit var paywallView: ErrorView

    private lateinit var adapter: StationsAdapter
    /**
     * Set by bindError and cleared by bindBookmarks; while it is non-null, refreshAdapter leaves
     * emptyView showing the error text and retry button.
     */
    private var error: Throwable? = null
    /**
     * Null until bookmarks load and again after an error; refreshAdapter returns at once while it
     * is null or empty.
     */
    private var stations: List<Station>? = null
    /**
     * The part of stations that matches fuelType; refreshAdapter sorts it in place with
     * comparator.
     */
    private var filteredStations: MutableList<Station>? = null

    private var comparator: Comparator<Station> = SortKeyComparator()

    /**
     * UNKNOWN means no fuel is chosen; bindBookmarks replaces it with the first FuelType value
     * once stations exist.
     */
    private var fuelType: FuelType = FuelType.UNKNOWN

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Used in createWidget both for the analytics event and to push the first update to the new
     * widget.
     */
    protected abstract fun getWidgetProvider(): AppWidgetProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = SupervisorJob()
        inject(SylelinApplication.getContainer())
        setContentView(R.layout.activity_station_picker)
        // A tap on the content root closes the picker; child views that handle their own clicks
        // get them first.
        findViewById<View>(android.R.id.content)!!.setOnClickListener { onBackClick(it) }
        subscriptionsRepository.onStart(this)
        // subscriptionsObserver reruns initSubscriptions, so a purchase made from the paywall
        // moves the screen on to the bookmarks; it is removed in onDestroy.
        subscriptionsRepository.listeners.add(subscriptionsObserver)

        statePreferences = AppPreferences(this, "bookmarks")

        // -1 when the launching intent has no widget id; the value is passed to createWidget
        // unchanged.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        adapter = StationsAdapter(this, object : StationsAdapter.OnStationClickListener {
            override fun onStationClicked(station: Station) {
                createWidget(appWidgetId, station, fuelType)
            }
        })
        recyclerView = findViewById<RecyclerView>(android.R.id.list)!!
        fuelsGroupView = findViewById<FuelsGroup>(R.id.fuels)!!
        emptyView = findViewById<ErrorView>(android.R.id.empty)!!
        onboardingView = findViewById<View>(R.id.onboarding)!!
        paywallView = findViewById<ErrorView>(R.id.paywall)!!
        // NO_ID comes when no chip is checked and is ignored so the current fuel stays; chips
        // whose tag is not a FuelType are ignored too.
        fuelsGroupView.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) return@setOnCheckedChangeListener
            val chip: Chip? = group.findViewById(checkedId)
            val tag = chip?.tag
            if (tag is FuelType) {
                setFuel(tag)
            }
        }
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Marks the fuel bar as selected while the list is scrolled away from the top; the guard
        // skips the setter when the state did not change.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val canScrollUp = recyclerView.canScrollVertically(-1)
                if (fuelsGroupView.isSelected == canScrollUp) return
                fuelsGroupView.isSelected = canScrollUp
            }
        })
        // Runs before bookmarks load, so only the chip and the adapter's fuel change; refreshAdapter
        // returns early until stations are set.
        setFuel(statePreferences.fuel)
        initSubscriptions()
    }

    override fun onDestroy() {
        subscriptionsRepository.listeners.remove(subscriptionsObserver)
        job.cancel()
        super.onDestroy()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun initSubscriptions() {
        Logger.debug("initSubscriptions $subscriptionsRepository")
        // onError only logs, so the views stay as they were, with no paywall and no list.
        execute(
                block = { subscriptionsRepository.isAdFree() },
                onSuccess = { adFree -> if (adFree) loadBookmarks() else showPaywall() },
                onError = { error -> Logger.error(error, "initSubscriptions ${error.message}") })
    }

    private fun loadBookmarks() {
        Logger.debug("load")
        // Bookmarks are fetched one at a time; a null or failed station is skipped, so three
        // bookmarks with one failing give two stations, and only a failure of getStations itself
        // reaches bindError.
        execute(
                block = {
                    val bookmarks = bookmarksRepository.getStations(this)
                    val stations = ArrayList<Station>()
                    for (bookmark in bookmarks) {
                        try {
                            val station = stationsRepository.getStation(this, bookmark.id, noCache = false)
                            if (station != null) stations.add(station)
                        } catch (error: Throwable) {
                            // A cancelled load ends here instead of fetching the other bookmarks.
                            if (error is CancellationException) throw error
                            Logger.warn(error, "Can't fetch bookmark ${bookmark.id}")
                        }
                    }
                    stations
                },
                onSuccess = this::bindBookmarks,
                onError = this::bindError)
    }

    /**
     * fuelType and filteredStations must be set before refreshAdapter reads them; the filter
     * always starts again from the full stations list, so switching back to a fuel brings back its
     * stations.
     */
    private fun setFuel(fuel: FuelType) {
        Logger.debug("setFuel $fuel")
        fuelsGroupView.checkChip(fuel.viewId)
        fuelType = fuel
        filteredStations = stations?.run { StationFilters.byFuel(this, fuel.fuelId) }
        adapter.setFuelId(fuel.fuelId)
        refreshAdapter()
    }



    /**
     * Pushes the filtered, sorted stations to the adapter and shows the list, plus the empty view
     * when no station has the chosen fuel.
     */
    private fun refreshAdapter() {
        val size = stations?.size ?: 0
        Logger.debug("refresh ${this.filteredStations?.size ?: 0} stations of $size with ${comparator.javaClass.simpleName}")
        if (stations == null || stations!!.isEmpty()) {
            return
        }
        val filteredStations = this.filteredStations ?: return
        if (filteredStations.isNotEmpty()) {
            // Styling and sorting are skipped for an empty list, which still reaches the adapter
            // so old rows are cleared.
            StationMarkerStyler.updateStations(filteredStations, fuelType.fuelId)
            filteredStations.sortWith(comparator)
        }
        // The adapter gets a new list, not the same object that later sorts reorder in place.
        val data: MutableList<Station> = ArrayList()
        data.addAll(filteredStations)
        adapter.setStations(data)
        recyclerView.visibility = View.VISIBLE
        // With an error set, the message and retry button left by bindError are kept.
        if (error == null) {
            emptyView.visibility = if (filteredStations.isEmpty()) View.VISIBLE else View.GONE
            emptyView.setText(R.string.empty_bookmarks)
            emptyView.setDrawable(R.drawable.ic_no_stations)
            emptyView.setOnRetryClickListener(null)
        }
    }

    /**
     * Shown when there are no bookmarks: only the onboarding view is visible and every fuel chip
     * is disabled by the empty set.
     */
    private fun showOnboarding() {
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.VISIBLE
        paywallView.visibility = View.INVISIBLE
        fuelsGroupView.visibility = View.INVISIBLE
        emptyView.visibility = View.GONE
        fuelsGroupView.updateChipStates(FuelType.UNKNOWN, emptySet())
    }

    /**
     * The retry button here opens the subscriptions dialog; after a purchase,
     * subscriptionsObserver triggers a new isAdFree check.
     */
    private fun showPaywall() {
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.INVISIBLE
        paywallView.visibility = View.VISIBLE
        fuelsGroupView.visibility = View.INVISIBLE
        emptyView.visibility = View.GONE
        fuelsGroupView.updateChipStates(FuelType.UNKNOWN, emptySet())
        paywallView.setOnRetryClickListener {
            SubscriptionsDialogFragment()
                    .show(supportFragmentManager, "SubscriptionsDialogFragment")
        }
    }

    /**
     * An empty list resets the fuel and shows onboarding; otherwise it shows the list and fuel bar
     * before refreshing the rows and chips.
     */
    private fun bindBookmarks(stations: List<Station>) {
        Logger.info("bindBookmarks ${stations.size}")
        this.stations = stations.toMutableList()
        error = null
        filteredStations = this.stations?.run { StationFilters.byFuel(this, fuelType.fuelId) }
        if (stations.isEmpty()) {
            fuelType = FuelType.UNKNOWN
            showOnboarding()
        } else {
            if (fuelType == FuelType.UNKNOWN) {
                fuelType = FuelType.values().first()
            }
            onboardingView.visibility = View.GONE
            paywallView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            fuelsGroupView.visibility = View.VISIBLE
            refreshAdapter()
            // A chip is enabled for each fuel found in any station's prices; for example, stations
            // priced only for two fuels enable just those two chips.
            val enabledChipIds = HashSet<Int>()
            stations.forEach {
                it.prices?.forEach { price ->
                    val chipId = FuelType.fromId(price.fuelId).viewId
                    enabledChipIds.add(chipId)
                }
            }
            fuelsGroupView.updateChipStates(fuelType, enabledChipIds)
        }
    }

    /**
     * stations is cleared, so fuel changes do nothing until a retry succeeds; retry calls
     * loadBookmarks directly, without a new isAdFree check.
     */
    private fun bindError(error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
        Logger.error(error, error.message)
        stations = null
        this.error = error
        emptyView.visibility = View.VISIBLE
        emptyView.setText(ErrorMessages.message(error))
        emptyView.setDrawable(ErrorMessages.drawable(error))
        emptyView.setOnRetryClickListener { loadBookmarks() }
        emptyView.setButtonText(R.string.error_retry)
        recyclerView.visibility = View.INVISIBLE
        onboardingView.visibility = View.GONE
        paywallView.visibility = View.GONE
        fuelsGroupView.visibility = View.INVISIBLE
    }

    /**
     * Kept as one lambda instance so that onDestroy removes the same object that onCreate added.
     */
    private val subscriptionsObserver = { initSubscriptions() }

    /**
     * Station and fuel are saved for the widget id before the result and the update, so the
     * provider's onUpdate can read them; finish only schedules the close, so the update call after
     * it still runs.
     */
    private fun createWidget(appWidgetId: Int, station: Station, fuel: FuelType) {
        Logger.debug("createWidget $appWidgetId $station $fuel")
        AnalyticsEvents.logWidgetCreate(this, station, fuel, getWidgetProvider())
        WidgetPreferences().apply {
            setStationId(this@AbstractStationPickerActivity, appWidgetId, station.id)
            setFuelType(this@AbstractStationPickerActivity, appWidgetId, fuel)
        }
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        })
        finish()
        AppWidgetManager.getInstance(this).apply {
            getWidgetProvider().onUpdate(this@AbstractStationPickerActivity, this, intArrayOf(appWidgetId))
        }
    }
}
