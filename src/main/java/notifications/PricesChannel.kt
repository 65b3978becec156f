/*
 * Registers the notification channel that PriceNotifier posts to, at default importance, with the
 * accent light colour and lights off.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import fr.sylelin.android.R

object PricesChannel {
    /**
     * The light colour is always set, but the light only shows when enableLights is true.
     */
    private fun createChannel(context: Context, @StringRes nameRes: Int, channelId: String, importance: Int, enableLights: Boolean): NotificationChannel {
        val notificationChannel = NotificationChannel(channelId, context.getString(nameRes), importance)
        notificationChannel.lightColor = ContextCompat.getColor(context, R.color.colorAccent)
        notificationChannel.enableLights(enableLights)
        return notificationChannel
    }

    private fun prices(context: Context) = createChannel(
        context,
        R.string.notifications_channel_prices,
        "1_prices",
        NotificationManager.IMPORTANCE_DEFAULT,
        false,
    )

    /**
     * Should run before any price notification is posted; creating a channel with an existing id
     * does not make a duplicate.
     */
    fun registerChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(prices(context))
    }
}
