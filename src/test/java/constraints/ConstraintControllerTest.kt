/*
 * Drives a ConstraintController over a hand-made ConstraintTracker and checks the ConstraintState
 * values its flow emits as the tracker's state changes. It also checks when the tracker starts and
 * stops. The tracker logs every start and stop into tracking. The controller treats false as
 * constrained and reports 7 for its tracked value. Collection begins undispatched on an unconfined
 * dispatcher. The main looper is idled after each state change so that the change notifications
 * queued there reach the collector before the next step.
 */
package constraints

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import constraint.ConstraintState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConstraintControllerTest {
    /**
     * Holds one entry per call, in call order: true for each startTracking and false for each
     * stopTracking.
     */
    private val tracking = mutableListOf<Boolean>()
    private val tracker = object : ConstraintTracker<Boolean>(
        ApplicationProvider.getApplicationContext(), WorkManagerTaskExecutor(Runnable::run)
    ) {
        // The tracker starts from false, and the controller counts false as constrained, so the
        // first emission is Constrained(7).
        override fun readSystemState() = false
        override fun startTracking() { tracking += true }
        override fun stopTracking() { tracking += false }
    }

    /** Work waits while the battery is not charging; 7 tells why. */
    private val controller = object : ConstraintController<Boolean>(tracker) {
        override fun getTrackedValue() = 7
        // A WorkSpec matches only when its constraints require charging. The default WorkSpec
        // built at the end of the test does not.
        override fun hasConstraint(workSpec: WorkSpec) = workSpec.constraints.requiresCharging()
        override fun isConstrainedValue(value: Boolean) = !value
    }

    @Test
    fun theControllerReportsTheConstraintAsItsTrackerChanges() = runBlocking {
        val states = mutableListOf<ConstraintState>()
        // With UNDISPATCHED, the collection starts right away on this thread, so the tracker is
        // already listening before state is first set.
        val collecting = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { controller.track().collect { states += it } }

        tracker.state = true
        shadowOf(Looper.getMainLooper()).idle()
        tracker.state = false
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling ends the collection, which stops the tracker. join waits for that to finish
        // before tracking is checked.
        collecting.cancel()
        collecting.join()

        // The false read at start gives Constrained(7), true gives Unconstrained, and false again
        // gives Constrained(7).
        assertEquals(listOf(ConstraintState.Constrained(7), ConstraintState.Unconstrained, ConstraintState.Constrained(7)), states)
        // There is one start when collection began and one stop when it was cancelled.
        assertEquals(listOf(true, false), tracking)
        assertFalse(controller.matchesConstraint(WorkSpec("id", "worker")))
    }
}
