package fr.sylelin.android

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.AppPreferences
import app.core.NumberFormats
import app.station.FuelType
import app.station.Station
import fr.sylelin.android.detail.view.OpeningHoursView
import fr.sylelin.android.refuel.view.RefuelEntryActivity
import fr.sylelin.android.station.feedback.view.StationFeedbackActivity
import host.StartScreen
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StationServer

/** The station details as MainActivity shows them for a station link, the station coming from the stand-in server. */
@RunWith(StartScreen.Host::class)
class StationDetailsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Saved when the instance is made, before any setLocalHour call, for restoreTimeZone to put
     * back.
     */
    private val timeZone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    /**
     * Checks before idling, so a condition that already holds returns without running posted work;
     * after 30 seconds it returns without failing.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun open(id: Long): Fragment {
        AppPreferences(context, null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sylelin://station/$id")).setClass(context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val details = activity.supportFragmentManager.findFragmentByTag("StationDetailsFragment")!!
        assertTrue(details.isVisible)
        val loading = context.getString(R.string.station_details_loading)
        // Waits for both the loading text to go and a price row to bind. An unknown station never
        // gets rows, which is why anUnknownStationShowsTheErrorMessage launches on its own.
        waitUntil { text(details.requireView(), R.id.station_details_message) != loading && rows(details).isNotEmpty() }
        return details
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * Depth first: a TextView gives its text, a group its children's texts in order, and other
     * views nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A list's rows: each row's view type, and for rows of the given types (all when none is given) its view and texts as the adapter binds them. */
    private fun rows(list: RecyclerView, vararg types: Int): List<Triple<Int, View, List<String>>> {
        // No adapter yet means no rows, so open()'s wait keeps polling instead of crashing.
        val adapter = list.adapter ?: return emptyList()
        // Rows of other types keep their type but get the list as their view and no texts, so
        // positions still match the adapter. Passing -1, a type no row has, lists every type with
        // nothing bound.
        return (0 until adapter.itemCount).map { adapter.getItemViewType(it) to it }.map { (type, position) ->
            if (types.isNotEmpty() && type !in types) return@map Triple(type, list, emptyList<String>())
            val holder = adapter.createViewHolder(list, type)
            adapter.bindViewHolder(holder, position)
            Triple(type, holder.itemView, texts(holder.itemView))
        }
    }

    /**
     * Only the PRICE rows of the price list are bound here.
     */
    private fun rows(details: Fragment) = rows(details.requireView().findViewById(R.id.station_prices)!!, PRICE)

    /**
     * Blocking read of the station the details should match.
     */
    private fun station(id: Long): Station = runBlocking { SylelinApplication.getContainer().stationsRepository.getStation(context, id, false) }

    /** Moves the default time zone so that the local time is now this hour of the day, on the hour. */
    private fun setLocalHour(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // offset is the minutes to add to UTC so the local clock reads hour:00. At 08:17 UTC,
        // setLocalHour(10) gives 600 - 497 = 103, so the zone is GMT+01:43; at 23:00 UTC it gives
        // -780, so GMT-13:00.
        val offset = hour * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    @Test
    fun aStationShowsItsPricesAndItsOpeningHoursWhoseStatusFollowsTheClock() {
        // Ten o'clock local time, whichever day it is.
        setLocalHour(10)
        val details = open(REZE)
        val station = station(REZE)
        val view = details.requireView()
        assertEquals(station.name, text(view, R.id.station_name))

        // The prices per fuel, with the ad-removal suggestion after the first and an ad at the end (unpaid user).
        val list = view.findViewById<RecyclerView>(R.id.station_prices)!!
        // -1 matches no row type, so this lists only the view types.
        assertEquals(listOf(PRICE, AD_REMOVAL, PRICE, PRICE, PRICE, AD), rows(list, -1).map { it.first })
        val prices = rows(details).filter { it.first == PRICE }.map { it.third }
        // Price rows follow the station's price order: the i-th row names the i-th fuel and shows
        // its value to three decimals.
        station.prices!!.forEachIndexed { i, price ->
            assertTrue(prices[i].contains(context.getString(FuelType.fromId(price.fuelId).nameRes)))
            assertTrue(prices[i].contains(NumberFormats.threeDecimals().format(price.value)))
        }

        // Open at 10:00 until 12:30, and the week's Thursday row shows Thursday's hours.
        fun at(hour: Int, minute: Int) = DateFormat.getTimeInstance(DateFormat.SHORT).format(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.time)
        assertEquals(context.getString(R.string.openingHours_open), text(view, R.id.opening_hours_title))
        assertEquals(context.getString(R.string.openingHours_close_at, at(12, 30)), text(view, R.id.opening_hours_subtitle))
        val week = view.findViewById<ViewGroup>(R.id.opening_hours_list)!!
        val days = (0 until week.childCount).map { texts(week.getChildAt(it)) }
        // The week list starts with today's row.
        assertEquals(DateFormatSymbols.getInstance().weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)], days[0][0])
        // Thursday's row is found by name wherever it sits, and its hours must include 15:00 -
        // 19:00 in the short local time format.
        val thursday = days.single { it[0] == DateFormatSymbols.getInstance().weekdays[Calendar.THURSDAY] }
        assertTrue(thursday[1], thursday[1].contains("${at(15, 0)} - ${at(19, 0)}"))

        // At 13:00 the same day it is closed until the afternoon's opening.
        setLocalHour(13)
        // The details are opened again after the clock moves to 13:00.
        val later = open(REZE).requireView()
        // The afternoon opening this test expects is 15:00 on Thursday and 14:00 on any other day.
        val afternoon = if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) 15 else 14
        assertEquals(context.getString(R.string.openingHours_closed), text(later, R.id.opening_hours_title))
        assertEquals(context.getString(R.string.openingHours_open_at, at(afternoon, 0)), text(later, R.id.opening_hours_subtitle))
    }

    @Test
    fun theBookmarkActionAddsAndRemovesTheStationAndRefusesOnePastTheUnpaidLimit() {
        val bookmarks = SylelinApplication.getContainer().bookmarksRepository
        val view = open(REZE).requireView()
        val station = station(REZE)
        val bookmark = view.findViewById<View>(R.id.menu_bookmark)!!

        bookmark.performClick()
        // The click's work is not done on return, so the check polls the repository.
        waitUntil { runBlocking { bookmarks.hasStation(context, station) } }
        assertTrue(runBlocking { bookmarks.hasStation(context, station) })
        bookmark.performClick()
        waitUntil { runBlocking { !bookmarks.hasStation(context, station) } }
        assertFalse(runBlocking { bookmarks.hasStation(context, station) })

        // Three other stations fill the bookmarks first, so the next click must be refused with a
        // toast and the count stay at 3.
        runBlocking { listOf(44000101L, 44000102L, 44000103L).forEach { bookmarks.addStation(context, station(it)) } }
        bookmark.performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.details_bookmark_limit), ShadowToast.getTextOfLatestToast())
        assertFalse(runBlocking { bookmarks.hasStation(context, station) })
        assertEquals(3, runBlocking { bookmarks.countStations(context) })
    }

    @Test
    fun theHistoryDialogListsAFuelsPricesNewestFirstWithTheirDeltas() {
        val details = open(REZE)
        val fuel = station(REZE).prices!!.first().fuelId
        // Expected order: the first fuel's history, newest date first.
        val history = station(REZE).pricesHistory!!.filter { it.fuelId == fuel }.sortedByDescending { it.date }

        // Clicking the first price row opens the history dialog in the details' child fragment
        // manager.
        rows(details).first().second.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = details.childFragmentManager.findFragmentByTag("PriceHistoryDialogFragment") as DialogFragment
        val list = dialog.requireDialog().findViewById<RecyclerView>(android.R.id.list)!!
        val shown = rows(list)
        assertEquals(history.size, shown.size)
        shown.forEachIndexed { i, (_, row, texts) ->
            assertTrue(texts.contains(NumberFormats.threeDecimals().format(history[i].value)))
            val delta = row.findViewById<TextView>(R.id.price_delta)!!
            if (i + 1 < history.size) {
                // Each delta is a price minus the next, older one: 1.799 followed by 1.759 gives
                // 0.040. The oldest has nothing to compare with, so its delta is INVISIBLE and
                // keeps its space.
                assertEquals(NumberFormats.signedThreeDecimals().format(history[i].value - history[i + 1].value), delta.text.toString())
                assertEquals(View.VISIBLE, delta.visibility)
            } else {
                assertEquals(View.INVISIBLE, delta.visibility)
            }
        }
    }

    @Test
    fun theRefuelActionOpensTheRefuelFormAndReportOpensTheFeedbackScreenForTheStation() {
        val details = open(SHORTAGE)
        val station = station(SHORTAGE)
        val activity = details.requireActivity()
        val diesel = rows(details).first()

        // The refuel button on the first price row starts the form; the intent is taken from the
        // shadow and the form is built by hand.
        diesel.second.findViewById<View>(R.id.price_refuel)!!.performClick()
        val refuel = shadowOf(activity).nextStartedActivity
        assertEquals(RefuelEntryActivity::class.java.name, refuel.component!!.className)
        val form = Robolectric.buildActivity(RefuelEntryActivity::class.java, refuel).setup().get()
        // The subtitle joins the station name and the fuel name with a bullet; the first row for
        // this station is B7.
        assertEquals("${station.name} \u2022 ${context.getString(FuelType.B7.nameRes)}", form.supportActionBar!!.subtitle)

        // The shortage note's dialog, then the menu, offer the report screen.
        diesel.second.findViewById<View>(R.id.shortage_patch_notice)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        details.requireView().findViewById<View>(R.id.menu_feedback)!!.performClick()
        // Two starts were recorded in order, one from the shortage dialog's neutral button and one
        // from the menu, and both must open the feedback screen for this station.
        repeat(2) {
            val report = shadowOf(activity).nextStartedActivity
            assertEquals(StationFeedbackActivity::class.java.name, report.component!!.className)
            assertEquals(station.id, report.getParcelableExtra<Station>("StationFeedbackActivity.STATION")!!.id)
        }
    }

    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onANarrowPhoneATapOnReportOpensTheFeedbackScreen() {
        val details = open(REZE)
        val activity = details.requireActivity()
        val report = details.requireView().findViewById<View>(R.id.menu_feedback)!!
        // The center of the report entry in window coordinates, where the 360dp wide layout draws
        // it.
        val at = IntArray(2).also { report.getLocationInWindow(it) }
        val x = at[0] + report.width / 2f
        val y = at[1] + report.height / 2f
        val time = SystemClock.uptimeMillis()
        // The window hands the tap to the entry drawn at that place.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one time, so they form a tap sent through the decor view.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        idle()
        assertEquals(StationFeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDayNamedAloneKeepsItsHoursToThatDay() {
        // "Mo-Fr 06:30-21:00; Sa 08:00-19:00; Su off": Sunday is closed, not Saturday's hours again.
        val week = open(GARAGE).requireView().findViewById<ViewGroup>(R.id.opening_hours_list)!!
        val days = (0 until week.childCount).map { texts(week.getChildAt(it)) }
        // A closed day reads "-".
        assertEquals("-", days.single { it[0] == DateFormatSymbols.getInstance().weekdays[Calendar.SUNDAY] }[1])
    }

    @Test
    fun hoursThatCantBeReadShowNoneRatherThanThoseOfTheStationShownBefore() {
        val view = open(GARAGE).requireView()
        // Unreadable hours go to the view that already shows GARAGE's hours, so any left over
        // would show up here.
        view.findViewById<OpeningHoursView>(R.id.station_opening_hours)!!.setOpeningHours("open when the sun shines", false)
        val week = view.findViewById<ViewGroup>(R.id.opening_hours_list)!!
        // All seven days must fall back to "-".
        assertEquals(List(7) { "-" }, (0 until week.childCount).map { texts(week.getChildAt(it))[1] })
        assertEquals(context.getString(R.string.empty_no_data), text(view, R.id.opening_hours_subtitle))
    }

    @Test
    fun anUnknownStationShowsTheErrorMessage() {
        AppPreferences(context, null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        // An id for which the server has no station.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sylelin://station/99999")).setClass(context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val view = activity.supportFragmentManager.findFragmentByTag("StationDetailsFragment")!!.requireView()
        val message = context.getString(R.string.error_stationNotFound)
        waitUntil { text(view, R.id.station_details_message) == message }
        assertEquals(message, text(view, R.id.station_details_message))
        // The opening hours are hidden along with the error.
        assertEquals(View.GONE, view.findViewById<View>(R.id.station_opening_hours)!!.visibility)
    }

    companion object {
        /**
         * Station ids from StationServer's data, followed by the prices adapter's view type
         * numbers that rows() matches against.
         */
        private const val REZE = 44000105L
        private const val GARAGE = 44000103L
        private const val SHORTAGE = 44000106L
        private const val PRICE = 3
        private const val AD_REMOVAL = 1
        private const val AD = 0

        init {
            // The stand-in server of the test run; the app's base URL points at it.
            StationServer.shared()
        }
    }
}
