/*
 * Launches the main activity with Robolectric through several intents. It checks which fragments
 * are visible, which activities get started, how back and recreation behave, and how some views
 * lay out. launch marks onboarding as done in AppPreferences unless asked not to, builds and sets
 * up the activity, and idles the main looper before returning it. recreate rebuilds the activity
 * through the same controller and idles the looper again. Fragments are found by tag: in the
 * activity's own fragment manager, or for tabs in MainFragment's child fragment manager.
 */
package fr.sylelin.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import app.core.AppPreferences
import app.core.MapPadding
import app.station.FuelType
import app.util.KeyboardUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.sylelin.android.core.view.BottomSheetView
import fr.sylelin.android.onboarding.OnboardingActivity
import host.StartScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** MainActivity launched as the launcher launches it, over the manifest's application. */
@RunWith(StartScreen.Host::class)
class MainActivityTest {
    /**
     * Kept from the last launch so that recreate acts on that activity. recreate must not be
     * called before launch.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The default intent is the launcher's MAIN/LAUNCHER intent. onboarded = false skips the
     * preference writes, so the onboarding flags stay unset.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), onboarded: Boolean = true): MainActivity {
        if (onboarded) {
            // Both flags are set before the activity is built, so it settles on the main screen
            // instead of starting onboarding.
            AppPreferences(ApplicationProvider.getApplicationContext(), null).apply {
                onboardingDisplayed = true
                onboardingPricesColors = true
            }
        }
        // setClass points the given intent at MainActivity and keeps its action, data and extras.
        // setup takes the activity through creation up to resumed.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).setup()
        // Idling runs the work the activity posted to the main looper while it was starting.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Returns the new activity instance only after the looper has idled.
     */
    private fun recreate(): MainActivity = controller.recreate().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Returns null when no fragment has the tag, which is why callers use !! where the fragment
     * must exist.
     */
    private fun MainActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    @Test
    fun theMainScreenShowsMainFragmentAndEachTabOnTap() {
        val activity = launch()
        val main = activity.fragment("MainFragment")!!
        assertTrue(main.isVisible)
        // The details fragment already exists on a plain launch, but it is hidden.
        assertFalse(activity.fragment("StationDetailsFragment")!!.isVisible)

        val navigation = main.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
        // There are four items, one for each entry in the map below.
        assertEquals(4, navigation.menu.size())
        val tabs = mapOf(
            R.id.navigation_paths to "PathsFragment",
            R.id.navigation_bookmarks to "BookmarksFragment",
            R.id.navigation_refuels to "RefuelsFragment",
            R.id.navigation_stations to "StationsFragment",
        )
        for ((item, tag) in tabs) {
            navigation.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            val shown = main.childFragmentManager.fragments.filter { it.isVisible }.map { it.tag }
            // Each selection must leave exactly one visible child fragment, the one tagged for
            // that tab.
            assertEquals(listOf(tag), shown)
        }
    }

    @Test
    fun aFirstRunOpensOnboarding() {
        val activity = launch(onboarded = false)
        // Without the onboarding flags, the activity starts onboarding for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1, started.requestCode)
    }

    @Test
    fun aStationLinkShowsItsDetailsAndBackReturnsToTheMainScreen() {
        // A view intent with a station URI opens on the details fragment and hides MainFragment.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("sylelin://station/42")))
        assertTrue(activity.fragment("StationDetailsFragment")!!.isVisible)
        assertFalse(activity.fragment("MainFragment")!!.isVisible)

        // Back is delivered through the dispatcher and brings MainFragment back instead of
        // finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.fragment("MainFragment")!!.isVisible)
        assertFalse(activity.fragment("StationDetailsFragment")!!.isVisible)
    }

    @Test
    fun theSubscriptionsRouteOpensTheSubscriptionsDialog() {
        // The ROUTE extra set to the subscriptions route shows that dialog on launch.
        val activity = launch(Intent().putExtra(MainActivity.ROUTE, MainActivity.SUBSCRIPTIONS_ROUTE))
        assertNotNull(activity.fragment("SubscriptionsDialogFragment") as? DialogFragment)
    }

    @Test
    fun shareAndContactStartTheirIntents() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.menu_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent, and its text must contain the store listing
        // address built from this package name.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=${activity.packageName}"))

