/*
 * Checks that ManifestSessionConfigSource reads Firebase Sessions settings from the application's
 * manifest meta-data. A key that is absent gives null, the restart timeout is read as seconds into
 * a Duration, and the sampling rate is read as a Double.
 */
package session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ManifestSessionConfigSourceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theManifestsSessionSettingsComeBackTypedAndAbsentOnesAsNull() {
        // the manifest switches sessions off and sets nothing else
        val manifest = ManifestSessionConfigSource(app)
        assertEquals(false, manifest.sessionEnabled)
        assertNull(manifest.restartTimeout)
        assertNull(manifest.samplingRate)

        // Edits the meta-data through the shadow package manager, then builds a new source instead
        // of asking the first one again.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putInt("firebase_sessions_sessions_restart_timeout", 1800)
            putDouble("firebase_sessions_sampling_rate", 0.25)
        }
        val set = ManifestSessionConfigSource(app)
        // 1800 comes back as 30 minutes, so the stored int counts seconds.
        assertEquals(30.minutes, set.restartTimeout)
        assertEquals(0.25, set.samplingRate!!, 0.0)
    }
}
