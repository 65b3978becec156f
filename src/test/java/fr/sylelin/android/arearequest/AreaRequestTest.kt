/*
 * Covers the area request: the empty stations list offers to report the area, AreaRequestActivity
 * fills in the country from the device geocoder, and sending queues an AreaRequestPostWorker whose
 * request the shared StationServer keeps. The shadow Geocoder answers with whatever addresses the
 * test last put in its companion. Before each test, setUp clears those addresses and installs a
 * test WorkManager with a synchronous executor. send drives the screen, releases the worker
 * through the test driver, waits for it to finish and returns the one request the server gained.
 */
package fr.sylelin.android.arearequest

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.AppPreferences
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fr.sylelin.android.arearequest.view.AreaRequestActivity
import fr.sylelin.android.core.view.MapView
import host.StartScreen
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import server.StationServer

/** The area request, offered by the stations tab when the area the map shows has no station. */
@RunWith(StartScreen.Host::class)
@Config(shadows = [AreaRequestTest.DeviceGeocoder::class])
class AreaRequestTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /** Off the coast, where the stand-in server knows no station. */
    private val sea = LatLngBounds(LatLng(46.0, -4.0), LatLng(46.2, -3.8))

    /** The device's geocoder: this test's addresses, whatever the position. */
    @Implements(Geocoder::class)
    class DeviceGeocoder {
        // The coordinates are ignored, so every lookup returns the same list.
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses

        companion object {
            var addresses = listOf<Address>()
        }
    }

    @Before
    fun setUp() {
        // This must run before any activity enqueues work; the synchronous executor runs the
        // worker on the calling thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The companion's list outlives a test, so it is reset here to start every test with no
        // country.
        DeviceGeocoder.addresses = listOf()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the background work of a screen (geocoding, loading) until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // At most 400 polls with 25 ms sleeps, about ten seconds plus idle time, before the test
        // fails.
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        error("condition not met")
    }

    /** Opens the request screen, waits for the country, types the e-mail and sends; returns what the server keeps. */
    private fun send(intent: Intent, email: String, shown: (AreaRequestActivity) -> Unit = {}): com.google.gson.JsonObject {
        // The server is shared by every test, so requests kept earlier are counted and skipped;
        // single then fails unless exactly one new request arrived.
        val before = server.areaRequests().size
        val activity = Robolectric.buildActivity(AreaRequestActivity::class.java, intent).setup().get()
        // The progress view hides once the screen's geocoding has finished, which is when the
        // country or coordinates are shown.
        await { activity.findViewById<View>(android.R.id.progress).visibility == View.GONE }
        shown(activity)
        activity.findViewById<EditText>(R.id.feedback_email).setText(email)
        activity.findViewById<View>(android.R.id.button1).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(context.getString(R.string.feedback_area_thanks), ShadowToast.getTextOfLatestToast())

        // single holds because the WorkManager is fresh for each test, so only this send's work
        // carries the worker's tag.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(AreaRequestPostWorker::class.java.name).get().single()
        // The test driver reports the work's constraints as met; until then the work stays
        // enqueued.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        await { WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        return server.areaRequests().drop(before).single()
    }

    @Test
    fun theEmptyStationsListAsksForTheAreaAndTheCountryAndEmailReachTheServer() {
        AppPreferences(context, null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(context, MainActivity::class.java)).setup().get()
        idle()
        // The map's part: its camera settles over the sea.
        val mapView = main.findViewById<MapView>(R.id.map_view)
        @Suppress("UNCHECKED_CAST")
        val callbacks = MapView::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.get(mapView) as Set<MapView.Callbacks>
        // Iterating a copy keeps the loop intact if a callback changes the set while it runs.
        callbacks.toList().forEach { it.onBoundsIdle(sea) }
        val empty = main.findViewById<View>(android.R.id.empty)
        await { empty.isShown }

        // The address is set only after the list is empty, so only the request screen's lookup
        // sees France.
        DeviceGeocoder.addresses = listOf(Address(Locale.FRANCE).apply {
            countryCode = "FR"
            countryName = "France"
        })
        // The empty view's button starts the request screen, and the intent it started is reused
        // to build that screen.
        empty.findViewById<View>(R.id.error_button).performClick()
        val started = shadowOf(main).nextStartedActivity
        val request = send(started, "ann@example.org") {
            assertEquals("\uD83C\uDDEB\uD83C\uDDF7", it.findViewById<TextView>(R.id.feedback_flag).text.toString())
            assertEquals("France", it.findViewById<TextView>(R.id.feedback_country).text.toString())
        }

        assertEquals("area_request", request.get("type").asString)
        assertEquals("FR", request.get("countryCode").asString)
        assertEquals("ann@example.org", request.get("email").asString)
        val center = request.getAsJsonObject("center")
        // The request's center must match the bounds' center within 1e-9, so the coordinates must
        // not be rounded along the way.
        assertEquals(sea.center.latitude, center.get("latitude").asDouble, 1e-9)
        assertEquals(sea.center.longitude, center.get("longitude").asDouble, 1e-9)
    }

    @Test
    fun withoutACountryTheCoordinatesShowAndABlankEmailGoesAsNone() {
        val request = send(AreaRequestActivity.createIntent(context, sea), "   ") {
            // With no address, the country field shows the center as latitude and longitude with
            // five decimals, separated by " ; ", formatted in the default locale.
            assertEquals(String.format("%.5f ; %.5f", sea.center.latitude, sea.center.longitude), it.findViewById<TextView>(R.id.feedback_country).text.toString())
        }

        // A blank e-mail leaves the key out entirely, rather than sending an empty value.
        assertFalse(request.has("email"))
        assertFalse(request.has("countryCode"))
    }

    companion object {
        /**
         * One server for the whole run, held here so that every test reads the same request log.
         */
        private val server = StationServer.shared()
    }
}
