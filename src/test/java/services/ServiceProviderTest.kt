/*
 * Checks that notification settings saved through one ServiceProvider are read back by a fresh
 * instance. Before any save, reading gives null. After a save, the enabled flag, the
 * NotificationTypes value 5 and the fuel ids 6, 1, 3 come back unchanged, with the ids in saved
 * order rather than sorted.
 */
package services

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.core.NotificationSettings
import app.core.NotificationTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedNotificationSettingsAreReadBackInOrder() {
        assertNull(ServiceProvider().getSettings(context))

        ServiceProvider().saveSettings(context, NotificationSettings(true, NotificationTypes(5), listOf(6, 1, 3)))

        val settings = ServiceProvider().getSettings(context)!!
        assertEquals(true, settings.enabled)
        assertEquals(5, settings.notificationTypes.value)
        assertEquals(listOf(6, 1, 3), settings.fuelIds)
    }
}
