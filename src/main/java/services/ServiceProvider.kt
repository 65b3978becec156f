package services

import android.content.Context
import android.content.SharedPreferences
import app.core.NotificationSettings
import app.core.NotificationTypes
import repository.NotificationRepository

/**
 * Keeps the bookmarks' notification settings in the private "notifications" SharedPreferences
 * file: the on/off flag, the types as their bit value and the fuel ids in order, comma-separated.
 */
class ServiceProvider : NotificationRepository {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE)

    override fun getSettings(context: Context): NotificationSettings? {
        val prefs = preferences(context)
        // Nothing saved yet: callers fall back to their own defaults.
        if (!prefs.contains(KEY_ENABLED)) return null
        val fuelIds = prefs.getString(KEY_FUELS, "").orEmpty()
            .split(',')
            .filter { it.isNotEmpty() }
            .map { it.toInt() }
        return NotificationSettings(
            prefs.getBoolean(KEY_ENABLED, false),
            NotificationTypes(prefs.getInt(KEY_TYPES, 0)),
            fuelIds
        )
    }

    override fun saveSettings(context: Context, settings: NotificationSettings) {
        // apply() updates the in-memory values at once, so a following getSettings sees them.
        preferences(context).edit()
            .putBoolean(KEY_ENABLED, settings.enabled)
            .putInt(KEY_TYPES, settings.notificationTypes.value)
            .putString(KEY_FUELS, settings.fuelIds.joinToString(","))
            .apply()
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_TYPES = "types"
        const val KEY_FUELS = "fuel_ids"
    }
}
