/*
 * Adds refuels by building RefuelEntryActivity from the same intents the app uses, typing a volume
 * and sometimes picking a date, then checks both the rows the refuels tab binds and what the
 * container's repository stores. Every wait pumps the main looper and polls until a timeout, then
 * returns without failing, so each wait is followed by an assertion that can fail. rows() binds
 * every adapter position into a fresh view holder and reads all the texts under it, so the checks
 * see what the adapter would draw, not only what is on screen. Tests edit existing refuels through
 * the intents the details fragment starts.
 */
package fr.sylelin.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.AppPreferences
import app.core.LiterFormatter
import app.core.NumberFormats
import app.refuel.Refuel
import app.refuels.RefuelsFragment
import app.station.ServicesMask
import app.station.Station
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.DateSelector
import com.google.android.material.datepicker.MaterialDatePicker
import fr.sylelin.android.core.view.NumberEditText
import fr.sylelin.android.refuel.view.RefuelEntryActivity
import host.StartScreen
import java.io.File
import java.text.DateFormatSymbols
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The refuels job: refuels added through RefuelEntryActivity as the app starts it, then listed, edited and deleted in MainActivity. */
@RunWith(StartScreen.Host::class)
class RefuelsTest {
    /**
     * The one station behind every new refuel. unitPrice is the price per liter given to the form,
     * so a 40 liter refuel totals 40 × 1.759 = 70.36.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val station = Station(44000101, "Relais Erdre", 47.217857, -1.552287, "44000", "12 quai de Versailles", "Nantes", "FR",
        ServicesMask(), null, null, null, null)
    private val unitPrice = 1.759

    /**
     * Idles the main looper before each check, so posted work runs even when the condition already
     * holds. After timeoutMs it returns quietly instead of throwing, so waitUntil(500) { false }
     * is a plain half-second pause.
     */
    private fun waitUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    /**
     * Blocking read from the repository, to check what was stored rather than what the list shows.
     */
    private fun storedRefuels(): List<Refuel> = runBlocking { SylelinApplication.getContainer().refuelsRepository.getRefuels(context) }

    /** Fills the form started by [intent] and saves it; returns the activity. */
    private fun enter(intent: Intent, volume: String?, date: LocalDate? = null): RefuelEntryActivity {
        // Robolectric's setup() takes the activity through create, start and resume before the
        // form is filled.
        val activity = Robolectric.buildActivity(RefuelEntryActivity::class.java, intent).setup().get()
        // With a null date or volume, the form keeps what the intent filled in.
        if (date != null) pickDate(activity, date)
        if (volume != null) activity.findViewById<NumberEditText>(R.id.total_volume_edittext)!!.apply {
            // The text is set while the field has focus, as when a user types in it.
            requestFocus()
            setText(volume)
        }
        // The activity finishes only once a save goes through; the test with no volume relies on
        // it staying open.
        activity.findViewById<View>(android.R.id.button1)!!.performClick()
        // Gives up after 30 seconds; a form that refused to save comes back unfinished, and
        // callers assert on that.
        waitUntil { activity.isFinishing }
        return activity
    }

    private fun newRefuel(volume: String, date: LocalDate? = null) {
        // The station, fuel id 1 and unitPrice all go into the intent; assertTrue fails if the
        // save did not finish.
        assertTrue(enter(RefuelEntryActivity.createIntentForStation(context, station, 1, unitPrice), volume, date).isFinishing)
    }

