/*
 * Checks that SearchRepository.find matches city names from the start of any word, ignoring case
 * and accents, and lists whole-name matches ahead of later-word matches. Both "SAINT-ETI" and
 * "étienne" lead to Saint-Étienne. That shows a hyphen splits words and that É matches E.
 */
package repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = SearchRepository()

    @Test
    fun findsCitiesByTheStartOfAnyWordWithoutCaseOrAccents() = runBlocking {
        assertEquals(listOf("Saint-Étienne"), repository.find(context, "SAINT-ETI").map { it.name })
        assertEquals(listOf("Saint-Étienne"), repository.find(context, "étienne").map { it.name })
        // Whole-name matches first, then the cities with a later word matching.
        assertEquals(listOf("Le Havre", "Le Mans"), repository.find(context, "le").map { it.name }.take(2))
        // A query of only a space and a hyphen, with no letters, gives no cities, not every city.
        assertTrue(repository.find(context, " - ").isEmpty())
    }
}
