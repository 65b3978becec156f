/*
 * Checks what SylelinApplication sets up when it starts, run by the StartScreen.Host runner: the
 * log file, the default car's symbolic link under cars, the prices notification channel, and the
 * class behind each container entry. The Os shadow lets Robolectric create real symbolic links on
 * the host file system, which the default-car checks depend on. The second test calls
 * ensureDefaultCar again and expects the link to resolve to the same directory.
 */
package fr.sylelin.android

import android.app.NotificationManager
import android.system.Os
import androidx.test.core.app.ApplicationProvider
import app.cars.CarManager
import app.core.FusedLocationController
import app.core.LocalSubscriptionsRepository
import app.refuel.RefuelRepository
import config.ConfigProvider
import data.DataRepository
import host.StartScreen
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import repository.GeocodingAddressRepository
import repository.LocalSearchHistoryRepository
import repository.SearchRepository
import services.ServiceProvider
import stations.StationStore
import sylelin.station.repository.CloudStationsRepository
import widget.WidgetDataSource

/** The manifest's application started as Android starts it (content providers first). */
@RunWith(StartScreen.Host::class)
@Config(shadows = [SylelinApplicationTest.ShadowOsLinks::class])
class SylelinApplicationTest {

    /** Robolectric's Os makes no symbolic links: this one makes them on the host's file system. */
    @Implements(Os::class)
    class ShadowOsLinks {
        companion object {
            @JvmStatic
            @Implementation
            fun symlink(target: String, linkPath: String) {
                // The argument order is reversed: Os takes the target first, while
                // createSymbolicLink takes the link path first.
                Files.createSymbolicLink(Paths.get(linkPath), Paths.get(target))
            }
        }
    }

    /**
     * The application is already started by the time a test runs, so its files and container can
     * be read directly.
     */
    private val app: SylelinApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun startWritesTheLogLinksTheDefaultCarRegistersTheChannelAndFillsTheContainer() {
        assertTrue(File(app.filesDir, "sylelin.log").length() > 0)

        val default = File(app.filesDir, "cars/default")
        assertTrue(Files.isSymbolicLink(default.toPath()))
        // canonicalFile follows the link, so the target must be an existing directory directly
        // inside cars.
        assertTrue(default.canonicalFile.isDirectory)
        assertEquals(File(app.filesDir, "cars").canonicalFile, default.canonicalFile.parentFile)

        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("1_prices"))

        val container = SylelinApplication.getContainer()
        val implementations = listOf(
            container.stationsRepository, container.bookmarksRepository, container.refuelsRepository,
            container.citiesRepository, container.addressRepository, container.searchHistoryRepository,
            container.extraQuotaRepository, container.locationController, container.subscriptionsRepository,
            container.notificationsRepository, container.areaRequestRepository, container.appWidgetUpdater
        ).map { it.javaClass }
        // Compares exact runtime classes in order, so a subclass or a wrapper behind any entry
        // fails the test.
        assertEquals(
            listOf(
                CloudStationsRepository::class.java, StationStore::class.java, RefuelRepository::class.java,
                SearchRepository::class.java, GeocodingAddressRepository::class.java, LocalSearchHistoryRepository::class.java,
                DataRepository::class.java, FusedLocationController::class.java, LocalSubscriptionsRepository::class.java,
                ServiceProvider::class.java, ConfigProvider::class.java, WidgetDataSource::class.java
            ),
            implementations
        )
    }

    @Test
    fun aSecondStartKeepsTheDefaultCar() {
        val car = File(app.filesDir, "cars/default").canonicalFile
        // A second call must not repoint the link at a new directory.
        CarManager().ensureDefaultCar(app)
        assertEquals(car, File(app.filesDir, "cars/default").canonicalFile)
    }
}