    @Suppress("UNCHECKED_CAST")
    private fun pickDate(activity: RefuelEntryActivity, date: LocalDate) {
        // A tap on the date field opens the picker as a fragment tagged "MaterialDatePicker",
        // which can be found only after idling.
        activity.findViewById<View>(R.id.date_edittext)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Unchecked cast: the picker's selection is a Long of epoch milliseconds.
        val picker = activity.supportFragmentManager.findFragmentByTag("MaterialDatePicker") as MaterialDatePicker<Long>
        // The user's tap on a day of the calendar: the picker's selection becomes that day (UTC midnight).
        val selector = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(picker) as DateSelector<Long>
        // Midnight UTC of the wanted day, in epoch milliseconds, as the picker keeps its days.
        selector.select(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Confirm hands the selection to the form, as the user's OK would.
        picker.requireView().findViewById<View>(com.google.android.material.R.id.confirm_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launchMain(): MainActivity {
        // Both onboarding flags are marked done in the default preferences before launch, so the
        // test can go straight to MainFragment.
        AppPreferences(context, null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentByTag("MainFragment")!!
        // Selecting the bottom navigation item opens the refuels tab, and the idle lets that
        // fragment transaction run.
        main.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.navigation_refuels
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.refuelsFragment() =
        supportFragmentManager.findFragmentByTag("MainFragment")!!.childFragmentManager.findFragmentByTag("RefuelsFragment") as RefuelsFragment

    /**
     * Depth first: a TextView gives its own text, a group gives its children's texts in child
     * order, and any other view gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows as the adapter binds them: each row's view and texts, group headers (type 1) marked. */
    private fun MainActivity.rows(): List<Triple<Int, View, List<String>>> {
        val list = refuelsFragment().requireView().findViewById<RecyclerView>(android.R.id.list)!!
        val adapter = list.adapter!!
        // Type 2 rows are dropped after binding, and the tests count and index only the rest. For
        // example, two months with one refuel each give four rows of types 1, 0, 1, 0.
        return (0 until adapter.itemCount).map { position ->
            val type = adapter.getItemViewType(position)
            // The holders are created and bound outside any layout, so every row is read even if
            // it would be off screen.
            val holder = adapter.createViewHolder(list, type)
            adapter.bindViewHolder(holder, position)
            Triple(type, holder.itemView, texts(holder.itemView))
        }.filter { it.first != 2 }
    }

    /**
     * Binds again once the count is reached. If it never is, the rows at timeout are returned and
     * the caller's index or assertion fails.
     */
    private fun MainActivity.waitForRows(count: Int) = waitUntil { rows().size == count }.let { rows() }

    /**
     * The expected texts come from the app's own formatters, so the checks hold in whatever locale
     * the run uses.
     */
    private fun euros(value: Double) = NumberFormats.instance.euroCurrencyTwoDecimals().format(value)
    private fun liters(value: Double) = LiterFormatter.instance.format.format(value)

    @Test
    fun refuelsShowNewestFirstInMonthGroupsWithTheirTotalsTheYearChipMergesThemAndOldOnesAreHidden() {
        // Two months of one year within the last six months, and one refuel of seven months ago.
        val now = LocalDate.now()
        // later is the 1st of this month, or of last month in January, so later and earlier always
        // fall in one year. In March, for example, later is the 1st of March and earlier the 10th
        // of February.
        val later = (if (now.monthValue >= 2) now else now.minusMonths(1)).withDayOfMonth(1)
        val earlier = later.minusMonths(1).withDayOfMonth(10)
        newRefuel("40", earlier)
        newRefuel("30", later)
        // Seven months back, beyond the last six months that the list shows, so it adds no row.
        newRefuel("20", now.minusMonths(7))
        assertEquals(3, storedRefuels().size)

        val activity = launchMain()
        // Four rows: a header and one refuel for each month, newest month first, with the
        // seven-month-old refuel absent.
        val rows = activity.waitForRows(4)
        // monthValue runs from 1 to 12 and the names array from 0, hence the - 1.
        val months = DateFormatSymbols.getInstance().months
        assertEquals(listOf(1, 0, 1, 0), rows.map { it.first })
        assertTrue(rows[0].third.contains("${months[later.monthValue - 1]} ${later.year}"))
        // The header carries the month's totals: 30 liters at 1.759 is 52.77 euros.
        assertTrue(rows[0].third.containsAll(listOf(euros(30 * unitPrice), liters(30.0))))
        assertTrue(rows[1].third.contains(liters(30.0)))
        assertTrue(rows[2].third.contains("${months[earlier.monthValue - 1]} ${earlier.year}"))
        assertTrue(rows[2].third.containsAll(listOf(euros(40 * unitPrice), liters(40.0))))

        // The year chip merges both months into one group.
        activity.refuelsFragment().requireView().findViewById<View>(R.id.refuel_group_year)!!.performClick()
        val merged = activity.waitForRows(3)
        assertEquals(listOf(1, 0, 0), merged.map { it.first })
        // 70 liters is 40 + 30, at 70 × 1.759 = 123.13 euros.
        assertTrue(merged[0].third.containsAll(listOf("${later.year}", euros(70 * unitPrice), liters(70.0))))
    }

    @Test
    fun editingAVolumeFromTheDetailsChangesItsGroupTotalAndDeleteRemovesIt() {
        newRefuel("40")
        val activity = launchMain()
        // Index 1 is the refuel row under its month header; clicking it opens the details.
        activity.waitForRows(2)[1].second.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = activity.supportFragmentManager.findFragmentByTag("RefuelDetailsFragment")!!
        assertTrue(details.isVisible)

        details.requireView().findViewById<View>(R.id.menu_edit)!!.performClick()
        // The edit action's intent is taken from the shadow instead of being launched, and enter()
        // builds the form from it.
        val edit = shadowOf(activity).nextStartedActivity
        assertTrue(enter(edit, "25").isFinishing)
        // Row 0 is the header, whose totals must follow the new 25 liters.
        waitUntil { activity.rows()[0].third.contains(liters(25.0)) }
        assertTrue(activity.rows()[0].third.containsAll(listOf(euros(25 * unitPrice), liters(25.0))))
        // Still one stored refuel: the edit replaced it rather than adding another.
        assertEquals(1, storedRefuels().size)

        details.requireView().findViewById<View>(R.id.menu_delete)!!.performClick()
        waitUntil { activity.rows().isEmpty() }
        assertTrue(activity.rows().isEmpty())
        assertTrue(storedRefuels().isEmpty())
        // Deleting also takes the details off screen.
        assertFalse(details.isVisible)
    }

    @Test
    fun theFormDerivesTheTotalAndSavesNothingWithoutAVolume() {
        val activity = Robolectric.buildActivity(RefuelEntryActivity::class.java,
            RefuelEntryActivity.createIntentForStation(context, station, 1, unitPrice)).setup().get()
        val total = activity.findViewById<NumberEditText>(R.id.total_price_edittext)!!
        activity.findViewById<NumberEditText>(R.id.total_volume_edittext)!!.apply {
            requestFocus()
            setText("40")
            // Typing 40 liters fills the total at once: 40 × 1.759 = 70.36, within half a cent.
            assertEquals(40 * unitPrice, total.number!!.toDouble(), 0.005)
            // Clearing the volume, and then the total, leaves the form with nothing to save.
            setText("")
        }
        total.setText("")

        activity.findViewById<View>(android.R.id.button1)!!.performClick()
        // The condition never holds, so this only waits for the timeout.
        waitUntil(500) { false }
        // No save: the activity stays open and the repository stays empty.
        assertFalse(activity.isFinishing)
        assertTrue(storedRefuels().isEmpty())
    }

    @Test
    fun pickingThe31stOfA31DayMonthFromA30DayMonthSavesThatDate() {
        // An existing refuel in a 30-day month, at 09:30 with a +1 hour offset.
        val refuel = Refuel(UUID.randomUUID(), OffsetDateTime.of(2025, 11, 15, 9, 30, 0, 0, ZoneOffset.ofHours(1)),
            station, 1, unitPrice, 70.36, 40.0, null)
        // createIntent opens that refuel for editing, and only the date changes, to a 31st.
        assertTrue(enter(RefuelEntryActivity.createIntent(context, refuel), null, LocalDate.of(2025, 12, 31)).isFinishing)
        val saved = storedRefuels().single()
        // Same id: the edit replaced the refuel.
        assertEquals(refuel.refuelId, saved.refuelId)
        assertEquals(LocalDate.of(2025, 12, 31), saved.date.toLocalDate())
        // The time of day is kept across the date change.
        assertEquals(9, saved.date.hour)
    }

    @Test
    fun aVolumeTypedBeforeItsDecimalsOrOverItsSelectionIsTaken() {
        val activity = Robolectric.buildActivity(RefuelEntryActivity::class.java,
            RefuelEntryActivity.createIntentForStation(context, station, 1, unitPrice)).setup().get()
        val volume = activity.findViewById<NumberEditText>(R.id.total_volume_edittext)!!
        volume.setText("40.25")
        // Typing before the existing text keeps both: a 1 in front of 40.25 reads 140.25.
        volume.text!!.insert(0, "1")
        assertEquals("140.25", volume.text.toString())
        // Replacing the whole selection with one digit leaves just that digit.
        volume.text!!.replace(0, volume.length(), "3")
        assertEquals("3", volume.text.toString())
    }

    @Test
    fun aRefuelsListThatFailedToLoadHidesItsErrorOnceARefuelLoads() {
        // A file holding {} in the default car's refuels directory, created before launch so that
        // the list's load ends in its error view.
        val unreadable = File(context.filesDir, "cars/default/refuels/unreadable").apply {
            parentFile!!.mkdirs()
            writeText("{}")
        }
        val activity = launchMain()
        val error = activity.refuelsFragment().requireView().findViewById<View>(android.R.id.empty)!!
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, error.visibility)

        // The file goes before a refuel is added, so the next load can succeed.
        unreadable.delete()
        newRefuel("40")
        // Header and refuel rows: once they are bound, the error view must be gone.
        activity.waitForRows(2)
        assertEquals(View.GONE, error.visibility)
    }
}
