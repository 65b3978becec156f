/*
 * Turns a price change at a station into a system notification. showPriceUpdate works out the
 * delta from the current and previous price, loads settings from the repository and asks
 * shouldNotify whether to go on. It then fills two RemoteViews layouts through bindViews, builds
 * the notification with text from the format helpers and posts it under a fresh id from a shared
 * counter. On API 24 and later it rebuilds a group summary from the manager's active
 * notifications, and it ends by logging an analytics event. Posts go to channel "1_prices", which
 * must be registered beforehand.
 */
package notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import logging.Logger
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import app.station.FuelType
import app.core.NotificationSettings
import app.core.NumberFormats
import app.util.AnalyticsEvents
import app.util.PendingIntents
import app.price.PriceUpdate
import repository.NotificationRepository
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicInteger

class PriceNotifier(private val context: Context,
        private val notificationsRepository: NotificationRepository
) {
    companion object {
        /**
         * Shared by every instance, so ids stay distinct across notifiers; incrementAndGet hands
         * out 2 first, which keeps per-update ids above the summary's fixed id 0.
         */
        private val nextNotificationId = AtomicInteger(1)
    }

    private val priceFormat: NumberFormat = NumberFormats.threeDecimals()
    private val deltaFormat: DecimalFormat = NumberFormats.signedThreeDecimals()

    /**
     * Fills the station, price, fuel and delta fields of one layout. A null delta hides both delta
     * views and uses the generic title; otherwise both views become visible and the title and icon
     * follow the delta's sign.
     */
    private fun bindViews(views: RemoteViews, priceUpdate: PriceUpdate, delta: BigDecimal?) {
        views.setTextViewText(R.id.station_name, priceUpdate.stationName)
        views.setTextViewText(R.id.station_city, priceUpdate.stationCity)

        views.setTextViewText(R.id.price_value, priceFormat.format(priceUpdate.price))
        views.setTextViewText(R.id.fuel_name, context.getString(FuelType.fromId(priceUpdate.fuelId).nameRes))
        if (delta == null) {
            views.setViewVisibility(R.id.price_delta, View.GONE)
            views.setViewVisibility(R.id.price_deltaIcon, View.GONE)
            views.setTextViewText(android.R.id.title, context.getString(R.string.notifications_prices_title))
        } else {
            val icon: String = when {
                delta == BigDecimal.ZERO -> "\u2794"
                delta > BigDecimal.ZERO -> "\ufe0e\u2b08\ufe0e"
                else -> "\u2b0a"
            }

            val title: Int = when {
                delta > BigDecimal.ZERO -> R.string.notifications_prices_increase_title
                else -> R.string.notifications_prices_decrease_title
            }
            views.setTextViewText(android.R.id.title, context.getString(title))

            views.setViewVisibility(R.id.price_delta, View.VISIBLE)
            views.setViewVisibility(R.id.price_deltaIcon, View.VISIBLE)
            views.setTextViewText(R.id.price_delta, deltaFormat.format(delta))
            views.setTextViewText(R.id.price_deltaIcon, icon)
        }
    }

    private fun formatLocation(priceUpdate: PriceUpdate) = priceUpdate.address + ", " + priceUpdate.stationCity

    /**
     * Builds the collapsed text from the fuel name, the price and the signed delta, with one icon
     * per sign. showGroupSummary later reads this text back as EXTRA_TEXT for its inbox lines.
     */
    private fun formatContent(priceUpdate: PriceUpdate, delta: BigDecimal): CharSequence {
        val fuelName = context.getString(FuelType.fromId(priceUpdate.fuelId).nameRes)
        val priceString = priceFormat.format(priceUpdate.price)

        val deltaString = deltaFormat.format(delta)
        val deltaIcon: String = when {
            delta < BigDecimal.ZERO -> "\u2b0a"
            delta > BigDecimal.ZERO -> "\ufe0e\u2b08\ufe0e"
            else -> "\u2794"
        }
        return "$fuelName : $priceString ($deltaString $deltaIcon)"
    }

    private fun formatSubtitle(priceUpdate: PriceUpdate) = priceUpdate.stationName + ",  " + priceUpdate.stationCity

    /**
     * A zero delta falls back to the generic prices title.
     */
    private fun deltaTitle(delta: BigDecimal): CharSequence {
        val title: Int = when {
            delta < BigDecimal.ZERO -> R.string.notifications_prices_decrease_title
            delta > BigDecimal.ZERO -> R.string.notifications_prices_increase_title
            else -> R.string.notifications_prices_title
        }
        return context.getString(title)
    }

    // Posts a summary notification listing the text of every active notification
    private fun showGroupSummary(manager: NotificationManager, intent: PendingIntent) {
        // Holds the notifications this app has posted, including the summary once it exists; the
        // summary is posted only when at least two are active.
        val notifications = manager.activeNotifications
        if (notifications.size > 1) {
            val inboxStyle = NotificationCompat.InboxStyle()
            inboxStyle.setSummaryText(context.getString(R.string.notifications_prices_summary))
            for (notification in notifications) {
                inboxStyle.addLine(notification.notification.extras.getCharSequence(Notification.EXTRA_TEXT))
            }

            val summaryNotification = NotificationCompat.Builder(context, "1_prices")
                .setSmallIcon(R.drawable.ic_navigation_map_on)
                .setGroup("fr.sylelin.PRICES")
                .setGroupSummary(true)
                .setStyle(inboxStyle)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentIntent(intent)
                .build()

            // The fixed id 0 makes each call replace the previous summary rather than add another.
            manager.notify(0, summaryNotification)
        }
    }

    /**
     * Disabled settings or an unselected fuel suppress everything. A zero delta never notifies,
     * and that includes an update with no previous price. Otherwise the matching increase or
     * decrease flag decides.
     */
    public fun shouldNotify(notificationSettings: NotificationSettings, fuelId: Int, delta: BigDecimal): Boolean {
        return when {
            !notificationSettings.enabled -> false
            fuelId !in notificationSettings.fuelIds -> false
            delta < BigDecimal.ZERO -> notificationSettings.notificationTypes.isPriceDecrease
            delta > BigDecimal.ZERO -> notificationSettings.notificationTypes.isPriceIncrease
            else -> false
        }
    }

    fun showPriceUpdate(priceUpdate: PriceUpdate) {
        Logger.log("showPriceUpdate $priceUpdate")
        // Taken before the settings check, so an id is used up even when nothing is posted.
        val notificationId = nextNotificationId.incrementAndGet()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both prices pass through their string forms into BigDecimal so the subtraction is
        // decimal: a price of 1.859 after 1.799 gives 0.060. A missing previous price gives ZERO.
        val priceDelta = priceUpdate.previousPrice?.toDouble()?.let { BigDecimal(priceUpdate.price.toString()).subtract(BigDecimal(it.toString())) } ?: BigDecimal.ZERO

        // Missing settings end the call silently.
        val notificationSettings = notificationsRepository.getSettings(context) ?: return
        if (!shouldNotify(notificationSettings, priceUpdate.fuelId, priceDelta)) {
            return
        }

        val views = RemoteViews(context.packageName, R.layout.layout_notification_price)
        bindViews(views, priceUpdate, priceDelta)
        // Must come after bindViews, which sets the name alone; the collapsed layout shows the
        // name and city together.
        views.setTextViewText(R.id.station_name, priceUpdate.stationName + ", " + priceUpdate.stationCity)

        val viewsBig = RemoteViews(context.packageName, R.layout.layout_notification_price_big)
        bindViews(viewsBig, priceUpdate, priceDelta)

        val intent = MainActivity.IntentBuilder.stationDetailsIntent(context, priceUpdate.stationId, priceUpdate.stationName, priceUpdate.address, fuelType = priceUpdate.fuelId)
        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT does not overwrite another station's extras.
        val pendingIntent = PendingIntents.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel id must match the one PricesChannel registers. GROUP_ALERT_SUMMARY leaves
        // alerting within the group to the summary.
        val notification = NotificationCompat.Builder(context, "1_prices")
            .setSmallIcon(R.drawable.ic_navigation_map_on)
            .setGroup("fr.sylelin.PRICES")
            .setWhen(priceUpdate.date.time)
            .setShowWhen(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setContentTitle(formatSubtitle(priceUpdate))
            .setSubText(deltaTitle(priceDelta))
            .setContentInfo(formatLocation(priceUpdate))
            .setContentText(formatContent(priceUpdate, priceDelta))
            .setCustomContentView(views)
            .setCustomBigContentView(viewsBig)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        manager.notify(notificationId, notification)

        // Summary bundling relies on API 24 grouping; the summary reuses this newest
        // notification's intent, so it opens the same station.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showGroupSummary(manager, pendingIntent)
        }
        AnalyticsEvents.logNotificationsDisplayed(context, priceUpdate, priceDelta)
    }
}
