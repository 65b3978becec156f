/*
 * Drives StationFeedbackActivity through its report forms and checks what reaches the server, the
 * station repository and local broadcasts. setUp installs a synchronous test WorkManager, starts
 * location updates and registers a receiver that collects the workers' broadcasts. open builds the
 * activity from an intent, picks a report type and returns its form, and send taps the form's
 * button and checks that the screen finished with RESULT_OK. runWork then releases the queued
 * requests and waits for all of them to end. Assertions read the station again from the repository
 * and the feedback the server recorded.
 */
package fr.sylelin.android.station.feedback

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.feedback.StationFeedback
import app.station.FuelType
import app.station.Station
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.station.feedback.view.PricePatchView
import fr.sylelin.android.station.feedback.view.ShortagePatchView
import fr.sylelin.android.station.feedback.view.StationFeedbackActivity
import host.StartScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StationServer

/** StationFeedbackActivity started as the station details start it; its work run by WorkManager's test driver. */
@RunWith(StartScreen.Host::class)
class StationFeedbackTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The controller is kept so that a test can recreate the activity it opened.
     */
    private lateinit var controller: ActivityController<StationFeedbackActivity>
    private lateinit var activity: StationFeedbackActivity
    /**
     * Every intent the receiver gets during the test, in the order they arrive.
     */
    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun setUp() {
        // SynchronousExecutor runs work on the calling thread, and the test driver lets a test
        // meet constraints by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // MainActivity starts the location updates before the station details can open this screen.
        SylelinApplication.getContainer().locationController.initialize(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }
        // The filter takes PricePatchWorker's action constant plus the shortage action as a
        // string, and each test expects exactly one intent in broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(PricePatchWorker.ACTION_PRICE_UPDATED).apply { addAction("ShortagePatchWorker.ACTION_SHORTAGE_UPDATED") })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Blocks on the repository's suspending getStation, so a test can read the station as stored
     * after its work has run.
     */
    private fun station(id: Long): Station = runBlocking { SylelinApplication.getContainer().stationsRepository.getStation(context, id, true) }

    /** Opens the report screen for the station and fuel, then the report type; returns the type's form. */
    private fun open(station: Station, fuelId: Int, type: Int): View {
        // type is the view id of a report-type button, which is clicked once the screen is set up.
        val intent = StationFeedbackActivity.companion.createIntent(context, station, FuelType.fromId(fuelId))
        controller = Robolectric.buildActivity(StationFeedbackActivity::class.java, intent).setup()
        activity = controller.get()
        activity.findViewById<View>(type).performClick()
        idle()
        // The form is the view of whichever fragment is in fragment_holder after the click.
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
    }

    /**
     * The cast is unchecked, so asking for the wrong row type fails only when a row is used as T.
     */
    private fun <T : View> rows(form: View, list: Int): List<T> {
        val group = form.findViewById<ViewGroup>(list)
        @Suppress("UNCHECKED_CAST")
        return (0 until group.childCount).map { group.getChildAt(it) as T }
    }

    private fun allWork(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()).get()

    /** Meets the network constraint of every enqueued request and waits until all of them have ended. */
    private fun runWork(): List<WorkInfo> {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Without meeting the constraints the requests stay enqueued, and the loop below would run
        // out and throw.
        allWork().forEach { driver.setAllConstraintsMet(it.id) }
        // Polls up to 400 times with 25 ms sleeps, about ten seconds plus idling, before failing
        // with the work listed.
        repeat(400) {
            idle()
            val work = allWork()
            // One more idle lets main-thread callbacks posted as the work ended, such as local
            // broadcast delivery, run before the assertions.
            if (work.all { it.state.isFinished }) return work.also { idle() }
            Thread.sleep(25)
        }
        error("work not finished: ${allWork()}")
    }

    private fun send(form: View) {
        val button = form.findViewById<View>(android.R.id.button1)
        // send requires an enabled button, so forms with nothing changed cannot be sent through
        // it.
        assertTrue(button.isEnabled)
        button.performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aWrongPriceReportSendsTheChangedPriceAloneAndTheStationShowsIt() {
        val form = open(station(44000102L), 2, R.id.feedback_type_wrong_prices)
        val rows = rows<PricePatchView>(form, R.id.feedback_type_wrong_prices_list)
        // The fuel the screen was opened for, 2, comes first in the expected order of rows.
        assertEquals(listOf(2, 5, 6, 3, 4), rows.map { it.price!!.fuelId })
        rows.first { it.price!!.fuelId == 4 }.findViewById<EditText>(R.id.price_patch).setText("1.099")

        send(form)
        val work = runWork()

        // Exactly two requests were enqueued, and both succeeded.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), work.map { it.state })
        val prices = station(44000102L).prices!!.associateBy { it.fuelId }
        assertEquals(1.099, prices.getValue(4).patchedValue!!, 1e-9)
        // Only the edited fuel gets a patched value, and every other price stays null.
        prices.filterKeys { it != 4 }.values.forEach { assertNull(it.patchedValue) }
        assertEquals("LPG: 1.099", server.feedback(44000102L).single().get("message").asString)
        // A single price broadcast arrives, and it carries the reported station's id.
        assertEquals(44000102L, PricePatchWorker.getStationId(broadcasts.single()))
    }

    @Test
    fun aShortageReportMarksTheFuelShort() {
        val form = open(station(44000105L), 1, R.id.feedback_type_shortage)
        rows<ShortagePatchView>(form, R.id.feedback_type_shortage_list).first { it.price!!.fuelId == 3 }
            .findViewById<View>(R.id.shortage_patch_shortage).performClick()

        send(form)
        runWork()

        val prices = station(44000105L).prices!!.associateBy { it.fuelId }
        assertTrue(prices.getValue(3).hasShortage())
        // Fuel 1, the one the screen was opened with, is not marked short just because the screen
        // was opened with it.
        assertFalse(prices.getValue(1).hasShortage())
        assertEquals(44000105L, ShortagePatchWorker.getStationIdFromIntent(broadcasts.single()))
    }

    @Test
    fun aFreeMessageReachesTheServerWithItsTextAndTypeAfterTheScreenIsRecreated() {
        open(station(44000107L), 2, R.id.feedback_type_wrong_name)
        // The form is looked up again after recreation, in the new activity's fragment_holder.
        activity = controller.recreate().get()
        idle()
        val form = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
        // The message has leading and trailing whitespace, and the server is expected to receive
        // it trimmed.
        form.findViewById<EditText>(R.id.feedback_message).setText("  The shop closes at noon on Sundays \n")

        send(form)
        runWork()

        val posted = server.feedback(44000107L).single()
        assertEquals("WRONG_NAME", posted.get("type").asString)
        assertEquals("The shop closes at noon on Sundays", posted.get("message").asString)
    }

    @Test
    fun aFormOpenedByItsTypeIsLeftWithOneBackAfterTheScreenIsRecreated() {
        // createFeedbackIntent opens the screen directly on a report type instead of the type
        // list.
        val intent = StationFeedbackActivity.companion.createFeedbackIntent(context, station(44000107L), FuelType.fromId(2), StationFeedback.FeedbackType.WRONG_NAME)
        // The activity is recreated right after setup and then sent one back press.
        activity = Robolectric.buildActivity(StationFeedbackActivity::class.java, intent).setup().recreate().get()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // One back press from a form opened this way reaches HomeFeedbackFragment, even after
        // recreation.
        assertEquals("HomeFeedbackFragment", activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.tag)
    }

    @Test
    fun sendWithNothingChangedSendsNothing() {
        val prices = open(station(44000108L), 1, R.id.feedback_type_wrong_prices)
        val patch = rows<PricePatchView>(prices, R.id.feedback_type_wrong_prices_list)[0].findViewById<EditText>(R.id.price_patch)
        // The send button is enabled only while a price is typed, and clearing the field disables
        // it again.
        assertFalse(prices.findViewById<View>(android.R.id.button1).isEnabled)
        patch.setText("1.6")
        assertTrue(prices.findViewById<View>(android.R.id.button1).isEnabled)
        patch.setText("")
        assertFalse(prices.findViewById<View>(android.R.id.button1).isEnabled)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.findViewById<View>(R.id.feedback_type_wrong_name).performClick()
        idle()
        val message = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
        // A message made only of spaces leaves the button disabled.
        message.findViewById<EditText>(R.id.feedback_message).setText("   ")
        assertFalse(message.findViewById<View>(android.R.id.button1).isEnabled)

        // Nothing was enqueued and nothing was posted for the station.
        assertTrue(allWork().isEmpty())
        assertTrue(server.feedback(44000108L).isEmpty())
    }

    companion object {
        /** One stand-in server for the test run; the app's base URL points at it. */
        private val server = StationServer.shared()
    }
}
