/*
 * Drives the app's car screens with the car testing library. locate grants the location
 * permissions and sets the car's position, start creates and resumes a session from the service,
 * and await polls until the top screen has returned the template wanted. Each test compares the
 * rows shown with stations fetched straight from the repository at the car's position, sorted as
 * the screen should sort them. Calling locate before start puts the stations list first; without
 * it the permission screen comes first.
 */
package app.auto

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.core.NumberFormats
import app.station.FuelType
import app.station.PatchedPrice
import app.station.Station
import com.google.android.gms.maps.model.LatLng
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.auto.SylelinAppService
import host.StartScreen
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StationServer

/** The car host binds SylelinAppService and shows its session's screens (the app-testing host under Robolectric). */
@RunWith(StartScreen.Host::class)
class StationsListScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val carContext = TestCarContext.createCarContext(app).apply {
        updateHandshakeInfo(HandshakeInfo("host", CarAppApiLevels.getLatest()))
    }
    /**
     * Records the screens pushed and popped; top is the one whose templates the tests read.
     */
    private val screens = carContext.getCarService(TestScreenManager::class.java)
    /**
     * The fixed position every expected distance and order is computed from.
     */
    private val car = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.213857; longitude = -1.555287 }
    private val done = object : OnDoneCallback {}

    private fun locate() {
        // Tests call this before start, or before answering the permission request, so the app
        // finds both the permission and a last known GPS fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, car)
    }

    private fun start() {
        // Building through Robolectric runs the service's onCreate before it is asked for a
        // session.
        val session = Robolectric.buildService(SylelinAppService::class.java).create().get().onCreateSession()
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED // the app, shown by the host
        screens.top.invalidate() // the host asks for its first template
    }

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper so posted work runs and returns
     * the first non-null value; otherwise it sleeps 10 ms so that loads on other threads can
     * finish.
     */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing shown in time on ${screens.top}" }
            Thread.sleep(10)
        }
    }

    /** The template the host last got from the top screen. */
    private inline fun <reified T : Template> shown(): T = await {
        // Only templates from the current top screen count, and as? gives null for another
        // template type. await therefore keeps waiting until a screen just pushed has answered
        // with the type asked for.
        carContext.getCarService(TestAppManager::class.java).templatesReturned.lastOrNull { it.first == screens.top }?.second as? T
    }

    /**
     * A template with no item list yet also gives null, which keeps await polling.
     */
    private fun rows(): List<Row> = await { shown<PlaceListMapTemplate>().itemList?.items?.map { it as Row } }

    private fun price(station: Station, fuel: FuelType) = station.prices!!.first { it.fuelId == fuel.fuelId }

    /** The stations the server has near the car, with a price for the fuel. */
    private fun near(fuel: FuelType): List<Station> = runBlocking {
        // Asked with noCache set to true. The filter keeps only the stations that have a price for
        // the fuel.
        SylelinApplication.getContainer().stationsRepository.getStationsNear(app, LatLng(car.latitude, car.longitude), true)
    }.filter { s -> s.prices!!.any { it.fuelId == fuel.fuelId } }

    private fun Station.distance() = distanceTo(car.latitude, car.longitude)

    private fun choose(action: Int, index: Int) {
        // In the tests below, action 0 of the strip opens the fuel list and action 1 the sort
        // list. The index is then selected in the list that the pushed screen shows.
        shown<PlaceListMapTemplate>().actionStrip!!.actions[action].onClickDelegate!!.sendClick(done)
        shown<ListTemplate>().singleList!!.onSelectedDelegate!!.sendSelected(index, done)
    }

    @Test
    fun theFirstScreenListsTheStationsNearTheCarWithTheirPricesNearestFirst() {
        // The price is reported before start, so one of the rows must show it, as the last
        // assertion checks.
        runBlocking { SylelinApplication.getContainer().stationsRepository.reportPrice(app, 44000103L, PatchedPrice(1, Date(), 1.499)) }
        locate()
        start()

        val rows = rows()
        val expected = near(FuelType.B7).sortedBy { it.distance() }
        assertEquals(expected.map { it.name }, rows.map { it.title.toString() })
        val format = NumberFormats.instance.euroCurrencyThreeDecimals()
        // Each row's first text starts with the price to three decimals, or Out of stock, followed
        // by a bullet. The marker label is the 1-based position, so the third row is labelled 3.
        expected.zip(rows).forEachIndexed { i, (station, row) ->
            val price = price(station, FuelType.B7)
            val text = if (price.hasShortage()) "Out of stock" else format.format(price.effectiveValue)
            assertTrue(row.texts[0].toString(), row.texts[0].toString().startsWith("$text • "))
            assertEquals("${i + 1}", row.metadata!!.place!!.marker!!.label.toString())
        }
        assertTrue(rows.any { it.texts[0].toString().startsWith(format.format(1.499)) })
    }

    @Test
    fun anotherFuelChosenInFuelScreenListsItsStationsAndPrices() {
        locate()
        start()
        rows()

        // The fuel list is expected in FuelType.values() order, so the enum index selects SP95.
        choose(action = 0, index = FuelType.values().indexOf(FuelType.SP95))
        shown<MessageTemplate>().actions[0].onClickDelegate!!.sendClick(done)
        // After the message's action, the fuel list is expected back with index 1 selected; pop
        // then returns to the stations list.
        assertEquals(1, shown<ListTemplate>().singleList!!.selectedIndex)
        screens.pop()

        val expected = near(FuelType.SP95).sortedBy { it.distance() }
        val rows = rows()
        assertEquals(expected.map { it.name }, rows.map { it.title.toString() })
        val format = NumberFormats.instance.euroCurrencyThreeDecimals()
        assertEquals(expected.map { format.format(price(it, FuelType.SP95).effectiveValue) }, rows.map { it.texts[0].toString().substringBefore(" • ") })
    }

    @Test
    fun priceChosenInSortScreenPutsTheCheapestFirst() {
        locate()
        start()
        rows()

        // Index 2 of the sort list. The expected order puts the lowest price first and breaks ties
        // by distance.
        choose(action = 1, index = 2)
        screens.pop()

        val expected = near(FuelType.B7).sortedWith(compareBy({ price(it, FuelType.B7).effectiveValue }, { it.distance() }))
        assertEquals(expected.map { it.name }, rows().map { it.title.toString() })
    }

    @Test
    fun withoutTheLocationPermissionPermissionScreenComesFirst() {
        start()
        assertTrue(screens.top is PermissionScreen)

        shown<MessageTemplate>().actions[0].onClickDelegate!!.sendClick(done)
        shadowOf(Looper.getMainLooper()).idle()
        val request = carContext.lastPermissionRequestInfo!!
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.permissionsRequested)
        locate()
        // Permission and position are set before the listener hears the result, which has nothing
        // rejected.
        request.listener.onRequestPermissionsResult(request.permissionsRequested, emptyList())

        assertTrue(screens.top is StationsListScreen)
        // B7 is the fuel listed when none was chosen, as the first test also assumes.
        assertEquals(near(FuelType.B7).size, rows().size)
    }

    @Test
    fun aRowOpensStationScreenWithThatStation() {
        locate()
        start()
        val row = rows()[1]

        row.onClickDelegate!!.sendClick(done)

        val station = shown<PaneTemplate>()
        assertTrue(screens.top is StationScreen)
        assertEquals(row.title.toString(), station.title.toString())
        assertEquals("Diesel", station.pane.rows[1].title.toString())
    }

    /**
     * Held in the companion, so every test of the class reaches the same shared server.
     */
    companion object {
        /** One stand-in server for the test run; the app's base URL points at it. */
        private val server = StationServer.shared()
    }
}
