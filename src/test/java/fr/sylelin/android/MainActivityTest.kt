package fr.sylelin.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import app.core.AppPreferences
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.sylelin.android.onboarding.OnboardingActivity
import host.StartScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as the launcher launches it, over the manifest's application. */
@RunWith(StartScreen.Host::class)
class MainActivityTest {

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), onboarded: Boolean = true): MainActivity {
        if (onboarded) {
            AppPreferences(ApplicationProvider.getApplicationContext(), null).apply {
                onboardingDisplayed = true
                onboardingPricesColors = true
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    @Test
    fun theMainScreenShowsMainFragmentAndEachTabOnTap() {
        val activity = launch()
        val main = activity.fragment("MainFragment")!!
        assertTrue(main.isVisible)
        assertFalse(activity.fragment("StationDetailsFragment")!!.isVisible)

        val navigation = main.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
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
            assertEquals(listOf(tag), shown)
        }
    }

    @Test
    fun aFirstRunOpensOnboarding() {
        val activity = launch(onboarded = false)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1, started.requestCode)
    }

    @Test
    fun aStationLinkShowsItsDetailsAndBackReturnsToTheMainScreen() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("sylelin://station/42")))
        assertTrue(activity.fragment("StationDetailsFragment")!!.isVisible)
        assertFalse(activity.fragment("MainFragment")!!.isVisible)

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.fragment("MainFragment")!!.isVisible)
        assertFalse(activity.fragment("StationDetailsFragment")!!.isVisible)
    }

    @Test
    fun theSubscriptionsRouteOpensTheSubscriptionsDialog() {
        val activity = launch(Intent().putExtra(MainActivity.ROUTE, MainActivity.SUBSCRIPTIONS_ROUTE))
        assertNotNull(activity.fragment("SubscriptionsDialogFragment") as? DialogFragment)
    }

    @Test
    fun shareAndContactStartTheirIntents() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.menu_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=${activity.packageName}"))

        shadowOf(activity).clickMenuItem(R.id.menu_contact)
        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertEquals("mailto", contact.data!!.scheme)
    }
}
