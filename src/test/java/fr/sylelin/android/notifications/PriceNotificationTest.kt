/*
 * Tests that a Firebase data message given to the app's FirebaseMessagingService becomes a price
 * notification only when the saved settings follow its fuel and its kind of change, and that bad
 * data is dropped. follow saves settings through the app container's repository, update builds the
 * message's data pairs, and receive delivers one RemoteMessage to a service built by Robolectric.
 * Assertions then read what the shadow NotificationManager was given. The first test also follows
 * the notification's tap into MainActivity.
 */
package fr.sylelin.android.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.core.NotificationSettings
import app.core.NotificationTypes
import app.core.NumberFormats
import app.core.AppPreferences
import com.google.firebase.messaging.RemoteMessage
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fr.sylelin.android.SylelinApplication
import host.StartScreen
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StationServer

/** Firebase's data messages handed to the manifest's messaging service, as the system builds it. */
@RunWith(StartScreen.Host::class)
class PriceNotificationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored list, so each read reflects every notification posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** The bookmarks tab's notifications sheet saved these settings: on, for these fuels and changes. */
    private fun follow(types: NotificationTypes, vararg fuelIds: Int) =
        SylelinApplication.getContainer().notificationsRepository.saveSettings(context, NotificationSettings(true, types, fuelIds.toList()))

    private fun receive(vararg data: Pair<String, String>) {
        // A new service instance is created for each message, so nothing carries over between two
        // receives inside the service object.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("prices@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    /**
     * The date defaults to an ISO-8601 timestamp with an offset, and fuelId is always "1", the
     * fuel each test follows.
     */
    private fun update(stationId: String, previousPrice: String, price: String, date: String = "2026-12-15T08:00:00+0100") = arrayOf(
        "stationId" to stationId, "stationName" to "Relais Erdre", "stationAddress" to "12 quai de Versailles",
        "stationCity" to "Nantes", "fuelId" to "1", "previousPrice" to previousPrice, "price" to price, "date" to date,
    )

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aFollowedDecreaseIsNotifiedAndItsTapOpensTheStation() {
        // createAll follows every kind of price change for fuel 1.
        follow(NotificationTypes.factory.createAll(), 1)

        // Going from 1.779 to 1.759 is a drop of 0.020, which the delta assertion below expects.
        receive(*update("44000101", "1.779", "1.759"))

        val notification = notifications.single()
        assertEquals("1_prices", notification.channelId)
        assertEquals("Relais Erdre,  Nantes", notification.extras.getString(Notification.EXTRA_TITLE))
        val big = notification.bigContentView.apply(context, FrameLayout(context))
        assertEquals(context.getString(R.string.notifications_prices_decrease_title), big.text(android.R.id.title))
        assertEquals("Relais Erdre", big.text(R.id.station_name))
        assertEquals("1.759", big.text(R.id.price_value))
        // 1.759 minus 1.779 gives -0.020, formatted by the same signed three-decimal formatter the
        // app uses, so the expected text does not depend on the locale.
        assertEquals(NumberFormats.signedThreeDecimals().format(BigDecimal("-0.020")), big.text(R.id.price_delta))
        // Along with the notification, a broadcast with the widget provider's update action is
        // sent.
        assertTrue(shadowOf(context as android.app.Application).broadcastIntents.any { it.action == "fr.sylelin.android.appwidget.WidgetProvider.ACTION_WIDGET_UPDATE" })

        val tap = shadowOf(notification.contentIntent).savedIntent
        // Onboarding is marked as already shown before MainActivity is started from the tap.
        AppPreferences(context, null).apply {
            onboardingDisplayed = true
            onboardingPricesColors = true
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("StationDetailsFragment")!!.isVisible)
        // The string stationId from the message comes back as a long extra on the tap intent.
        assertEquals(44000101L, tap.getLongExtra(MainActivity.STATION_ID, -1))
    }

    @Test
    fun anIncreaseIsNotNotifiedWhenOnlyDecreasesAreFollowed() {
        // Only decreases are followed, and 1.759 to 1.779 is an increase.
        follow(NotificationTypes().apply { isPriceDecrease = true }, 1)

        receive(*update("44000101", "1.759", "1.779"))

        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aMalformedDateOrPriceIsDroppedWithoutNotification() {
        follow(NotificationTypes.factory.createAll(), 1)

        // Neither a date outside the ISO form nor a price with a decimal comma posts anything.
        receive(*update("44000101", "1.779", "1.759", date = "15/12/2026 08:00"))
        receive(*update("44000101", "1.779", "1,759"))

        assertTrue(notifications.isEmpty())
    }

    @Test
    fun twoUpdatesAreGroupedUnderASummary() {
        follow(NotificationTypes.factory.createAll(), 1)

        receive(*update("44000101", "1.779", "1.759"))
        receive(*update("44000105", "1.716", "1.696"))

        // Three means one notification for each of the two updates plus the group summary.
        assertEquals(3, notifications.size)
        val summary = notifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("fr.sylelin.PRICES", summary.group)
        // The summary carries one text line for each update in the group.
        assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
        assertTrue(notifications.all { it.group == "fr.sylelin.PRICES" })
    }

    companion object {
        /**
         * Holds the run's shared StationServer for this class.
         */
        private val server = StationServer.shared()
    }
}
