/*
 * Tests the edit helper on a PreferenceDataStore wrapper. Each edit applies its block to the
 * stored preferences and returns a snapshot of the result, and a later edit sees what an earlier
 * one wrote. The DataStore behind it runs in a scope on a single-thread dispatcher and writes to a
 * file in a temporary directory. The test cancels that scope and closes the dispatcher at the end.
 */
package datastore.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.intPreferencesKey
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PreferencesTest {
    @Test
    fun editingAPreferencesStoreChangesWhatItReadsBack() = runBlocking {
        val writer = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val scope = CoroutineScope(writer + SupervisorJob())
        // A new temporary directory means no earlier file exists, so refuels starts out absent.
        val file = Files.createTempDirectory("prefs").resolve("settings.preferences_pb").toFile()
        val store = PreferenceDataStore(PreferenceDataStoreFactory.create(scope = scope) { file })
        val refuels = intPreferencesKey("refuels")

        val edited = edit(store) { it[refuels] = 3 }
        // This edit reads the 3 written by the first edit and writes 4. The !! depends on that
        // first edit having run.
        edit(store) { it[refuels] = it[refuels]!! + 1 }

        // The snapshot from the first edit still holds 3 after the second edit wrote 4.
        assertEquals(3, edited[refuels])
        assertEquals(4, store.data.first()[refuels])
        // The returned preferences are a MutablePreferences, yet writing to them throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { (edited as MutablePreferences)[refuels] = 5 }
        scope.cancel()
        writer.close()
    }
}