        shadowOf(activity).clickMenuItem(R.id.menu_contact)
        // The contact menu item starts a view intent with a mailto URI.
        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertEquals("mailto", contact.data!!.scheme)
    }

    @Test
    fun detailsOpenedFromAListStayAfterARecreationAndBackReturnsToTheMainScreen() {
        // The station is fetched from the repository and passed to onStationSelected together with
        // a fuel type, the same way a list would pass it.
        launch().onStationSelected(runBlocking {
            SylelinApplication.getContainer().stationsRepository.getStation(ApplicationProvider.getApplicationContext(), 44000101L, false)
        }, FuelType.B7)
        shadowOf(Looper.getMainLooper()).idle()

        // The details fragment must still be shown after recreation.
        val activity = recreate()
        assertTrue(activity.fragment("StationDetailsFragment")!!.isVisible)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        // Back returns to MainFragment and leaves the activity running, even after recreation.
        assertFalse(activity.isFinishing)
        assertTrue(activity.fragment("MainFragment")!!.isVisible)
    }

    @Test
    fun theAboutDialogDrawsAStyledParagraph() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        shadowOf(Looper.getMainLooper()).idle()
        // Walks the dialog's view tree depth first and collects every view whose class simple name
        // is DrawableTopStartTextView. Every other leaf adds nothing.
        fun paragraphs(view: View): List<TextView> = when {
            view.javaClass.simpleName == "DrawableTopStartTextView" -> listOf(view as TextView)
            view is ViewGroup -> (0 until view.childCount).flatMap { paragraphs(view.getChildAt(it)) }
            else -> emptyList()
        }
        val paragraph = paragraphs((activity.fragment("AboutDialogFragment") as DialogFragment).dialog!!.window!!.decorView).first()

        // The bold span covers the first six characters, "Prices".
        paragraph.text = SpannableString("Prices from the stations").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 6, 0) }
        // A fixed 600 by 200 measure, layout and draw on a bitmap give the view the chance to
        // place its icon before the bounds are read.
        paragraph.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        paragraph.layout(0, 0, 600, 200)
        paragraph.draw(Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)))
        // The icon moved up from the paragraph's middle towards its first line.
        assertTrue(paragraph.compoundDrawablesRelative[0]!!.bounds.top < 0)
    }

    @Test
    fun anAnchorClearedBeforeItsLayoutAndAMissingActivityAreLeftAlone() {
        val activity = launch()
        // Counts the calls to the padding listener.
        var published = 0
        val padding = MapPadding(object : MapPadding.Listener {
            override fun onPadding() { published++ }
        })
        val anchor = View(activity)
        padding.setAnchorView(anchor)
        // The anchor is cleared before it is ever laid out.
        padding.setAnchorView(null)
        anchor.layout(0, 0, 100, 100)
        // The old anchor's layout and global-layout pass come after the clear.
        anchor.viewTreeObserver.dispatchOnGlobalLayout()
        // The padding stays 0, and the listener fires once in all over the set, the clear and the
        // layout.
        assertEquals(0, padding.getValue())
        assertEquals(1, published)

        // A null activity must be accepted without throwing.
        KeyboardUtils.hideKeyboard(null)
    }

    /**
     * Switches MainFragment's bottom navigation to the given tab and idles the looper so the
     * switch completes.
     */
    private fun MainActivity.select(tab: Int) {
        fragment("MainFragment")!!.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = tab
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTabShownAgainWithItsSheetCollapsedLeavesBackToTheSystem() {
        val activity = launch()
        activity.select(R.id.navigation_paths)
        activity.select(R.id.navigation_stations)
        // Moving from tab to tab leaves no enabled back callback, because the sheets are
        // collapsed.
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        activity.select(R.id.navigation_paths)
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())

        activity.onBackPressedDispatcher.onBackPressed()
        // With no callback enabled, back falls through to the system and finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /**
     * Finds the bottom sheet inside the StationsFragment child of MainFragment. Each !! fails the
     * test if a part is missing.
     */
    private fun MainActivity.stationsSheet(): BottomSheetView =
        fragment("MainFragment")!!.childFragmentManager.findFragmentByTag("StationsFragment")!!.requireView().findViewById(R.id.bottom_sheet)!!

    @Test
    fun theStationsSheetRecreatedWhileSettlingComesBackCollapsed() {
        // expand on a fresh launch leaves the sheet settling when recreate runs, and the recreated
        // sheet must come back collapsed.
        launch().stationsSheet().expand()
        assertTrue(recreate().stationsSheet().isCollapsed)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun onATabletTheStationsSheetKeepsItsExpandedLookAfterARecreation() {
        launch()
        // The sw720dp qualifier runs this test in a tablet-width configuration.
        val sheet = recreate().stationsSheet()
        // Drawables loaded from the same resource share a constant state, so a matching constant
        // state shows the background comes from bottomsheet_closed_background.
        assertEquals(ContextCompat.getDrawable(sheet.context, R.drawable.bottomsheet_closed_background)!!.constantState, sheet.background.constantState)
    }
}
