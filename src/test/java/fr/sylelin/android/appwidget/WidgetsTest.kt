/*
 * Exercises the tiny, large and bookmarks home-screen widgets through Robolectric's shadow
 * AppWidgetManager, which keeps the views a provider last pushed for each widget id. Each test
 * binds an id, delivers an APPWIDGET_UPDATE to the provider, and polls the shown views, because
 * the providers load their data off the main thread. The subscription comes from a Pro purchase
 * handed straight to LocalSubscriptionsRepository's purchases listener, and the After method ends
 * it so later tests start without one. Bookmarks are added through the container's repositories,
 * and the rows of the bookmarks list are read from the RemoteViewsService's factory.
 */
package fr.sylelin.android.appwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.core.LocalSubscriptionsRepository
import app.core.NumberFormats
import app.station.FuelType
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.appwidget.bookmarks.BookmarksRemoteViewsService
import fr.sylelin.android.appwidget.bookmarks.BookmarksWidgetProvider
import fr.sylelin.android.appwidget.bookmarks.FuelBookmarksPickerActivity
import fr.sylelin.android.appwidget.bookmarks.SortBookmarksPickerActivity
import fr.sylelin.android.appwidget.large.LargeWidgetProvider
import fr.sylelin.android.appwidget.tiny.TinyStationPickerActivity
import fr.sylelin.android.appwidget.tiny.TinyWidgetProvider
import fr.sylelin.android.waitUntil
import host.StartScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser
import widget.WidgetPreferences

