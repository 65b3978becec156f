/*
 * Shows place search results in a RecyclerView and reports selection, loading state and scroll
 * position to a parent fragment through SearchListener. A non-empty query fetches cities and
 * addresses, merges them into an ordered set and binds them into the shared places list that the
 * adapter reads. A null or empty query instead lists search history and cities from a bundled JSON
 * resource. The coroutine context joins the Main dispatcher with a job that is created in
 * onViewCreated and cancelled in onDestroyView, and bindPlaces and bindError touch recyclerView,
 * so results can only be bound once the view exists.
 */
package search.view

import android.location.Address
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.res.AppModule
import ui.DividerItemDecoration
import app.util.ErrorMessages
import app.util.execute
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import di.DependencyDelegates
import di.DependencyHolder
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.R
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import search.adapter.PlaceAdapter
import search.model.CityEntry
import search.model.SearchItem
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

class SearchFragment : Fragment(R.layout.fragment_search), DependencyHolder<AppModule>, CoroutineScope {

    //region Attributes
    private lateinit var job: Job
    /**
     * Reads the lateinit job, so accessing the context before onViewCreated throws; each new view
     * gets a fresh SupervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    private lateinit var adapter : PlaceAdapter
    private lateinit var recyclerView : RecyclerView

    private var snackbar: Snackbar? = null
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // Null until the first scroll event, so the first onScrolled always reports to the
        // listener.
        private var lastCanScrollUp: Boolean? = null

        // Called for every change of scroll state, since newState is not inspected.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            listener?.onScrollIdle()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A direction of -1 checks upward scrolling; only changes are forwarded, so scrolling
            // down from the top reports true once and then nothing until the top is reached again.
            val canScrollUp = recyclerView.canScrollVertically(-1)
            if (lastCanScrollUp == canScrollUp) {
                return
            }
            lastCanScrollUp = canScrollUp
            listener?.setCanScrollUp(canScrollUp)
        }
    }
    private var query: String? = null

    //endregion
    //region Dependencies
    private val citiesRepository by DependencyDelegates.required(this) { citiesRepository }
    private val addressRepository by DependencyDelegates.required(this) { addressRepository }
    private val searchHistoryRepository by DependencyDelegates.required(this) { searchHistoryRepository }
    //endregion
    //region Properties & delegates

    private val listener: SearchListener? get() = parentFragment as? SearchListener

    /**
     * The adapter holds this same list, so bindPlaces mutates it in place rather than replacing
     * it, and item positions index into it directly.
     */
    private val places = mutableListOf<SearchItem>()
    //endregion

    init {
        // Without this the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true)
    }

