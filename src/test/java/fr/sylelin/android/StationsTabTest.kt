/*
 * Drives the stations tab of MainActivity against the shared StationServer and reads the list
 * through its RecyclerView adapter, binding each row the way the list binds it. The helpers here
 * open the filters dialog from the menu, tick chips and confirm. Each test then polls with
 * waitUntil, because the app loads its data off the main thread. The error test points the app's
 * HTTP client at a closed port and only later starts a server there, so leaveClient must run after
 * every test to give the next test the shared client again.
 */
package fr.sylelin.android

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import app.core.AppPreferences
import app.station.FuelType
import app.stations.StationListAdapter
import com.google.gson.JsonParser
import fr.sylelin.android.core.view.ErrorView
import host.StartScreen
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.StationServer

/** The stations tab (J2) on the stand-in server: sort and filters dialog, place search, error and retry, a station's details. */
@RunWith(StartScreen.Host::class)
class StationsTabTest {

    /** Back to the run's stand-in server after a test that pointed the app elsewhere. */
    @After
    fun leaveClient() = StandIn.newClient()

    /**
     * The fragment is looked up by tag on every call, so a call made after a place search returns
     * the list that is attached at that moment.
     */
    private fun MainActivity.list(): RecyclerView =
        tabFragment("StationsListFragment").requireView().requireViewById<RecyclerView>(android.R.id.list)

    /**
     * The wait also needs a name in the first row, because stationRows reads a hidden name as an
     * empty string, and a row bound before its station arrives would otherwise count as loaded.
     */
    private fun MainActivity.loadedList(): RecyclerView = list().also { list ->
        waitUntil("the stations") { list.stationPositions().isNotEmpty() && list.stationRows().first().name.isNotEmpty() }
    }

    /** Opens the filters from the search bar's item, lets the user set them, and applies them. */
    private fun MainActivity.filter(choose: (View) -> Unit) {
        // clickMenuItem dispatches the item as the options menu would; idle lets the dialog
        // fragment commit before it is looked up by tag.
        shadowOf(this).clickMenuItem(R.id.menu_filters)
        idle()
        val dialog = tabFragment("StationsFiltersDialog") as DialogFragment
        val view = dialog.requireView()
        choose(view)
        // Confirms with the dialog's positive button, then idles so the dismissal and the filter
        // change run before the caller starts polling.
        view.requireViewById<View>(R.id.buttonPanel).requireViewById<View>(android.R.id.button1).performClick()
        idle()
    }

    private fun View.check(id: Int) {
        // This sets isChecked rather than clicking, so a chip that is already checked stays
        // checked instead of toggling off.
        requireViewById<Chip>(id).isChecked = true
    }

