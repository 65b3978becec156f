package repository

import android.content.Context
import app.core.NotificationSettings

/**
 * The price-notification settings of the bookmarked stations.
 */
interface NotificationRepository {

    /** The saved settings, or null when none were ever saved. */
    fun getSettings(context: Context): NotificationSettings?

    fun saveSettings(context: Context, settings: NotificationSettings)
}
