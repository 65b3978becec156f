/*
 * Wraps another preference DataStore, passing reads straight through and freezing each updated
 * result before the delegate stores it.
 */
package datastore.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * [DataStore] wrapper that freezes the [MutablePreferences] returned by each update.
 */
internal class PreferenceDataStore(private val delegate: DataStore<Preferences>) :
    DataStore<Preferences> {

    override suspend fun updateData(
        transform: suspend (t: Preferences) -> Preferences
    ): Preferences {
        // The cast requires every transform to return MutablePreferences, as edit() does; any
        // other Preferences type throws ClassCastException here.
        return delegate.updateData { currentData ->
            return@updateData transform(currentData)
                .also { (it as MutablePreferences).freeze() }
        }
    }

    override val data: Flow<Preferences>
        get() = delegate.data
}
