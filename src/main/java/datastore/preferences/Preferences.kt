package datastore.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Applies [transform] to a mutable copy of the current preferences and stores the result.
 */
suspend fun edit(
    dataStore: DataStore<Preferences>,
    transform: suspend (MutablePreferences) -> Unit
): Preferences {
    // The copy, not the current preferences, becomes the stored value after transform returns.
    return dataStore.updateData { prefs ->
        val mutablePrefs = prefs.toMutablePreferences()
        transform(mutablePrefs)
        mutablePrefs
    }
}
