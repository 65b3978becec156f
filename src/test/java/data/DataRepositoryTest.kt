/*
 * Tests that DataRepository's extra quota starts at 0, and that grants add up and are kept across
 * separate DataRepository instances given the same context.
 */
package data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun extraQuotaGrantsAddUpAndAreKept() {
        assertEquals(0, DataRepository().getExtraQuota(context))

        DataRepository().addExtraQuota(context, 1)
        DataRepository().addExtraQuota(context, 2)

        // 1 + 2 gives 3, read back through yet another instance, so the total is stored outside
        // any one object.
        assertEquals(3, DataRepository().getExtraQuota(context))
    }
}
