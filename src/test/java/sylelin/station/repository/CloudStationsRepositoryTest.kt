/*
 * Exercises CloudStationsRepository against one local StationServer shared by the whole run. The
 * server is reset to its data file before each test, so a price reported in one test does not
 * carry into another. The tests cover stations near a point, stations inside a box and a path with
 * its rate-limit figures. They also cover reporting a price, posting feedback, a 404 surfacing as
 * HttpException, and a request built under a Turkish locale.
 */
package sylelin.station.repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.feedback.StationFeedback
import app.station.PatchedPrice
import app.station.Place
import app.station.RouteOption
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import fr.sylelin.android.StandIn
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import retrofit2.HttpException
import server.StationServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudStationsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = CloudStationsRepository()
    private val centre = LatLng(47.213857, -1.555287)

    @Before
    fun serverAsItsDataFileHasIt() = server.reset()

    @Test
    fun stationsNearAPointComeNearestFirstWithTheirPrices() = runBlocking {
        val stations = repository.getStationsNear(context, centre, false)

        assertEquals(StationServer.NEAR_COUNT, stations.size)
        val distances = stations.map { it.distanceTo(centre.latitude, centre.longitude) }
        // The distances must already be ascending; sorting them must change nothing, which holds
        // only if the repository returns the nearest station first.
        assertEquals(distances.sorted(), distances)
        val first = stations.first()
        assertEquals("Relais Erdre", first.name)
        val diesel = first.prices!!.first { it.fuelId == 1 }
        assertEquals(1.759, diesel.value, 1e-9)
        val reported = Calendar.getInstance().apply { time = diesel.date }
        assertEquals(2026, reported.get(Calendar.YEAR))
        assertEquals(Calendar.DECEMBER, reported.get(Calendar.MONTH))
        assertEquals(105, first.services!!.mask)
    }

    @Test
    fun stationsInAViewBoxAreThoseInside() = runBlocking {
        val box = LatLngBounds(LatLng(47.20, -1.57), LatLng(47.23, -1.54))

        val stations = repository.getStationsInBounds(context, box, false)

        assertTrue(stations.isNotEmpty())
        // Each station must lie inside the box by LatLngBounds.contains; the station name is the
        // failure message.
        stations.forEach { assertTrue(it.name, box.contains(LatLng(it.latitude, it.longitude))) }
        assertEquals(4, stations.size)
    }

    @Test
    fun pathBetweenTwoPointsListsTheStationsAlongItWithTheQuota() = runBlocking {
        val from = Place.NamedPlace("Nantes", latitude = 47.2184, longitude = -1.5536)
        val to = Place.NamedPlace("Rezé", latitude = 47.1886, longitude = -1.5590)

        // The first call passes the first RouteOption and the second passes null options, so a
        // path is returned either way.
        val first = repository.getPath(context, from, to, setOf(RouteOption.values()[0]), 2)
        val second = repository.getPath(context, from, to, null, 2)

        assertTrue(first.stations.isNotEmpty())
        assertTrue(first.stations.any { it.name == "Station Rezé Pont" })
        assertTrue(first.distance in 3000..3500)
        // 70 / 3.6 is 70 km/h in metres per second, about 19.44. So the duration must match
        // driving the distance at that speed to within a second, for example 3200 / 19.44 ≈ 165.
        assertEquals(first.distance / (70 / 3.6), first.duration.toDouble(), 1.0)
        assertNotNull(first.geometry)
        assertEquals(StationServer.PATH_LIMIT + 2, first.rateLimitLimit)
        // Each path call uses one unit of quota: the second call reports one fewer remaining than
        // the first.
        assertEquals(first.rateLimitRemaining - 1, second.rateLimitRemaining)
    }

    @Test
    fun aReportedPriceIsWhatTheStationShowsNext() = runBlocking {
        val id = 44000103L
        val before = repository.getStation(context, id, true).prices!!.first()

        val response = repository.reportPrice(context, id, PatchedPrice(before.fuelId, Date(), 1.499))

        assertTrue(response.isSuccessful)
        // Looked up by fuel id so the check follows the same fuel as before.
        val after = repository.getStation(context, id, true).prices!!.first { it.fuelId == before.fuelId }
        assertEquals(1.499, after.effectiveValue, 1e-9)
        // The reported price shows as effectiveValue while value stays as it was, so a report does
        // not overwrite the station's own price.
        assertEquals(before.value, after.value, 1e-9)
    }

    @Test
    fun feedbackIsPosted() = runBlocking {
        val feedback = StationFeedback(44000104L, StationFeedback.FeedbackType.values()[0], "closed on sundays", null, 120)

        val response = repository.postFeedback(context, feedback)

        assertTrue(response.isSuccessful)
    }

    @Test
    fun anUnknownStationFailsWithTheHttpError() = runBlocking {
        // A missing station surfaces as Retrofit's HttpException carrying the HTTP status. fail
        // runs only if no exception is thrown.
        try {
            repository.getStation(context, 1L, false)
            fail("no station expected")
        } catch (e: HttpException) {
            assertEquals(404, e.code())
        }
    }

    @Test
    fun aMakerNameStartingWithAnIReachesTheServerInATurkishLocale() = runBlocking {
        val locale = Locale.getDefault()
        try {
            // In the Turkish locale, changing the case of i gives a dotted capital İ outside ASCII
            // (infinix uppercases to İNFİNİX). The test expects a request still to get through
            // with this maker name set.
            Locale.setDefault(Locale("tr", "TR"))
            ShadowBuild.setManufacturer("infinix")
            // Rebuilt after the locale and maker are changed, so the client is made under them.
            // The finally block rebuilds it again under the restored locale.
            StandIn.newClient()
            assertEquals("Relais Erdre", repository.getStation(context, 44000101L, false).name)
        } finally {
            Locale.setDefault(locale)
            StandIn.newClient()
        }
    }

    companion object {
        /** One stand-in server for the test run; the app's base URL points at it. */
        private val server = StationServer.shared()
    }
}