    //region Create / View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("onCreate")
        // Must run before any of the repository delegates is read.
        DependencyDelegates.inject(this, SylelinApplication.getContainer())
        adapter = PlaceAdapter(
            requireContext(),
            places,
            onItemSelected = { position -> onPlaceSelected(places[position]) },
            autocompleteListener = null
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_search, menu)
    }

    override fun onDestroyView() {
        Timber.i("onDestroyView")
        // Cancels the job behind coroutineContext; onViewCreated creates a new one.
        job.cancel()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Resets the list so it starts at the top when shown again.
            recyclerView.scrollToPosition(0)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_clear -> {
                listener?.onClearRequested()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Remove the about menu
        menu.removeGroup(R.id.group_menu_about)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.i("onViewCreated")
        job = SupervisorJob()
        setupRecyclerView(view)
        // A null query fills the list with history and default cities.
        search(null)
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = ViewCompat.requireViewById(view, android.R.id.list)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL, false, false))
        recyclerView.addOnScrollListener(scrollListener)

    }
    //endregion


    //region Search

    /**
     * Search for places with the given query
     */
    fun search(query: String?) {
        Timber.i("search '$query'")
        this.query = query
        // The loading state started here is ended by bindPlaces or bindError, on both the query
        // path and the clearResults path.
        listener?.onLoadingChanged(true)
        snackbar?.dismiss()
        // An empty string is handled like null, so search("") also ends in clearResults.
        val what = if (query.isNullOrEmpty()) null else query
        if (what == null) {
            clearResults()
            return
        }
        execute(
            {
                // fetch cities and addresses and merge the results
                val cities = fetchCities(what)
                // Each fetch returns an empty list on failure, so one failing repository still
                // yields the other's results, and both failing leads to the no-results item.
                val addresses = fetchAddresses(what)
                // The set drops items that are equal by SearchItem's equals and, being insertion
                // ordered, keeps cities ahead of addresses.
                val results = mutableSetOf<SearchItem>()
                results.addAll(cities)
                results.addAll(addresses)
                results
            },
            ::bindPlaces,
            ::bindError
        )
    }

    /**
     * A search item was selected
     */
    private fun onPlaceSelected(searchItem: SearchItem) {
        Timber.d("onSearchItemSelected $searchItem")
        listener?.onPlaceSelected(searchItem)
        // The listener hears about every selected item, but only Place items are written to the
        // history.
        if (searchItem is SearchItem.Place){
            execute(
                {
                    searchHistoryRepository.addPlace(requireContext(), searchItem)
                },
                { /* nothing */ },
                {
                    Timber.e(it, "AddPlace ${it.message}")
                }
            )
        }
    }

    /**
     * Fetch places from the cities repository
     */
    private suspend fun fetchCities(query: String): List<SearchItem.Place> = tryOrElse({
        citiesRepository
            .find(requireContext(), query)
            .map { it.toPlace() }
    }, {
        emptyList()
    })

    /**
     * Fetch addresses from the address repository, and map them to places
     */
    private suspend fun fetchAddresses(query: String): List<SearchItem> = tryOrElse({
        addressRepository
            .getAddress(requireContext(), query)
            .map { it.toPlace() }
    }, {
        emptyList()
    })


    //endregion
    //region bindings

    private fun bindError(error: Throwable) {
        Timber.e(error, "bindError $error")
        val message = ErrorMessages.message(error)
        snackbar?.dismiss()
        // An indefinite snackbar stays visible until the next search or error dismisses it.
        snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE).also { it.show() }
        listener?.onLoadingChanged(false)
    }

    private fun bindPlaces(collection: Collection<SearchItem>) {
        Timber.v("bindPlaces ${collection.size}")
        places.clear()
        // An empty result shows the no-results row followed by the hint row instead of a blank
        // list.
        if (collection.isEmpty()) {
            places.add(SearchItem.NoResultsItem)
            places.add(SearchItem.HintItem)
        } else {
            places.addAll(collection)
        }

        adapter.notifyDataSetChanged()
        listener?.onLoadingChanged(false)
        recyclerView.scrollToPosition(0)

    }

    private fun clearResults() {
        Timber.v("clearResults")

        places.clear()
        execute(
            {
                // The no-results row comes first, then history, then default cities; the set drops
                // default cities that equal a history entry.
                mutableSetOf<SearchItem>().apply {
                    add(SearchItem.NoResultsItem)
                    addAll(searchHistoryRepository.loadHistory(requireContext()))
                    addAll(loadDefaultCities())
                }
            },
            this::bindPlaces,
            this::bindError
        )
    }

    /**
     * Parses a JSON array of CityEntry from a raw resource and maps each to a Place; the reader is
     * closed by use even if parsing fails.
     */
    private fun loadDefaultCities() =
        InputStreamReader(resources.openRawResource(R.raw.default_cities))
            .use { reader ->
                val entries: ArrayList<CityEntry> = GsonBuilder()
                    .apply { disableHtmlEscaping() }
                    .create()
                    .fromJson(
                        reader,
                        object : TypeToken<ArrayList<CityEntry>>() {}.type
                    )
                entries
            }
            .map { it.toPlace() }

    //endregion
    //region Helpers
    private suspend fun <T> tryOrElse(block: suspend () -> T, fallback: () -> T): T {
        return try {
            // Any throwable is logged and replaced by the fallback value.
            block()
        } catch (e: Throwable) {
            Timber.e(e)
            fallback()
        }
    }

    /**
     * With subThoroughfare "12", thoroughfare "Main St" and featureName "12", the description "12
     * Main St" contains the feature name, so it becomes the title and locality the subtitle. With
     * featureName "Town Hall" and locality "Lyon", the description grows to "12 Main St, Lyon" and
     * becomes the subtitle under the title "Town Hall".
     */
    private fun Address.toPlace(): SearchItem.Place {
        val description = StringBuilder()
        if (!subThoroughfare.isNullOrEmpty()) {
            description.append(subThoroughfare).append(" ")
        }
        if (!thoroughfare.isNullOrEmpty()) {
            description.append(thoroughfare)
        }
        val title: String
        val subtitleString: String
        if (description.contains(featureName)) {
            title = description.toString()
            subtitleString = locality
        } else {
            // The comma is only added when both a street and a locality are present.
            if (!thoroughfare.isNullOrEmpty() && !locality.isNullOrEmpty()) {
                description.append(", ")
            }
            if (!locality.isNullOrEmpty()) {
                description.append(locality)
            }
            title = featureName
            subtitleString = description.toString()
        }

        // When title and subtitle come out equal, subAdminArea or else the first address line is
        // used, and the !! throws if both are null.
        val subtitle = if (title == subtitleString) (subAdminArea ?: getAddressLine(0))!! else subtitleString

        return SearchItem.Place(title, subtitle, latitude, longitude)
    }

    //endregion
    interface SearchListener {
        fun onPlaceSelected(place: SearchItem)
        fun onClearRequested()
        fun onLoadingChanged(loading: Boolean)
        fun onScrollIdle()
        fun setCanScrollUp(canScrollUp: Boolean)
    }

}
