package datastore.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stops later edits of these preferences. MutablePreferences.freeze() is internal to its
 * library, so it is called through MutablePreferencesAccess.
 */
internal fun MutablePreferences.freeze() = MutablePreferencesAccess.freeze(this)
