package app.cars

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowLinuxSymlink::class])
class CarManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cars = File(context.filesDir, "cars")
    private val default = File(cars, "default")

    private fun carDirs() = cars.listFiles()!!.filter { it.name != "default" }

    @Test
    fun theDefaultCarIsMadeOnceAndTheSingleCarIsReused() {
        CarManager().ensureDefaultCar(context)

        val car = carDirs().single()
        assertEquals(car.absolutePath, Files.readSymbolicLink(default.toPath()).toString())

        // A start that finds the car without its link points the link at that same car.
        default.delete()
        CarManager().ensureDefaultCar(context)
        CarManager().ensureDefaultCar(context)

        assertEquals(listOf(car), carDirs())
        assertEquals(car.absolutePath, Files.readSymbolicLink(default.toPath()).toString())
    }
}
