/*
 * Drives MainActivity's paths tab through a route search and checks what it shows against the
 * answers StationServer gives for the same route. Each test first calls route(), which opens the
 * tab, picks both places and waits until the first station row has a name. serverPath() then asks
 * the server directly with a random User-Token on each call, so the expected list and the app's
 * list come from the same server data. The options dialog and the fuel chip make the tab search
 * again, and the last test repeats searches until the quota message shows.
 */
package fr.sylelin.android

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.AppPreferences
import app.station.FuelType
import app.util.FormatUtils
import com.google.android.material.chip.Chip
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fr.sylelin.android.core.view.ErrorView
import host.StartScreen
import java.net.URL
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StationServer

/** The paths tab (J4) on the stand-in server: the stations along a route, its options and its quota. */
@RunWith(StartScreen.Host::class)
class PathsTabTest {

    private lateinit var activity: MainActivity
    /**
     * Getters rather than stored values: each access looks the fragment and its views up again, so
     * they follow whatever the fragment managers hold after the tab reloads.
     */
    private val paths: Fragment get() = activity.tabFragment("PathsFragment")
    /**
     * The !! fails the test at once if no child fragment carries that tag.
     */
    private val stations: View get() = paths.childFragmentManager.findFragmentByTag("PathStationsListFragment")!!.requireView()
    private val list: RecyclerView get() = stations.requireViewById(android.R.id.list)
    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    /** The server's own answer for the route from Nantes to Saint-Nazaire, asked by another client. */
    private fun serverPath(exclude: String? = null): JsonObject {
        // The exclude parameter is added only when given, so serverPath() asks for the plain route
        // and serverPath("toll") ends the URL with &exclude=toll.
        val url = URL(StationServer.shared().baseUrl() + "path?origin=47.2184,-1.5536&destination=47.2735,-2.2138" + (exclude?.let { "&exclude=$it" } ?: ""))
        val connection = url.openConnection().apply { setRequestProperty("User-Token", UUID.randomUUID().toString()) }
        // Reads the whole body as text and parses it as one JSON object; a body that is not an
        // object throws and fails the test.
        return JsonParser.parseString(connection.getInputStream().reader().readText()).asJsonObject
    }

    /** The route's stations as the list should show them: those selling the tab's fuel (diesel unless chosen). */
    private fun JsonObject.stationsSelling(fuelId: Int = 1) = this["stations"].asJsonArray.map { it.asJsonObject }
        .filter { station -> station["prices"].asJsonArray.any { it.asJsonObject["fuelId"].asInt == fuelId } }
        .map { it["name"].asString }

    /**
     * Waits for a first row whose name is non-empty, so the later assertions see a loaded list
     * rather than one still empty.
     */
    private fun route() {
        activity = launchMain(R.id.navigation_paths)
        val bar = paths.requireView()
        paths.pickPlace(bar.requireViewById(R.id.path_origin), "Nant", "Nantes")
        paths.pickPlace(bar.requireViewById(R.id.path_destination), "Saint-Naz", "Saint-Nazaire")
        waitUntil("the route's stations") { list.stationRows().firstOrNull()?.name?.isNotEmpty() == true }
    }

    /** The route options (avoid tolls, motorways, ferries) from the tab's menu, with the options at the positions checked. */
    private fun routeOptions(vararg checked: Int) {
        // Clicking OK with no position checked, as routeOptions() with no arguments does, still
        // confirms the dialog; the quota test relies on this to run another search.
        shadowOf(activity).clickMenuItem(R.id.menu_path_options)
        // The cast fails unless the latest dialog is an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        checked.forEach { dialog.listView.performItemClick(dialog.listView, it, it.toLong()) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles so the work posted by the OK click runs before the caller checks anything.
        idle()
    }

    @Test
    fun aRouteBetweenTwoPlacesListsTheStationsAlongItWithItsDurationAndLength() {
        route()

        val answer = serverPath()
        val rows = list.stationRows()
        // Compares names in order, so the app must keep the server's station order and keep
        // exactly the stations with a fuel id 1 price.
        assertEquals(answer.stationsSelling(), rows.map { it.name })
        rows.forEach { assertTrue(it.toString(), it.price.isNotEmpty() && it.distance.isNotEmpty()) }
        val bar = paths.requireView()
        assertEquals(FormatUtils.formatDuration(activity, answer["duration"].asLong), text(bar, R.id.path_summary_duration))
        assertEquals(FormatUtils.formatDistance(activity, answer["distance"].asLong), text(bar, R.id.path_summary_distance))
        // The app has run one search by now, so the quota reads PATH_LIMIT - 1 out of PATH_LIMIT.
        assertEquals(activity.getString(R.string.path_quota, StationServer.PATH_LIMIT - 1, StationServer.PATH_LIMIT), text(stations, R.id.path_quota))
    }

    @Test
    fun avoidingTollsAsksTheServerForThatRouteAndTheListFollowsIt() {
        route()
        // Names before the option change, used below to show that avoiding tolls gives a different
        // list.
        val before = list.stationRows().map { it.name }

        // Position 0 is the first option, avoiding tolls.
        routeOptions(0)

        val answer = serverPath(exclude = "toll").stationsSelling()
        waitUntil("the route without tolls") { list.stationRows().map { it.name } == answer }
        // Without this check the wait above could pass on a route that never changed.
        assertNotEquals(before, answer)
    }

    @Test
    fun aFuelChipListsTheRouteStationsSellingThatFuelAtItsPrices() {
        route()
        // Read before the click: a lookup from station name to SP98 price, used for each row
        // below.
        val sp98 = dataFilePrices(6)

        stations.requireViewById<Chip>(R.id.fuel_sp98).performClick()

        waitUntil("the SP98 stations") { list.stationRows().map { it.name } == serverPath().stationsSelling(6) }
        // Guards against the SP98 list matching the diesel one, which would let the wait pass
        // without the chip doing anything.
        assertNotEquals(serverPath().stationsSelling(), list.stationRows().map { it.name })
        list.stationRows().forEach { assertEquals(sp98[it.name], it.price.toDoubleOrNull()) }
        // The chosen fuel is stored in the preferences named "paths".
        assertEquals(FuelType.SP98, AppPreferences(activity, "paths").fuel)
    }

    @Test
    fun pastThePathLimitTheQuotaMessageShows() {
        route()
        val error = stations.requireViewById<ErrorView>(android.R.id.empty)
        // route() used one search, so after each further search the quota counts from PATH_LIMIT -
        // 2 down to 0; with a limit of 5 the loop waits for 3, 2, 1 and then 0 left.
        for (left in StationServer.PATH_LIMIT - 2 downTo 0) {
            routeOptions()
            waitUntil("$left routes left") { text(stations, R.id.path_quota) == activity.getString(R.string.path_quota, left, StationServer.PATH_LIMIT) }
        }

        // One search past the limit.
        routeOptions()

        waitUntil("the quota message") { error.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_pathQuota), text(error, R.id.error_message))
        // The quota line is hidden while the error is shown.
        assertEquals(View.GONE, stations.requireViewById<View>(R.id.path_quota).visibility)
    }
}