    @Test
    fun sortingByPriceOrDistanceOrdersTheListAndATappedStationOpensItsDetails() {
        val activity = launchMain()
        val list = activity.loadedList()

        activity.filter { it.check(R.id.menu_sort_price) }
        // The list reference from before stays usable here, since applying a filter changes the
        // list's contents and not the RecyclerView.
        waitUntil("the cheapest first") { list.stationRows().map { it.price }.let { it == it.sorted() } }
        val byPrice = list.stationRows()

        activity.filter { it.check(R.id.menu_sort_location) }
        waitUntil("the nearest first") { list.stationRows().map { it.metres }.let { it == it.sorted() } }
        // The two orders must differ; otherwise a fixture already sorted both ways would pass both
        // waits without either sort doing anything.
        assertNotEquals(byPrice, list.stationRows())

        // row() binds a fresh holder, so this click goes through the adapter's own click handling
        // for the first station.
        list.row(list.stationPositions().first()).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("StationDetailsFragment")!!.isVisible)
    }

    @Test
    fun aServicesFilterLeavesTheMatchingStationsAndTheClearFiltersCardBringsThemBack() {
        // Maps each station name to its servicesMask, read from the same file the server serves,
        // so the expectations follow the fixture.
        val masks = JsonParser.parseString(Files.readString(Path.of("stubs/server/stations.json"))).asJsonArray
            .associate { it.asJsonObject["name"].asString to it.asJsonObject["servicesMask"].asInt }
        val serviceChips = listOf(R.id.services_h24, R.id.services_carWash, R.id.services_manualCarWash, R.id.services_compressedAir,
            R.id.services_vacuum, R.id.services_adBlueCan, R.id.services_adBluePump, R.id.services_truckTrack)
        val activity = launchMain()
        val list = activity.loadedList()
        val all = list.stationRows().map { it.name }

        activity.filter { it.check(R.id.services_carWash) }
        // The expected list keeps the unfiltered order and holds the names whose mask has bit 0b10
        // set, the bit this test pairs with the car-wash chip.
        val withCarWash = all.filter { masks[it]!! and 0b10 != 0 }
        waitUntil("the stations with a car wash") { list.stationRows().map { it.name } == withCarWash }
        // Guards against a trivial pass: the filter must drop some stations but not all of them.
        assertTrue(withCarWash.size in 1 until all.size)

        activity.filter { view -> serviceChips.forEach { view.check(it) } }
        // With every service chip ticked, no fixture station matches, and the list holds only the
        // item of view type 4 that the test treats as the clear-filters card.
        waitUntil("the clear filters card alone") { list.stationRows().isEmpty() && list.adapter!!.getItemViewType(0) == 4 }
        // Position 0 is that card, and its button2 clears the filters.
        list.row(0).requireViewById<View>(android.R.id.button2).performClick()
        waitUntil("every station back") { list.stationRows().map { it.name } == all }
    }

    @Test
    fun aFuelChipListsThatFuelsPricesAndIsKept() {
        val activity = launchMain()
        val list = activity.loadedList()
        // Takes the file's prices for fuelId 6, which the wait below pairs with the SP98 chip.
        val sp98 = dataFilePrices(6)

        activity.tabFragment("StationsListFragment").requireView().requireViewById<Chip>(R.id.fuel_sp98).performClick()

        waitUntil("the SP98 prices") { list.stationRows().let { rows -> rows.isNotEmpty() && rows.all { it.price.toDoubleOrNull() == sp98[it.name] } } }
        // The chosen fuel is stored in AppPreferences, so a new instance read afterwards sees
        // SP98.
        assertEquals(FuelType.SP98, AppPreferences(activity, null).fuel)
    }

    @Test
    fun aRowBoundAgainForAFuelItsStationLacksShowsNothingOfItsPrice() {
        val list = launchMain().loadedList()
        val adapter = list.adapter as StationListAdapter
        // Binds each station position to find the one named Relais Erdre, because positions depend
        // on the fixture and on the cards that are shown.
        val erdre = list.stationPositions().first { list.row(it).requireViewById<TextView>(R.id.station_name).text == "Relais Erdre" }
        // View type 1 is a station row, and this one holder is bound twice, as a recycled row
        // would be.
        val holder = adapter.createViewHolder(list, 1)
        adapter.bindViewHolder(holder, erdre)

        // Relais Erdre sells no LPG.
        adapter.setFuelId(FuelType.LPG.fuelId)
        // Rebinding the same holder checks that the bind hides the views an earlier bind made
        // visible, rather than only leaving them unset.
        adapter.bindViewHolder(holder, erdre)
        for (view in listOf(R.id.price_value, R.id.price_icon, R.id.services_adBlue, R.id.station_freshness, R.id.shortage_patch_notice)) {
            assertEquals(View.GONE, holder.itemView.requireViewById<View>(view).visibility)
        }
        // The row must also not be dimmed.
        assertEquals(1f, holder.itemView.alpha)
    }

    @Test
    fun aSearchedCityListsTheStationsAroundIt() {
        val activity = launchMain()
        activity.loadedList()
        val stations = activity.tabFragment("StationsFragment")
        stations.pickPlace(stations.requireView().requireViewById(R.id.search_editview), "Saint-Naz", "Saint-Nazaire")

        val list = activity.list()
        waitUntil("the stations around it") { list.stationRows().firstOrNull()?.name == "Relais Saint-Herblain" }
        val rows = list.stationRows()
        assertEquals(rows.map { it.metres }.sorted(), rows.map { it.metres })
        // metres is derived from the row's text, so "41,3 km" reads as 41300 and passes this
        // check.
        assertTrue(rows.first().metres > 40_000)
    }

    @Test
    fun aServerErrorShowsTheErrorViewAndRetryLoadsThePlaceWhoseLoadFailed() {
        // Binds port 0 to get a free port and closes it at once, so connections to that port are
        // refused until a StationServer opens on it.
        val port = ServerSocket(0).use { it.localPort }
        StandIn.newClient("http://127.0.0.1:$port/")
        val activity = launchMain()
        val error = activity.tabFragment("StationsListFragment").requireView().requireViewById<ErrorView>(android.R.id.empty)
        waitUntil("the error") { error.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_network), error.requireViewById<TextView>(R.id.error_message).text.toString())
        val stations = activity.tabFragment("StationsFragment")
        stations.pickPlace(stations.requireView().requireViewById(R.id.search_editview), "Saint-Naz", "Saint-Nazaire")
        // The search for the place fails as well, leaving the error shown, so the retry below has
        // to reload that place.
        waitUntil("the place's error") { error.visibility == View.VISIBLE }

        // The server opens on the port the client already targets, so the retry reaches it without
        // a new client.
        val server = StationServer(Path.of("stubs/server/stations.json"), port)
        try {
            error.requireViewById<View>(R.id.error_button).performClick()
            val list = activity.loadedList()
            assertEquals(View.GONE, error.visibility)
            // Around Saint-Nazaire, as the search that failed asked.
            assertEquals("Relais Saint-Herblain", list.stationRows().first().name)
            assertTrue(list.stationRows().first().metres > 40_000)
        } finally {
            // Stopped in finally so the port and server are released even when an assertion fails.
            server.stop()
        }
    }
}
