/*
 * Links a ConstraintTracker to constraint checks for WorkSpecs. Subclasses decide whether a
 * WorkSpec uses the constraint, which tracked value counts as constrained and what reason code to
 * report. matchesConstraint reads the system state once. track turns tracker callbacks into a
 * ConstraintState flow that registers on collection and unregisters when collection ends.
 */
package constraints

import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import constraint.ConstraintState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

abstract class ConstraintController<T>(
    private val tracker: ConstraintTracker<T>
) {
    abstract fun getTrackedValue(): Int

    abstract fun hasConstraint(workSpec: WorkSpec): Boolean
    abstract fun isConstrainedValue(value: T): Boolean

    fun matchesConstraint(workSpec: WorkSpec): Boolean {
        // The && short-circuits, so the system state is read only when the WorkSpec has the
        // constraint.
        return hasConstraint(workSpec) && isConstrainedValue(tracker.readSystemState())
    }

    fun track(): Flow<ConstraintState> = callbackFlow {
        val callback = object : ConstraintListener<T> {
            override fun onConstraintChanged(value: T) {
                // trySend is used because the callback cannot suspend, and its result is ignored.
                channel.trySend(
                    if (isConstrainedValue(value)) ConstraintState.Constrained(getTrackedValue())
                    else ConstraintState.Unconstrained
                )
            }
        }

        tracker.addListener(callback)

        // Keeps the flow open until the collector cancels, then removes the listener.
        awaitClose {
            tracker.removeListener(callback)
        }
    }
}
