/*
 * Runs the in-app review flow end to end under Robolectric. ReviewManagerImpl asks ReviewService
 * for a flow, and ReviewService binds to an InAppReviewStore registered for the store's bind
 * intent. The flow is then launched through Play Core's dialog wrapper activity. Order matters: a
 * request's task completes only after the main looper is idled, and the launch task completes only
 * after the wrapper receives the activity result. A second request hits the store's quota and
 * comes back as a no-op.
 */
package review

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.InAppReviewStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReviewManagerImplTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theStoreHandsOutAReviewFlowThatLaunchesAndCompletes() {
        // Registers InAppReviewStore for an intent with that action and package, so the bind
        // ReviewService makes connects to it in process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ReviewService.BIND_ACTION).setPackage(ReviewService.STORE_PACKAGE),
            ComponentName(ReviewService.STORE_PACKAGE, InAppReviewStore::class.java.name),
            InAppReviewStore(app)
        )
        val manager = ReviewManagerImpl(ReviewService(app))

        val request = manager.requestReviewFlow()
        // The bind and the store's reply run on the main looper, so the request's result is not
        // set until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val info = request.result
        assertFalse(info.isNoOp)
        assertEquals(InAppReviewStore.REVIEW_ACTION, shadowOf(info.pendingIntent).savedIntent.action)
        // the binding ends with the request
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val launch = manager.launchReviewFlow(activity, info)
        // Launching starts Play Core's wrapper activity, not the review screen directly.
        val wrapperIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayCoreDialogWrapperActivity::class.java.name, wrapperIntent.component!!.className)
        val wrapper = Robolectric.buildActivity(PlayCoreDialogWrapperActivity::class.java, wrapperIntent).setup().get()
        // the wrapper shows the store's review screen through the flow's intent, and that screen closes
        val shown = shadowOf(wrapper).lastIntentSenderRequest
        assertEquals(info.pendingIntent.intentSender, shown.intentSender)
        assertFalse(launch.isComplete)
        // Feeding RESULT_OK back with the wrapper's request code is what lets the launch task
        // complete.
        shadowOf(wrapper).callOnActivityResult(shown.requestCode, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(launch.isSuccessful)

        // the store's quota: a second flow for the same app is a no-op, launched without a screen
        val again = manager.requestReviewFlow().also { shadowOf(Looper.getMainLooper()).idle() }.result
        assertTrue(again.isNoOp)
        assertTrue(manager.launchReviewFlow(activity, again).isSuccessful)
    }
}
