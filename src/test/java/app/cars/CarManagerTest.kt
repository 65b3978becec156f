/*
 * Checks that ensureDefaultCar, run twice with no default entry, leaves one car directory named by
 * a UUID under files/cars. The second run reuses that directory rather than adding another.
 */
package app.cars

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cars = File(context.filesDir, "cars")

    private fun carDirs() = cars.listFiles()!!.filter { it.name != "default" }

    @Test
    fun aStartWithoutDefaultReusesTheSingleExistingCar() {
        // Robolectric makes no symbolic links, so every start here finds no "default" entry.
        CarManager().ensureDefaultCar(context)
        val car = carDirs().single()
        // Throws if the directory's name is not a UUID, which fails the test.
        UUID.fromString(car.name)

        CarManager().ensureDefaultCar(context)

        assertEquals(listOf(car), carDirs())
    }
}
