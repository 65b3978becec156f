/*
 * Runs the main screen's bookmarks tab against server data. It checks that the bookmarked stations
 * show the chosen fuel's prices and sort by price or by distance. It also checks that a newly
 * reported price appears after a broadcast, that an ad-free purchase removes the ad rows, and that
 * the notification settings are kept. Before each test, location and notification permissions are
 * granted, a last-known GPS fix is set, and four stations fetched through the stations repository
 * are added to the bookmarks. Each test opens the tab with launchMain and then polls with
 * waitUntil rather than reading the list once. Expected prices come from the data file for the
 * same four stations.
 */
package fr.sylelin.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.station.PatchedPrice
import com.google.android.material.chip.Chip
import app.core.LocalSubscriptionsRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fr.sylelin.android.core.view.FuelsGroup
import fr.sylelin.android.station.feedback.PricePatchWorker
import host.StartScreen
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The bookmarks tab (J5) on the stand-in server: the bookmarked stations' prices, sorts, updates and notifications. */
@RunWith(StartScreen.Host::class)
class BookmarksTabTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use reads whatever container the application holds at that moment.
     */
    private val container get() = SylelinApplication.getContainer()
    /** Relais Erdre, Garage du Cours, Relais de l'Ile and Station Rezé Pont: all sell diesel, three SP98. */
    private val bookmarks = listOf(44000101L, 44000103L, 44000104L, 44000105L)

    @Before
    fun bookmarkStationsNearRezé() {
        // The permissions are granted through the shadow application before any screen starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This last-known fix is the device position the tab works from. From here, the
        // nearest-first check expects Relais de l'Ile at the top.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.1886
            longitude = -1.5590
            time = System.currentTimeMillis()
        })
        // As the details' bookmark button does: the station from the server, kept by the app's store.
        runBlocking {
            // Each id is fetched through the stations repository and added to the bookmarks one
            // after another, all before any test opens the tab.
            bookmarks.forEach { container.bookmarksRepository.addStation(context, container.stationsRepository.getStation(context, it, false)) }
        }
    }

    /**
     * Set by open. tab and list both read it, so neither may be used before open.
     */
    private lateinit var activity: MainActivity
    /**
     * This is a getter, so it looks the fragment up again on each use, including after a second
     * open.
     */
    private val tab: Fragment get() = activity.tabFragment("BookmarksFragment")
    /**
     * requireView throws if the tab has no view yet, which is why the waits start only after open.
     */
    private val list: RecyclerView get() = tab.requireView().requireViewById(android.R.id.list)

    private fun open() {
        activity = launchMain(R.id.navigation_bookmarks)
        // The list counts as loaded once its first station row has a non-empty name. An empty list
        // keeps the wait going.
        waitUntil("the bookmarks") { list.stationRows().firstOrNull()?.name?.isNotEmpty() == true }
    }

    private fun chooseFuel(chip: Int) {
        // Clicking the chip changes the tab's fuel, and idle runs before the list is read again.
        tab.requireView().requireViewById<Chip>(chip).performClick()
        idle()
    }

    /** The price of each bookmarked station of the data file for the fuel, by name. */
    private fun prices(fuelId: Int) = dataFilePrices(fuelId, bookmarks)

    /** The repository forgets the purchases its client was handed, so no other test sees them. */
    @After
    fun endTheBillingConnection() = container.subscriptionsRepository.onStop()

    /** The ads (view type 2) in the list. */
    private fun adRows() = (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 2 }

    @Test
    fun theBookmarkedStationsShowTheirPricesForTheFuelSortedByPriceOrDistance() {
        open()
        // The wait passes only once every row's name and parsed price equal the data file's prices
        // for fuel id 1, before any chip has been clicked.
        waitUntil("their diesel prices") { list.stationRows().associate { it.name to it.price.toDoubleOrNull() } == prices(1) }

        chooseFuel(R.id.fuel_sp98)
        // After the SP98 chip is clicked, the rows must match the data file's prices for fuel id
        // 6.
        waitUntil("their SP98 prices") { list.stationRows().associate { it.name to it.price.toDoubleOrNull() } == prices(6) }

        shadowOf(activity).clickMenuItem(R.id.menu_sort_price)
        // sorted() orders the price texts as strings, which matches numeric order for texts of the
        // same length, such as 1.499 and 1.789.
        waitUntil("the cheapest first") { list.stationRows().map { it.price }.let { it == it.sorted() } }
        shadowOf(activity).clickMenuItem(R.id.menu_sort_location)
        // The metres must be ascending once the location sort is chosen.
        waitUntil("the nearest first") { list.stationRows().map { it.metres }.let { it == it.sorted() } }
        assertEquals("Relais de l'Ile", list.stationRows().first().name)
    }

    @Test
    fun aPriceReportedOnTheServerShowsAfterThePriceUpdatedBroadcast() {
        open()
        chooseFuel(R.id.fuel_e10)
        // Only the row count is awaited here, against the number of stations the data file has for
        // fuel id 5.
        waitUntil("the E10 prices") { list.stationRows().size == prices(5).size }

        // The report for station 44000105L (fuel 5, 1.499) goes through the repository before the
        // broadcast. Whatever the tab reloads when the broadcast arrives already holds the new
        // price.
        runBlocking { container.stationsRepository.reportPrice(context, 44000105L, PatchedPrice(5, Date(), 1.499)) }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(PricePatchWorker.ACTION_PRICE_UPDATED).putExtra("PricePatchWorker.STATION_ID", 44000105L))

        // The row named Station Rezé Pont must show exactly 1.499, the reported value.
        waitUntil("the new price") { list.stationRows().any { it.name == "Station Rezé Pont" && it.price == "1.499" } }
    }

    @Test
    fun anAdFreePurchaseTakesTheAdRowsOutOfTheList() {
        open()
        // Ads must be present before the purchase, or the later check for zero ads would prove
        // nothing.
        waitUntil("the ads") { adRows() > 0 }

        // As the billing library hands a purchase of the ad-free plan to its listener.
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"${activity.packageName}","productId":"adfree.yearly","purchaseTime":1765800000000,"purchaseState":0,"purchaseToken":"token-1","autoRenewing":true,"acknowledged":false}""",
            "signature"
        )
        (container.subscriptionsRepository as LocalSubscriptionsRepository).purchasesListener
            .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))

        // The purchase reaches the repository directly through its listener with an OK result. The
        // wait holds until no ad row is left.
        waitUntil("no ads") { adRows() == 0 }
        // Removing the ads must not empty the list of stations.
        assertTrue(list.stationRows().isNotEmpty())
    }

    private fun notificationsSheet(): View {
        // The menu item opens the sheet. After idle, it is found by tag with tabFragment.
        shadowOf(activity).clickMenuItem(R.id.menu_notifications)
        idle()
        return activity.tabFragment("NotificationsDialogFragment").requireView()
    }

    @Test
    fun theNotificationsSheetRefusesApplyWithoutAFuelAndItsSettingsComeBack() {
        open()
        var sheet = notificationsSheet()
        // The master switch is on, increase is off and decrease is on, a mix the reopened sheet
        // must show again.
        sheet.requireViewById<CompoundButton>(R.id.notifications_settings).isChecked = true
        sheet.requireViewById<CompoundButton>(R.id.notifications_settings_increase).isChecked = false
        sheet.requireViewById<CompoundButton>(R.id.notifications_settings_decrease).isChecked = true
        val fuels = sheet.requireViewById<FuelsGroup>(R.id.fuels)
        // Every fuel chip the group reports as checked is unchecked, which leaves no fuel
        // selected.
        fuels.checkedFuels.forEach { fuels.requireViewById<Chip>(it.viewId).isChecked = false }
        val apply = sheet.requireViewById<View>(R.id.buttonPanel).requireViewById<View>(android.R.id.button1)
        // With no fuel chosen, the apply button is disabled.
        assertFalse(apply.isEnabled)

        fuels.requireViewById<Chip>(R.id.fuel_e85).isChecked = true
        // Checking one fuel is enough to enable it.
        assertTrue(apply.isEnabled)
        apply.performClick()
        // Apply saves the settings, and idle runs before a new main screen is opened.
        idle()

        // A new main screen reads the saved settings.
        open()
        // The reopened sheet must show the same three switch states and E85 as its only fuel.
        sheet = notificationsSheet()
        assertTrue(sheet.requireViewById<CompoundButton>(R.id.notifications_settings).isChecked)
        assertFalse(sheet.requireViewById<CompoundButton>(R.id.notifications_settings_increase).isChecked)
        assertTrue(sheet.requireViewById<CompoundButton>(R.id.notifications_settings_decrease).isChecked)
        assertEquals(listOf(R.id.fuel_e85), sheet.requireViewById<FuelsGroup>(R.id.fuels).checkedFuels.map { it.viewId })
    }
}