/** The home-screen widgets, bound to their providers through the AppWidgetManager as a launcher binds them. */
@RunWith(StartScreen.Host::class)
class WidgetsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Allowing binds makes bindAppWidgetIdIfAllowed succeed without the permission prompt a
     * launcher would show.
     */
    private val manager = AppWidgetManager.getInstance(context).also { shadowOf(it).setAllowedToBindAppWidgets(true) }
    /**
     * A getter, so each use reads the container the application holds at that moment.
     */
    private val container get() = SylelinApplication.getContainer()

    /** The repository forgets the purchases its client was handed, so no other test sees them. */
    @After
    fun endTheBillingConnection() = container.subscriptionsRepository.onStop()

    /** Binds a widget id to the provider and hands it the update the system sends (at once without a configure activity, then periodically). */
    private fun add(id: Int, provider: AppWidgetProvider, options: Bundle? = null): Int {
        // Binding fails the test at once rather than leaving an unbound id that never shows views.
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, ComponentName(context, provider.javaClass), options))
        // The update goes to this provider instance's onReceive directly rather than as a
        // broadcast, carrying only this id.
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /**
     * Null until the provider has pushed views for this id.
     */
    private fun shown(id: Int): View? = shadowOf(manager).getViewFor(id)
    private fun text(id: Int, view: Int) = shown(id)?.findViewById<TextView>(view)?.text?.toString()
    /**
     * Collects the text of every TextView depth-first in child order, so a widget showing a single
     * line gives a one-element list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The configure activity a launcher reads from the provider's appwidget-provider meta-data. */
    private fun configureActivity(provider: Class<*>): String? {
        // The meta-data must be requested with GET_META_DATA, or loadXmlMetaData finds nothing to
        // parse.
        val info = context.packageManager.getReceiverInfo(ComponentName(context, provider), PackageManager.GET_META_DATA)
        val parser = info.loadXmlMetaData(context.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)!!
        // Skips to the first start tag, the appwidget-provider root, where the configure attribute
        // is read; the result is null when the provider declares none.
        while (parser.next() != XmlPullParser.START_TAG) continue
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")
    }

    /** As the billing library hands a purchase to its listener once the user bought a plan. */
    private fun purchasePro() {
        // The purchase JSON has purchaseState 0 and the pro.monthly product, and it goes with an
        // OK result to the listener, so the repository records an active plan.
        val purchase = Purchase(
            """{"orderId":"GPA.2","packageName":"${context.packageName}","productId":"pro.monthly","purchaseTime":1765800000000,"purchaseState":0,"purchaseToken":"token-2","autoRenewing":true}""",
            "signature"
        )
        (container.subscriptionsRepository as LocalSubscriptionsRepository).purchasesListener
            .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
    }

    /**
     * runBlocking because the repository calls suspend; each station is fetched by id before it is
     * bookmarked.
     */
    private fun bookmark(vararg ids: Long) = runBlocking {
        for (id in ids) container.bookmarksRepository.addStation(context, container.stationsRepository.getStation(context, id, false))
    }

    @Test
    fun withNoSubscriptionEachWidgetShowsThePaywallWhoseTapOpensTheSubscriptions() {
        val ids = listOf(add(1, TinyWidgetProvider()), add(2, LargeWidgetProvider()), add(3, BookmarksWidgetProvider()))
        // Every widget must show exactly the paywall line and nothing else.
        waitUntil { ids.all { texts(shown(it)) == listOf("Widgets come with a subscription: tap to see them") } }

        shown(1)!!.performClick()
        // The click fires the paywall's intent, which the shadow application records as the next
        // started activity.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(MainActivity.SUBSCRIPTIONS_ROUTE, started.getStringExtra(MainActivity.ROUTE))
    }

    @Test
    fun thePickerSavesTheBookmarkAndFuelPickedAndThePaidTinyWidgetShowsItsPrice() {
        bookmark(44000101, 44000102)
        val id = 4
        // Bound without an update, as a launcher does for a provider with a configure activity,
        // which runs before the widget is shown.
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, ComponentName(context, TinyWidgetProvider::class.java)))
        val configure = configureActivity(TinyWidgetProvider::class.java)
        assertEquals(TinyStationPickerActivity::class.java.name, configure)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure!!).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val picker = Robolectric.buildActivity(TinyStationPickerActivity::class.java, intent).setup().get()
        waitUntil { picker.findViewById<View>(R.id.paywall)!!.visibility == View.VISIBLE }

        purchasePro()
        val list = picker.findViewById<RecyclerView>(android.R.id.list)!!
        // The test expects one row before a fuel is picked and two once SP95 is picked; the tapped
        // row is the second of them.
        waitUntil { list.childCount == 1 }
        picker.findViewById<View>(FuelType.SP95.viewId)!!.performClick()
        waitUntil { list.childCount == 2 }
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.station_name)!!.text.toString() }
        // Maps the second row's shown name back to its bookmark to learn the station id the picker
        // should save.
        val station = runBlocking { container.bookmarksRepository.getStations(context) }.first { it.displayName == names[1] }

        list.getChildAt(1).performClick()
        // The picker must finish with RESULT_OK and the widget id, which is how a launcher learns
        // that the configuration succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(id, shadowOf(picker).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(picker.isFinishing)
        assertEquals(station.id, WidgetPreferences().getStationId(context, id))
        assertEquals(FuelType.SP95, WidgetPreferences().getFuelType(context, id))

        // The expected price comes from the repository's effectiveValue for SP95, formatted with
        // three decimals as the widget formats it.
        val price = runBlocking { container.stationsRepository.getStation(context, station.id, false) }.prices!!.first { it.fuelId == FuelType.SP95.fuelId }
        waitUntil { text(id, R.id.station_name) == station.displayName }
        assertEquals(NumberFormats.threeDecimals().format(price.effectiveValue), text(id, R.id.price_value))
    }

    @Test
    fun eachBookmarksWidgetsRefreshIntentKeepsItsOwnWidget() {
        val first = BookmarksWidgetProvider.Companion.createRefreshIntent(context, 8)
        val second = BookmarksWidgetProvider.Companion.createRefreshIntent(context, 9)
        // The first PendingIntent still carries 8 after the second is made for 9, so the two do
        // not collapse into one.
        assertEquals(8, shadowOf(first).savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals(9, shadowOf(second).savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun thePaidBookmarksWidgetListsTheBookmarksSortedAsPicked() {
        bookmark(44000101, 44000104, 44000105)
        val id = add(5, BookmarksWidgetProvider())
        purchasePro()
        // The sort button appears only on the paid layout, so its presence shows that the purchase
        // reached the widget.
        waitUntil { shown(id)?.findViewById<View>(R.id.menu_sort) != null }
        // With no configure activity, the update sent by add is the only thing that starts this
        // widget.
        assertEquals(null, configureActivity(BookmarksWidgetProvider::class.java))

        // The list's rows, as the launcher's list asks the widget's RemoteViewsService for them.
        val rowsIntent = Intent(context, BookmarksRemoteViewsService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // Builds the service and asks it for a factory with the same intent the list would use.
        val factory = Robolectric.buildService(BookmarksRemoteViewsService::class.java, rowsIntent).create().get().onGetViewFactory(rowsIntent)
        fun rows(): List<Pair<String, Double>> {
            // Reloads before reading, so each call picks up the sort order saved at that time.
            factory.onDataSetChanged()
            return (0 until factory.count).map { i ->
                val row = factory.getViewAt(i).apply(context, FrameLayout(context))
                row.findViewById<TextView>(R.id.station_name)!!.text.toString() to row.findViewById<TextView>(R.id.price_value)!!.text.toString().toDouble()
            }
        }
        factory.onCreate()
        val byName = rows()
        assertEquals(3, byName.size)
        // Before any sort is picked, the rows are in name order.
        assertEquals(byName.sortedBy { it.first }, byName)

        // The widget's views applied again (as after a rotation): the factory's states left the provider's taps.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id)
        val app = shadowOf(context as android.app.Application)
        shown(id)!!.findViewById<View>(R.id.fuel_name)!!.performClick()
        assertEquals(FuelBookmarksPickerActivity::class.java.name, app.nextStartedActivity.component!!.className)
        // A row as the list's host shows it: marked as a collection item (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD), in the list.
        val list = shown(id)!!.findViewById<ListView>(android.R.id.list)!!
        // The row is applied with the list itself as parent, so it inflates as a child of that
        // list.
        val row = factory.getViewAt(0).apply { addFlags(2) }.apply(context, list)
        // A one-row adapter gives the ListView a real child at position 0 for the item click
        // below.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = 1
            override fun getItem(position: Int) = row
            override fun getItemId(position: Int) = factory.getItemId(0)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = row
        }
        // Measuring and laying out the list attaches the row, so performItemClick has a laid-out
        // view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        list.performItemClick(row, 0, factory.getItemId(0))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)

        shown(id)!!.findViewById<View>(R.id.menu_sort)!!.performClick()
        val sortPicker = app.nextStartedActivity
        assertEquals(SortBookmarksPickerActivity::class.java.name, sortPicker.component!!.className)
        // Building the picker shows its AlertDialog, and the click on position 1 is the option the
        // final assertions expect to sort by price.
        Robolectric.buildActivity(SortBookmarksPickerActivity::class.java, sortPicker).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Idle so the saved sort and the widget's refresh run before the rows are read again.
        shadowOf(Looper.getMainLooper()).idle()

        val byPrice = rows()
        assertEquals(byName.sortedBy { it.second }, byPrice)
        assertTrue(byPrice != byName)
    }

    @Test
    fun theLargeWidgetDrawsItsChartWideInLandscapeAndHighInPortrait() {
        // Station and B7 are saved for id 6 before binding, so the provider has something to draw
        // without a picker.
        WidgetPreferences().apply { setStationId(context, 6, 44000101); setFuelType(context, 6, FuelType.B7) }
        val provider = LargeWidgetProvider()
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        }
        val id = add(6, provider, options)
        purchasePro()
        fun chart() = (shown(id)?.findViewById<ImageView>(R.id.price_chart)?.drawable as? BitmapDrawable)?.bitmap
        waitUntil { chart() != null }
        val portrait = chart()!!

        // Adds the landscape qualifier to the current configuration, and the update below makes
        // the provider draw again under it.
        RuntimeEnvironment.setQualifiers("+land")
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Identity comparison waits for a new bitmap, not the portrait one that is still shown.
        waitUntil { chart() != null && chart() !== portrait }
        val landscape = chart()!!

        // The widget is min-wide and max-high in portrait, max-wide and min-high in landscape (8dp padding each side).
        assertEquals(250 - 16, portrait.width)
        assertEquals(400 - 16, landscape.width)
        // The portrait chart is drawn at the greater height, so it must come out taller than the
        // landscape one.
        assertTrue(portrait.height > landscape.height)
    }
}
